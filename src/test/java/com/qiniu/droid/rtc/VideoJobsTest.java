/*
 * Drives the video side of the SDK end to end under Robolectric with native graphics. It covers
 * camera frames passing through the VideoProcessor's beauty and watermark stages into a preview,
 * watermark and image decoding from bitmap, file and resource, and NV21 conversion. It also covers
 * screen-capture permission handling and frames from a published camera reaching a subscriber's
 * view and listener. Tests that call QNRTC.init rely on tearDown to deinit it, so no engine state
 * carries over between tests. Posted callbacks only run when idle() drains the main looper, so
 * assertions on their results come after it.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;

import app.app.app.rtc.rtc.RtcManager;
import app.rtc.manager.VideoProcessor;
import app.rtc.sdk.core.video.convert.Nv21Converter;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qnwebrtc.JavaI420Buffer;
import org.qnwebrtc.NV21Buffer;
import org.qnwebrtc.TextureBufferImpl;
import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.YuvConverter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import rtc.sdk.internal.core.capture.screen.ScreenCaptureHelper;
import rtcengine.Engine;
import rtcengine.ShadowCameraVideoTrackImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /**
     * Builds an OES texture frame with texture id 7, an identity transform, rotation 0 and
     * timestamp 1. The camera path changes the buffer this frame holds, which tests observe
     * through the same frame object after feeding it.
     */
    static VideoFrame textureFrame(int width, int height) {
        return new VideoFrame(new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES, 7,
                new Matrix(), null, new YuvConverter(), null), 0, 1L);
    }

    /**
     * Collects the names of API-call events the engine recorded, reading the payload from slot 1
     * of each event and skipping every other event type.
     */
    private static List<String> apis() {
        List<String> names = new ArrayList<>();
        for (Object[] event : Engine.events) {
            if (event[1] instanceof PlatformEvent.EventAPIFired) {
                names.add(((PlatformEvent.EventAPIFired) event[1]).name);
            }
        }
        return names;
    }

    /**
     * Runs everything queued on the main looper, so posted callbacks such as the camera-switch
     * result have run before the assertions that follow.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraFramesGetBeautyAndWatermarkThenPreview() {
        QNRTC.init(app, null);
        CameraVideoTrackImpl camera = (CameraVideoTrackImpl) QNRTC.createCameraVideoTrack();
        VideoProcessor processor = camera.videoProcessor;
        QNBeautySetting beauty = new QNBeautySetting(0.005f, 0.8f, 0.3f);
        beauty.setEnable(true);
        camera.setBeauty(beauty);
        camera.setWaterMark(new QNVideoWaterMark(app)
                .setResourceBitmap(Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888)));
        QNTextureView preview = new QNTextureView(app);
        camera.play(preview);
        List<Boolean> sides = new ArrayList<>();
        camera.switchCamera(new QNCameraSwitchResultCallback() {
            @Override
            public void onSwitched(boolean isFrontCamera) {
                sides.add(isFrontCamera);
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
        idle();
        assertTrue(apis().containsAll(List.of("SetBeauty", "SetWaterMark", "Play", "SwitchCamera")));
        // The switch result arrives exactly once, reporting that the camera is no longer the front
        // one.
        assertEquals(List.of(false), sides);
        // No beauty filter exists yet; it appears on the first frame with the stored setting
        // applied.
        assertNull(processor.beautyFilter);

        VideoFrame frame = textureFrame(800, 600);
        ShadowCameraVideoTrackImpl.feedCameraFrame(camera, frame);
        TextureBufferImpl buffer = (TextureBufferImpl) frame.getBuffer();
        // The OES input is replaced by an RGB texture owned by the processor's frame buffer, so
        // the preview shows the processed image.
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, buffer.getType());
        assertEquals(processor.frameBuffer.getTextureId(), buffer.getTextureId());
        assertTrue(buffer.getTextureId() != 0);
        // Traced from the setting (0.005, 0.8, 0.3): the first value is floored to 0.01 smoothing,
        // the second is halved to 0.4 whitening, and the third passes as redden 0.3.
        assertEquals(0.4f, processor.beautyFilter.getWhiten(), 1e-6);
        assertEquals(0.01f, processor.beautyFilter.getSmoothLevel(), 1e-6);
        assertEquals(0.3f, processor.beautyFilter.getRedden(), 1e-6);
        // The 900x700 mark is fitted to the 800x600 frame. Height overflows more (700/600 >
        // 900/800), so the height becomes 600 and the width 900*600/700 = 771.
        Bitmap uploaded = processor.waterMarkRenderer.waterMarkBitmap;
        assertEquals(771, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());

        // Nothing changed: the bitmap is not uploaded again. An I420 frame passes through.
        ShadowCameraVideoTrackImpl.feedCameraFrame(camera, textureFrame(800, 600));
        assertSame(uploaded, processor.waterMarkRenderer.waterMarkBitmap);
        ShadowCameraVideoTrackImpl.feedCameraFrame(camera, new VideoFrame(JavaI420Buffer.allocate(4, 2), 0, 2L));
        // The count of 3 covers every frame fed so far, the I420 one included.
        assertEquals(3, preview.getFrameCount());

        camera.destroy();
        // Destroy releases the GL side: the frame buffer's texture id drops to 0 and the watermark
        // shader is gone.
        assertTrue(processor.disposed);
        assertEquals(0, processor.frameBuffer.getTextureId());
        assertNull(processor.waterMarkRenderer.shader);
        VideoFrame late = textureFrame(800, 600);
        // A frame after destroy, handed to the processor directly or fed through the camera, is
        // neither converted nor shown. It stays OES and the preview count holds at 3.
        processor.onFrame(late);
        ShadowCameraVideoTrackImpl.feedCameraFrame(camera, late);
        assertEquals(VideoFrame.TextureBuffer.Type.OES, ((TextureBufferImpl) late.getBuffer()).getType());
        assertEquals(3, preview.getFrameCount());
    }

    @Test
    public void imagesDecodeAndScaleFromEachSource() throws Exception {
        Bitmap source = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // Writes a real PNG into the app's files directory so the path source has a file to
        // decode.
        File file = new File(app.getFilesDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        QNImage image = new QNImage(app).setResourceBitmap(source);
        // The bitmap source is scaled to exactly the requested 16x8.
        Bitmap fromBitmap = image.getImageBitmap(16, 8);
        assertEquals(16, fromBitmap.getWidth());
        assertEquals(8, fromBitmap.getHeight());
        // With setSize(32, 16) on the path source, a request of 0x0 still yields 32x16.
        Bitmap fromFile = image.setResourcePath(file.getPath()).setSize(32, 16).getImageBitmap(0, 0);
        assertEquals(32, fromFile.getWidth());
        assertEquals(16, fromFile.getHeight());

        QNVideoWaterMark mark = new QNVideoWaterMark(app).setResourceID(android.R.drawable.ic_delete);
        // The resource comes out 10x10 for a 10x20 request, with width as the binding side.
        Bitmap fromResource = mark.getWatermarkBitmap(10, 20);
        assertEquals(10, fromResource.getWidth());
        assertEquals(10, fromResource.getHeight());
        // A path to no file gives null instead of throwing.
        assertNull(new QNVideoWaterMark(app).setResourcePath("/no/such.png").getWatermarkBitmap(32, 32));
    }

    @Test
    public void nv21ConversionKeepsNv21AndCopiesI420() {
        Nv21Converter converter = new Nv21Converter();
        NV21Buffer nv21 = new NV21Buffer(new byte[12], 4, 2, null);
        // An NV21 buffer is returned as the same object, with no copy.
        assertSame(nv21, converter.convertToNv21(nv21));

        JavaI420Buffer i420 = JavaI420Buffer.allocate(4, 2);
        i420.getDataY().put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        i420.getDataU().put(new byte[] {9, 10});
        i420.getDataV().put(new byte[] {11, 12});
        // The JVM's direct buffers have no backing array: the conversion stops at
        // array(), after the planes were copied.
        assertThrows(UnsupportedOperationException.class, () -> converter.convertToNv21(i420));
        // The planes copied before the failure sit in rotatedBuffer in Y, U, V order: 8 + 2 + 2
        // bytes for a 4x2 frame.
        byte[] copied = new byte[12];
        converter.rotatedBuffer.get(0, copied);
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", Arrays.toString(copied));

        boolean[] released = new boolean[1];
        // Any other buffer kind is first converted through toI420. The release callback of that
        // temporary buffer records whether it was freed.
        VideoFrame.Buffer other = new TextureBufferImpl(4, 2, VideoFrame.TextureBuffer.Type.OES, 7, null, null, null, null) {
            @Override
            public VideoFrame.I420Buffer toI420() {
                return JavaI420Buffer.wrap(4, 2, ByteBuffer.allocateDirect(8), 4, ByteBuffer.allocateDirect(2), 2,
                        ByteBuffer.allocateDirect(2), 2, () -> released[0] = true);
            }
        };
        assertThrows(UnsupportedOperationException.class, () -> converter.convertToNv21(other));
        // The temporary I420 buffer is released even though the conversion throws.
        assertTrue(released[0]);
    }

    @Test
    public void screenCapturePermissionIsRequestedAndKept() {
        QNRTC.init(app, null);
        // Clears any grant left by an earlier test, so the null check below sees only this test's
        // results.
        ScreenCaptureHelper.sPermissionData = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(QNScreenVideoTrack.isScreenCaptureSupported());
        assertTrue(QNScreenVideoTrack.requestPermission(activity));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE, request.requestCode);

        Intent grant = new Intent();
        // A wrong request code, a cancelled result and a null intent are each rejected, and none
        // stores a grant.
        assertFalse(QNScreenVideoTrack.checkActivityResult(8001, Activity.RESULT_OK, grant));
        assertFalse(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_CANCELED, grant));
        assertFalse(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_OK, null));
        assertNull(ScreenCaptureHelper.sPermissionData);
        assertTrue(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_OK, grant));
        QNScreenVideoTrack screen = QNRTC.createScreenVideoTrack();
        // The stored grant is handed to the native screen track under its "screenGrant" extra as
        // the same intent object.
        assertSame(grant, Engine.track(((TrackImpl) screen).getNativeTrack()).extras.get("screenGrant"));
        assertTrue(apis().containsAll(List.of("IsScreenCaptureSupported", "RequestPermission", "CheckActivityResult")));
    }

    @Test
    public void remoteTrackFramesReachViewAndListenerUntilReleased() {
        QNRTC.init(app, null);
        // Both clients join one room. The viewer collects every remote video track it is
        // subscribed to.
        QNRTCClient publisher = QNRTC.createClient(new ClientEvents());
        List<QNRemoteVideoTrack> remote = new ArrayList<>();
        QNRTCClient viewer = QNRTC.createClient(new ClientEvents() {
            @Override
            public void onSubscribed(String userId, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
                remote.addAll(video);
            }
        });
        publisher.join("video-room");
        viewer.join("video-room");
        idle();
        CameraVideoTrackImpl camera = (CameraVideoTrackImpl) QNRTC.createCameraVideoTrack();
        publisher.publish(camera);
        idle();
        QNSurfaceView view = new QNSurfaceView(app);
        List<VideoFrame> heard = new ArrayList<>();
        remote.get(0).play(view);
        remote.get(0).setVideoFrameListener(heard::add);

        VideoFrame frame = textureFrame(320, 240);
        ShadowCameraVideoTrackImpl.feedCameraFrame(camera, frame);
        assertEquals(1, view.getFrameCount());
        // The subscriber's view renders in the shared render context from RtcManager.
        assertSame(RtcManager.getRenderContext(), view.getEglContext());
        assertEquals(List.of(frame), heard);

        ((RemoteVideoTrackImpl) remote.get(0)).destroy();
        // A frame sent after the remote track is destroyed reaches neither its view nor its frame
        // listener.
        ShadowCameraVideoTrackImpl.feedCameraFrame(camera, textureFrame(320, 240));
        assertEquals(1, view.getFrameCount());
        assertEquals(1, heard.size());
    }
}
