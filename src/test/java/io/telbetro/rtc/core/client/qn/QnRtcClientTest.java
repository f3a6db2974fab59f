/*
 * Tests QnRtcClient running over QNRTC and the engine shadow. It covers joining with the room
 * token, publishing each track once, caching local and remote views, muting, camera switching and
 * speaker routing, connection and remote-track events, and cleanup. All clients in a test share
 * one Events log, so viewer and publisher lines interleave. Callbacks need idle() to run, and
 * tearDown deinitialises QNRTC between tests.
 */
package io.telbetro.rtc.core.client.qn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo.Reason;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoCaptureConfigPreset;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.track.TrackImpl;

import io.telbetro.rtc.core.client.Events;
import io.telbetro.rtc.core.client.RTCVideoEncoderConfig;
import io.telbetro.rtc.core.client.RtcSessionInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qnwebrtc.JavaI420Buffer;
import org.qnwebrtc.VideoFrame;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rtcengine.Engine;

@RunWith(RobolectricTestRunner.class)
public class QnRtcClientTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Events events = new Events();

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /**
     * Builds a session for user "me" in "room" with 640x360, 15 fps and 800 encoder settings and
     * the "room-token" that join connects with.
     */
    private QnRtcClient client() {
        RtcSessionInfo session = new RtcSessionInfo("room", "me", true,
                new QnRoomConfig(new RTCVideoEncoderConfig(640, 360, 15, 800), "room-token"));
        return new QnRtcClient(session, activity, events);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Engine.Track engineTrack(Object track) {
        return Engine.track(((TrackImpl) track).getNativeTrack());
    }

    /** Two clients joined to one room; the second has published camera and microphone. */
    private QnRtcClient[] publishedPair() {
        QnRtcClient viewer = client();
        QnRtcClient publisher = client();
        viewer.join(events);
        publisher.join(events);
        publisher.publishAll();
        idle();
        return new QnRtcClient[] {viewer, publisher};
    }

    /** The publisher's user id, from the first remote event the viewer got. */
    private String peer() {
        // Entries 0 and 1 are the two "joined" lines, so entry 2 is "available <id> ...", and its
        // second word is the id. This holds only for the call order in publishedPair.
        return events.log.get(2).split(" ")[1];
    }

    @Test
    public void joinConnectsWithTheRoomTokenOnceOnly() {
        QnRtcClient qn = client();
        qn.join(events);
        // A second join while the first is pending fails at once with 400, before idle() delivers
        // the first join's success.
        qn.join(events);
        idle();
        // With no underlying client, join also fails with 400.
        qn.client = null;
        qn.join(events);

        assertEquals(Arrays.asList("failed 400", "joined", "failed 400"), events.log);
        assertTrue(Engine.rooms.containsKey("room-token"));

        // A join that the engine ends in a disconnection fails with its error code.
        QnRtcClient refused = client();
        refused.join(events);
        // Calls the engine callback directly: a disconnect while joining turns its error code
        // 10005 into the join failure code.
        refused.onConnectionStateChanged(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(Reason.ROOM_FULL, 10005, "full"));
        assertEquals("failed 10005", events.log.get(3));
    }

    @Test
    public void publishAudioThenAllCreatesEachTrackOnce() {
        QnRtcClient qn = client();
        qn.join(events);
        qn.publishAudio();
        Object microphone = qn.microphoneTrack;
        assertNull(qn.cameraTrack);
        assertEquals(1, qn.client.getPublishedTracks().size());

        // publishAll reuses the microphone already published and adds only the camera.
        qn.publishAll();

        assertSame(microphone, qn.microphoneTrack);
        assertEquals(2, qn.client.getPublishedTracks().size());
        // The camera is front-facing, captures at 1280x720, and encodes with the session's
        // 640x360, 15 fps, 800 settings.
        QNCameraVideoTrackConfig config = (QNCameraVideoTrackConfig) engineTrack(qn.cameraTrack).extras.get("config");
        assertEquals(QNCameraFacing.FRONT, config.getCameraFacing());
        assertEquals(QNVideoCaptureConfigPreset.CAPTURE_1280x720, config.getVideoCaptureConfig());
        QNVideoEncoderConfig encoder = config.getVideoEncoderConfig();
        assertEquals(Arrays.asList(640, 360, 15, 800),
                Arrays.asList(encoder.mWidth, encoder.mHeight, encoder.mFrameRate, encoder.mBitrate));
    }

    @Test
    public void localViewIsCachedAndPlaysTheCameraOnlyWithPermission() {
        QnRtcClient qn = client();
        // Without the CAMERA permission every call builds a fresh view and no camera track is
        // made.
        View denied = qn.getLocalView("me", activity);
        assertNotSame(denied, qn.getLocalView("me", activity));
        assertNull(qn.cameraTrack);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View local = qn.getLocalView("me", activity);

        assertSame(local, qn.getLocalView("me", activity));
        // With the permission granted, the view is cached per user and set as the camera track's
        // preview sink.
        assertSame(local, engineTrack(qn.cameraTrack).extras.get("previewSink"));
    }

    @Test
    public void remoteViewIsCachedAndPlaysThePeersVideoOverARejoin() {
        QnRtcClient viewer = client();
        QnRtcClient publisher = client();
        viewer.join(events);
        publisher.join(events);
        idle();
        // Asked for before the peer publishes: the view is bound when its video is subscribed.
        String peer = viewer.client.getRemoteUsers().get(0).getUserID();
        QNTextureView view = (QNTextureView) viewer.getRemoteView(peer, activity);
        publisher.publishAll();
        idle();
        long camera = ((TrackImpl) publisher.cameraTrack).getNativeTrack();
        // Frames go straight into the publisher's native camera track, and the viewer's cached
        // view counts them.
        Engine.feedVideoFrame(camera, new VideoFrame(JavaI420Buffer.allocate(4, 4), 0, 0));
        assertSame(view, viewer.getRemoteView(peer, activity));
        assertEquals(1, view.getFrameCount());

        // The peer leaves and comes back: the cached view shows its new track.
        publisher.leave();
        idle();
        publisher.join(events);
        publisher.publishAll();
        idle();
        // The frame is fed through the native handle read before the leave. The count of 2
        // therefore depends on the rejoined publisher publishing that same camera track again.
        Engine.feedVideoFrame(camera, new VideoFrame(JavaI420Buffer.allocate(4, 4), 0, 0));
        assertEquals(2, view.getFrameCount());
    }

    @Test
    public void muteSwitchAndSpeakerphoneReachTheTracksAndRoute() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        QnRtcClient qn = client();
        // Before publishing there is no track to mute or switch.
        qn.muteMicrophone(true);
        qn.muteCamera(true);
        qn.switchCamera();
        // None of the calls above creates a track.
        assertNull(qn.microphoneTrack);
        qn.publishAll();

        qn.muteMicrophone(true);
        qn.muteCamera(true);
        qn.switchCamera();
        qn.setSpeakerphoneEnabled(false);
        idle();

        assertTrue(qn.microphoneTrack.isMuted());
        assertTrue(qn.cameraTrack.isMuted());
        // Switching from the front camera leaves the track facing BACK.
        assertEquals(QNCameraFacing.BACK, engineTrack(qn.cameraTrack).extras.get("facing"));
        assertFalse(audio.isSpeakerphoneOn());
        // Enabling the speakerphone takes effect without draining the looper.
        qn.setSpeakerphoneEnabled(true);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void remoteStateAndConnectionEventsReachTheListener() {
        QnRtcClient[] pair = publishedPair();
        String peer = peer();
        pair[1].muteMicrophone(true);
        pair[1].muteCamera(true);
        idle();
        // A disconnect for ERROR is logged as "lost", one for KICKED_OUT adds no line, and
        // RECONNECTED is logged as "recovered".
        pair[0].onConnectionStateChanged(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(Reason.ERROR, 1, "net"));
        pair[0].onConnectionStateChanged(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(Reason.KICKED_OUT, 0, ""));
        pair[0].onConnectionStateChanged(QNConnectionState.RECONNECTED, null);

        // Publishing first reports the peer as available with mic and camera unmuted; the mute
        // changes follow in call order.
        assertEquals(Arrays.asList("joined", "joined", "available " + peer + " camera=true mic=true",
                "mic " + peer + " muted=false", "camera " + peer + " muted=false", "mic " + peer + " muted=true",
                "camera " + peer + " muted=true", "lost", "recovered"), events.log);
    }

    @Test
    public void leaveDisconnectsAndDestroyFreesTheTracks() {
        QnRtcClient[] pair = publishedPair();

        pair[1].leave();
        idle();
        assertEquals(QNConnectionState.DISCONNECTED, pair[1].client.getConnectionState());
        assertTrue(pair[0].client.getRemoteUsers().isEmpty());
        // No listener logs "lost" for a deliberate leave.
        assertFalse(events.log.contains("lost"));

        pair[1].destroy();
        // destroy frees every engine track, and afterwards QNRTC hands out no microphone track.
        assertTrue(Engine.tracks.isEmpty());
        assertNull(QNRTC.createMicrophoneAudioTrack());
    }
}
