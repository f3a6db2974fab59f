package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;

/**
 * A local video track captured from a camera.
 */
public interface QNCameraVideoTrack extends QNLocalVideoTrack {
    void switchCamera(QNCameraSwitchResultCallback callback);

    /**
     * Renders the local preview into the given view.
     */
    void play(QNRenderView renderView);

    /**
     * Draws the given watermark on the captured frames.
     */
    void setWaterMark(QNVideoWaterMark waterMark);

    void setBeauty(QNBeautySetting beautySetting);
}
