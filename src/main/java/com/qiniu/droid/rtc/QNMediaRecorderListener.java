package com.qiniu.droid.rtc;

/**
 * Receives a QNMediaRecorder's state and record info.
 */
public interface QNMediaRecorderListener {
    void onRecordStateChanged(QNMediaRecorderState state, int errorCode);

    void onRecordInfoUpdated(QNMediaRecordInfo recordInfo);
}
