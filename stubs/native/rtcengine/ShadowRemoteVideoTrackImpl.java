/*
 * Stand-in for the native methods of RemoteVideoTrackImpl, over the in-process Engine: the track
 * registered as play target gets the frames fed to the published track; a profile change is told
 * to the track's info listener.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RemoteVideoTrackImpl.class, isInAndroidSdk = false)
public class ShadowRemoteVideoTrackImpl {

    @Implementation
    protected static void nativeSetProfile(long handle, QNTrackProfile profile) {
        Engine.Track track = Engine.track(handle);
        if (track != null && track.extras.put("profile", profile) != profile && track.infoListener != null) {
            track.infoListener.onVideoProfileChanged(profile);
        }
    }

    @Implementation
    protected static void nativeAddPlayTarget(long handle, QNRemoteVideoTrack remoteVideoTrack) {
        Engine.Track track = Engine.track(handle);
        if (track != null) {
            track.extras.put("playTarget", remoteVideoTrack);
        }
    }

    @Implementation
    protected static boolean nativeIsMultiProfileEnabled(long handle) {
        return false;
    }
}
