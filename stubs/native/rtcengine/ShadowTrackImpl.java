/*
 * Stand-in for the native methods of TrackImpl, over the in-process Engine.
 */
package rtcengine;

import com.qiniu.droid.rtc.track.TrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers from the Engine track, giving null or false for an unknown handle; the local ID is just
 * "local" followed by the handle.
 */
@Implements(value = TrackImpl.class, isInAndroidSdk = false)
public class ShadowTrackImpl {

    @Implementation
    protected static String nativeGetTag(long nativeTrack) {
        Engine.Track track = Engine.track(nativeTrack);
        return track != null ? track.tag : null;
    }

    @Implementation
    protected static String nativeGetTrackID(long nativeTrack) {
        Engine.Track track = Engine.track(nativeTrack);
        return track != null ? track.trackId : null;
    }

    @Implementation
    protected static String nativeGetUserID(long nativeTrack) {
        Engine.Track track = Engine.track(nativeTrack);
        return track != null ? track.userId : null;
    }

    @Implementation
    protected static boolean nativeIsMuted(long nativeTrack) {
        Engine.Track track = Engine.track(nativeTrack);
        return track != null && track.isMuted();
    }

    @Implementation
    protected static boolean nativeIsVideo(long nativeTrack) {
        Engine.Track track = Engine.track(nativeTrack);
        return track != null && track.video;
    }

    @Implementation
    protected static String nativeGetLocalID(long nativeTrack) {
        return "local" + nativeTrack;
    }
}
