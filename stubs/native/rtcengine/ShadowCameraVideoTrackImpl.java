/*
 * Stand-in for the native methods of CameraVideoTrackImpl (library qndroid_rtc): the engine's
 * camera capturer for each track, kept in the engine track's extras ("config", "facing",
 * "videoProcessor", "previewSink", "started"). There is no camera here: a run feeds the frames with
 * feedCameraFrame. Capture starts with the first frame fed, which the track's VideoProcessor is
 * inited for, and stops when the native track is destroyed (unpublishing leaves it running, as the
 * local preview goes on); the processor is released then.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;

import app.rtc.manager.VideoProcessor;

import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CameraVideoTrackImpl.class, isInAndroidSdk = false)
public class ShadowCameraVideoTrackImpl {

    @Implementation
    protected static void nativeSetVideoProcessor(long handle, VideoProcessor processor) {
        Engine.Track track = Engine.track(handle);
        if (track != null) {
            track.extras.put("videoProcessor", processor);
        }
    }

    /** Flips between the front and the back camera; the callback hears the new side on the main thread. */
    @Implementation
    protected static void nativeSwitchCamera(long handle, QNCameraSwitchResultCallback callback) {
        Engine.Track track = Engine.track(handle);
        if (track == null) {
            Engine.post(() -> callback.onError("track is not alive"));
            return;
        }
        QNCameraFacing switched = track.extras.get("facing") == QNCameraFacing.BACK ? QNCameraFacing.FRONT : QNCameraFacing.BACK;
        track.extras.put("facing", switched);
        Engine.post(() -> callback.onSwitched(switched == QNCameraFacing.FRONT));
    }

    @Implementation
    protected static void nativeSetPreviewSink(long handle, VideoSink sink) {
        Engine.Track track = Engine.track(handle);
        if (track != null) {
            track.extras.put("previewSink", sink);
        }
    }

    /**
     * Delivers one camera frame of the track, as the capturer does on its GL thread: the processor
     * is inited before the first frame and draws on each one, then the engine hands the processed
     * frame to the preview and to every subscriber that plays the track. Ignored once the track is destroyed.
     */
    public static void feedCameraFrame(CameraVideoTrackImpl cameraTrack, VideoFrame frame) {
        long handle = cameraTrack.getNativeTrack();
        VideoProcessor processor;
        boolean first;
        synchronized (Engine.class) {
            Engine.Track track = Engine.track(handle);
            if (handle == 0 || track == null) {
                return;
            }
            processor = (VideoProcessor) track.extras.get("videoProcessor");
            first = track.extras.put("started", true) == null;
        }
        if (processor != null) {
            if (first) {
                processor.init();
            }
            processor.onFrame(frame);
        }
        Engine.feedVideoFrame(handle, frame);
    }

    /** Stops the capture of a track being destroyed: its processor is released if it ever started. */
    static void stopCapture(long handle) {
        Engine.Track track = Engine.track(handle);
        if (track != null && track.extras.get("started") != null && track.extras.get("videoProcessor") != null) {
            ((VideoProcessor) track.extras.get("videoProcessor")).release();
        }
    }
}
