/*
 * Stand-in for the native methods of LocalTrackImpl, over the in-process Engine.
 */
package rtcengine;

import com.qiniu.droid.rtc.track.LocalTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocalTrackImpl.class, isInAndroidSdk = false)
public class ShadowLocalTrackImpl {

    @Implementation
    protected static void nativeDestroyTrack(long handle) {
        ShadowCameraVideoTrackImpl.stopCapture(handle);
        Engine.destroyTrack(handle);
    }

    @Implementation
    protected static void nativeSetMuted(long handle, boolean muted) {
        Engine.setMuted(handle, muted);
    }
}
