package com.qiniu.droid.rtc;

/**
 * Audio scene of the audio device manager: these three only (QNRTC.setAudioScene maps each to its
 * report name).
 */
public enum QNAudioScene {
    DEFAULT,
    VOICE_CHAT,
    SOUND_EQUALIZE
}
