package com.qiniu.droid.rtc;

/**
 * A user's network quality grades as the media engine rates them (0 = unknown, higher is better).
 */
public class QNNetworkQuality {
    public int uplinkQuality;
    public int downlinkQuality;
}
