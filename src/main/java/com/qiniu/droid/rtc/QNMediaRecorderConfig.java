package com.qiniu.droid.rtc;

/**
 * Where a QNMediaRecorder writes: the output file path.
 */
public class QNMediaRecorderConfig {
    public String mFilePath;

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }
}
