package com.qiniu.droid.rtc;

/**
 * Mixes app-supplied audio sources into the published audio.
 */
public interface QNAudioSourceMixer {
}
