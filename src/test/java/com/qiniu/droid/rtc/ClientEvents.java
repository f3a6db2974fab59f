/*
 * Gives tests a QNClientEventListener to subclass. Each of its eleven callbacks has an empty body,
 * so a test overrides only the events it checks and the rest do nothing. It holds no state and
 * makes no calls of its own.
 */
package com.qiniu.droid.rtc;

import java.util.List;

/**
 * A client event listener for tests that ignores every event it does not override.
 */
public class ClientEvents implements QNClientEventListener {
    @Override
    public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
    }

    @Override
    public void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks) {
    }

    @Override
    public void onUserJoined(String remoteUserID, String userData) {
    }

    @Override
    public void onUserReconnecting(String remoteUserID) {
    }

    @Override
    public void onUserReconnected(String remoteUserID) {
    }

    @Override
    public void onUserLeft(String remoteUserID) {
    }

    @Override
    public void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList) {
    }

    @Override
    public void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList) {
    }

    @Override
    public void onMessageReceived(QNCustomMessage message) {
    }

    @Override
    public void onUserVolumeIndication(List<QNAudioVolumeInfo> volumeInfoList) {
    }

    @Override
    public void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state) {
    }
}
