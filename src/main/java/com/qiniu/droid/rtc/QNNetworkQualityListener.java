package com.qiniu.droid.rtc;

/**
 * Receives the local user's network quality.
 */
public interface QNNetworkQualityListener {
    void onNetworkQualityNotified(QNNetworkQuality quality);
}
