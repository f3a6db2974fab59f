/*
 * Stand-in for the native methods of QNRTCNative (library qndroid_rtc), over the in-process Engine.
 */
package rtcengine;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

import rtc.sdk.internal.core.capture.screen.ScreenCaptureHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each track factory creates a local track in Engine from the config's tag and whether it is
 * video, then binds a wrapper to that handle; camera tracks also keep their config and facing in
 * the track's extras, and screen tracks keep ScreenCaptureHelper.sPermissionData. Mixers, players,
 * recorders and CDN clients are only registered with Engine, and each release just removes its
 * handle from Engine.objects.
 */
@Implements(value = QNRTCNative.class, isInAndroidSdk = false)
public class ShadowQNRTCNative {

    @Implementation
    protected static MicrophoneAudioTrackImpl createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return Engine.bind(new MicrophoneAudioTrackImpl(Engine.createLocalTrack(config.getTag(), false)));
    }

    @Implementation
    protected static CustomAudioTrackImpl createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return Engine.bind(new CustomAudioTrackImpl(Engine.createLocalTrack(config.getTag(), false)));
    }

    @Implementation
    protected static CameraVideoTrackImpl createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        long handle = Engine.createLocalTrack(config.getTag(), true);
        Engine.track(handle).extras.put("config", config);
        Engine.track(handle).extras.put("facing", config.getCameraFacing());
        return Engine.bind(new CameraVideoTrackImpl(handle));
    }

    @Implementation
    protected static ScreenVideoTrackImpl createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        long handle = Engine.createLocalTrack(config.getTag(), true);
        // The capturer projects the screen with the grant that checkActivityResult kept.
        Engine.track(handle).extras.put("screenGrant", ScreenCaptureHelper.sPermissionData);
        return Engine.bind(new ScreenVideoTrackImpl(handle));
    }

    @Implementation
    protected static CustomVideoTrackImpl createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return Engine.bind(new CustomVideoTrackImpl(Engine.createLocalTrack(config.getTag(), true)));
    }

    @Implementation
    protected static long createAudioMusicMixer(String musicUrl, RTCAudioMusicMixer mixer) {
        return Engine.register(mixer);
    }

    @Implementation
    protected static long createAudioEffectMixer(RTCAudioEffectMixer mixer) {
        return Engine.register(mixer);
    }

    @Implementation
    protected static long createAudioSourceMixer(RTCAudioSourceMixer mixer) {
        return Engine.register(mixer);
    }

    @Implementation
    protected static void releaseAudioMusicMixer(long handle) {
        Engine.objects.remove(handle);
    }

    @Implementation
    protected static void releaseAudioEffectMixer(long handle) {
        Engine.objects.remove(handle);
    }

    @Implementation
    protected static void releaseAudioSourceMixer(long handle) {
        Engine.objects.remove(handle);
    }

    @Implementation
    protected static void reportPlatformEvent(PlatformEvent.PlatformEventType type, Object payload) {
        Engine.report(type, payload);
    }

    @Implementation
    protected static long createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return Engine.createClient(config, listener);
    }

    @Implementation
    protected static void setLogConfig(QNLogConfig logConfig) {
        Engine.logConfig = logConfig;
    }

    @Implementation
    protected static void pushCapturedAudio(byte[] pcm, int length) {
        CapturedAudio.push(pcm, length);
    }

    @Implementation
    protected static long createMediaPlayer() {
        return Engine.register(new ShadowQNMediaPlayer.Player());
    }

    @Implementation
    protected static long createMediaRecorder() {
        return Engine.register(new ShadowQNMediaRecorder.Recorder());
    }

    @Implementation
    protected static long createCDNStreamingClient() {
        return Engine.register(new ShadowQNCDNStreamingClient.Streaming());
    }
}
