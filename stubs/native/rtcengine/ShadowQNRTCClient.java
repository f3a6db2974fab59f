/*
 * Stand-in for the native methods of QNRTCClient, over the in-process Engine.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Most calls pass the native client handle to Engine, which keeps each client's state, published
 * tracks and remote users, while publish, role and relay answers reach their callbacks through
 * Engine.post. Live and transcoding streaming calls answer at once through the listener kept in
 * the client's extras, media relay records its destination rooms there so a stop can report those
 * rooms STOPPED, and each stats getter returns an empty map.
 */
@Implements(value = QNRTCClient.class, isInAndroidSdk = false)
public class ShadowQNRTCClient {

    /** Error codes of this engine: a publish from a client that is not connected, of a dead track. */
    public static final int ERROR_NOT_CONNECTED = 10100;
    public static final int ERROR_TRACK_NOT_ALIVE = 10101;

    @Implementation
    protected static void nativeJoin(long nativeClient, String token, String roomExtra) {
        Engine.join(nativeClient, token, roomExtra);
    }

    @Implementation
    protected static void nativeLeave(long nativeClient) {
        Engine.leave(nativeClient);
    }

    @Implementation
    protected static void nativeDestroy(long nativeClient) {
        Engine.destroyClient(nativeClient);
    }

    @Implementation
    protected static QNConnectionState nativeGetConnectionState(long nativeClient) {
        Engine.Client client = Engine.client(nativeClient);
        return client != null ? client.state : QNConnectionState.DISCONNECTED;
    }

    @Implementation
    protected static void nativePublish(long nativeClient, List<QNLocalTrack> tracks, QNPublishResultCallback callback) {
        Engine.Client client = Engine.client(nativeClient);
        String error = Engine.publish(nativeClient, Engine.tracksOf(tracks));
        if (callback == null) {
            return;
        }
        if (error == null) {
            Engine.post(callback::onPublished);
        } else {
            // A failed publish is classed as ERROR_NOT_CONNECTED when the client is missing or not
            // CONNECTED, and otherwise as ERROR_TRACK_NOT_ALIVE; the message is the text
            // Engine.publish returned.
            int code = client == null || client.state != QNConnectionState.CONNECTED ? ERROR_NOT_CONNECTED : ERROR_TRACK_NOT_ALIVE;
            Engine.post(() -> callback.onError(code, error));
        }
    }

    @Implementation
    protected static void nativeUnPublish(long nativeClient, List<QNLocalTrack> tracks) {
        Engine.unpublish(nativeClient, Engine.tracksOf(tracks));
    }

    @Implementation
    protected static void nativeSubscribe(long nativeClient, List<QNRemoteTrack> tracks) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            Engine.subscribe(client, tracks);
        }
    }

    @Implementation
    protected static void nativeUnSubscribe(long nativeClient, List<QNRemoteTrack> tracks) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            Engine.unsubscribe(client, tracks);
        }
    }

    @Implementation
    protected static void nativeSetAutoSubscribe(long nativeClient, boolean isAuto) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            client.autoSubscribe = isAuto;
        }
    }

    @Implementation
    protected static List<QNTrack> nativeGetPublishedTracks(long nativeClient) {
        List<QNTrack> list = new ArrayList<>();
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            for (Engine.Track track : client.published) {
                list.add(track.javaTrack);
            }
        }
        return list;
    }

    @Implementation
    protected static List<QNRemoteUser> nativeGetRemoteUsers(long nativeClient) {
        return Engine.remoteUsers(nativeClient);
    }

    @Implementation
    protected static QNRemoteUser nativeGetRemoteUser(long nativeClient, String remoteUserID) {
        for (QNRemoteUser user : Engine.remoteUsers(nativeClient)) {
            if (user.getUserID().equals(remoteUserID)) {
                return user;
            }
        }
        return null;
    }

    @Implementation
    protected static void nativeSendMessage(long nativeClient, List<String> userIDList, String messageID, String message) {
        Engine.sendMessage(nativeClient, userIDList, messageID, message);
    }

    @Implementation
    protected static void nativeSetClientRole(long nativeClient, QNClientRole role, QNClientRoleResultCallback listener) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            client.role = role;
            if (listener != null) {
                Engine.post(() -> listener.onResult(role));
            }
        }
    }

    @Implementation
    protected static void nativeEnableAudioVolumeIndication(long nativeClient, int interval) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            client.extras.put("volumeIndicationInterval", interval);
        }
    }

    @Implementation
    protected static long nativeSetNetworkQualityListener(long nativeClient, QNNetworkQualityListener listener) {
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnSetNetworkQualityListener(long nativeClient, long nativeHandle) {
        Engine.objects.remove(nativeHandle);
    }

    @Implementation
    protected static long nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            client.extras.put("liveStreamingListener", listener);
        }
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnSetLiveStreamingListener(long nativeClient, long nativeHandle) {
        Engine.Client client = Engine.client(nativeClient);
        if (client != null) {
            client.extras.remove("liveStreamingListener");
        }
        Engine.objects.remove(nativeHandle);
    }

    /** The live streaming listener gets the engine's answers; it moves them to the main thread. */
    private static QNLiveStreamingListener liveListener(long nativeClient) {
        Engine.Client client = Engine.client(nativeClient);
        return client != null ? (QNLiveStreamingListener) client.extras.get("liveStreamingListener") : null;
    }

    @Implementation
    protected static void nativeStartDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config) {
        QNLiveStreamingListener listener = liveListener(nativeClient);
        if (listener != null) {
            listener.onStarted(config.getStreamID());
        }
    }

    @Implementation
    protected static void nativeStopDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config) {
        QNLiveStreamingListener listener = liveListener(nativeClient);
        if (listener != null) {
            listener.onStopped(config.getStreamID());
        }
    }

    @Implementation
    protected static void nativeStartTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config) {
        QNLiveStreamingListener listener = liveListener(nativeClient);
        if (listener != null) {
            listener.onStarted(config.getStreamID());
        }
    }

    @Implementation
    protected static void nativeStopTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config) {
        QNLiveStreamingListener listener = liveListener(nativeClient);
        if (listener != null) {
            listener.onStopped(config.getStreamID());
        }
    }

    @Implementation
    protected static void nativeSetTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        QNLiveStreamingListener listener = liveListener(nativeClient);
        if (listener != null) {
            listener.onTranscodingTracksUpdated(streamID);
        }
    }

    @Implementation
    protected static void nativeRemoveTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        nativeSetTranscodingTracks(nativeClient, streamID, tracks);
    }

    /**
     * Answers a relay call with the state of each destination room; the client's listener also
     * hears each room's new state.
     */
    private static void relay(long nativeClient, List<String> rooms, QNMediaRelayState state, QNMediaRelayResultCallback callback) {
        Engine.Client client = Engine.client(nativeClient);
        if (client == null) {
            return;
        }
        Map<String, QNMediaRelayState> states = new LinkedHashMap<>();
        for (String room : rooms) {
            states.put(room, state);
        }
        client.extras.put("relayRooms", state == QNMediaRelayState.STOPPED ? new ArrayList<String>() : new ArrayList<>(rooms));
        if (callback != null) {
            Engine.post(() -> callback.onResult(states));
        }
        if (client.listener != null) {
            for (String room : rooms) {
                Engine.post(() -> client.listener.onMediaRelayStateChanged(room, state));
            }
        }
    }

    @Implementation
    protected static void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        relay(nativeClient, configuration.getDestRooms(), QNMediaRelayState.RUNNING, callback);
    }

    @Implementation
    protected static void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        relay(nativeClient, configuration.getDestRooms(), QNMediaRelayState.RUNNING, callback);
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback) {
        Engine.Client client = Engine.client(nativeClient);
        List<String> rooms = client != null && client.extras.get("relayRooms") != null
                ? (List<String>) client.extras.get("relayRooms") : new ArrayList<>();
        relay(nativeClient, rooms, QNMediaRelayState.STOPPED, callback);
    }

    @Implementation
    protected static Map nativeGetLocalAudioTrackStats(long nativeClient) {
        return new HashMap<>();
    }

    @Implementation
    protected static Map nativeGetLocalVideoTrackStats(long nativeClient) {
        return new HashMap<>();
    }

    @Implementation
    protected static Map nativeGetRemoteAudioTrackStats(long nativeClient) {
        return new HashMap<>();
    }

    @Implementation
    protected static Map nativeGetRemoteVideoTrackStats(long nativeClient) {
        return new HashMap<>();
    }

    @Implementation
    protected static Map nativeGetUserNetworkQuality(long nativeClient) {
        return new HashMap<>();
    }
}
