package com.qiniu.droid.rtc;

/**
 * Configuration of a custom video track, whose frames the app pushes: its tag (null by default).
 */
public class QNCustomVideoTrackConfig {
    public String mTag;

    public QNCustomVideoTrackConfig() {
        this(null);
    }

    public QNCustomVideoTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
