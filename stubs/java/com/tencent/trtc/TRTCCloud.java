// Stand-in for the TRTC SDK (the cloud instance). A plain stand-in for a cloud service: it keeps
// the latest arguments of each call in public fields and answers room entry to its listeners.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** One shared instance per process, until {@link #destroySharedInstance()}. */
public class TRTCCloud {

    private static TRTCCloud sharedInstance;

    /** The listeners added, in order; each hears every callback. */
    public final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();
    public final TXDeviceManager deviceManager = new TXDeviceManager();

    public boolean inRoom;
    public TRTCCloudDef.TRTCParams roomParams;
    public int appScene;
    /** Audio quality of the last startLocalAudio; 0 while local audio has not started. */
    public int localAudioQuality;
    public int audioRoute;
    public boolean localAudioMuted;
    public int mutedVideoStreamType;
    public boolean localVideoMuted;
    public boolean previewFrontCamera;
    public TXCloudVideoView localPreviewView;
    public TRTCCloudDef.TRTCVideoEncParam videoEncParam;
    public int remoteStreamType;
    /** The view each remote user's video plays in, by user id. */
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();

    private TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TRTCCloud();
        }
        return sharedInstance;
    }

    /** Drops the shared instance; the next {@link #sharedInstance} makes a new one. */
    public static synchronized void destroySharedInstance() {
        sharedInstance = null;
    }

    public void addListener(TRTCCloudListener listener) {
        listeners.add(listener);
    }

    /**
     * Enters the room and calls every listener's onEnterRoom at once: -1 when the user signature
     * is empty or the app id is 0, else 1 (elapsed milliseconds).
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        roomParams = params;
        appScene = scene;
        boolean refused = params.userSig == null || params.userSig.isEmpty() || params.sdkAppId == 0;
        inRoom = !refused;
        long result = refused ? -1 : 1;
        for (TRTCCloudListener listener : listeners) {
            listener.onEnterRoom(result);
        }
    }

    public void exitRoom() {
        inRoom = false;
    }

    public void startLocalAudio(int quality) {
        localAudioQuality = quality;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void muteLocalVideo(int streamType, boolean mute) {
        mutedVideoStreamType = streamType;
        localVideoMuted = mute;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        previewFrontCamera = frontCamera;
        localPreviewView = view;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        videoEncParam = param;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteStreamType = streamType;
        remoteViews.put(userId, view);
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }
}
