package com.qiniu.droid.rtc;

/**
 * Least severe level a QNLogConfig lets through, from most to least verbose; QNLogConfig uses INFO
 * unless given another.
 */
public enum QNLogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
