package com.qiniu.droid.rtc;

/**
 * A local or remote audio/video track.
 */
public interface QNTrack {
    String getTag();

    String getTrackID();

    String getUserID();

    boolean isAudio();

    boolean isMuted();

    boolean isVideo();
}
