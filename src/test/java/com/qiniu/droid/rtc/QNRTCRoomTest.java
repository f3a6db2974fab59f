/*
 * Drives the room API end to end through QNRTC: SDK init and deinit, two clients meeting in a
 * room, live streaming and media relay, local, remote and custom tracks, and the platform events
 * that API calls report. Every callback lands in the shared log through Rec instances, whose
 * prefixes tell the sources apart. Tests compare the log with the expected order after idling the
 * main looper, where most callbacks are posted. setUp resets the file-log singleton and
 * initialises with a custom library directory, tearDown deinitialises, and publishToViewer builds
 * the two-client room that the track tests share.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.app.app.rtc.rtc.RtcManager;

import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.qos.PlatformEvent.PlatformEventType;
import com.qiniu.droid.rtc.track.TrackImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qnwebrtc.JavaI420Buffer;
import org.qnwebrtc.NativeLibrary;
import org.qnwebrtc.VideoFrame;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rtcengine.Engine;
import rtcengine.ShadowQNRTCClient;

/** The room API's jobs and the rules they rest on, run through QNRTC as an app runs them. */
@RunWith(RobolectricTestRunner.class)
public class QNRTCRoomTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every Rec and by lambdas in the tests; assertions check both its full content and
     * its order.
     */
    final List<String> log = new ArrayList<>();

    /** Logs, with a prefix, what a client, stream, track or call hears; keeps the tracks published to it. */
    class Rec extends ClientEvents implements QNLiveStreamingListener, QNTrackInfoChangedListener, QNPublishResultCallback,
            QNClientRoleResultCallback, QNMediaRelayResultCallback, QNCameraSwitchResultCallback {
        final String prefix;
        /**
         * Remote tracks in the order onUserPublished gives them; when mic is published before
         * camera, the audio track is at 0 and the video track at 1.
         */
        final List<QNRemoteTrack> tracks = new ArrayList<>();

        Rec(String prefix) { this.prefix = prefix; }
        /**
         * Prefix plus the value's string form; a Map prints as {r1=RUNNING}.
         */
        void add(Object line) { log.add(prefix + line); }

        @Override public void onUserJoined(String id, String data) { add("joined " + data); }
        @Override public void onUserLeft(String id) { add("left"); }
        @Override public void onUserPublished(String id, List<QNRemoteTrack> list) { add("published " + list.size()); tracks.addAll(list); }
        @Override public void onUserUnpublished(String id, List<QNRemoteTrack> list) { add("unpublished " + list.size()); }
        @Override public void onSubscribed(String id, List<QNRemoteAudioTrack> a, List<QNRemoteVideoTrack> v) { add("subscribed " + a.size() + "+" + v.size()); }
        @Override public void onMessageReceived(QNCustomMessage message) { add("message " + message.getContent()); }
        @Override public void onMediaRelayStateChanged(String room, QNMediaRelayState state) { add(room + " " + state); }
        @Override public void onStarted(String id) { add("started " + id); }
        @Override public void onStopped(String id) { add("stopped " + id); }
        @Override public void onTranscodingTracksUpdated(String id) { add("updated " + id); }
        @Override public void onError(String id, QNLiveStreamingErrorInfo info) { add(id + " " + info.getType() + " " + info.getCode()); }
        @Override public void onMuteStateChanged(boolean muted) { add("mute " + muted); }
        @Override public void onVideoProfileChanged(QNTrackProfile profile) { add("profile " + profile); }
        @Override public void onPublished() { add("published"); }
        @Override public void onError(int code, String message) { add("error " + code); }
        @Override public void onResult(QNClientRole role) { add("role " + role); }
        @Override public void onResult(Map<String, QNMediaRelayState> states) { add(states); }
        @Override public void onSwitched(boolean front) { add("front " + front); }
        /**
         * Camera-switch errors are ignored, so a failed switch leaves no line in the log.
         */
        @Override public void onError(String message) { }
    }

    /**
     * Runs every task queued on the main looper, where client and track callbacks are posted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The track's native handle, used to look the track up in the engine or to feed it frames.
     */
    static long handle(Object track) {
        return ((TrackImpl) track).getNativeTrack();
    }

    /** A publisher and a viewer join one room and the tracks are published; returns the viewer's client, the log cleared. */
    QNRTCClient publishToViewer(Rec viewer, QNLocalTrack... tracks) {
        // The publisher gets a listener that does nothing, so only the viewer's callbacks enter
        // the log.
        QNRTCClient publisher = QNRTC.createClient(new ClientEvents());
        QNRTCClient viewing = QNRTC.createClient(viewer);
        publisher.join("room");
        viewing.join("room");
        publisher.publish(tracks);
        // The joins and the publish complete only when the looper runs, and that is what fills
        // viewer.tracks.
        idle();
        log.clear();
        return viewing;
    }

    @Before
    public void setUp() {
        // Clears the logging singleton so that init creates a new one and its mInit flag reflects
        // this run.
        QNFileLogHelper.mInstance = null;
        // The custom library directory determines the native library path checked in the first
        // test; the audio-route listener does nothing.
        QNRTC.init(app, new QNRTCSetting().setCustomSharedLibraryDir("/data/libs"), d -> { });
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void initReportsAndMonitorsThenDeinitDestroysEveryTrack() {
        // The library name is the custom directory joined with the library file name.
        assertEquals("/data/libs/libqndroid_rtc.so", NativeLibrary.getLibraryName());
        assertTrue(QNFileLogHelper.getInstance().mInit);
        // No active network, then two connectivity broadcasts; each broadcast is reported as one
        // NetworkType event.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        List<Object> types = new ArrayList<>();
        Engine.events.forEach(e -> types.add(e[0]));
        // The first two events that init reports are BaseInfo and then PlatInfo.
        assertEquals(List.of(PlatformEventType.BaseInfo, PlatformEventType.PlatInfo), types.subList(0, 2));
        types.retainAll(List.of(PlatformEventType.NetworkType));
        assertEquals(2, types.size());

        QNTrack mic = QNRTC.createMicrophoneAudioTrack();
        QNTrack camera = QNRTC.createCameraVideoTrack();
        QNTrack screen = QNRTC.createScreenVideoTrack();
        // deinit destroys the three local tracks even though the app never destroyed them; the sum
        // of their handles is then 0.
        QNRTC.deinit();

        assertEquals(0, handle(mic) + handle(camera) + handle(screen));
        assertTrue(Engine.tracks.isEmpty());
        // After deinit the factory methods return null, and the two calls below run without
        // throwing.
        assertNull(QNRTC.createClient(new ClientEvents()));
        assertNull(QNRTC.createMicrophoneAudioTrack());
        QNRTC.setAudioScene(QNAudioScene.DEFAULT);
        ((QNLocalTrack) mic).setMuted(true);
    }

    @Test
    public void clientsMeetPublishSubscribeTalkAndDestroy() {
        Rec a = new Rec("a ");
        Rec b = new Rec("b ");
        QNRTCClientConfig rtc = new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.AUDIENCE);
        rtc.setRole(QNClientRole.AUDIENCE);
        QNRTCClientConfig live = new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.BROADCASTER);
        live.setMode(QNClientMode.LIVE);
        QNRTCClient ca = QNRTC.createClient(rtc, a);
        QNRTCClient cb = QNRTC.createClient(live, b);
        Engine.Client engineA = Engine.client(ca.nativeClient);
        Engine.Client engineB = Engine.client(cb.nativeClient);
        // Pins the mode and role that each engine client received from its config.
        assertEquals("RTC BROADCASTER LIVE AUDIENCE", engineA.mode + " " + engineA.role + " " + engineB.mode + " " + engineB.role);
        QNMicrophoneAudioTrack mic = QNRTC.createMicrophoneAudioTrack();
        QNMicrophoneAudioTrack dead = QNRTC.createMicrophoneAudioTrack();
        dead.destroy();
        // Publishing before join reports ERROR_NOT_CONNECTED through the callback, which is the
        // first line of the log.
        ca.publish(a, mic);
        // b sees this user data in onUserJoined and in getRemoteUser; b joins without data, so a
        // logs "joined null".
        ca.join("room", "extra-a");
        // With auto-subscribe off, b only hears onUserPublished and must subscribe explicitly.
        cb.setAutoSubscribe(false);
        cb.join("room");
        // The destroyed track gives ERROR_TRACK_NOT_ALIVE and is not published; mic then succeeds,
        // so getPublishedTracks holds only mic.
        ca.publish(a, dead);
        ca.publish(a, mic);
        idle();
        // The idle above filled b.tracks; subscribing gives "subscribed 1+0", meaning one audio
        // track and no video.
        cb.subscribe(b.tracks.get(0));
        ca.sendMessage("m1", "to all");
        // A message addressed only to a user who is not in the room reaches no one, so only "to
        // all" is logged.
        ca.sendMessage(List.of("nobody"), "m2", "to nobody");
        cb.setClientRole(QNClientRole.BROADCASTER, b);
        ca.setNetworkQualityListener(quality -> { });
        // The second listener replaces the first one.
        ca.setNetworkQualityListener(quality -> { });
        idle();

        assertEquals(List.of("a error " + ShadowQNRTCClient.ERROR_NOT_CONNECTED, "a joined null", "b joined extra-a",
                "a error " + ShadowQNRTCClient.ERROR_TRACK_NOT_ALIVE, "b published 1", "a published", "b subscribed 1+0",
                "b message to all", "b role BROADCASTER"), log);
        assertEquals(List.of(mic), ca.getPublishedTracks());
        assertEquals("extra-a", cb.getRemoteUser(cb.getRemoteUsers().get(0).getUserID()).getUserData());
        assertTrue(b.tracks.get(0).isSubscribed());
        assertEquals(QNClientRole.BROADCASTER, engineB.role);

        log.clear();
        ca.unpublish(mic);
        // Because the unpublish comes before the leave, b hears "unpublished 1" and then "left".
        ca.leave();
        cb.setLiveStreamingListener(b);
        cb.destroy();
        // The second destroy is harmless, and the calls that follow on the destroyed client log
        // nothing.
        cb.destroy();
        cb.publish(a, mic);
        cb.startLiveStreaming((QNDirectLiveStreamingConfig) null);
        idle();
        assertEquals(List.of("b unpublished 1", "b left"), log);
        assertEquals(1, Engine.objects.size()); // the client's last network quality listener
        assertFalse(Engine.clients.containsKey(engineB.handle));
        // A destroyed client reports DISCONNECTED, returns empty lists and finds no remote user.
        assertEquals(QNConnectionState.DISCONNECTED, cb.getConnectionState());
        assertTrue(cb.getPublishedTracks().isEmpty() && cb.getRemoteUsers().isEmpty()
                && cb.getLocalVideoTrackStats().isEmpty() && cb.getUserNetworkQuality().isEmpty());
        assertNull(cb.getRemoteUser(engineA.userId));
    }

    @Test
    public void streamingAndRelayReachTheEngineAndBadArgumentsGive10053() {
        Rec events = new Rec("");
        QNRTCClient client = QNRTC.createClient(events);
        client.join("room");
        // This call is made before any live-streaming listener is set, and its error never appears
        // in the log.
        client.startLiveStreaming((QNDirectLiveStreamingConfig) null);
        client.setLiveStreamingListener(new Rec("old "));
        // Replaces the "old " listener, which hears nothing because no callback is delivered while
        // it is set.
        client.setLiveStreamingListener(events);
        QNDirectLiveStreamingConfig direct = new QNDirectLiveStreamingConfig();
        direct.setStreamID("d");
        // A direct config that has only a stream ID and no tracks gives START 10053; so do the
        // null configs and the empty or null track lists below.
        client.startLiveStreaming(direct);
        client.stopLiveStreaming((QNDirectLiveStreamingConfig) null);
        client.startLiveStreaming((QNTranscodingLiveStreamingConfig) null);
        client.stopLiveStreaming((QNTranscodingLiveStreamingConfig) null);
        client.setTranscodingLiveStreamingTracks("t", new ArrayList<>());
        client.removeTranscodingLiveStreamingTracks("t", null);
        // Nothing has been logged yet, because the errors are posted to the main looper.
        assertTrue(log.isEmpty());
        idle();
        // Null configs carry no stream ID, so the id part is empty and those lines begin with a
        // space.
        assertEquals(List.of("d START 10053", " STOP 10053", " START 10053", " STOP 10053", "t UPDATE 10053",
                "t UPDATE 10053"), log);

        log.clear();
        // Adding an audio track makes the same direct config valid, so it now starts.
        direct.setAudioTrack(QNRTC.createMicrophoneAudioTrack());
        QNTranscodingLiveStreamingConfig mixed = new QNTranscodingLiveStreamingConfig();
        mixed.setStreamID("t");
        List<QNTranscodingLiveStreamingTrack> tracks = List.of(new QNTranscodingLiveStreamingTrack());
        client.startLiveStreaming(direct);
        client.startLiveStreaming(mixed);
        client.setTranscodingLiveStreamingTracks("t", tracks);
        client.removeTranscodingLiveStreamingTracks("t", tracks);
        client.stopLiveStreaming(mixed);
        idle();
        // With the listener cleared, stopping the direct stream logs no "stopped d".
        client.setLiveStreamingListener(null);
        client.stopLiveStreaming(direct);
        QNMediaRelayConfiguration relay = new QNMediaRelayConfiguration();
        relay.addDestRoom("r1");
        // Each relay result is logged twice: first the whole state map through the callback, then
        // each room through the client event.
        client.startMediaRelay(relay, events);
        client.stopMediaRelay(events);
        idle();

        assertEquals(List.of("started d", "started t", "updated t", "updated t", "stopped t", "{r1=RUNNING}", "r1 RUNNING",
                "{r1=STOPPED}", "r1 STOPPED"), log);
    }

    @Test
    public void localTracksCarryConfigsMuteSwitchPlayAndDestroy() {
        // A back-facing camera, so the switch below reports "front true".
        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack(new QNCameraVideoTrackConfig("cam").setCameraFacing(QNCameraFacing.BACK));
        QNMicrophoneAudioTrack mic = QNRTC.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
        List<QNTrack> tracks = List.of(camera, QNRTC.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen")),
                QNRTC.createCustomVideoTrack(), mic, QNRTC.createCustomAudioTrack(new QNCustomAudioTrackConfig("pcm")));
        // Each track logs its tag, its kind and its mute flag; the custom video track was made
        // without a config, so its tag prints as null, and every track starts unmuted.
        tracks.forEach(t -> log.add(t.getTag() + (t.isVideo() ? " video" : "") + (t.isAudio() ? " audio" : "") + " " + t.isMuted()));
        mic.setMuted(true);
        camera.switchCamera(new Rec(""));
        QNSurfaceView view = new QNSurfaceView(app);
        camera.play(view);
        // A frame fed to the camera track reaches the view it plays in, and is counted once.
        Engine.feedVideoFrame(handle(camera), new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 0));
        assertTrue(mic.isMuted());
        // The handle is saved first so that the engine can still be queried once the track is
        // destroyed.
        long micHandle = handle(mic);
        mic.destroy();
        idle();

        assertEquals(List.of("cam video false", "screen video false", "null video false", "mic audio false",
                "pcm audio false", "front true"), log);
        assertSame(RtcManager.getRenderContext(), view.getEglContext());
        assertEquals(1, view.getFrameCount());
        assertNull(Engine.track(micHandle));
        // Five tracks were created; the destroyed mic has left the manager's list, which leaves
        // four.
        assertEquals(4, RtcManager.sManager.localTracks.size());
        assertFalse(RtcManager.sManager.localTracks.contains(mic));
    }

    @Test
    public void remoteTracksMutePlayFramesProfileAndAudio() {
        Rec viewer = new Rec("");
        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack();
        QNMicrophoneAudioTrack mic = QNRTC.createMicrophoneAudioTrack();
        // mic is published before camera, so viewer.tracks holds audio at 0 and video at 1.
        QNRTCClient viewing = publishToViewer(viewer, mic, camera);
        QNRemoteAudioTrack audio = (QNRemoteAudioTrack) viewer.tracks.get(0);
        QNRemoteVideoTrack video = (QNRemoteVideoTrack) viewer.tracks.get(1);
        audio.setTrackInfoChangedListener(new Rec("A "));
        // Replaces A, so only B logs the mute change.
        audio.setTrackInfoChangedListener(new Rec("B "));
        video.setTrackInfoChangedListener(new Rec("V "));
        mic.setMuted(true);
        camera.setMuted(true);
        // Mute changes reach remote listeners only after the looper runs.
        assertTrue(log.isEmpty());
        idle();
        // With the audio listener cleared, the unmute that follows logs nothing.
        audio.setTrackInfoChangedListener(null);
        mic.setMuted(false);
        QNTextureView view = new QNTextureView(app);
        video.play(view);
        List<VideoFrame> frames = new ArrayList<>();
        // Frames go to both the view and this listener.
        video.setVideoFrameListener(frames::add);
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 0);
        Engine.feedVideoFrame(handle(camera), frame);
        video.setProfile(QNTrackProfile.LOW);
        audio.setVolume(0.5);
        audio.setAudioFrameListener((data, size, bits, rate, channels) -> log.add("frame A"));
        // Replaces the first audio frame listener, so "frame 960" is logged instead of "frame A".
        audio.setAudioFrameListener((data, size, bits, rate, channels) -> log.add("frame " + size));
        audio.setAudioDecryptListener(new QNAudioDecryptListener() { });
        Engine.feedAudioFrame(handle(mic), ByteBuffer.allocate(960), 960, 16, 48000, 1);
        viewing.setRemoteTracksMixedAudioListener((data, size, bits, rate, channels) -> log.add("mixed " + size));
        // Playout data fed to the audio device module reaches the client's mixed-audio listener,
        // which logs "mixed 8".
        RtcManager.sManager.audioDeviceManager.audioDeviceModule.feedPlayoutFrame(ByteBuffer.allocate(8), 8, 16, 48000, 1);
        idle();

        // The frames are logged as they are fed, while the profile change is posted, so "V profile
        // LOW" comes last.
        assertEquals(List.of("B mute true", "V mute true", "frame 960", "mixed 8", "V profile LOW"), log);
        assertTrue(video.isSubscribed() && video.isMuted() && !video.isMultiProfileEnabled());
        assertSame(RtcManager.getRenderContext(), view.getEglContext());
        assertTrue(RtcManager.sRenderViews.contains(view));
        assertEquals(List.of(frame), frames);
        assertEquals(1, view.getFrameCount());
        Engine.Track engineAudio = Engine.track(handle(audio));
        assertEquals(0.5, engineAudio.extras.get("volume"));
        // getVolumeLevel reads 0 here even though an audio frame was fed above.
        assertEquals(0f, audio.getVolumeLevel(), 0);

        ((TrackImpl) audio).destroy();
        // Destroying the remote audio track clears its engine-side listeners, and unsubscribing
        // the video stops frame delivery, so the frame fed next is not added.
        viewing.unsubscribe(video);
        Engine.feedVideoFrame(handle(camera), frame);
        assertFalse(audio.isSubscribed() || video.isSubscribed());
        assertNull(engineAudio.extras.get("audioFrameListener"));
        assertNull(engineAudio.extras.get("audioDecryptListener"));
        assertEquals(1, frames.size());
        // deinit releases the render context that the view held.
        QNRTC.deinit();
        assertNull(view.getEglContext());
    }

    @Test
    public void customTracksPushTheAppsFramesToTheRoom() {
        Rec viewer = new Rec("");
        QNCustomAudioTrack pcm = QNRTC.createCustomAudioTrack();
        QNCustomVideoTrack pictures = QNRTC.createCustomVideoTrack();
        // Custom tracks are published like any other local track.
        publishToViewer(viewer, pcm, pictures);
        List<VideoFrame> frames = new ArrayList<>();
        QNSurfaceView view = new QNSurfaceView(app);
        ((QNRemoteVideoTrack) viewer.tracks.get(1)).play(view);
        ((QNRemoteVideoTrack) viewer.tracks.get(1)).setVideoFrameListener(frames::add);
        ((QNRemoteAudioTrack) viewer.tracks.get(0)).setAudioFrameListener((data, size, bits, rate, channels) ->
                log.add(data.get(0) + "/" + size + "/" + rate));
        // The two frames differ in size, rotation and timestamp; both arrive unchanged and in
        // order without any idle.
        VideoFrame one = new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 1);
        VideoFrame two = new VideoFrame(JavaI420Buffer.allocate(8, 4), 90, 2);
        pictures.pushVideoFrame(one);
        pictures.pushVideoFrame(two);
        // Logged as first byte, size and sample rate, giving "1/2/48000" for this buffer.
        pcm.pushAudioFrame(ByteBuffer.wrap(new byte[] {1, 0}), 2, 16, 48000, 1);
        pcm.pushAudioFrame(ByteBuffer.wrap(new byte[] {2, 0, 0, 0}), 4, 16, 16000, 1);
        // Pushes made after destroy are dropped, so neither frame pushed below reaches the viewer.
        pictures.destroy();
        pcm.destroy();
        pictures.pushVideoFrame(one);
        pcm.pushAudioFrame(ByteBuffer.wrap(new byte[] {3, 0}), 2, 16, 48000, 1);

        assertEquals(List.of(one, two), frames);
        assertEquals(2, view.getFrameCount());
        assertEquals(List.of("1/2/48000", "2/4/16000"), log);
    }

    @Test
    public void apiEventsReachTheEngineInOrder() {
        QNCameraVideoTrack camera = QNRTC.createCameraVideoTrack();
        QNMicrophoneAudioTrack mic = QNRTC.createMicrophoneAudioTrack();
        // Only events from this point on are inspected, which skips those from track creation.
        int from = Engine.events.size();
        QNRTC.setAudioScene(QNAudioScene.VOICE_CHAT);
        // A null scene is still reported, with the value printed as "null".
        QNRTC.setAudioScene(null);
        QNRTC.setSpeakerphoneMuted(true);
        camera.switchCamera(null);
        camera.play(null);
        // There are three volume calls, but the expected log holds SetVolume only for 2 and 2.5.
        mic.setVolume(2);
        mic.setVolume(2.2);
        mic.setVolume(2.5);

        // Keeps only the API-fired events and logs each one's API name and JSON parameters.
        Engine.events.subList(from, Engine.events.size()).stream().filter(e -> e[1] instanceof EventAPIFired)
                .forEach(e -> log.add(((EventAPIFired) e[1]).getAPIName() + " " + ((EventAPIFired) e[1]).getParameters()));
        // SetVolume parameters carry the mic's local id and the volume; a volume of 2 prints
        // without a decimal part.
        String volume = "SetVolume {\"local_id\":\"" + ((TrackImpl) mic).getLocalId() + "\",\"volume\":";
        assertEquals(List.of("SetAudioScene {\"audio_scene\":\"VoiceChat\"}", "SetAudioScene {\"audio_scene\":\"null\"}",
                "SetSpeakerphoneMuted {\"mute\":true}", "SwitchCamera null", "Play null", volume + "2}", volume + "2.5}"), log);
    }
}
