/*
 * Implements RtcClient on top of the Qiniu RTC SDK, and acts as the SDK's client event listener,
 * so calls from the app and callbacks from the SDK meet in one object. The constructor initializes
 * the SDK and creates the room client. join hands the room name to the SDK as a token and keeps
 * the JoinCallback until a connection state arrives. Local camera and microphone tracks are
 * created lazily by ensureTracks, on the first publish or local view request, and are reused
 * afterwards. Remote video tracks from onSubscribed and views from the view getters sit in two
 * maps keyed by peer id, so whichever arrives second binds the track to the view.
 */
package io.telbetro.rtc.core.client.qn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.qiniu.droid.rtc.QNAudioVolumeInfo;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNVideoCaptureConfigPreset;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import io.telbetro.rtc.core.client.JoinCallback;
import io.telbetro.rtc.core.client.RTCVideoEncoderConfig;
import io.telbetro.rtc.core.client.RtcClient;
import io.telbetro.rtc.core.client.RtcEventListener;
import io.telbetro.rtc.core.client.RtcSessionInfo;
import io.telbetro.rtc.core.utils.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QnRtcClient implements RtcClient , QNClientEventListener {
    public static final String TAG="QNRTCClient";
    /**
     * Filled by onSubscribed with the first video track of each user; a later subscription for the
     * same user replaces the entry.
     */
    public Map<String,QNRemoteVideoTrack> remoteVideoTracks = new HashMap<>();
    /**
     * Shared by getLocalView and getRemoteView, so a peer id asked for through both returns the
     * same cached view.
     */
    public Map<String, QNTextureView> textureViews = new HashMap<>();
    public QNRTCClient client;
    /**
     * Set only while a join is pending; onConnectionStateChanged calls it once and then clears it.
     */
    public JoinCallback joinCallback;
    public QNCameraVideoTrack cameraTrack;
    public QNMicrophoneAudioTrack microphoneTrack;
    public RtcEventListener eventListener;
    /**
     * Supplies the encoder settings for the camera track and, through a QnRoomConfig, the room
     * token used by join.
     */
    public RtcSessionInfo config;

    public QnRtcClient(RtcSessionInfo config, Context context, RtcEventListener eventListener) {
        this.config=config;
        this.eventListener=eventListener;
        // init runs before createClient, which needs the initialized SDK.
        QNRTC.init(context, new QNRTCEventListener() {

            @Override
            public void onAudioRouteChanged(QNAudioDevice device) {
                device.name();
            }
        });
        // Passing this registers the class for room events, so onConnectionStateChanged and
        // onSubscribed below receive them.
        client=QNRTC.createClient(this);

    }

    @Override
    public void muteMicrophone(boolean mute) {
        // microphoneTrack is null until ensureTracks has run, that is before publishAudio,
        // publishAll or getLocalView; there is nothing to mute then.
        if (Objects.isNull(this.client)||Objects.isNull(this.microphoneTrack))return;
        Log.e(TAG, "setMicrophoneAudioMuted: "+mute );
        microphoneTrack.setMuted(mute);
    }

    /**
     * Reports both states in a fixed order, microphone first and then camera, for example (user,
     * true, false) for a muted mic and a live camera.
     */
    public final void notifyRemoteState(String userId,boolean muteMic,boolean muteCamera){
        eventListener.onRemoteMicChanged(userId,muteMic);
        eventListener.onRemoteCameraChanged(userId,muteCamera);
    }
    @Override
    public void muteCamera(boolean mute) {
        // cameraTrack exists only after publishAll or getLocalView has run with camera permission,
        // so before that the call does nothing.
        if (Objects.isNull(this.client)||Objects.isNull(this.cameraTrack))return;
        Log.e(TAG, "muteCamera: "+mute );
        cameraTrack.setMuted(mute);
    }

    @Override
    public void switchCamera() {
        if (Objects.isNull(this.client)||Objects.isNull(this.cameraTrack))return;
        // Both result callbacks are empty, so neither a successful switch nor a failure is
        // reported to eventListener.
        cameraTrack.switchCamera(new QNCameraSwitchResultCallback() {
            @Override
            public void onSwitched(boolean isFrontCamera) {

            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    @Override
    public void setSpeakerphoneEnabled(boolean enable) {
        // Static SDK call, so it works even when no client was created.
        QNRTC.setAudioRouteToSpeakerphone(enable);
    }

    @Override
    public void leave() {
        if (Objects.isNull(this.client))return;
        this.client.leave();//离开房间
    }

    @Override
    public void destroy() {
        // Releases the SDK state set up by QNRTC.init in the constructor; the client and track
        // fields keep their references.
        QNRTC.deinit();
    }

    @Override
    public void publishAudio() {
        if (Objects.isNull(this.client))return;
        // Only the microphone track is created and published here; a camera track that already
        // exists stays unpublished by this call.
        ensureTracks(false);
        this.client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                eventListener.onOccurError(errorCode, errorMessage);
            }
        },microphoneTrack);
    }
    /**
     * Creates each track at most once; the camera track only when asked for. Encoder width,
     * height, fps and bitrate are read from the session's room config, while capture stays at the
     * 1280x720 preset with the front camera. Because an existing track is reused, later changes to
     * the encoder config do not reach it.
     */
    public final void ensureTracks(boolean camera){
        if (Objects.isNull(this.cameraTrack)&&camera){
            RTCVideoEncoderConfig videoEncoderConfig = this.config.getRoomConfig().getVideoEncoderConfig();
            int width = videoEncoderConfig.getW();
            int height = videoEncoderConfig.getH();
            int fps = videoEncoderConfig.getFps();
            int bitrate = videoEncoderConfig.getBr();
            cameraTrack = QNRTC.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera").setCameraFacing(QNCameraFacing.FRONT)
                    .setVideoCaptureConfig(QNVideoCaptureConfigPreset.CAPTURE_1280x720)
                    .setVideoEncoderConfig(new QNVideoEncoderConfig(width,height, fps, bitrate)));
        }
        if (Objects.isNull(this.microphoneTrack)){
            microphoneTrack=QNRTC.createMicrophoneAudioTrack();
        }
    }
    @Override
    public void publishAll() {
        if (Objects.isNull(this.client))return;
        // Creates both tracks if needed, then publishes them together in one call.
        ensureTracks(true);
        this.client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {

            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                eventListener.onOccurError(errorCode, errorMessage);
            }
        },cameraTrack,microphoneTrack);//发布本地Track给对端
    }

    @Override
    public void join(JoinCallback joinCallback) {
        if (Objects.isNull(this.client)){
            // 400 is reported both when no client exists and when the client is not disconnected.
            joinCallback.onFailed(400);
            return;
        }
        // The room config must be a QnRoomConfig, or the cast throws ClassCastException.
        QnRoomConfig roomConfig = (QnRoomConfig) this.config.getRoomConfig();
        String roomToken = roomConfig.getRoomName();
        // A join starts only from DISCONNECTED; while connecting or already connected, the caller
        // gets onFailed(400) and the stored callback is left as it was.
        if (QNConnectionState.DISCONNECTED.equals(this.client.getConnectionState())){
            this.joinCallback=joinCallback;
            client.join(roomToken);
        }else {
            joinCallback.onFailed(400);
        }
    }
    /**
     * Caches the new view under the peer id, so later getLocalView and getRemoteView calls return
     * it instead of building another.
     */
    public final QNTextureView createCachedView(String peer,Context context ){
        QNTextureView view = createTextureView(context);
        textureViews.put(peer,view);
        return view;
    }
    public final QNTextureView createTextureView(Context context ){
        return new QNTextureView(context);
    }
    @Override
    public View getLocalView(String peer, Context context) {
        QNTextureView local = textureViews.get(peer);
        if (Objects.nonNull(local))return local;
        // Without camera permission or config, a plain view is returned uncached and no track is
        // started, so the next call checks again.
        if (!PermissionUtils.hasPermissions((Activity) context,new String[]{Manifest.permission.CAMERA})|| Objects.isNull(this.config)){
            return createTextureView(context);
        }
        QNTextureView textureView=createCachedView(peer,context);
        // The camera track is created before play, because on a first call cameraTrack is still
        // null.
        ensureTracks(true);
        cameraTrack.play(textureView);
        return textureView;
    }

    @Override
    public View getRemoteView(String peer, Context context) {
        // The track comes from onSubscribed; if nothing has been subscribed for this peer yet, the
        // cached view is bound there once the track arrives. A cached view is returned as it is.
        QNRemoteVideoTrack remoteVideoTrack = this.remoteVideoTracks.get(peer);
        QNTextureView view = this.textureViews.get(peer);
        if (Objects.isNull(view)){
            view=createCachedView(peer, context);
            if (Objects.nonNull(remoteVideoTrack))remoteVideoTrack.play(view);
            return view;
        }
       return view;
    }
    /**
     * Captures peer in each listener, so later mute changes on any of the given tracks are
     * reported under that user's id, audio as mic changes and video as camera changes.
     */
    public final void bindTrackListeners(String peer, List<QNRemoteAudioTrack> audioTracks, List<QNRemoteVideoTrack> videoTracks){
        for (QNRemoteAudioTrack audioTrack : audioTracks) {
            audioTrack.setTrackInfoChangedListener(new QNTrackInfoChangedListener() {
                @Override
                public void onMuteStateChanged(boolean muted) {
                    eventListener.onRemoteMicChanged(peer,muted);
                }
            });
        }
        for (QNRemoteVideoTrack videoTrack : videoTracks) {
            videoTrack.setTrackInfoChangedListener(new QNTrackInfoChangedListener() {
                @Override
                public void onMuteStateChanged(boolean muted) {
                    eventListener.onRemoteCameraChanged(peer,muted);
                }
            });
        }
    }

    /**
     * 该回调在房间状态变更时触发回调。
     *
     * @param state         房间连接状态
     * @param disconnectedInfo 断开连接的原因
     */
    @Override
    public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo disconnectedInfo) {
        state.name();
        // CONNECTED completes the pending join, RECONNECTED reports recovery, and a DISCONNECTED
        // fails a pending join unless it comes from leave, and reports loss when its reason is
        // ERROR.
        if (QNConnectionState.CONNECTED.equals(state)){//房间已连接
            this.joinCallback.onSuccess();
            // Cleared so that a later DISCONNECTED cannot call onFailed on a join that already
            // succeeded.
            this.joinCallback=null;
        }else if (QNConnectionState.RECONNECTED.equals(state)){//房间已重新连接，即：网络断连重连成功
           this.eventListener.onConnectionRecovery();
        }else if (QNConnectionState.DISCONNECTED.equals(state)){//房间连接断开
            QNConnectionDisconnectedInfo.Reason reason = disconnectedInfo.getReason();
            if (reason != QNConnectionDisconnectedInfo.Reason.LEAVE && Objects.nonNull(this.joinCallback)){
                this.joinCallback.onFailed(disconnectedInfo.getErrorCode());
                // Cleared so that the callback fires once.
                this.joinCallback=null;
            }
            if (reason == QNConnectionDisconnectedInfo.Reason.ERROR){
                this.eventListener.onConnectionLost();
            }
        }
    }

    @Override
    public void onSubscribed(String userId, List<QNRemoteAudioTrack> audioTracks, List<QNRemoteVideoTrack> videoTracks) {
        // Both states stay false when the user has no track of that kind.
        boolean micMuted=false;
        boolean cameraMuted=false;
        boolean cameraOk = videoTracks.size() > 0;
        boolean micOk = audioTracks.size() > 0;
        QNRemoteVideoTrack remoteVideoTrack =null;
        // Only the first video and first audio track count. For example, one muted audio track and
        // no video give onRemoteTrackAvailableNotify(user, false, true) and
        // notifyRemoteState(user, true, false).
        if (cameraOk) {
            remoteVideoTrack = videoTracks.get(0);
            remoteVideoTracks.put(userId, remoteVideoTrack);
            // A view already cached for this peer shows the new track, for example after a rejoin.
            QNTextureView view = textureViews.get(userId);
            if (Objects.nonNull(view))remoteVideoTrack.play(view);
            cameraMuted=remoteVideoTrack.isMuted();
        }
        if (micOk) {
            micMuted=audioTracks.get(0).isMuted();
        }
        eventListener.onRemoteTrackAvailableNotify(userId,cameraOk,micOk);
        notifyRemoteState(userId,micMuted,cameraMuted);
        // Bound after the initial state is reported, so the listeners carry only the changes that
        // follow.
        bindTrackListeners(userId,audioTracks,videoTracks);
    }

    /**
     * This and the callbacks below forward nothing to eventListener; remote media reaches the app
     * only through onSubscribed and the per-track listeners.
     */
    @Override
    public void onUserJoined(String userId, String userData) {

    }

    @Override
    public void onUserReconnecting(String userId) {

    }

    @Override
    public void onUserReconnected(String userId) {

    }

    @Override
    public void onUserLeft(String userId) {

    }

    @Override
    public void onUserPublished(String userId, List<QNRemoteTrack> trackList) {
    }

    @Override
    public void onUserUnpublished(String userId, List<QNRemoteTrack> trackList) {
    }

    @Override
    public void onMessageReceived(QNCustomMessage qnCustomMessage) {
        qnCustomMessage.getContent();
    }

    @Override
    public void onUserVolumeIndication(List<QNAudioVolumeInfo> volumeInfoList) {//该回调在发言时触发回调。
        volumeInfoList.size();
    }

    @Override
    public void onMediaRelayStateChanged(String destRoomName, QNMediaRelayState state) {//该回调在跨房间媒体转发状态回调。
        state.name();
    }


}
