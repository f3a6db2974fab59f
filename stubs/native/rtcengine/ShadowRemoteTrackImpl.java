/*
 * Stand-in for the native methods of RemoteTrackImpl, over the in-process Engine.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Reads subscription from the Engine track and stores its info listener, which unsetting clears
 * only if the handle still names it.
 */
@Implements(value = RemoteTrackImpl.class, isInAndroidSdk = false)
public class ShadowRemoteTrackImpl {

    @Implementation
    protected static boolean nativeIsSubscribed(long handle) {
        Engine.Track track = Engine.track(handle);
        return track != null && track.subscribed;
    }

    @Implementation
    protected static long nativeSetInfoChangedListener(long handle, QNTrackInfoChangedListener listener) {
        Engine.Track track = Engine.track(handle);
        if (track != null) {
            track.infoListener = listener;
        }
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnSetInfoChangedListener(long handle, long nativeHandle) {
        Engine.Track track = Engine.track(handle);
        if (track != null && track.infoListener == Engine.object(nativeHandle)) {
            track.infoListener = null;
        }
        Engine.objects.remove(nativeHandle);
    }
}
