package com.qiniu.droid.rtc;

/**
 * Connection state of a room client or a CDN streaming client.
 */
public enum QNConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED
}
