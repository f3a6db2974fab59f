package com.qiniu.droid.rtc;

/**
 * State of a QNMediaPlayer: IDLE before play, then as the calls and the media go.
 */
public enum QNPlayerState {
    IDLE,
    PLAYING,
    PAUSED,
    STOPPED,
    COMPLETED,
    ERROR
}
