package com.qiniu.droid.rtc;

/**
 * Receives a QNMediaPlayer's state, position and events.
 */
public interface QNMediaPlayerListener {
    void onPlayerStateChanged(QNPlayerState state);

    /**
     * @param position the playing position in milliseconds
     */
    void onPlayerPositionChanged(long position);

    void onPlayerEvent(QNPlayerEvent playerEvent, QNPlayerEventInfo playerEventInfo);
}
