package com.qiniu.droid.rtc;

/**
 * A transcoded (mixed) live push: the stream id and the publish URL; the tracks mixed are set on
 * the client with setTranscodingLiveStreamingTracks.
 */
public class QNTranscodingLiveStreamingConfig {
    public String mStreamID;
    public String mUrl;

    public String getStreamID() {
        return mStreamID;
    }

    public void setStreamID(String streamID) {
        mStreamID = streamID;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
