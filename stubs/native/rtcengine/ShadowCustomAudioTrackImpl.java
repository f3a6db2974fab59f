/*
 * Stand-in for the native methods of CustomAudioTrackImpl, over the in-process Engine: a pushed
 * frame reaches each subscriber as recorded audio does.
 */
package rtcengine;

import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CustomAudioTrackImpl.class, isInAndroidSdk = false)
public class ShadowCustomAudioTrackImpl {

    @Implementation
    protected static void nativePushAudioFrame(long handle, ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int channels) {
        Engine.feedAudioFrame(handle, buffer, size, bitsPerSample, sampleRate, channels);
    }
}
