/*
 * Lets the app tap a remote track's PCM frames, supply a decryption listener, set its volume and
 * read its level.
 */
package com.qiniu.droid.rtc;

/**
 * A remote user's audio track.
 */
public interface QNRemoteAudioTrack extends QNRemoteTrack {
    void setAudioFrameListener(QNAudioFrameListener listener);

    void setAudioDecryptListener(QNAudioDecryptListener listener);

    void setVolume(double volume);

    float getVolumeLevel();
}
