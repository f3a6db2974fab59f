/*
 * Wraps a native media player handle and forwards each control call to native code with that
 * handle. Once destroy sets the handle to 0, calls return 50004, 0, IDLE or null without touching
 * native code. The player registers itself with native code as the listener and reposts every
 * event on the main thread to the listener the caller set. The video and audio tracks are fetched
 * once and cached, so destroy can release them before the native player is freed.
 */
package com.qiniu.droid.rtc;

import app.app.app.rtc.rtc.RtcManager;
import app.rtc.sdk.core.util.Logger;

import android.os.Handler;
import android.os.Looper;

public class QNMediaPlayer implements QNMediaPlayerListener {
    public static final String TAG = "QNMediaPlayer";
    public final Handler mMainHandler;

    /**
     * Volatile so a handle cleared by destroy is seen on other threads; 0 means no live player.
     */
    public volatile long nativePlayer;
    public volatile long nativeMediaPlayerListener;
    public QNMediaPlayerListener mMediaPlayerListener;

    public QNCustomAudioTrack mAudioTrack;
    public QNCustomVideoTrack mVideoTrack;

    public QNMediaPlayer(long player) {
        nativePlayer = player;
        mMainHandler = new Handler(Looper.getMainLooper());
        // The returned value identifies the registration, so destroy can remove it.
        nativeMediaPlayerListener = nativeSetMediaPlayerListener(nativePlayer, this);
    }

    public int play(QNMediaSource source) {
        if (!checkNativeHandle()) {
            return 50004;
        }

        return nativePlay(nativePlayer, source);
    }

    public int stop() {
        if (!checkNativeHandle()) {
            return 50004;
        }

        return nativeStop(nativePlayer);
    }

    public int pause() {
        if (!checkNativeHandle()) {
            return 50004;
        }

        return nativePause(nativePlayer);
    }

    public int resume() {
        if (!checkNativeHandle()) {
            return 50004;
        }

        return nativeResume(nativePlayer);
    }

    public int seekTo(long positionMs) {
        if (!checkNativeHandle()) {
            return 50004;
        }

        return nativeSeek(nativePlayer, positionMs);
    }

    public int setLoopCount(int count) {
        if (!checkNativeHandle()) {
            return 50004;
        }

        return nativeSetLoopCount(nativePlayer, count);
    }

    /**
     * Surface and texture views are first set up with the shared render context and registered;
     * passing null skips both and only detaches the view in native code.
     */
    public int setView(QNRenderView renderView) {
        if (!checkNativeHandle()) {
            return 50004;
        }

        if (renderView instanceof QNSurfaceView) {
            ((QNSurfaceView) renderView).init(RtcManager.getRenderContext(), null);
        } else if (renderView instanceof QNTextureView) {
            ((QNTextureView) renderView).init(RtcManager.getRenderContext(), null);
        }
        if (renderView != null) {
            RtcManager.registerRenderView(renderView);
        }

        return nativeSetView(nativePlayer, renderView);
    }

    /**
     * The listener is cleared first, so events already posted to the main thread are dropped.
     */
    public void destroy() {
        mMediaPlayerListener = null;

        if (!checkNativeHandle()) {
            return;
        }

        // The view is detached and the tracks released while the handle is still valid.
        setView(null);

        if (mVideoTrack != null) {
            mVideoTrack.destroy();
            mVideoTrack = null;
        }

        if (mAudioTrack != null) {
            mAudioTrack.destroy();
            mAudioTrack = null;
        }

        // Stop must run before the handle is zeroed, because stop checks the handle.
        if (getCurrentPlayerState() == QNPlayerState.PLAYING) {
            stop();
        }

        if (nativeMediaPlayerListener != 0) {
            nativeUnSetMediaPlayerListener(nativePlayer, nativeMediaPlayerListener);
            nativeMediaPlayerListener = 0;
        }
        nativeDestroy(nativePlayer);
        // Later calls, including a second destroy, see 0 and do nothing.
        nativePlayer = 0;
    }

    public int getDuration() {
        if (!checkNativeHandle()) {
            return 0;
        }
        return nativeGetDuration(nativePlayer);
    }

    public int getCurrentPosition() {
        if (!checkNativeHandle()) {
            return 0;
        }
        return nativeGetCurrentPosition(nativePlayer);
    }

    public QNPlayerState getCurrentPlayerState() {
        if (!checkNativeHandle()) {
            return QNPlayerState.IDLE;
        }
        return nativeGetCurrentPlayerState(nativePlayer);
    }

    public QNCustomVideoTrack getMediaPlayerVideoTrack() {
        if (!checkNativeHandle()) {
            return null;
        }
        // The track is fetched from native code once and kept, so destroy() releases it.
        if (mVideoTrack == null) {
            mVideoTrack = nativeGetMediaPlayerVideoTrack(nativePlayer);
        }
        return mVideoTrack;
    }

    public QNCustomAudioTrack getMediaPlayerAudioTrack() {
        if (!checkNativeHandle()) {
            return null;
        }
        // Cached like the video track, for the same reason.
        if (mAudioTrack == null) {
            mAudioTrack = nativeGetMediaPlayerAudioTrack(nativePlayer);
        }
        return mAudioTrack;
    }

    /**
     * Accepted only while the native handle is valid.
     */
    public int setMediaPlayerListener(QNMediaPlayerListener listener) {
        if (!checkNativeHandle()) {
            return 50004;
        }
        mMediaPlayerListener = listener;
        return 0;
    }

    @Override
    public void onPlayerStateChanged(QNPlayerState state) {
        mMainHandler.post(() -> {
            QNMediaPlayerListener listener = mMediaPlayerListener;
            if (listener != null) {
                listener.onPlayerStateChanged(state);
            }
        });
    }

    @Override
    public void onPlayerPositionChanged(long position) {
        mMainHandler.post(() -> {
            QNMediaPlayerListener listener = mMediaPlayerListener;
            if (listener != null) {
                listener.onPlayerPositionChanged(position);
            }
        });
    }

    @Override
    public void onPlayerEvent(QNPlayerEvent playerEvent, QNPlayerEventInfo playerEventInfo) {
        mMainHandler.post(() -> {
            QNMediaPlayerListener listener = mMediaPlayerListener;
            if (listener != null) {
                listener.onPlayerEvent(playerEvent, playerEventInfo);
            }
        });
    }

    /**
     * Logs a warning and returns false when the handle is 0, which callers turn into their
     * fallback result.
     */
    private boolean checkNativeHandle() {
        if (nativePlayer != 0) {
            return true;
        }
        Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    public static native QNCustomVideoTrack nativeGetMediaPlayerVideoTrack(long player);

    public static native QNCustomAudioTrack nativeGetMediaPlayerAudioTrack(long player);

    public static native long nativeSetMediaPlayerListener(long player, QNMediaPlayerListener listener);

    public static native int nativeUnSetMediaPlayerListener(long player, long listener);

    public static native int nativePlay(long player, QNMediaSource src);

    public static native int nativeStop(long player);

    public static native int nativePause(long player);

    public static native int nativeResume(long player);

    public static native int nativeSeek(long player, long positionMs);

    public static native int nativeSetLoopCount(long player, int count);

    public static native int nativeGetDuration(long player);

    public static native int nativeGetCurrentPosition(long player);

    public static native QNPlayerState nativeGetCurrentPlayerState(long player);

    public static native int nativeSetView(long player, QNRenderView renderView);

    public static native void nativeDestroy(long player);
}
