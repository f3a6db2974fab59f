package com.qiniu.droid.rtc;

/**
 * Where a QNCDNStreamingClient pushes: the publish URL.
 */
public class QNCDNStreamingConfig {
    public String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
