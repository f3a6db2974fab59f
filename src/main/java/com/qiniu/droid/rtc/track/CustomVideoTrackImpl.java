package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;

import org.qnwebrtc.VideoFrame;

/**
 * A local video track whose frames the app supplies instead of a camera.
 */
public class CustomVideoTrackImpl extends LocalTrackImpl implements QNCustomVideoTrack {

    public CustomVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void pushVideoFrame(VideoFrame frame) {
        if (!refreshAndIsAlive()) {
            return;
        }

        nativePushVideoFrame(getNativeTrack(), frame);
    }

    public static native void nativePushVideoFrame(long handle, VideoFrame frame);
}
