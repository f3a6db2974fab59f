package com.qiniu.droid.rtc;

/**
 * Mixes short sound effects into the published audio.
 */
public interface QNAudioEffectMixer {
}
