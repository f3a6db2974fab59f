/*
 * Stand-in for the native methods of RemoteAudioTrackImpl, over the in-process Engine. Volume
 * levels are measured by a media engine only: they stay 0.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNAudioDecryptListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps per-track settings and listeners in the Engine track's extras map, skipping unknown
 * handles, and returns an Engine handle per listener that unsetting removes.
 */
@Implements(value = RemoteAudioTrackImpl.class, isInAndroidSdk = false)
public class ShadowRemoteAudioTrackImpl {

    private static void put(long handle, String key, Object value) {
        Engine.Track track = Engine.track(handle);
        if (track != null) {
            track.extras.put(key, value);
        }
    }

    @Implementation
    protected static void nativeSetVolume(long handle, double volume) {
        put(handle, "volume", volume);
    }

    @Implementation
    protected static float nativeGetVolumeLevel(long handle) {
        return 0f;
    }

    @Implementation
    protected static long nativeSetAudioFrameListener(long handle, QNAudioFrameListener listener) {
        put(handle, "audioFrameListener", listener);
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnSetAudioFrameListener(long handle, long nativeHandle) {
        put(handle, "audioFrameListener", null);
        Engine.objects.remove(nativeHandle);
    }

    @Implementation
    protected static long nativeSetAudioDecryptListener(long handle, QNAudioDecryptListener listener) {
        put(handle, "audioDecryptListener", listener);
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnSetAudioDecryptListener(long handle, long nativeHandle) {
        put(handle, "audioDecryptListener", null);
        Engine.objects.remove(nativeHandle);
    }
}
