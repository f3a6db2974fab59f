package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * Receives PCM audio frames (recorded, mixed or remote).
 */
public interface QNAudioFrameListener {
    /**
     * @param buffer        PCM data; its first {@code size} bytes are the frame
     * @param size          byte count of the frame
     * @param bitsPerSample bits per sample
     * @param sampleRate    sample rate in Hz
     * @param channels      channel count
     */
    void onAudioFrameAvailable(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int channels);
}
