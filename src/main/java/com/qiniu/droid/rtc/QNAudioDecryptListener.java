package com.qiniu.droid.rtc;

/**
 * Receives a remote audio track's encrypted audio for decryption; the engine owns its use.
 */
public interface QNAudioDecryptListener {
}
