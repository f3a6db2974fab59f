package com.qiniu.droid.rtc;

/**
 * What a QNMediaPlayer plays: a URL or a local file path.
 */
public class QNMediaSource {
    public String mUrl;

    public QNMediaSource(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
