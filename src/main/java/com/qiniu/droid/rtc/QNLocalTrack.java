package com.qiniu.droid.rtc;

/**
 * A track captured or supplied on this device, publishable through QNRTCClient.
 */
public interface QNLocalTrack extends QNTrack {
    /**
     * Frees the track; it can no longer be published.
     */
    void destroy();

    void setMuted(boolean muted);
}
