/*
 * Stand-in for the native methods of CameraVideoTrackImpl (library qndroid_rtc): the engine's
 * camera capturer for each track handle. There is no camera here: a run feeds the frames with
 * feedCameraFrame. Capture starts with the first frame fed, which the track's VideoProcessor
 * (registered through nativeSetVideoProcessor) is inited for, and stops when the native track is
 * destroyed (unpublishing leaves it running, as the local preview goes on); the processor is
 * released then.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;

import app.rtc.manager.VideoProcessor;

import java.util.HashMap;
import java.util.Map;

import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CameraVideoTrackImpl.class, isInAndroidSdk = false)
public class ShadowCameraVideoTrackImpl {

    /** The capturer of one camera track. */
    static final class Capture {
        VideoProcessor processor;
        VideoSink previewSink;
        boolean front = true;
        boolean started;
    }

    private static final Map<Long, Capture> captures = new HashMap<>();

    @Resetter
    public static synchronized void reset() {
        captures.clear();
    }

    /** Opens the camera the config names for a new track (front unless it says BACK). */
    static synchronized void open(long handle, QNCameraFacing facing) {
        capture(handle).front = facing != QNCameraFacing.BACK;
    }

    private static Capture capture(long handle) {
        return captures.computeIfAbsent(handle, h -> new Capture());
    }

    @Implementation
    protected static synchronized void nativeSetVideoProcessor(long handle, VideoProcessor processor) {
        capture(handle).processor = processor;
    }

    /** Flips between the front and the back camera; the callback hears the new side on the main thread. */
    @Implementation
    protected static void nativeSwitchCamera(long handle, QNCameraSwitchResultCallback callback) {
        boolean front;
        synchronized (ShadowCameraVideoTrackImpl.class) {
            Capture capture = captures.get(handle);
            if (capture == null) {
                Engine.post(() -> callback.onError("no camera for track " + handle));
                return;
            }
            capture.front = !capture.front;
            front = capture.front;
        }
        Engine.post(() -> callback.onSwitched(front));
    }

    @Implementation
    protected static synchronized void nativeSetPreviewSink(long handle, VideoSink sink) {
        capture(handle).previewSink = sink;
    }

    /**
     * Delivers one camera frame of the track, as the capturer does on its GL thread: the processor
     * is inited before the first frame and draws on each one, then the preview and every
     * subscriber that plays the track get the processed frame. Ignored once the track is destroyed.
     */
    public static void feedCameraFrame(CameraVideoTrackImpl track, VideoFrame frame) {
        long handle = track.getNativeTrack();
        VideoProcessor processor;
        VideoSink preview;
        boolean first;
        synchronized (ShadowCameraVideoTrackImpl.class) {
            Capture capture = captures.get(handle);
            if (handle == 0 || capture == null) {
                return;
            }
            processor = capture.processor;
            preview = capture.previewSink;
            first = !capture.started;
            capture.started = true;
        }
        if (processor != null) {
            if (first) {
                processor.init();
            }
            processor.onFrame(frame);
        }
        if (preview != null) {
            preview.onFrame(frame);
        }
        Engine.feedVideoFrame(handle, frame);
    }

    /** Stops the capture of a destroyed track: its processor is released if it ever started. */
    static void stopCapture(long handle) {
        Capture capture;
        synchronized (ShadowCameraVideoTrackImpl.class) {
            capture = captures.remove(handle);
        }
        if (capture != null && capture.started && capture.processor != null) {
            capture.processor.release();
        }
    }
}
