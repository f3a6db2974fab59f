/*
 * Gets microphone failures as a code and a readable message.
 */
package com.qiniu.droid.rtc;

/**
 * Receives microphone errors.
 */
public interface QNMicrophoneEventListener {
    void onError(int errorCode, String errorMessage);
}
