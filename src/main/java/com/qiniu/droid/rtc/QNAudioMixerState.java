package com.qiniu.droid.rtc;

/**
 * State of a QNAudioMixer, as it reports it to its listener.
 */
public enum QNAudioMixerState {
    MIXING,
    PAUSED,
    STOPPED,
    COMPLETED
}
