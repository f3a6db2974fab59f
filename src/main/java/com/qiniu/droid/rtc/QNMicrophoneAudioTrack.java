package com.qiniu.droid.rtc;

/**
 * A local audio track recorded from the microphone.
 */
public interface QNMicrophoneAudioTrack extends QNLocalTrack {
    boolean startRecording();

    boolean stopRecording();

    void setPlayingVolume(float volume);

    float getPlayingVolume();

    void setEarMonitorEnabled(boolean enabled);

    boolean isEarMonitorEnabled();

    void setMicrophoneEventListener(QNMicrophoneEventListener listener);

    /**
     * @param volume from 0 to 10; other values are ignored
     */
    void setVolume(double volume);
}
