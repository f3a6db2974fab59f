// Stand-in for the TRTC SDK (constants and parameter types). The values are this stand-in's own.
package com.tencent.trtc;

public class TRTCCloudDef {

    public static final int TRTC_VIDEO_RESOLUTION_120_120 = 1;
    public static final int TRTC_VIDEO_RESOLUTION_160_160 = 2;
    public static final int TRTC_VIDEO_RESOLUTION_270_270 = 3;
    public static final int TRTC_VIDEO_RESOLUTION_480_480 = 4;
    public static final int TRTC_VIDEO_RESOLUTION_160_120 = 5;
    public static final int TRTC_VIDEO_RESOLUTION_240_180 = 6;
    public static final int TRTC_VIDEO_RESOLUTION_280_210 = 7;
    public static final int TRTC_VIDEO_RESOLUTION_320_240 = 8;
    public static final int TRTC_VIDEO_RESOLUTION_400_300 = 9;
    public static final int TRTC_VIDEO_RESOLUTION_480_360 = 10;
    public static final int TRTC_VIDEO_RESOLUTION_640_480 = 11;
    public static final int TRTC_VIDEO_RESOLUTION_960_720 = 12;
    public static final int TRTC_VIDEO_RESOLUTION_160_90 = 13;
    public static final int TRTC_VIDEO_RESOLUTION_256_144 = 14;
    public static final int TRTC_VIDEO_RESOLUTION_320_180 = 15;
    public static final int TRTC_VIDEO_RESOLUTION_480_270 = 16;
    public static final int TRTC_VIDEO_RESOLUTION_640_360 = 17;
    public static final int TRTC_VIDEO_RESOLUTION_960_540 = 18;
    public static final int TRTC_VIDEO_RESOLUTION_1280_720 = 19;
    public static final int TRTC_VIDEO_RESOLUTION_1920_1080 = 20;

    public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 31;

    public static final int TRTC_AUDIO_QUALITY_SPEECH = 41;

    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 51;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 52;

    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 61;

    /**
     * Unlike these codes, the SDK uses 0 for the video-call scene and 2 for the audio-call scene,
     * so only the names carry over.
     */
    public static final int TRTC_APP_SCENE_VIDEOCALL = 71;
    public static final int TRTC_APP_SCENE_AUDIOCALL = 72;

    /** Room entry parameters. */
    public static class TRTCParams {
        /**
         * The stub keeps only these four room fields; the SDK's TRTCParams also has others, such
         * as a numeric roomId and a role.
         */
        public int sdkAppId;
        public String userId;
        public String userSig;
        public String strRoomId;
    }

    /** Video encoder parameters. */
    public static class TRTCVideoEncParam {
        /** One of the TRTC_VIDEO_RESOLUTION_* constants; 640x360 unless set. */
        public int videoResolution = TRTC_VIDEO_RESOLUTION_640_360;
        public int videoFps;
        public int videoBitrate;
        /** One of the TRTC_VIDEO_RESOLUTION_MODE_* constants. */
        public int videoResolutionMode;
    }
}
