package com.qiniu.droid.rtc;

/**
 * Mixes one music source into the published audio.
 */
public interface QNAudioMusicMixer {
}
