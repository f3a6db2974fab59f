package com.qiniu.droid.rtc;

/**
 * Mode of a room client: RTC (everyone a broadcaster) or LIVE (broadcasters and audience).
 */
public enum QNClientMode {
    RTC,
    LIVE
}
