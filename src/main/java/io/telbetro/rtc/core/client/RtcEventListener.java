package io.telbetro.rtc.core.client;

/**
 * Remote-user and connection events from an RtcClient.
 */
public interface RtcEventListener {
    /**
     * Which of the remote user's tracks can be shown.
     */
    void onRemoteTrackAvailableNotify(String userId, boolean cameraAvailable, boolean micAvailable);

    void onRemoteMicChanged(String userId, boolean muted);

    void onRemoteCameraChanged(String userId, boolean muted);

    void onConnectionLost();

    void onConnectionRecovery();

    void onOccurError(int errorCode, String errorMsg);
}
