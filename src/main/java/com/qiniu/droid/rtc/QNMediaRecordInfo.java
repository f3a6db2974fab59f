package com.qiniu.droid.rtc;

/**
 * Progress of a recording: the file written, the recorded duration in ms and the file size in
 * bytes.
 */
public class QNMediaRecordInfo {
    public String mFilePath;
    public long mDurationMs;
    public long mFileSize;

    public QNMediaRecordInfo(String filePath, long durationMs, long fileSize) {
        mFilePath = filePath;
        mDurationMs = durationMs;
        mFileSize = fileSize;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
