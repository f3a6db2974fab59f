/*
 * Callbacks a room client raises about its own connection, remote users joining, reconnecting,
 * leaving and publishing, subscriptions, custom messages, volume levels and relay state.
 */
package com.qiniu.droid.rtc;

import java.util.List;

/**
 * Receives a QNRTCClient's room events.
 */
public interface QNClientEventListener {
    /**
     * info gives the reason and error when state is DISCONNECTED.
     */
    void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info);

    /**
     * The two lists split the subscribed tracks by kind.
     */
    void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks);

    void onUserJoined(String remoteUserID, String userData);

    void onUserReconnecting(String remoteUserID);

    void onUserReconnected(String remoteUserID);

    void onUserLeft(String remoteUserID);

    void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList);

    void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList);

    void onMessageReceived(QNCustomMessage message);

    void onUserVolumeIndication(List<QNAudioVolumeInfo> volumeInfoList);

    void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);
}
