/*
 * Mixes a music file into the outgoing audio by driving a shared audio-mixing manager, and reports
 * each public control call as a platform event through the native layer. The constructor registers
 * this object as the manager's listener. Playback callbacks are turned into QNAudioMixerState
 * changes on the main thread and relayed to the app listener. Each manager call is null-guarded,
 * so without a manager the control methods only report events, getCurrentPosition returns 0, and
 * getDuration falls back to reading the file.
 */
package com.qiniu.droid.rtc;

import rtc.sdk.engine.media.audio.mixer.AudioMixingManager;
import app.app.app.rtc.rtc.RtcManager;
import rtc.sdk.engine.media.mixing.AudioMixingListener;
import sdk.rtc.internal.media.util.AudioFileUtils;
import app.rtc.sdk.core.util.JsonUtils;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;

@Deprecated
public class QNAudioMixer implements AudioMixingListener {

    public final String mMusicPath;
    public final AudioMixingManager mAudioMixingManager;
    public final QNAudioMixerListener mAudioMixerListener;
    public Handler mMainHandler;
    /**
     * Written only inside runnables posted to the main looper; volatile so a read from another
     * thread sees the latest state.
     */
    public volatile QNAudioMixerState mCurrentMixerState;

    /**
     * Cached duration in microseconds; 0 means not yet known, so getDuration recomputes on every
     * call until it gets a nonzero value.
     */
    public long mDurationUs;
    /**
     * These two flags make repeated polling of getDuration and getCurrentPosition report only the
     * first call of each as a platform event.
     */
    public boolean mIsGetDurationFired;
    public boolean mIsGetCurrentPosFired;

    public QNAudioMixer(String musicPath, QNAudioMixerListener listener) {
        mMusicPath = musicPath;
        mAudioMixerListener = listener;
        // May be null; every later use of the manager checks for that.
        mAudioMixingManager = RtcManager.getAudioMixingManager();
        mMainHandler = new Handler(Looper.getMainLooper());
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setListener(this);
        }
    }

    // Callbacks arrive off the main thread; listener calls are posted to the main looper.
    @Override
    public void onCompleted() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.COMPLETED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onStopped() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.STOPPED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onPlaying(long currentPos, long progress) {
        // The state change to MIXING is sent only on the first tick after another state; onMixing
        // fires on every tick with currentPos, and progress is not used. For example, after a
        // pause, the next tick sends onStateChanged(MIXING) then onMixing, and later ticks send
        // only onMixing.
        mMainHandler.post(() -> {
            if (mCurrentMixerState != QNAudioMixerState.MIXING) {
                mCurrentMixerState = QNAudioMixerState.MIXING;
                if (mAudioMixerListener != null) {
                    mAudioMixerListener.onStateChanged(mCurrentMixerState);
                }
            }
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onMixing(currentPos);
            }
        });
    }

    @Override
    public void onError(int errorCode) {
        // Errors only relay the code; the mixer state is left as it was.
        mMainHandler.post(() -> {
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onError(errorCode);
            }
        });
    }

    /**
     * Makes no state change and no listener call.
     */
    @Override
    public void onPreparing() {

    }

    @Override
    public void onPaused() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.PAUSED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    /**
     * Empty, so a resume shows up as MIXING only when the next onPlaying tick arrives.
     */
    @Override
    public void onResumed() {

    }

    public void start() {
        // Plays the file once.
        start(1);
    }

    /**
     * loopTimes goes to the manager unchanged and is recorded as "loop_times"; the event is
     * reported even when there is no manager.
     */
    public void start(int loopTimes) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.startMixing(mMusicPath, loopTimes);
        }
        JSONObject paramsJsonObj = new JSONObject();
        JsonUtils.put(paramsJsonObj, "loop_times", loopTimes);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStart,
                paramsJsonObj.toString()));
    }

    /**
     * Maps to the manager's setMicProcessing and, unlike the other controls, reports no platform
     * event.
     */
    public void enableEarMonitor(boolean enabled) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setMicProcessing(enabled);
        }
    }

    public void stop() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.stop();
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStop));
    }

    public void pause() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.pause();
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerPause));
    }

    public void resume() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.resume();
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerResume));
    }

    /**
     * Prefers the cached value, then the manager's value, then the file's length in milliseconds
     * times 1000. For example, if the manager returns 0 and the file reports 180000 ms, 180000000
     * is cached. If both give 0, the result stays 0 and the next call tries again.
     */
    public long getDuration() {
        if (!mIsGetDurationFired) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetDuration));
            mIsGetDurationFired = true;
        }

        if (mDurationUs != 0L) {
            return mDurationUs;
        }

        // Fall back to reading the file's duration (ms) when the mixer does not know it yet.
        if (mAudioMixingManager != null && mAudioMixingManager.getDuration() != 0L) {
            mDurationUs = mAudioMixingManager.getDuration();
        } else {
            mDurationUs = AudioFileUtils.getDurationMs(mMusicPath) * 1000L;
        }
        return mDurationUs;
    }

    /**
     * positionUs is passed to the manager's seek as is and recorded as "time_us".
     */
    public void seekTo(long positionUs) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.seek(positionUs);
        }
        JSONObject paramsJsonObj = new JSONObject();
        JsonUtils.put(paramsJsonObj, "time_us", positionUs);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSeekTo,
                paramsJsonObj.toString()));
    }

    /**
     * Both volumes go to the manager in one call with no range check here, and are recorded as
     * "microphone_volume" and "music_volume".
     */
    public void setMixingVolume(float microphoneVolume, float mixingVolume) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setVolumes(microphoneVolume, mixingVolume);
        }
        JSONObject paramsJsonObj = new JSONObject();
        JsonUtils.put(paramsJsonObj, "microphone_volume", microphoneVolume);
        JsonUtils.put(paramsJsonObj, "music_volume", mixingVolume);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetMixingVolume,
                paramsJsonObj.toString()));
    }

    /**
     * Passed to the manager's setPlayVolume unchecked and recorded as "volume".
     */
    public void setPlayingVolume(float volume) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setPlayVolume(volume);
        }
        JSONObject paramsJsonObj = new JSONObject();
        JsonUtils.put(paramsJsonObj, "volume", volume);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetPlayingVolume,
                paramsJsonObj.toString()));
    }

    public long getCurrentPosition() {
        if (!mIsGetCurrentPosFired) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetCurrentPosition));
            mIsGetCurrentPosFired = true;
        }

        if (mAudioMixingManager != null) {
            return mAudioMixingManager.getPosition();
        }
        return 0L;
    }

}
