/*
 * Holds the encoding values exactly as the constructor receives them and hands them back through
 * getters; nothing here checks or adjusts them.
 */
package com.qiniu.droid.rtc;

/**
 * Size, frame rate and bitrate (kbps) a video track is encoded at.
 */
public class QNVideoEncoderConfig {
    public int mWidth;
    public int mHeight;
    public int mFrameRate;
    public int mBitrate;

    /**
     * No range check is made, so zero or negative sizes, rates and bitrates are stored unchanged.
     */
    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitrate = bitrate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getBitrate() {
        return mBitrate;
    }
}
