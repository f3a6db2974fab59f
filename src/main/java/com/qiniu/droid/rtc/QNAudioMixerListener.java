package com.qiniu.droid.rtc;

/**
 * Receives a QNAudioMixer's state changes, mixing position and errors on the main thread.
 */
public interface QNAudioMixerListener {
    void onStateChanged(QNAudioMixerState state);

    /**
     * @param currentPos the current position in the mixed file, as the mixing manager reports it
     */
    void onMixing(long currentPos);

    void onError(int errorCode);
}
