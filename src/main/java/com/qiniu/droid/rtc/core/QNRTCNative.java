package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

/**
 * Entry points of the native media engine that are not tied to one client, track or player
 * handle. Every method is implemented by the engine in the qndroid_rtc library.
 */
public final class QNRTCNative {

    private QNRTCNative() {
    }

    /**
     * Each track factory returns the Java wrapper of a new native track, or null when the engine
     * could not create it.
     */
    public static native MicrophoneAudioTrackImpl createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config);

    public static native CustomAudioTrackImpl createCustomAudioTrack(QNCustomAudioTrackConfig config);

    public static native CameraVideoTrackImpl createCameraVideoTrack(QNCameraVideoTrackConfig config);

    public static native ScreenVideoTrackImpl createScreenVideoTrack(QNScreenVideoTrackConfig config);

    public static native CustomVideoTrackImpl createCustomVideoTrack(QNCustomVideoTrackConfig config);

    /**
     * Each mixer factory returns the native handle of the mixer, which the matching release call
     * frees.
     */
    public static native long createAudioMusicMixer(String musicUrl, RTCAudioMusicMixer mixer);

    public static native long createAudioEffectMixer(RTCAudioEffectMixer mixer);

    public static native long createAudioSourceMixer(RTCAudioSourceMixer mixer);

    public static native void releaseAudioMusicMixer(long handle);

    public static native void releaseAudioEffectMixer(long handle);

    public static native void releaseAudioSourceMixer(long handle);

    /**
     * Reports a QoS event; the payload is one of the PlatformEvent data holders.
     */
    public static native void reportPlatformEvent(PlatformEvent.PlatformEventType type, Object payload);

    /**
     * Hands the gain-applied microphone PCM of one capture callback to the engine.
     */
    public static native void pushCapturedAudio(byte[] pcm, int length);

    /**
     * Returns the handle of a new room client, or 0 on failure.
     */
    public static native long createClient(QNRTCClientConfig config, QNClientEventListener listener);

    public static native long createCDNStreamingClient();

    public static native long createMediaPlayer();

    public static native long createMediaRecorder();

    public static native void setLogConfig(QNLogConfig logConfig);
}
