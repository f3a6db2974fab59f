/*
 * Implements RtcClient on the shared TRTC cloud instance and subclasses its listener, so SDK
 * callbacks land in this class and are forwarded to an RtcEventListener. join fills the entry
 * parameters from the session info and, for video calls only, applies the encoder settings before
 * entering the room. The outcome then arrives in onEnterRoom through the stored JoinCallback.
 * Local and remote rendering views are cached in one map keyed by peer id; each getter returns the
 * inner TextureView of a TXCloudVideoView. anchorMode, set by join, decides whether remote users
 * are announced with camera as well as microphone.
 */
package io.telbetro.rtc.core.client.tencent;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.telbetro.rtc.core.client.JoinCallback;
import io.telbetro.rtc.core.client.RTCVideoEncoderConfig;
import io.telbetro.rtc.core.client.RtcClient;
import io.telbetro.rtc.core.client.RtcEventListener;
import io.telbetro.rtc.core.client.RtcSessionInfo;
import io.telbetro.rtc.core.utils.PermissionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TencentRtcClient extends TRTCCloudListener implements RtcClient {
    public static final String TAG = "TencentRTCClient";
    /**
     * Holds the local preview view as well as remote views, all keyed by peer id, so one id never
     * gets two views.
     */
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    public RtcSessionInfo config;
    public TRTCCloud trtcCloud;
    public RtcEventListener eventListener;
    public JoinCallback joinCallback;
    /**
     * Maps "width_height" keys to TRTC resolution constants. Every key has width at least as large
     * as height, and sizes not listed here have no entry.
     */
    public static final Map<String,Integer> resolutionIds=new HashMap<>();
    static {
        resolutionIds.put("120_120",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_120_120);
        resolutionIds.put("160_160",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160);
        resolutionIds.put("270_270",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_270_270);
        resolutionIds.put("480_480",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480);
        resolutionIds.put("160_120",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_120);
        resolutionIds.put("240_180",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_240_180);
        resolutionIds.put("280_210",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_280_210);
        resolutionIds.put("320_240",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240);
        resolutionIds.put("400_300",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_400_300);
        resolutionIds.put("480_360",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_360);
        resolutionIds.put("640_480",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480);
        resolutionIds.put("960_720",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_720);
        resolutionIds.put("160_90",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90);
        resolutionIds.put("256_144",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_256_144);
        resolutionIds.put("320_180",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180);
        resolutionIds.put("480_270",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270);
        resolutionIds.put("640_360",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360);
        resolutionIds.put("960_540",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540);
        resolutionIds.put("1280_720",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720);
        resolutionIds.put("1920_1080",TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080);
    }
    /**
     * True for video calls; set by join from the session info and read by onRemoteUserEnterRoom.
     */
    public boolean anchorMode = false;

    public TencentRtcClient(RtcSessionInfo config, Context context, RtcEventListener eventListener) {
        this.config = config;
        this.eventListener = eventListener;
        // sharedInstance returns the process-wide TRTC object, and destroy tears it down with
        // destroySharedInstance.
        trtcCloud = TRTCCloud.sharedInstance(context);
        trtcCloud.addListener(this);
    }
    @Override
    public void publishAudio() {
        if (Objects.isNull(this.trtcCloud)) return;
        // Uses the speech audio quality preset.
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
    }
    public final TXCloudVideoView createCachedView(String peer, Context context) {
        TXCloudVideoView view = createVideoView(context);
        this.remoteViews.put(peer, view);
        return view;
    }
    public final TXCloudVideoView createVideoView(Context context) {
        TXCloudVideoView view = new TXCloudVideoView(context);
        // The inner TextureView is the view handed out by getLocalView and getRemoteView.
        view.addVideoView(new TextureView(context));
        return view;
    }
    @Override
    public void publishAll() {
        // Starts only local audio; camera video is started by startLocalPreview in getLocalView.
        publishAudio();
    }

    @Override
    public void setSpeakerphoneEnabled(boolean enable) {
        if (Objects.isNull(this.trtcCloud)) return;
        // false routes audio to the earpiece rather than turning sound off.
        this.trtcCloud.setAudioRoute(enable ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    @Override
    public void leave() {
        if (Objects.isNull(this.trtcCloud)) return;
        this.trtcCloud.exitRoom();
    }

    @Override
    public void destroy() {
        TRTCCloud.destroySharedInstance();
    }

    @Override
    public void onEnterRoom(long result) {
        // A positive result counts as success; zero or a negative value is passed to onFailed,
        // cast to int, as the error code.
        if (result > 0) {
            joinCallback.onSuccess();
        } else {
            joinCallback.onFailed((int)result);
        }
    }

    @Override
    public void onConnectionLost() {
        this.eventListener.onConnectionLost();
    }

    @Override
    public void onConnectionRecovery() {
        this.eventListener.onConnectionRecovery();
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        // The microphone is always reported available; the camera only in video-call mode.
        if (this.anchorMode) {
            eventListener.onRemoteTrackAvailableNotify(userId, true, true);
        } else {
            eventListener.onRemoteTrackAvailableNotify(userId, false, true);
        }

    }

    //本地视频渲染视图
    @Override
    public View getLocalView(String peer, Context context) {
        // The context must be an Activity because of the cast below. A cached view is returned
        // whatever the current permission.
        TXCloudVideoView videoView = this.remoteViews.get(peer);
        if (Objects.nonNull(videoView)) return videoView.getVideoView();
        if (PermissionUtils.hasPermissions((Activity) context, new String[]{Manifest.permission.CAMERA})) {
            videoView = createCachedView(peer, context);
            if (Objects.nonNull(this.trtcCloud)) {
                // Starts the front camera preview into the cached view.
                this.trtcCloud.startLocalPreview(true, videoView);
            }
        } else {
            // Without camera permission, the view is neither cached nor given a preview, so the
            // next call checks again.
            videoView = createVideoView(context);
        }
         return videoView.getVideoView();
    }

    //远端视频渲染视图
    @Override
    public View getRemoteView(String peer, Context context) {
        TXCloudVideoView videoView = this.remoteViews.get(peer);
        if (Objects.isNull(videoView)) {
            // Only the first request for a peer starts the remote stream; later calls return the
            // cached view without restarting it.
            videoView = createCachedView(peer, context);
            startRemoteView(peer, videoView);
        }
        return videoView.getVideoView();
    }

    @Override
    public void muteMicrophone(boolean mute) {
        if (Objects.isNull(this.trtcCloud)) return;
        this.trtcCloud.muteLocalAudio(mute);
    }

    @Override
    public void muteCamera(boolean mute) {
        if (Objects.isNull(this.trtcCloud)) return;
        // Mutes only the main (big) stream.
        this.trtcCloud.muteLocalVideo(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, mute);
    }

    @Override
    public void switchCamera() {
        if (Objects.isNull(this.trtcCloud)) return;
        TXDeviceManager deviceManager = this.trtcCloud.getDeviceManager();
        // Toggles facing from the current state, passing true to select the front camera when the
        // back one is in use.
        deviceManager.switchCamera(!deviceManager.isFrontCamera());
    }

    @Override
    public void join(JoinCallback callback) {
        // The room config must be a TencentRoomConfig, or the cast throws ClassCastException.
        TencentRoomConfig tencentRoomConfig = (TencentRoomConfig) this.config.getRoomConfig();
        String roomId = this.config.getRoomId();
        String userId = this.config.getUserId();
        this.anchorMode = this.config.isVideoCall();
        String userSig = tencentRoomConfig.getUserSig();
        int sdkAppId = tencentRoomConfig.getSdkAppId();
        //进房相关参数
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.sdkAppId = sdkAppId;
        trtcParams.userId = userId;
        trtcParams.userSig = userSig;
        trtcParams.strRoomId = roomId;
        // Stored before enterRoom, because onEnterRoom reads it.
        this.joinCallback = callback;
        if (this.anchorMode) {
            // The encoder settings are applied before entering the room; audio calls skip them and
            // use the audio-call scene.
            applyEncoderConfig(this.config.getRoomConfig().getVideoEncoderConfig());
            trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        } else {
            trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        }
    }
    public final void applyEncoderConfig(RTCVideoEncoderConfig encoderConfig ){
        TRTCCloudDef.TRTCVideoEncParam trtcVideoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
        int width = encoderConfig.getW();
        int height = encoderConfig.getH();
        int fps = encoderConfig.getFps();
        int bitrate = encoderConfig.getBr();
        // Yields null for any size not in resolutionIds, for example 800x600; the encoder then
        // keeps its default resolution.
        Integer resolution = resolutionToId(width,height);
        if (resolution != null) {
            trtcVideoEncParam.videoResolution = resolution;
        }
        trtcVideoEncParam.videoFps = fps;
        trtcVideoEncParam.videoBitrate = bitrate;
        // The keys are landscape or square, and portrait mode makes the encoder use them upright,
        // so "1280_720" encodes 720 wide by 1280 high.
        trtcVideoEncParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        trtcCloud.setVideoEncoderParam(trtcVideoEncParam);
    }
    public static Integer resolutionToId(int width,int height){
        // For example, 1280 and 720 give the key "1280_720"; 720 and 1280 give "720_1280", which
        // has no entry, so the result is null.
        return resolutionIds.get(String.format("%s_%s", width, height));
    }
    @Override
    public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
        this.eventListener.onOccurError(errorCode, errorMsg);
    }

    @Override
    public void onUserAudioAvailable(String userId, boolean available) {
        // Inverted because the listener takes a muted flag: available false is reported as muted
        // true.
        this.eventListener.onRemoteMicChanged(userId, !available);
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
        this.eventListener.onRemoteCameraChanged(userId, !available);
    }

    public final void startRemoteView(String peer, TXCloudVideoView view) {
        if (Objects.isNull(this.trtcCloud)) return;
        // Plays the peer's main (big) stream into the view.
        this.trtcCloud.startRemoteView(peer, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
    }
}
