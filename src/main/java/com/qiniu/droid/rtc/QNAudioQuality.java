package com.qiniu.droid.rtc;

/**
 * Sample rate and channel count a microphone track records at (see
 * {@link QNMicrophoneAudioTrackConfig#getAudioQuality()}).
 */
public class QNAudioQuality {
    public int mSampleRate;
    public int mChannelCount;

    public QNAudioQuality(int sampleRate, int channelCount) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }
}
