/*
 * Each callback names the stream by its ID, and onError's info tells which operation failed.
 */
package com.qiniu.droid.rtc;

/**
 * Receives a QNRTCClient's live streaming results.
 */
public interface QNLiveStreamingListener {
    void onStarted(String streamID);

    void onStopped(String streamID);

    void onTranscodingTracksUpdated(String streamID);

    void onError(String streamID, QNLiveStreamingErrorInfo errorInfo);
}
