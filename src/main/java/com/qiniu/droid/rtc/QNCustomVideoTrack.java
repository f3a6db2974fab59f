package com.qiniu.droid.rtc;

import org.qnwebrtc.VideoFrame;

/**
 * A local video track whose frames the app supplies.
 */
public interface QNCustomVideoTrack extends QNLocalVideoTrack {
    /**
     * Hands one frame of the app's to the track; ignored once the track is destroyed.
     */
    void pushVideoFrame(VideoFrame frame);
}
