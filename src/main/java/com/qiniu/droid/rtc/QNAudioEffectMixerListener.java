package com.qiniu.droid.rtc;

/**
 * Listener of a QNAudioEffectMixer.
 */
public interface QNAudioEffectMixerListener {
}
