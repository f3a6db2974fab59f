package com.qiniu.droid.rtc;

/**
 * PCM format of recorded or played audio: channel count, sample rate in Hz and bits per sample.
 */
public class QNAudioFormat {
    public int mChannels;
    public int mSampleRate;
    public int mBitsPerSample;

    public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }
}
