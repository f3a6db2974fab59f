package com.qiniu.droid.rtc;

/**
 * Camera capture presets accepted by {@link QNCameraVideoTrackConfig#setVideoCaptureConfig}: the
 * size and frame rate the camera is opened with.
 */
public enum QNVideoCaptureConfigPreset {
    CAPTURE_1280x720(1280, 720, 30);

    private final int width;
    private final int height;
    private final int frameRate;

    QNVideoCaptureConfigPreset(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
