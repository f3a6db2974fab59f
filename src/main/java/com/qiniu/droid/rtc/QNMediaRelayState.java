package com.qiniu.droid.rtc;

/**
 * State of the relay to one destination room.
 */
public enum QNMediaRelayState {
    RUNNING,
    STOPPED
}
