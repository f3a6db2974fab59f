package com.qiniu.droid.rtc.model;

/**
 * Audio output route the audio device manager selects; NONE before any route is chosen.
 */
public enum QNAudioDevice {
    NONE,
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH
}
