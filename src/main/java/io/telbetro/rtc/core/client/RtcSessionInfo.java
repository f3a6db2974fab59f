package io.telbetro.rtc.core.client;

/**
 * One call: the room, the local user, whether it is a video call, and the engine's room config.
 */
public class RtcSessionInfo {
    public String roomId;
    public String userId;
    public boolean videoCall;
    public RtcBaseConfig roomConfig;

    public RtcSessionInfo(String roomId, String userId, boolean videoCall, RtcBaseConfig roomConfig) {
        this.roomId = roomId;
        this.userId = userId;
        this.videoCall = videoCall;
        this.roomConfig = roomConfig;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public RtcBaseConfig getRoomConfig() {
        return roomConfig;
    }
}
