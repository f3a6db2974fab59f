package com.qiniu.droid.rtc;

/**
 * Receives a remote track's mute and profile changes.
 */
public interface QNTrackInfoChangedListener {
    void onMuteStateChanged(boolean isMuted);

    default void onVideoProfileChanged(QNTrackProfile profile) {
    }
}
