package com.qiniu.droid.rtc;

/**
 * A remote user's video track.
 */
public interface QNRemoteVideoTrack extends QNRemoteTrack {
    boolean isMultiProfileEnabled();

    void setProfile(QNTrackProfile profile);

    /**
     * Renders the track into a QNSurfaceView or QNTextureView.
     */
    void play(QNRenderView renderView);

    void setVideoFrameListener(QNVideoFrameListener listener);
}
