package com.qiniu.droid.rtc;

/**
 * Receives a QNCDNStreamingClient's connection state and stats.
 */
public interface QNCDNStreamingListener {
    void onCDNStreamingConnectionStateChanged(QNConnectionState stateNew, int errorCode, String errorInfo);

    void onCDNStreamingStats(QNCDNStreamingStats stats);
}
