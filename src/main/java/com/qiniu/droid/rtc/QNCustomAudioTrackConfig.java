package com.qiniu.droid.rtc;

/**
 * Configuration of a custom audio track, whose samples the app pushes: its tag (null by default).
 */
public class QNCustomAudioTrackConfig {
    public String mTag;

    public QNCustomAudioTrackConfig() {
        this(null);
    }

    public QNCustomAudioTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
