package rtc.sdk.engine.media.audio.mixer;

import com.qiniu.droid.rtc.QNAudioFrameListener;

/**
 * A source of captured audio frames that the mixing manager mixes into; the audio device manager
 * is one. Each listener hears every frame the source captures until it is removed.
 */
public interface AudioFrameSource {
    void addAudioFrameListener(QNAudioFrameListener listener);

    void removeAudioFrameListener(QNAudioFrameListener listener);
}
