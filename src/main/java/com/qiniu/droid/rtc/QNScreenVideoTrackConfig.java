package com.qiniu.droid.rtc;

/**
 * Configuration of a screen-capture track: its tag (null by default).
 */
public class QNScreenVideoTrackConfig {
    public String mTag;

    public QNScreenVideoTrackConfig() {
        this(null);
    }

    public QNScreenVideoTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
