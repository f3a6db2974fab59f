package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * A local audio track whose frames the app supplies.
 */
public interface QNCustomAudioTrack extends QNLocalTrack {
    /**
     * Hands one PCM frame of the app's to the track, described as {@link
     * QNAudioFrameListener#onAudioFrameAvailable} describes it; ignored once the track is destroyed.
     */
    void pushAudioFrame(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int channels);
}
