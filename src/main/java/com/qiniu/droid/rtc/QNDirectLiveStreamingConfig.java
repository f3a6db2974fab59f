package com.qiniu.droid.rtc;

/**
 * A direct (single-stream) live push: the stream id, the publish URL and the local tracks pushed.
 * QNRTCClient.startLiveStreaming needs at least one of the two tracks.
 */
public class QNDirectLiveStreamingConfig {
    public String mStreamID;
    public String mUrl;
    public QNLocalTrack mAudioTrack;
    public QNLocalVideoTrack mVideoTrack;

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

    public QNLocalTrack getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNLocalTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    public QNLocalVideoTrack getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNLocalVideoTrack videoTrack) {
        mVideoTrack = videoTrack;
    }
}
