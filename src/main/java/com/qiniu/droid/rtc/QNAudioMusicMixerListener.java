package com.qiniu.droid.rtc;

/**
 * Listener of a QNAudioMusicMixer.
 */
public interface QNAudioMusicMixerListener {
}
