/*
 * Microphone capture track that sends two kinds of work to two places. Recording, playback volume
 * and ear monitoring go to native calls, and only while the native handle is alive. Capture
 * volume, the event listener and the capture setup go to the audio device manager. setupWithConfig
 * hands the manager to the base setup before applyAudioConfig configures it. destroy resets the
 * manager's state before the base teardown releases the native track. Volume and listener changes
 * are also reported as platform events.
 */
package com.qiniu.droid.rtc.track;

import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioDeviceManager;
import app.rtc.sdk.core.util.JsonUtils;
import app.rtc.sdk.core.util.Logger;

import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack {

    /**
     * Last volume reported by setVolume; -1 means nothing has been reported yet, so the first
     * in-range call always reports.
     */
    public double lastVolume = -1;

    public MicrophoneAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void setupWithConfig(AudioDeviceManager deviceManager, QNMicrophoneAudioTrackConfig config) {
        super.setup(deviceManager);
        applyAudioConfig(config);
    }

    @Override
    public void destroy() {
        // Runs before the base teardown and without the liveness check; the manager is null if
        // setupWithConfig never bound one.
        if (audioDeviceManager != null) {
            audioDeviceManager.resetState();
        }
        super.destroy();
    }

    @Override
    public boolean startRecording() {
        // A destroyed track yields false here without logging, unlike the base track methods.
        if (!refreshAndIsAlive()) {
            return false;
        }

        return nativeStartRecording(getNativeTrack());
    }

    @Override
    public boolean stopRecording() {
        if (!refreshAndIsAlive()) {
            return false;
        }

        return nativeStopRecording(getNativeTrack());
    }

    @Override
    public void setPlayingVolume(float volume) {
        if (!refreshAndIsAlive()) {
            return;
        }

        nativeSetPlayingVolume(getNativeTrack(), volume);
    }

    @Override
    public float getPlayingVolume() {
        if (!refreshAndIsAlive()) {
            // A destroyed track reads as playing volume 0.0.
            return 0.0f;
        }

        return nativeGetPlayingVolume(getNativeTrack());
    }

    @Override
    public void setEarMonitorEnabled(boolean enabled) {
        if (!refreshAndIsAlive()) {
            return;
        }

        nativeSetEarMonitorEnabled(getNativeTrack(), enabled);
    }

    @Override
    public boolean isEarMonitorEnabled() {
        if (!refreshAndIsAlive()) {
            return false;
        }

        return nativeIsEarMonitorEnabled(getNativeTrack());
    }

    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // Without a device manager the listener is dropped, yet the event below is still reported;
        // valid_listener records only whether a non-null listener was passed.
        if (audioDeviceManager != null) {
            audioDeviceManager.setMicrophoneEventListener(listener);
        }
        JSONObject ext = new JSONObject();
        JsonUtils.put(ext, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, ext.toString()));
    }

    @Override
    public void setVolume(double volume) {
        // 仅支持 0 到 10 的调节范围
        if (volume < 0.0 || volume > 10.0) {
            // Out-of-range values such as -1 or 10.5 change nothing: neither the device manager
            // nor lastVolume is touched.
            Logger.debug("MicrophoneAudioTrackImpl", "Not support parameter");
            return;
        }

        if (audioDeviceManager != null) {
            audioDeviceManager.setRecordVolume(volume);
        }

        // 首次设置或变化量达到 0.25 时才上报
        if (lastVolume != -1 && !(Math.abs(volume - lastVolume) >= 0.25)) {
            return;
        }

        // Example: lastVolume 1.0, a call with 1.2 returns above (difference 0.2) while a call
        // with 1.3 reaches here (0.3 ≥ 0.25) and is reported. The device manager already got the
        // new value in both cases.
        JSONObject dictionary = new JSONObject();
        JsonUtils.put(dictionary, "local_id", getLocalId());
        JsonUtils.put(dictionary, "volume", volume);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume, dictionary.toString()));
        // Updated only after reporting, so small steps build up against the last reported value:
        // after 1.0 then 1.2, a call with 1.25 is reported.
        lastVolume = volume;
    }

    public final void applyAudioConfig(QNMicrophoneAudioTrackConfig config) {
        if (audioDeviceManager == null) {
            return;
        }
        // Disables external audio record before applying the preset's sample rate and channel
        // count and the communication-mode flag; nothing happens before a device manager is set.
        audioDeviceManager.enableExternalAudioRecord(false);
        audioDeviceManager.setRecordAudioParams(config.getAudioQuality().getSampleRate(), config.getAudioQuality().getChannelCount());
        audioDeviceManager.setUseCommunicationMode(config.isCommunicationModeOn());
    }

    /**
     * Each native call takes the raw handle from getNativeTrack(); the methods above pass it only
     * after refreshAndIsAlive() returns true.
     */
    public static native boolean nativeStartRecording(long handle);

    public static native boolean nativeStopRecording(long handle);

    public static native void nativeSetPlayingVolume(long handle, float volume);

    public static native float nativeGetPlayingVolume(long handle);

    public static native void nativeSetEarMonitorEnabled(long handle, boolean enabled);

    public static native boolean nativeIsEarMonitorEnabled(long handle);
}
