package com.qiniu.droid.rtc;

/**
 * Which camera a camera track captures with.
 */
public enum QNCameraFacing {
    FRONT,
    BACK
}
