package com.qiniu.droid.rtc;

/**
 * Role of a room client; in RTC mode always BROADCASTER.
 */
public enum QNClientRole {
    BROADCASTER,
    AUDIENCE
}
