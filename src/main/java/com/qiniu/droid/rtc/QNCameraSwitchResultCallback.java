/*
 * Reports a camera switch: the facing now in use, or why it failed.
 */
package com.qiniu.droid.rtc;

/**
 * Result of QNCameraVideoTrack#switchCamera.
 */
public interface QNCameraSwitchResultCallback {
    void onSwitched(boolean isFrontCamera);

    void onError(String errorMessage);
}
