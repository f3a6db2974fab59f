/*
 * Reports a successful publish, or its error code and message.
 */
package com.qiniu.droid.rtc;

/**
 * Result of QNRTCClient#publish.
 */
public interface QNPublishResultCallback {
    void onPublished();

    void onError(int errorCode, String errorMessage);
}
