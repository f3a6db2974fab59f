package com.qiniu.droid.rtc;

/**
 * Events a media player raises beside its state changes; QNPlayerEventInfo carries the detail.
 */
public enum QNPlayerEvent {
    BUFFERING_START,
    BUFFERING_END,
    ERROR
}
