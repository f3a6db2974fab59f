/*
 * Exercises the audio helpers on 16-bit little-endian PCM. It covers the mixer's weighted sum with
 * clipping, the transformer's rate and channel conversion (including continuity across chunks and
 * the formats it refuses), and the PCM player's writes into an AudioTrack, which stop after
 * release.
 */
package com.qiniu.droid.rtc.renderer.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import rtc.sdk.engine.media.util.PcmPlayer;

@RunWith(RobolectricTestRunner.class)
public class PcmWorkTest {

    /**
     * Packs samples as little-endian 16-bit values in a direct buffer; clear() rewinds to position
     * 0 so readers start at the first sample.
     */
    private static ByteBuffer pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            buffer.putShort((short) sample);
        }
        return buffer.clear();
    }

    /**
     * Reads through a duplicate so the buffer's own position and byte order stay unchanged.
     */
    private static short[] samples(ByteBuffer buffer, int count) {
        short[] out = new short[count];
        buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).clear().asShortBuffer().get(out);
        return out;
    }

    @Test
    public void mixerScalesSumsAndClips() {
        RTCAudioMixer mixer = new RTCAudioMixer();
        long handle = mixer.init(4); // two samples a piece: three samples take two pieces
        ByteBuffer a = pcm(30000, -30000, 100);
        ByteBuffer b = pcm(10000, -10000, 100);
        ByteBuffer out = pcm(0, 0, 0, 0);

        // Traced with a at weight 1, b at weight 0.5, and output starting 2 bytes in for 6 bytes
        // of 16-bit audio. out[0] stays 0, 30000 + 5000 clips to 32767, -35000 clips to -32768,
        // and 100 + 50 = 150.
        assertEquals(6, mixer.mix(handle, a, 0, 1f, b, 0, 0.5f, out, 2, 16, 6));
        assertArrayEquals(new short[] {0, 32767, -32768, 150}, samples(out, 4));
        // 8 bits per sample is refused with -1.
        assertEquals(-1, mixer.mix(handle, a, 0, 1f, b, 0, 1f, out, 0, 8, 6));
    }

    @Test
    public void transformerConvertsRateAndChannels() {
        RTCAudioTransformer transformer = new RTCAudioTransformer();
        ByteBuffer out = ByteBuffer.allocateDirect(64);

        long up = transformer.init(8000, 1, 16, 16000, 2, 16);
        // 4 mono samples at 8 kHz become 7 interpolated frames at 16 kHz, each copied to both
        // channels: 7 * 2 * 2 = 28 bytes.
        assertEquals(28, transformer.resample(up, pcm(0, 100, 200, 300), 0, 8, out, 0));
        assertArrayEquals(new short[] {0, 0, 50, 50, 100, 100, 150, 150, 200, 200, 250, 250, 300, 300},
                samples(out, 14));
        // The next chunk goes on from where the last ended: 350 lies between the two.
        assertEquals(16, transformer.resample(up, pcm(400, 500), 0, 4, out, 0));
        assertArrayEquals(new short[] {350, 350, 400, 400, 450, 450, 500, 500}, samples(out, 8));

        long down = transformer.init(16000, 2, 16, 8000, 1, 16);
        // Each stereo pair is averaged, (100+300)/2 = 200 and (1000+2000)/2 = 1500, and every
        // second frame is kept, giving 4 bytes.
        assertEquals(4, transformer.resample(down, pcm(100, 300, -50, -50, 1000, 2000, 0, 0), 0, 16, out, 0));
        assertArrayEquals(new short[] {200, 1500}, samples(out, 2));

        // Six channels or 24-bit samples are not supported, and init answers -1.
        assertEquals(-1, transformer.init(44100, 6, 16, 48000, 1, 16));
        assertEquals(-1, transformer.init(44100, 2, 24, 48000, 1, 16));
    }

    @Test
    public void pcmPlayerWritesToAnAudioTrack() {
        List<Integer> written = new ArrayList<>(); // Robolectric drops this listener after the test
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        PcmPlayer player = new PcmPlayer();
        assertTrue(player.init(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        player.start();
        player.setVolume(0.5f);
        // Writes 480 bytes starting at offset 480. The write after release never reaches the
        // track, so only one 480-byte write is recorded.
        player.write(new byte[960], 480, 480);
        player.release();
        player.write(new byte[960], 0, 960);
        assertEquals(List.of(480), written);
    }
}
