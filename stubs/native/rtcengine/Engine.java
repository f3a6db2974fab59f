/*
 * Stand-in for the native media engine (library qndroid_rtc) and the room server behind it, run
 * in process for Robolectric. The shadows in this package route each class's native methods here.
 * Handles are longs; clients join rooms keyed by the room token and see each other; listeners are
 * called back as the Java wrappers expect. Figures that only a media engine measures (stats,
 * network quality, volume levels) come back empty or zero.
 */
package rtcengine;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNClientMode;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;

import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {

    private static final AtomicLong sNextHandle = new AtomicLong(1);

    public static final Map<Long, Client> clients = new LinkedHashMap<>();
    public static final Map<String, Room> rooms = new HashMap<>();
    public static final Map<Long, Track> tracks = new LinkedHashMap<>();
    /**
     * Every other native object (mixers, players, recorders, streaming clients, listener
     * registrations) by handle.
     */
    public static final Map<Long, Object> objects = new HashMap<>();
    /**
     * Reported platform events in order: {type, payload}.
     */
    public static final List<Object[]> events = new ArrayList<>();
    public static Object logConfig;

    private Engine() {
    }

    public static synchronized void reset() {
        clients.clear();
        rooms.clear();
        tracks.clear();
        objects.clear();
        events.clear();
        logConfig = null;
    }

    public static long newHandle() {
        return sNextHandle.getAndIncrement();
    }

    /**
     * Runs a callback the way the engine's callback thread delivers it to the app: on the main
     * thread.
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static synchronized long register(Object object) {
        long handle = newHandle();
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T object(long handle) {
        return (T) objects.get(handle);
    }

    /**
     * A native track, local or the view one subscriber has of a remote one.
     */
    public static final class Track {
        public final long handle;
        public final String trackId;
        public final String tag;
        public final boolean video;
        /**
         * The published track a remote view stands for; null for a local track.
         */
        public final Track source;
        public boolean muted;
        public String userId;
        public Client owner;
        public Client viewer;
        public boolean subscribed;
        public TrackImpl javaTrack;
        public QNTrackInfoChangedListener infoListener;
        public final Map<String, Object> extras = new HashMap<>();

        Track(long handle, String trackId, String tag, boolean video, Track source) {
            this.handle = handle;
            this.trackId = trackId;
            this.tag = tag;
            this.video = video;
            this.source = source;
        }

        public boolean isMuted() {
            return source != null ? source.muted : muted;
        }
    }

    public static final class Client {
        public final long handle;
        /**
         * The mode and role as the engine took them from the config at creation; setClientRole
         * changes the role.
         */
        public final QNClientMode mode;
        public QNClientRole role;
        public final QNClientEventListener listener;
        public final String userId;
        public Room room;
        public String userData;
        public QNConnectionState state = QNConnectionState.DISCONNECTED;
        public boolean autoSubscribe = true;
        public final List<Track> published = new ArrayList<>();
        /**
         * This client's views of the others' tracks, by the published track's handle.
         */
        public final Map<Long, Track> remoteViews = new LinkedHashMap<>();
        public final Map<String, Object> extras = new HashMap<>();

        Client(long handle, QNRTCClientConfig config, QNClientEventListener listener) {
            this.handle = handle;
            this.mode = config != null ? config.getMode() : QNClientMode.RTC;
            this.role = config != null ? config.getRole() : QNClientRole.BROADCASTER;
            this.listener = listener;
            // The user ID is built from the handle ("user" plus the number) and is the same for
            // every room the client joins, where the real engine takes the user ID from the room
            // token.
            this.userId = "user" + handle;
        }
    }

    public static final class Room {
        public final String token;
        public final List<Client> members = new ArrayList<>();

        Room(String token) {
            this.token = token;
        }
    }

    public static synchronized long createLocalTrack(String tag, boolean video) {
        long handle = newHandle();
        tracks.put(handle, new Track(handle, "track" + handle, tag, video, null));
        return handle;
    }

    /**
     * Binds the Java wrapper the factory built to its native track, and returns it.
     */
    public static synchronized <T extends TrackImpl> T bind(T javaTrack) {
        tracks.get(javaTrack.getNativeTrack()).javaTrack = javaTrack;
        return javaTrack;
    }

    /**
     * The engine's track behind each Java track; null for a destroyed one.
     */
    public static synchronized List<Track> tracksOf(List<? extends Object> javaTracks) {
        List<Track> list = new ArrayList<>();
        for (Object javaTrack : javaTracks) {
            list.add(javaTrack == null ? null : tracks.get(((TrackImpl) javaTrack).getNativeTrack()));
        }
        return list;
    }

    /**
     * Feeds a captured frame to a local video track: its preview sink (camera play) and each
     * subscriber that plays the track get it.
     */
    public static void feedVideoFrame(long handle, VideoFrame frame) {
        List<RemoteVideoTrackImpl> targets = new ArrayList<>();
        VideoSink preview;
        synchronized (Engine.class) {
            Track local = tracks.get(handle);
            preview = local != null ? (VideoSink) local.extras.get("previewSink") : null;
            for (Track view : tracks.values()) {
                if (view.source != null && view.source.handle == handle && view.subscribed
                        && view.extras.get("playTarget") != null) {
                    targets.add((RemoteVideoTrackImpl) view.extras.get("playTarget"));
                }
            }
        }
        if (preview != null) {
            preview.onFrame(frame);
        }
        for (RemoteVideoTrackImpl target : targets) {
            // Each subscriber that plays the track gets the very frame object that was fed in, at
            // once and on the caller's thread. No encoding, network or decoding happens between
            // them, as it does in the real engine.
            target.onFrame(frame);
        }
    }

    /**
     * Feeds decoded audio of a published local audio track: the frame listener set on each
     * subscriber's remote track gets it.
     */
    public static void feedAudioFrame(long handle, ByteBuffer data, int size, int bitsPerSample, int sampleRate, int channels) {
        List<QNAudioFrameListener> listeners = new ArrayList<>();
        synchronized (Engine.class) {
            for (Track view : tracks.values()) {
                if (view.source != null && view.source.handle == handle && view.subscribed
                        && view.extras.get("audioFrameListener") != null) {
                    listeners.add((QNAudioFrameListener) view.extras.get("audioFrameListener"));
                }
            }
        }
        for (QNAudioFrameListener listener : listeners) {
            // Each listener gets its own duplicate of the buffer, sharing the fed bytes, on the
            // caller's thread. The audio is never encoded, sent or decoded as it is in the real
            // engine.
            listener.onAudioFrameAvailable(data.duplicate(), size, bitsPerSample, sampleRate, channels);
        }
    }

    public static synchronized Track track(long handle) {
        return tracks.get(handle);
    }

    public static synchronized Client client(long handle) {
        return clients.get(handle);
    }

    public static synchronized long createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        long handle = newHandle();
        clients.put(handle, new Client(handle, config, listener));
        return handle;
    }

    /**
     * Only CONNECTING, CONNECTED and DISCONNECTED are ever set here. There is no network to lose,
     * so the reconnecting states that the real engine reports never occur.
     */
    private static void setState(Client client, QNConnectionState state, QNConnectionDisconnectedInfo info) {
        client.state = state;
        QNClientEventListener listener = client.listener;
        if (listener != null) {
            post(() -> listener.onConnectionStateChanged(state, info));
        }
    }

    public static synchronized void join(long handle, String token, String userData) {
        Client client = clients.get(handle);
        if (client == null || client.room != null) {
            return;
        }
        // Both the CONNECTING and the CONNECTED change are queued within this one call, with no
        // server round trip between them as in the real engine.
        setState(client, QNConnectionState.CONNECTING, null);
        // The token is never checked or parsed: any string names a room, so clients that pass the
        // same string share one. The real engine has its server verify the token and takes the
        // room name from it.
        Room room = rooms.computeIfAbsent(token, Room::new);
        client.room = room;
        client.userData = userData;
        for (Client other : room.members) {
            if (other.listener != null) {
                post(() -> other.listener.onUserJoined(client.userId, userData));
            }
        }
        room.members.add(client);
        setState(client, QNConnectionState.CONNECTED, null);
        // A late joiner hears about the users and tracks already in the room.
        for (Client other : new ArrayList<>(room.members)) {
            if (other != client) {
                if (client.listener != null) {
                    post(() -> client.listener.onUserJoined(other.userId, other.userData));
                }
                announce(other, client, new ArrayList<>(other.published));
            }
        }
    }

    public static synchronized void leave(long handle) {
        Client client = clients.get(handle);
        if (client == null || client.room == null) {
            return;
        }
        Room room = client.room;
        room.members.remove(client);
        for (Client other : room.members) {
            withdraw(client, other, new ArrayList<>(client.published));
            if (other.listener != null) {
                post(() -> other.listener.onUserLeft(client.userId));
            }
        }
        for (Track track : client.published) {
            track.owner = null;
        }
        client.published.clear();
        for (Track view : client.remoteViews.values()) {
            dropView(view);
        }
        client.remoteViews.clear();
        client.room = null;
        if (room.members.isEmpty()) {
            rooms.remove(room.token);
        }
        setState(client, QNConnectionState.DISCONNECTED,
                new QNConnectionDisconnectedInfo(QNConnectionDisconnectedInfo.Reason.LEAVE, 0, ""));
    }

    public static synchronized void destroyClient(long handle) {
        leave(handle);
        clients.remove(handle);
    }

    /**
     * Publishes local tracks; every other member hears onUserPublished and, with auto-subscribe,
     * onSubscribed with the remote track objects.
     */
    public static synchronized String publish(long handle, List<Track> localTracks) {
        Client client = clients.get(handle);
        if (client == null || client.state != QNConnectionState.CONNECTED) {
            return "client is not connected";
        }
        for (Track track : localTracks) {
            if (track == null) {
                return "track is not alive";
            }
        }
        List<Track> added = new ArrayList<>();
        for (Track track : localTracks) {
            if (!client.published.contains(track)) {
                track.owner = client;
                track.userId = client.userId;
                client.published.add(track);
                added.add(track);
            }
        }
        for (Client other : client.room.members) {
            if (other != client) {
                announce(client, other, added);
            }
        }
        return null;
    }

    public static synchronized void unpublish(long handle, List<Track> localTracks) {
        Client client = clients.get(handle);
        if (client == null || client.room == null) {
            return;
        }
        List<Track> removed = new ArrayList<>();
        for (Track track : localTracks) {
            if (track != null && client.published.remove(track)) {
                track.owner = null;
                removed.add(track);
            }
        }
        for (Client other : client.room.members) {
            if (other != client) {
                withdraw(client, other, removed);
            }
        }
    }

    private static void announce(Client publisher, Client viewer, List<Track> published) {
        if (published.isEmpty()) {
            return;
        }
        List<QNRemoteTrack> remoteTracks = new ArrayList<>();
        for (Track track : published) {
            long handle = newHandle();
            Track view = new Track(handle, track.trackId, track.tag, track.video, track);
            view.userId = publisher.userId;
            view.viewer = viewer;
            view.javaTrack = track.video ? new RemoteVideoTrackImpl(handle) : new RemoteAudioTrackImpl(handle);
            tracks.put(handle, view);
            viewer.remoteViews.put(track.handle, view);
            remoteTracks.add((QNRemoteTrack) view.javaTrack);
        }
        if (viewer.listener != null) {
            post(() -> viewer.listener.onUserPublished(publisher.userId, remoteTracks));
        }
        if (viewer.autoSubscribe) {
            subscribe(viewer, remoteTracks);
        }
    }

    private static void withdraw(Client publisher, Client viewer, List<Track> published) {
        List<QNRemoteTrack> remoteTracks = new ArrayList<>();
        for (Track track : published) {
            Track view = viewer.remoteViews.remove(track.handle);
            if (view != null) {
                dropView(view);
                remoteTracks.add((QNRemoteTrack) view.javaTrack);
            }
        }
        if (!remoteTracks.isEmpty() && viewer.listener != null) {
            post(() -> viewer.listener.onUserUnpublished(publisher.userId, remoteTracks));
        }
    }

    /**
     * Frees a remote view whose track is gone: its Java track is destroyed (listeners
     * unregistered, frames stopped) and the handle dropped.
     */
    private static void dropView(Track view) {
        view.subscribed = false;
        view.javaTrack.destroy();
        tracks.remove(view.handle);
    }

    public static synchronized void subscribe(Client viewer, List<QNRemoteTrack> remoteTracks) {
        Map<String, List<QNRemoteAudioTrack>> audio = new LinkedHashMap<>();
        Map<String, List<QNRemoteVideoTrack>> video = new LinkedHashMap<>();
        for (QNRemoteTrack remoteTrack : remoteTracks) {
            Track view = tracks.get(((TrackImpl) remoteTrack).getNativeTrack());
            if (view == null || view.viewer != viewer || view.subscribed) {
                continue;
            }
            view.subscribed = true;
            audio.computeIfAbsent(view.userId, k -> new ArrayList<>());
            video.computeIfAbsent(view.userId, k -> new ArrayList<>());
            if (view.video) {
                video.get(view.userId).add((QNRemoteVideoTrack) remoteTrack);
            } else {
                audio.get(view.userId).add((QNRemoteAudioTrack) remoteTrack);
            }
        }
        if (viewer.listener != null) {
            for (String userId : audio.keySet()) {
                post(() -> viewer.listener.onSubscribed(userId, audio.get(userId), video.get(userId)));
            }
        }
    }

    public static synchronized void unsubscribe(Client viewer, List<QNRemoteTrack> remoteTracks) {
        for (QNRemoteTrack remoteTrack : remoteTracks) {
            Track view = tracks.get(((TrackImpl) remoteTrack).getNativeTrack());
            if (view != null && view.viewer == viewer) {
                view.subscribed = false;
            }
        }
    }

    /**
     * Mutes a local track; each subscriber's info listener hears it.
     */
    public static synchronized void setMuted(long handle, boolean muted) {
        Track track = tracks.get(handle);
        if (track == null || track.muted == muted) {
            return;
        }
        track.muted = muted;
        for (Track view : tracks.values()) {
            if (view.source == track && view.infoListener != null) {
                view.infoListener.onMuteStateChanged(muted);
            }
        }
    }

    public static synchronized void destroyTrack(long handle) {
        Track track = tracks.remove(handle);
        if (track != null && track.owner != null) {
            List<Track> list = new ArrayList<>();
            list.add(track);
            unpublish(track.owner.handle, list);
        }
    }

    public static synchronized void sendMessage(long handle, List<String> userIds, String messageId, String message) {
        Client client = clients.get(handle);
        if (client == null || client.room == null) {
            return;
        }
        for (Client other : client.room.members) {
            if (other != client && other.listener != null && (userIds == null || userIds.contains(other.userId))) {
                QNCustomMessage customMessage = new QNCustomMessage(messageId, client.userId, message, System.currentTimeMillis());
                post(() -> other.listener.onMessageReceived(customMessage));
            }
        }
    }

    public static synchronized List<QNRemoteUser> remoteUsers(long handle) {
        List<QNRemoteUser> users = new ArrayList<>();
        Client client = clients.get(handle);
        if (client != null && client.room != null) {
            for (Client other : client.room.members) {
                if (other != client) {
                    users.add(new QNRemoteUser(other.userId, other.userData));
                }
            }
        }
        return users;
    }

    public static synchronized void report(Object type, Object payload) {
        events.add(new Object[] {type, payload});
    }
}
