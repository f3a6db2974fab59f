package io.telbetro.rtc.core.client;

/**
 * What every engine's room config has; each engine's config adds its own join credentials.
 */
public class RtcBaseConfig {
    public RTCVideoEncoderConfig videoEncoderConfig;

    public RtcBaseConfig(RTCVideoEncoderConfig videoEncoderConfig) {
        this.videoEncoderConfig = videoEncoderConfig;
    }

    public RTCVideoEncoderConfig getVideoEncoderConfig() {
        return videoEncoderConfig;
    }
}
