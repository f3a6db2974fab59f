/*
 * Stand-in for the native methods of MicrophoneAudioTrackImpl, over the in-process Engine. Each
 * track keeps its recording state, playing volume (1.0 until set) and ear monitor flag in its
 * extras.
 */
package rtcengine;

import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MicrophoneAudioTrackImpl.class, isInAndroidSdk = false)
public class ShadowMicrophoneAudioTrackImpl {

    /**
     * Sets a value on a live track; false when the handle names no track.
     */
    private static boolean put(long handle, String key, Object value) {
        Engine.Track track = Engine.track(handle);
        if (track == null) {
            return false;
        }
        track.extras.put(key, value);
        return true;
    }

    private static Object get(long handle, String key, Object unset) {
        Engine.Track track = Engine.track(handle);
        Object value = track != null ? track.extras.get(key) : null;
        return value != null ? value : unset;
    }

    @Implementation
    protected static boolean nativeStartRecording(long handle) {
        return put(handle, "recording", true);
    }

    @Implementation
    protected static boolean nativeStopRecording(long handle) {
        return put(handle, "recording", false);
    }

    @Implementation
    protected static void nativeSetPlayingVolume(long handle, float volume) {
        put(handle, "playingVolume", volume);
    }

    @Implementation
    protected static float nativeGetPlayingVolume(long handle) {
        return (Float) get(handle, "playingVolume", 1.0f);
    }

    @Implementation
    protected static void nativeSetEarMonitorEnabled(long handle, boolean enabled) {
        put(handle, "earMonitor", enabled);
    }

    @Implementation
    protected static boolean nativeIsEarMonitorEnabled(long handle) {
        return (Boolean) get(handle, "earMonitor", false);
    }
}
