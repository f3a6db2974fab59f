package com.qiniu.droid.rtc;

/**
 * Quality layer of a multi-profile (simulcast) video track.
 */
public enum QNTrackProfile {
    LOW,
    MEDIUM,
    HIGH
}
