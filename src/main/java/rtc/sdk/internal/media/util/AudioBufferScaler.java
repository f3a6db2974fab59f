package rtc.sdk.internal.media.util;

import java.nio.ByteBuffer;

/**
 * Applies a gain to 16-bit little-endian PCM in place.
 */
public final class AudioBufferScaler {

    private AudioBufferScaler() {
    }

    /**
     * Multiplies each sample in the first length bytes from the buffer's position by gain,
     * rounding and clipping to the 16-bit range. The buffer's position is not moved; an odd last
     * byte is left as it is. Works on any buffer, direct or not.
     */
    public static void scale(ByteBuffer buffer, int length, double gain) {
        int start = buffer.position();
        int end = start + (length & ~1);
        for (int i = start; i < end; i += 2) {
            int sample = (short) ((buffer.get(i) & 0xff) | (buffer.get(i + 1) << 8));
            long scaled = Math.round(sample * gain);
            if (scaled > Short.MAX_VALUE) {
                scaled = Short.MAX_VALUE;
            } else if (scaled < Short.MIN_VALUE) {
                scaled = Short.MIN_VALUE;
            }
            buffer.put(i, (byte) scaled);
            buffer.put(i + 1, (byte) (scaled >> 8));
        }
    }
}
