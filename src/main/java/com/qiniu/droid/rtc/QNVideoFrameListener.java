package com.qiniu.droid.rtc;

import org.qnwebrtc.VideoFrame;

/**
 * Receives a remote video track's decoded frames.
 */
public interface QNVideoFrameListener {
    void onFrameAvailable(VideoFrame frame);
}
