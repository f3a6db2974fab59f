/*
 * Turns each client event and join result into one text line, so a test can compare the full
 * sequence of reports against an expected list. When one instance is shared by several clients,
 * their lines interleave in callback order.
 */
package io.telbetro.rtc.core.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what an RtcClient reports, join results included, as short lines in order.
 */
public class Events implements RtcEventListener, JoinCallback {
    /**
     * Public and mutable so tests can read entries by index, which is how QnRtcClientTest finds a
     * peer's user id.
     */
    public final List<String> log = new ArrayList<>();

    @Override
    public void onRemoteTrackAvailableNotify(String userId, boolean cameraAvailable, boolean micAvailable) {
        log.add("available " + userId + " camera=" + cameraAvailable + " mic=" + micAvailable);
    }

    @Override
    public void onRemoteMicChanged(String userId, boolean muted) {
        log.add("mic " + userId + " muted=" + muted);
    }

    @Override
    public void onRemoteCameraChanged(String userId, boolean muted) {
        log.add("camera " + userId + " muted=" + muted);
    }

    @Override
    public void onConnectionLost() {
        log.add("lost");
    }

    @Override
    public void onConnectionRecovery() {
        log.add("recovered");
    }

    @Override
    public void onOccurError(int errorCode, String errorMsg) {
        log.add("error " + errorCode + " " + errorMsg);
    }

    @Override
    public void onSuccess() {
        log.add("joined");
    }

    @Override
    public void onFailed(int code) {
        log.add("failed " + code);
    }
}
