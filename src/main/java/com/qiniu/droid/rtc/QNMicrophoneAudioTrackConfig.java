package com.qiniu.droid.rtc;

/**
 * Configuration of a microphone track: its tag, the record quality (48000 Hz mono by default) and
 * whether recording switches the audio scene to VOICE_CHAT (off by default, so the scene of the
 * QNRTCSetting stays; see AudioDeviceManager.setUseCommunicationMode). The setters chain.
 */
public class QNMicrophoneAudioTrackConfig {
    public String mTag;
    public QNAudioQuality mAudioQuality = new QNAudioQuality(48000, 1);
    public boolean mCommunicationModeOn = false;

    public QNMicrophoneAudioTrackConfig() {
        this(null);
    }

    public QNMicrophoneAudioTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        return this;
    }

    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean communicationModeOn) {
        mCommunicationModeOn = communicationModeOn;
        return this;
    }
}
