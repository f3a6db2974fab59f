package com.qiniu.droid.rtc;

/**
 * Beauty levels for a camera track: smoothing, whitening and reddening, each from 0 to 1. A new
 * setting is off until {@link #setEnable(boolean)} turns it on; VideoProcessor applies the levels
 * only while it is on.
 */
public class QNBeautySetting {
    public float mSmoothLevel;
    public float mWhiten;
    public float mRedden;
    public boolean mEnabled;

    public QNBeautySetting(float smoothLevel, float whiten, float redden) {
        mSmoothLevel = smoothLevel;
        mWhiten = whiten;
        mRedden = redden;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnable(boolean enable) {
        mEnabled = enable;
    }

    public float getSmoothLevel() {
        return mSmoothLevel;
    }

    public float getWhiten() {
        return mWhiten;
    }

    public float getRedden() {
        return mRedden;
    }
}
