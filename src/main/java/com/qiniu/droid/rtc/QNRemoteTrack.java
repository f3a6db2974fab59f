package com.qiniu.droid.rtc;

/**
 * A track published by a remote user.
 */
public interface QNRemoteTrack extends QNTrack {
    boolean isSubscribed();

    /**
     * Mute and profile changes are delivered on the main thread; null clears the listener.
     */
    void setTrackInfoChangedListener(QNTrackInfoChangedListener listener);
}
