/*
 * Holds the audio-mix feature flag, read once at class load, and a synchronized start method.
 */
package rtc.sdk.engine.media.audio.mixer;

import rtc.sdk.engine.media.util.FeatureSwitch;

public class AudioMixingTrack {
    public static final boolean available = FeatureSwitch.getInstance().isAudioMixEnabled();

    public synchronized void start() {
        throw null;
    }
}
