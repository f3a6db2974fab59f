package com.qiniu.droid.rtc;

/**
 * Figures of a CDN push, measured by the media engine (zero where it measures none).
 */
public class QNCDNStreamingStats {
    public int videoBitrate;
    public int audioBitrate;
    public int videoFrameRate;
}
