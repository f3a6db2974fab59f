package rtc.sdk.engine.media.util;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Plays PCM on the device's media output through a streaming AudioTrack: the music being mixed,
 * or the captured audio when the ear monitor is on. Every call after a failed init or after
 * release does nothing.
 */
public class PcmPlayer {
    private AudioTrack audioTrack;

    /**
     * @param channelConfig an AudioFormat.CHANNEL_OUT_* mask
     * @param encoding      an AudioFormat.ENCODING_PCM_* value
     * @return whether the track could be built
     */
    public boolean init(int sampleRate, int channelConfig, int encoding) {
        release();
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        if (minBufferSize <= 0) {
            return false;
        }
        try {
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .setEncoding(encoding)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return false;
            }
            audioTrack = track;
            return true;
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return false;
        }
    }

    public void start() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    /** @param volume gain from 0 to 1 */
    public void setVolume(float volume) {
        if (audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    /**
     * Queues len bytes from data[off]; it does not block, so bytes the track has no room for are
     * dropped rather than holding up the caller's audio thread.
     */
    public void write(byte[] data, int off, int len) {
        if (audioTrack != null) {
            audioTrack.write(data, off, len, AudioTrack.WRITE_NON_BLOCKING);
        }
    }

    public void release() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                // Never started: release below still frees it.
            }
            audioTrack.release();
            audioTrack = null;
        }
    }
}
