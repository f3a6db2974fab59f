package com.qiniu.droid.rtc;

import rtc.sdk.internal.core.audio.RemoteAudioMixer;
import rtc.sdk.internal.core.client.RTCClientApi;
import app.rtc.sdk.core.util.Logger;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QNRTCClient is the client of an RTC session.
 */
public class QNRTCClient implements RTCClientApi {
    public static final String TAG = "QNRTCClient";

    /**
     * Handle to the native client. Zero means none or destroyed, and checkNativeHandle guards
     * every native call on it.
     */
    public long nativeClient;
    public long nativeNetworkQualityListener;
    public long nativeLiveStreamingListener;
    /**
     * Created lazily by setLiveStreamingListener. The argument checks in the streaming methods use
     * it to report errors without going through native code.
     */
    public QNLiveStreamingListenerWrapper mLiveStreamingListener;

    /**
     * A zero handle is rejected here, so a live instance starts non-zero and becomes zero only
     * through destroy().
     */
    public QNRTCClient(long nativeClient) {
        if (nativeClient == 0) {
            throw new RuntimeException("Failed to create nativeClient!");
        }
        this.nativeClient = nativeClient;
        Logger.info(TAG, "QNRTCClient " + this.nativeClient);
    }

    /**
     * On a zero handle this logs a warning and returns false. Callers then skip the native call
     * and return an empty or default value instead of throwing.
     */
    private boolean checkNativeHandle() {
        if (nativeClient != 0) {
            return true;
        }
        Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    /**
     * Destroy the RTCClient.
     */
    public void destroy() {
        // Both listener registrations are removed while nativeClient is still valid, because the
        // unset calls need the client handle. nativeDestroy runs last. Each handle is zeroed, so a
        // second destroy() only logs.
        if (checkNativeHandle()) {
            if (nativeLiveStreamingListener != 0) {
                nativeUnSetLiveStreamingListener(nativeClient, nativeLiveStreamingListener);
                nativeLiveStreamingListener = 0;
            }
            // The wrapper is dropped even if its native registration was never made. Callbacks
            // already posted to the main thread still run, since each reads the wrapper's own user
            // listener.
            mLiveStreamingListener = null;

            if (nativeNetworkQualityListener != 0) {
                nativeUnSetNetworkQualityListener(nativeClient, nativeNetworkQualityListener);
                nativeNetworkQualityListener = 0;
            }
            nativeDestroy(nativeClient);
            nativeClient = 0;
        }
        Logger.info(TAG, "destroy");
    }

    /**
     * Enable local audio volume indication.
     *
     * @param interval The interval of volume callback.
     */
    public void enableAudioVolumeIndication(int interval) {
        if (checkNativeHandle()) {
            nativeEnableAudioVolumeIndication(nativeClient, interval);
        }
    }

    /**
     * Get RTCClient connection state.
     */
    public QNConnectionState getConnectionState() {
        if (checkNativeHandle()) {
            return nativeGetConnectionState(nativeClient);
        }
        // After destroy() this reports DISCONNECTED instead of failing.
        return QNConnectionState.DISCONNECTED;
    }

    /**
     * Get local audio track stats.
     *
     * @return Map of track stats of local audio.
     */
    public Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetLocalAudioTrackStats(nativeClient);
        }
        // With no native handle, an empty map is returned, never null.
        return new HashMap<>();
    }

    /**
     * Get local video track stats.
     *
     * @return Map of track list stats of local video.
     */
    public Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetLocalVideoTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * Get all published tracks by the local user.
     *
     * @return QNTrack list if succeeds.
     */
    public List<QNTrack> getPublishedTracks() {
        if (checkNativeHandle()) {
            return nativeGetPublishedTracks(nativeClient);
        }
        return new ArrayList<>();
    }

    /**
     * Get remote audio track stats.
     *
     * @return Map of track stats of remote audio.
     */
    public Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetRemoteAudioTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * Get specified remote user.
     *
     * @param userId Remote user ID
     * @return Specified remote user
     */
    public QNRemoteUser getRemoteUser(String userId) {
        if (checkNativeHandle()) {
            return nativeGetRemoteUser(nativeClient, userId);
        }
        // Unlike the list and map getters, this returns null when the handle is zero.
        return null;
    }

    /**
     * Get remote user list.
     *
     * @return Remote user list
     */
    public List<QNRemoteUser> getRemoteUsers() {
        if (checkNativeHandle()) {
            return nativeGetRemoteUsers(nativeClient);
        }
        return new ArrayList<>();
    }

    /**
     * Get remote video track stats.
     *
     * @return Map of track stats of remote video.
     */
    public Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetRemoteVideoTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * Get map of network quality.
     *
     * @return The QNNetworkQuality-Map based on userID.
     */
    public Map<String, QNNetworkQuality> getUserNetworkQuality() {
        if (checkNativeHandle()) {
            return nativeGetUserNetworkQuality(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * Join room via roomToken.
     *
     * @param roomToken The room token for joining a room
     */
    public void join(String roomToken) {
        // Same as join(token, null), with no extra room data.
        join(roomToken, null);
    }

    /**
     * Leave the joined room.
     */
    public void leave() {
        if (checkNativeHandle()) {
            nativeLeave(nativeClient);
        }
    }

    /**
     * Publish tracks to a joined room.
     *
     * @param streams Local tracks, including local audio tracks and local video tracks.
     */
    public void publish(QNLocalTrack... streams) {
        // The varargs array is copied into a new ArrayList before it is passed to native code.
        publish(null, new ArrayList<QNLocalTrack>(Arrays.asList(streams)));
    }

    /**
     * Publish tracks to a joined room.
     *
     * @param streams Local tracks, including local audio tracks and local video tracks.
     */
    public void publish(List<QNLocalTrack> streams) {
        publish(null, streams);
    }

    /**
     * Publish tracks to a joined room.
     *
     * @param listener Publish result callback
     * @param streams Local tracks, including local audio tracks and local video tracks.
     */
    public void publish(QNPublishResultCallback listener, QNLocalTrack... streams) {
        publish(listener, new ArrayList<QNLocalTrack>(Arrays.asList(streams)));
    }

    /**
     * Publish tracks to a joined room.
     *
     * @param listener Publish result callback
     * @param streams Local tracks, including local audio tracks and local video tracks.
     */
    public void publish(QNPublishResultCallback listener, List<QNLocalTrack> streams) {
        if (checkNativeHandle()) {
            // The callback goes to native code as given. Nothing is invoked here when the handle
            // is zero.
            nativePublish(nativeClient, streams, listener);
        }
    }

    /**
     * Remove transcoding streaming tracks asynchronously.
     *
     * @param streamID   Transcoding streaming ID
     * @param tracks     List of removed transcoding tracks.
     */
    public void removeTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        // Null or empty track lists never reach native code. They are reported as UPDATE error
        // 10053 through the live streaming listener, even when the handle is zero. With no
        // listener set, the call is dropped after logging.
        if (tracks == null || tracks.isEmpty()) {
            Logger.warn(TAG, "skip removeTranscodingLiveStreamingTracks, dummy parameters");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE, 10053, "Update live streaming tracks failed because transcodingTracks is invalid.");
                // onError posts to the main thread, so the error arrives after this method has
                // returned.
                mLiveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }
        if (checkNativeHandle()) {
            nativeRemoveTranscodingTracks(nativeClient, streamID, tracks);
        }
    }

    /**
     * Send customized message to remote users in a connected room.
     *
     * @param userIDList  A list of destination users; pass null for broadcast to everyone in the room.
     * @param messageID  The message ID.
     * @param message The message which will be sent.
     */
    public void sendMessage(List<String> userIDList, String messageID, String message) {
        if (checkNativeHandle()) {
            nativeSendMessage(nativeClient, userIDList, messageID, message);
        }
    }

    /**
     * Send customized message to remote users in a connected room; broadcast to everyone in the room.
     *
     * @param messageID  The message ID.
     * @param message The message which will be sent.
     */
    public void sendMessage(String messageID, String message) {
        // A null user list sends to everyone in the room.
        sendMessage(null, messageID, message);
    }

    /**
     * Set whether to automatically subscribe the newly published tracks by other users.
     *
     * @param autoSubscribe Whether to subscribe to newly published streams, or not.
     */
    public void setAutoSubscribe(boolean autoSubscribe) {
        if (checkNativeHandle()) {
            nativeSetAutoSubscribe(nativeClient, autoSubscribe);
        }
    }

    /**
     * Set the role of the user.
     *
     * @param role The role of the user, BROADCASTER or AUDIENCE.
     * @param listener Set the callback proxy for role
     */
    public void setClientRole(QNClientRole role, QNClientRoleResultCallback listener) {
        if (checkNativeHandle()) {
            nativeSetClientRole(nativeClient, role, listener);
        }
    }

    /**
     * Set <code>QNLiveStreamingListener</code> to listen for the callback of transcoding live streaming and direct live streaming.
     * Callbacks are delivered on the main thread.
     *
     * @param listener Live streaming result callback
     */
    public void setLiveStreamingListener(QNLiveStreamingListener listener) {
        if (checkNativeHandle()) {
            // The wrapper and its native registration are created once per client. Later calls
            // only swap the user listener. Passing null keeps the native registration, and events
            // are then discarded in the wrapper.
            if (mLiveStreamingListener == null) {
                mLiveStreamingListener = new QNLiveStreamingListenerWrapper(new Handler(Looper.getMainLooper()));
                // The handle returned here is kept so destroy() can unregister it.
                nativeLiveStreamingListener = nativeSetLiveStreamingListener(nativeClient, mLiveStreamingListener);
            }
            mLiveStreamingListener.setListener(listener);
        }
    }

    /**
     * Listen to network quality change event.
     *
     * @param listener network quality change event listener
     */
    public void setNetworkQualityListener(QNNetworkQualityListener listener) {
        if (checkNativeHandle()) {
            // Any earlier registration is removed before a new one is made, so at most one native
            // network quality listener exists per client. Passing null only unregisters.
            if (nativeNetworkQualityListener != 0) {
                nativeUnSetNetworkQualityListener(nativeClient, nativeNetworkQualityListener);
                nativeNetworkQualityListener = 0;
            }
            if (listener != null) {
                nativeNetworkQualityListener = nativeSetNetworkQualityListener(nativeClient, listener);
            }
        }
    }

    /**
     * Sets a listener to receive the mixed audio frames of remote tracks.
     *
     * @param listener the audio frames observer
     */
    public void setRemoteTracksMixedAudioListener(final QNAudioFrameListener listener) {
        // This does not check the native handle and works after destroy(). The listener is stored
        // by the static RemoteAudioMixer, not by this client.
        RemoteAudioMixer.setMixedAudioListener(listener);
    }

    /**
     * Set transcoding streaming tracks asynchronously.
     *
     * @param streamID   Transcoding streaming ID
     * @param tracks     List of transcoding tracks.
     */
    public void setTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        // Same rule as removal: null or empty tracks give an UPDATE error 10053 through the
        // listener, with no native call.
        if (tracks == null || tracks.isEmpty()) {
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE, 10053, "Update live streaming tracks failed because transcodingTracks is invalid.");
                mLiveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }
        if (checkNativeHandle()) {
            nativeSetTranscodingTracks(nativeClient, streamID, tracks);
        }
    }

    /**
     * Start direct streaming; the config must contain an audio track, a video track, or both.
     *
     * @param config Direct streaming configuration
     */
    public void startLiveStreaming(QNDirectLiveStreamingConfig config) {
        // Argument checks run before the handle check, so a null config is reported even on a
        // destroyed client. The stream ID is empty because there is no config to read it from.
        if (config == null) {
            Logger.warn(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START, 10053, "Start live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }
        // A direct stream needs at least one of the audio or video tracks. When both are null, the
        // error carries the config's stream ID.
        if (config.getAudioTrack() == null && config.getVideoTrack() == null) {
            Logger.warn(TAG, "skip startLiveStreaming, QNDirectLiveStreamingConfig must contain one track at least");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START, 10053, "Start live streaming failed because audio and video tracks are both null.");
                mLiveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
            return;
        }
        if (checkNativeHandle()) {
            nativeStartDirectStreaming(nativeClient, config);
        }
    }

    /**
     * Start the relay of streaming.
     *
     * @param configuration Relay configuration
     * @param listener Set the callback proxy for forwarding
     */
    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback listener) {
        if (checkNativeHandle()) {
            nativeStartMediaRelay(nativeClient, configuration, listener);
        }
    }

    /**
     * Stop direct streaming.
     *
     * @param config Direct streaming configuration
     */
    public void stopLiveStreaming(QNDirectLiveStreamingConfig config) {
        // Only a null config is rejected when stopping. Track contents are not checked here.
        if (config == null) {
            Logger.warn(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP, 10053, "Stop live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }
        if (checkNativeHandle()) {
            nativeStopDirectStreaming(nativeClient, config);
        }
    }

    /**
     * Stop the relay of streaming.
     *
     * @param listener Set the callback proxy for forwarding
     */
    public void stopMediaRelay(QNMediaRelayResultCallback listener) {
        if (checkNativeHandle()) {
            nativeStopMediaRelay(nativeClient, listener);
        }
    }

    /**
     * Subscribe the published tracks by other users.
     *
     * @param streams Remote tracks, including remote audio tracks and remote video tracks.
     */
    public void subscribe(QNRemoteTrack... streams) {
        // The varargs are copied into an ArrayList, as with publish.
        subscribe(new ArrayList<QNRemoteTrack>(Arrays.asList(streams)));
    }

    /**
     * Subscribe to tracks published by other users.
     *
     * @param streams Remote tracks, including remote audio tracks and remote video tracks.
     */
    public void subscribe(List<QNRemoteTrack> streams) {
        if (checkNativeHandle()) {
            nativeSubscribe(nativeClient, streams);
        }
    }

    /**
     * Unpublish tracks that have been published.
     *
     * @param streams Local tracks, including local audio tracks and local video tracks.
     */
    public void unpublish(QNLocalTrack... streams) {
        unpublish(new ArrayList<QNLocalTrack>(Arrays.asList(streams)));
    }

    /**
     * Unpublish tracks that have been published.
     *
     * @param streams Local tracks, including local audio tracks and local video tracks.
     */
    public void unpublish(List<QNLocalTrack> streams) {
        if (checkNativeHandle()) {
            nativeUnPublish(nativeClient, streams);
        }
    }

    /**
     * Unsubscribe from subscribed tracks.
     *
     * @param streams Remote tracks, including remote audio tracks and remote video tracks.
     */
    public void unsubscribe(QNRemoteTrack... streams) {
        unsubscribe(new ArrayList<QNRemoteTrack>(Arrays.asList(streams)));
    }

    /**
     * Unsubscribe from subscribed tracks.
     *
     * @param streams Remote tracks, including remote audio tracks and remote video tracks.
     */
    public void unsubscribe(List<QNRemoteTrack> streams) {
        if (checkNativeHandle()) {
            nativeUnSubscribe(nativeClient, streams);
        }
    }

    /**
     * Update forwarding.
     *
     * @param configuration Relay configuration
     * @param listener Set the callback proxy for forwarding
     */
    public void updateMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback listener) {
        if (checkNativeHandle()) {
            nativeUpdateMediaRelay(nativeClient, configuration, listener);
        }
    }

    /**
     * Start transcoding streaming.
     *
     * @param config Transcoding streaming configuration
     */
    public void startLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        // The transcoding overload reports a null config as START error 10053 with an empty stream
        // ID.
        if (config == null) {
            Logger.warn(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START, 10053, "Start live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }
        if (checkNativeHandle()) {
            nativeStartTranscodingStreaming(nativeClient, config);
        }
    }

    /**
     * Stop transcoding streaming.
     *
     * @param config Transcoding streaming configuration
     */
    public void stopLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        // A null config is reported as STOP error 10053 with an empty stream ID.
        if (config == null) {
            Logger.warn(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP, 10053, "Stop live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }
        if (checkNativeHandle()) {
            nativeStopTranscodingStreaming(nativeClient, config);
        }
    }

    /**
     * The native entry points are static, so every call must pass nativeClient explicitly. The
     * instance methods never pass a zero handle.
     */
    public static native void nativeUnSetLiveStreamingListener(long nativeClient, long nativeHandle);

    public static native void nativeUnSetNetworkQualityListener(long nativeClient, long nativeHandle);

    public static native void nativeDestroy(long nativeClient);

    public static native void nativeEnableAudioVolumeIndication(long nativeClient, int interval);

    public static native QNConnectionState nativeGetConnectionState(long nativeClient);

    public static native Map nativeGetLocalAudioTrackStats(long nativeClient);

    public static native Map nativeGetLocalVideoTrackStats(long nativeClient);

    public static native List<QNTrack> nativeGetPublishedTracks(long nativeClient);

    public static native Map nativeGetRemoteAudioTrackStats(long nativeClient);

    public static native QNRemoteUser nativeGetRemoteUser(long nativeClient, String remoteUserID);

    public static native List<QNRemoteUser> nativeGetRemoteUsers(long nativeClient);

    public static native Map nativeGetRemoteVideoTrackStats(long nativeClient);

    public static native Map nativeGetUserNetworkQuality(long nativeClient);

    public static native void nativeJoin(long nativeClient, String token, String roomExtra);

    public static native void nativeLeave(long nativeClient);

    public static native void nativePublish(long nativeClient, List<QNLocalTrack> tracks, QNPublishResultCallback callback);

    public static native void nativeRemoveTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> tracks);

    public static native void nativeSendMessage(long nativeClient, List<String> userIDList, String messageID, String message);

    public static native void nativeSetAutoSubscribe(long nativeClient, boolean isAuto);

    public static native void nativeSetClientRole(long nativeClient, QNClientRole role, QNClientRoleResultCallback listener);

    /**
     * Returns a native handle that must later be released with nativeUnSetLiveStreamingListener.
     */
    public static native long nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener);

    /**
     * Returns a native handle that must later be released with nativeUnSetNetworkQualityListener.
     */
    public static native long nativeSetNetworkQualityListener(long nativeClient, QNNetworkQualityListener listener);

    public static native void nativeSetTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> tracks);

    public static native void nativeStartDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    public static native void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback);

    public static native void nativeStartTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config);

    public static native void nativeStopDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    public static native void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback);

    public static native void nativeStopTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config);

    public static native void nativeSubscribe(long nativeClient, List<QNRemoteTrack> tracks);

    public static native void nativeUnPublish(long nativeClient, List<QNLocalTrack> tracks);

    public static native void nativeUnSubscribe(long nativeClient, List<QNRemoteTrack> tracks);

    public static native void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback);

    /**
     * roomExtra may be null, which is what join(String) passes.
     */
    public void join(String token, String roomExtra) {
        if (checkNativeHandle()) {
            nativeJoin(nativeClient, token, roomExtra);
        }
    }

    /**
     * Forwards live streaming callbacks to the user's listener on the main thread.
     */
    private static class QNLiveStreamingListenerWrapper implements QNLiveStreamingListener {
        /**
         * Calls from native code are re-posted to the main looper, so user callbacks always run on
         * the main thread.
         */
        public final Handler mMainHandler;
        /**
         * May be replaced at any time by setListener. The callbacks read it once, when the posted
         * task runs.
         */
        public QNLiveStreamingListener mUserListener;

        public QNLiveStreamingListenerWrapper(Handler mainHandler) {
            mMainHandler = mainHandler;
        }

        public void setListener(QNLiveStreamingListener listener) {
            mUserListener = listener;
        }

        @Override
        public void onStarted(String streamID) {
            // The listener is read inside the task, not when posting. A listener set after an
            // event is posted but before it runs receives that event. A null listener discards it.
            mMainHandler.post(() -> {
                QNLiveStreamingListener userListener = mUserListener;
                if (userListener != null) {
                    userListener.onStarted(streamID);
                }
            });
        }

        @Override
        public void onStopped(String streamID) {
            mMainHandler.post(() -> {
                QNLiveStreamingListener userListener = mUserListener;
                if (userListener != null) {
                    userListener.onStopped(streamID);
                }
            });
        }

        @Override
        public void onTranscodingTracksUpdated(String streamID) {
            mMainHandler.post(() -> {
                QNLiveStreamingListener userListener = mUserListener;
                if (userListener != null) {
                    userListener.onTranscodingTracksUpdated(streamID);
                }
            });
        }

        @Override
        public void onError(String streamID, QNLiveStreamingErrorInfo errorInfo) {
            // Errors raised locally by argument checks also pass through here, so they are
            // delivered asynchronously too.
            mMainHandler.post(() -> {
                QNLiveStreamingListener userListener = mUserListener;
                if (userListener != null) {
                    userListener.onError(streamID, errorInfo);
                }
            });
        }
    }
}
