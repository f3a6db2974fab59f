package com.qiniu.droid.rtc;

/**
 * Listener of a QNAudioSourceMixer.
 */
public interface QNAudioSourceMixerListener {
}
