/*
 * Stand-in for the native methods of CustomVideoTrackImpl, over the in-process Engine: a pushed
 * frame goes where a captured one goes.
 */
package rtcengine;

import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;

import org.qnwebrtc.VideoFrame;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CustomVideoTrackImpl.class, isInAndroidSdk = false)
public class ShadowCustomVideoTrackImpl {

    @Implementation
    protected static void nativePushVideoFrame(long handle, VideoFrame frame) {
        Engine.feedVideoFrame(handle, frame);
    }
}
