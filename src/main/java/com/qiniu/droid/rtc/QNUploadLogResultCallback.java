package com.qiniu.droid.rtc;

/**
 * Result of QNRTC#uploadLog, once per uploaded log file.
 */
public interface QNUploadLogResultCallback {
    void onUploadSuccess(String fileName);

    void onUploadError(String fileName, String errorMessage);
}
