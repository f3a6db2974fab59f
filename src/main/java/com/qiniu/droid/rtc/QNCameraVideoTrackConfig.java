package com.qiniu.droid.rtc;

/**
 * Configuration of a camera track: its tag, the camera it opens, the capture preset and the
 * encoder config. Defaults: no tag, the front camera, 1280x720 capture, and encoding at 640x480,
 * 15 fps, 800 kbps. The setters return this config so that they chain.
 */
public class QNCameraVideoTrackConfig {
    public String mTag;
    public QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;
    public QNVideoCaptureConfigPreset mVideoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_1280x720;
    public QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 15, 800);

    public QNCameraVideoTrackConfig() {
        this(null);
    }

    public QNCameraVideoTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public QNCameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
        return this;
    }

    public QNVideoCaptureConfigPreset getVideoCaptureConfig() {
        return mVideoCaptureConfig;
    }

    public QNCameraVideoTrackConfig setVideoCaptureConfig(QNVideoCaptureConfigPreset videoCaptureConfig) {
        mVideoCaptureConfig = videoCaptureConfig;
        return this;
    }

    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    public QNCameraVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }
}
