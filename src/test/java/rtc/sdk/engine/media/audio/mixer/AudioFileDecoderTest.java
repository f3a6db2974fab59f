/*
 * Tests AudioFileDecoder against Robolectric's ShadowMediaExtractor, which serves a raw PCM track
 * and a file holding only a video track. The test opens files, reads frames, then advances, seeks
 * and cancels, and collects the position reports from onPlaying.
 */
package rtc.sdk.engine.media.audio.mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import rtc.sdk.engine.media.mixing.AudioMixingListener;

@RunWith(RobolectricTestRunner.class)
public class AudioFileDecoderTest {

    @Test
    public void decodesFramesSeeksAndReportsPositions() throws IOException {
        // 8 kHz mono, four 512-byte chunks of 32 ms whose bytes hold the chunk number.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        // 2048 bytes at 8 kHz mono make 512-byte chunks of 32 ms, so each sample takes 2 bytes,
        // and the whole track is 128 ms, or 128000 microseconds.
        format.setLong(MediaFormat.KEY_DURATION, 128_000);
        byte[] pcm = new byte[2048];
        for (int i = 0; i < pcm.length; i++) {
            // Byte 600 gives 600/512+1 = 2, so the first byte of any frame tells which chunk was
            // read.
            pcm[i] = (byte) (i / 512 + 1);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/song.pcm"), format, pcm);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/clip.mp4"),
                MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[16]);
        List<String> playing = new ArrayList<>();
        AudioFileDecoder decoder = new AudioFileDecoder();
        decoder.setListener(new AudioMixingListener() {
            @Override public void onPreparing() { }
            @Override public void onError(int errorCode) { }
            @Override public void onCompleted() { }
            @Override public void onStopped() { }
            @Override public void onPaused() { }
            @Override public void onResumed() { }

            @Override public void onPlaying(long currentPos, long progress) { playing.add(currentPos + "/" + progress); }
        });

        // This file holds only a video track, so open returns false instead of throwing.
        assertFalse(decoder.open("/sdcard/clip.mp4"));
        // A path the shadow does not know fails with IOException.
        assertThrows(IOException.class, () -> decoder.open("/sdcard/none.mp3"));
        decoder.open("/sdcard/song.pcm");
        assertEquals(8000, decoder.getFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(512, decoder.getFrameSize());
        assertEquals(128_000, decoder.getDuration());
        assertEquals(1, decoder.readFrame().get());
        // readFrame does not consume the frame; only advance moves to the next chunk.
        assertEquals(1, decoder.readFrame().get()); // the same frame until advance
        decoder.advance();
        assertEquals(512, decoder.readFrame().remaining());
        // 96000 microseconds is 3 × 32 ms, the start of chunk 4, which is also the last chunk.
        decoder.seekTo(96_000);
        assertEquals(96_000, decoder.getPosition());
        assertEquals(4, decoder.readFrame().get());
        decoder.advance();
        // Advancing past chunk 4 reaches the end, and readFrame then gives null.
        assertNull(decoder.readFrame());
        decoder.seekTo(0);
        decoder.cancel();
        // After cancel, readFrame gives null even though the seek to 0 would otherwise allow
        // another read.
        assertNull(decoder.readFrame());
        // Each entry is a position in microseconds over a percentage of the 128000 duration: 32000
        // gives 25 and 96000 gives 75.
        assertEquals(List.of("0/0", "32000/25", "96000/75"), playing);
    }
}
