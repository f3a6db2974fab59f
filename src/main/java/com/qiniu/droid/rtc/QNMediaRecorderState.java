package com.qiniu.droid.rtc;

/**
 * State of a QNMediaRecorder, as reported to onRecordStateChanged.
 */
public enum QNMediaRecorderState {
    IDLE,
    RECORDING,
    STOPPED
}
