/*
 * Carries the encoder settings to the base config plus the signature string and SDK app id, which
 * TencentRtcClient.join copies into the TRTC room entry parameters.
 */
package io.telbetro.rtc.core.client.tencent;

import io.telbetro.rtc.core.client.RTCVideoEncoderConfig;
import io.telbetro.rtc.core.client.RtcBaseConfig;

public class TencentRoomConfig extends RtcBaseConfig {
    public String userSig;
    public int sdkAppId;
    public TencentRoomConfig(RTCVideoEncoderConfig config,String userSig,int sdkAppId) {
        super(config);
        this.userSig=userSig;
        this.sdkAppId=sdkAppId;
    }

    public int getSdkAppId() {
        return sdkAppId;
    }

    public String getUserSig() {
        return userSig;
    }
}
