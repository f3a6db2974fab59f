/*
 * Holds the video encoder settings, passed on to the base config, plus a room name that
 * QnRtcClient.join sends to the SDK as its room token.
 */
package io.telbetro.rtc.core.client.qn;

import io.telbetro.rtc.core.client.RTCVideoEncoderConfig;
import io.telbetro.rtc.core.client.RtcBaseConfig;

public class QnRoomConfig extends RtcBaseConfig {
    public String roomName;
    public QnRoomConfig(RTCVideoEncoderConfig config,String roomName) {
        super(config);
        this.roomName=roomName;
    }
    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }
    public String getRoomName() {
        return roomName;
    }

}
