/*
 * Stand-in for the native methods of CameraVideoTrackImpl, over the in-process Engine: the camera
 * track keeps its frame processor and preview sink, and a switch flips the camera it captures with
 * (starting from the facing of the config it was created with).
 */
package rtcengine;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;

import app.rtc.manager.VideoProcessor;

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

    @Implementation
    protected static void nativeSwitchCamera(long handle, QNCameraSwitchResultCallback callback) {
        Engine.Track track = Engine.track(handle);
        if (track == null) {
            Engine.post(() -> callback.onError("track is not alive"));
            return;
        }
        QNCameraVideoTrackConfig config = (QNCameraVideoTrackConfig) track.extras.get("config");
        QNCameraFacing facing = (QNCameraFacing) track.extras.getOrDefault("facing", config.getCameraFacing());
        QNCameraFacing switched = facing == QNCameraFacing.FRONT ? QNCameraFacing.BACK : QNCameraFacing.FRONT;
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
}
