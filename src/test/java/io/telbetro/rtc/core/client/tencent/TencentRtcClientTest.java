package io.telbetro.rtc.core.client.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import io.telbetro.rtc.core.client.Events;
import io.telbetro.rtc.core.client.RTCVideoEncoderConfig;
import io.telbetro.rtc.core.client.RtcSessionInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TencentRtcClientTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Events events = new Events();

    @After
    public void tearDown() {
        // Without this, the next test would get this test's cloud, with its stored fields and
        // listeners still in place.
        TRTCCloud.destroySharedInstance();
    }

    /**
     * The session is fixed to room "room", user "me", 360 pixels high, 15 fps, 800 bitrate and app
     * id 1400. Only the call type, width and signature vary, so tests can reach an unlisted
     * resolution or a refused entry.
     */
    private TencentRtcClient client(boolean videoCall, int width, String userSig) {
        RtcSessionInfo session = new RtcSessionInfo("room", "me", videoCall,
                new TencentRoomConfig(new RTCVideoEncoderConfig(width, 360, 15, 800), userSig, 1400));
        return new TencentRtcClient(session, activity, events);
    }

    @Test
    public void joinEntersTheRoomInTheCallsScene() {
        TencentRtcClient video = client(true, 640, "sig");
        video.join(events);
        TRTCCloud cloud = video.trtcCloud;
        TRTCCloudDef.TRTCParams room = cloud.roomParams;
        TRTCCloudDef.TRTCVideoEncParam enc = cloud.videoEncParam;
        // join copies the app id, user, signature and room name from the session into the room
        // parameters.
        assertEquals(Arrays.asList(1400, "me", "sig", "room"), Arrays.asList(room.sdkAppId, room.userId, room.userSig, room.strRoomId));
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL, cloud.appScene);
        // A width of 640 with the helper's height of 360 maps to the 640_360 id, and the mode is
        // expected to be portrait.
        assertEquals(Arrays.asList(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, 15, 800, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT),
                Arrays.asList(enc.videoResolution, enc.videoFps, enc.videoBitrate, enc.videoResolutionMode));
        // destroy drops the shared cloud, so the audio client below gets a new one; otherwise the
        // assertNull on videoEncParam would see this client's encoder settings.
        video.destroy();

        // The stub refuses an empty signature and calls onEnterRoom(-1), which the client logs as
        // "failed -1".
        TencentRtcClient audio = client(false, 640, "");
        audio.join(events);

        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, audio.trtcCloud.appScene);
        assertNull(audio.trtcCloud.videoEncParam);
        // One log spans both clients: the video client's entry comes first, then the audio
        // client's refusal.
        assertEquals(Arrays.asList("joined", "failed -1"), events.log);
    }

    @Test
    public void resolutionToIdKnowsOnlyTheListedSizes() {
        assertEquals(Integer.valueOf(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720), TencentRtcClient.resolutionToId(1280, 720));
        // 800x600 is not in the table, so the lookup gives null instead of picking a nearby size.
        assertNull(TencentRtcClient.resolutionToId(800, 600));
        // An unlisted size keeps the encoder's default resolution, and the video call enters.
        TencentRtcClient video = client(true, 800, "sig");
        video.join(events);
        // This 640_360 value is the default the stub's TRTCVideoEncParam starts with.
        assertEquals(TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, video.trtcCloud.videoEncParam.videoResolution);
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL, video.trtcCloud.appScene);
    }

    @Test
    public void publishStartsLocalAudioOnly() {
        TencentRtcClient trtc = client(true, 640, "sig");
        // Even on a video call, publishAll is expected to start only speech-quality audio and no
        // camera preview.
        trtc.publishAll();

        assertEquals(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH, trtc.trtcCloud.localAudioQuality);
        assertNull(trtc.trtcCloud.localPreviewView);
    }

    @Test
    public void viewsAreCachedOncePlayingAndLocalOnlyWithPermission() {
        TencentRtcClient trtc = client(true, 640, "sig");
        View denied = trtc.getLocalView("me", activity);
        // Without CAMERA permission, each call returns a new view and nothing is cached or
        // previewed.
        assertNotSame(denied, trtc.getLocalView("me", activity));
        assertNull(trtc.trtcCloud.localPreviewView);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View local = trtc.getLocalView("me", activity);
        View remote = trtc.getRemoteView("bob", activity);

        // Once the preview is playing, the same view comes back on later calls.
        assertSame(local, trtc.getLocalView("me", activity));
        assertSame(local, trtc.trtcCloud.localPreviewView.getVideoView());
        assertTrue(trtc.trtcCloud.previewFrontCamera);
        assertSame(remote, trtc.getRemoteView("bob", activity));
        assertSame(remote, trtc.trtcCloud.remoteViews.get("bob").getVideoView());
        assertEquals(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, trtc.trtcCloud.remoteStreamType);
    }

    @Test
    public void muteSwitchAndAudioRouteReachTheCloud() {
        TencentRtcClient trtc = client(true, 640, "sig");
        TRTCCloud cloud = trtc.trtcCloud;
        trtc.muteMicrophone(true);
        trtc.muteCamera(true);
        // The stub's device manager starts on the front camera, so one switch leaves the back
        // camera in use.
        trtc.switchCamera();
        trtc.setSpeakerphoneEnabled(true);

        assertTrue(cloud.localAudioMuted);
        assertTrue(cloud.localVideoMuted);
        assertFalse(cloud.getDeviceManager().isFrontCamera());
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER, cloud.audioRoute);
        trtc.setSpeakerphoneEnabled(false);
        assertEquals(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE, cloud.audioRoute);
    }

    @Test
    public void cloudEventsMapToTheListenerWithCameraOnlyInAnchorMode() {
        TencentRtcClient trtc = client(true, 640, "sig");
        // The client has already added its listener when it was built, so index 0 exists before
        // join.
        TRTCCloudListener cloud = trtc.trtcCloud.listeners.get(0);
        // Before join, a remote user is reported with camera=false; after join, on this video
        // call, ann gets camera=true.
        cloud.onRemoteUserEnterRoom("bob");
        trtc.join(events);
        cloud.onRemoteUserEnterRoom("ann");
        // Availability is reported inverted as mute: audio available false logs muted=true, and
        // video available true logs muted=false.
        cloud.onUserAudioAvailable("ann", false);
        cloud.onUserVideoAvailable("ann", true);
        cloud.onConnectionLost();
        cloud.onConnectionRecovery();
        // The error code and message are expected to pass through unchanged; the null extra info
        // is not logged.
        cloud.onError(-1301, "no camera", null);

        assertEquals(Arrays.asList("available bob camera=false mic=true", "joined",
                "available ann camera=true mic=true", "mic ann muted=true", "camera ann muted=false",
                "lost", "recovered", "error -1301 no camera"), events.log);
    }

    @Test
    public void leaveExitsTheRoomAndDestroyDropsTheSharedCloud() {
        TencentRtcClient trtc = client(false, 640, "sig");
        trtc.join(events);
        TRTCCloud cloud = trtc.trtcCloud;

        trtc.leave();
        assertFalse(cloud.inRoom);
        trtc.destroy();
        // After destroy, sharedInstance builds a new cloud, so the old instance is no longer
        // shared.
        assertNotSame(cloud, TRTCCloud.sharedInstance(activity));
    }
}
