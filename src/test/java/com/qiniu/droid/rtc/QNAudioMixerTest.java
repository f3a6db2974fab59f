/*
 * Drives QNAudioMixer through a test RTC engine under Robolectric. Music is registered with
 * ShadowMediaExtractor as raw 16-bit PCM, captured frames are pushed into the audio device module,
 * and the last frame the engine received is read back to see what was mixed. State changes,
 * positions and errors reach the shared listener, which records them as strings in heard, while
 * reported reads the API and SDK-error events the engine logged. Work the mixer posts runs only
 * when idle drains the manager's looper and then the main looper, so tests call idle before
 * checking the effect of start, pause, resume or stop. tearDown deinitialises QNRTC so each test
 * starts without an engine.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import app.app.app.rtc.rtc.RtcManager;

import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import rtc.sdk.engine.media.audio.mixer.AudioMixingManager;
import rtcengine.CapturedAudio;
import rtcengine.Engine;

@RunWith(RobolectricTestRunner.class)
public class QNAudioMixerTest {
    private static final String MUSIC = "/sdcard/music.pcm";
    /** One decoded chunk (and one captured frame here): 256 samples at 48 kHz mono, 5333 us. */
    private static final int CHUNK = 512;

    /**
     * Listener events as strings, in arrival order: the state name, "at <pos>" for each onMixing,
     * or "error <code>".
     */
    private final List<String> heard = new ArrayList<>();
    private final QNAudioMixerListener listener = new QNAudioMixerListener() {
        @Override public void onStateChanged(QNAudioMixerState state) { heard.add(state.name()); }
        @Override public void onMixing(long currentPos) { heard.add("at " + currentPos); }
        @Override public void onError(int errorCode) { heard.add("error " + errorCode); }
    };

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /** A 16-bit PCM file of the given chunks, every sample holding value. */
    private static void addMusic(String path, int rate, int channels, int chunks, int value) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        // Duration in microseconds is chunks times samples per channel per chunk, over the rate.
        // For example, 4 chunks at 48000 Hz mono give 4 * 256 * 1000000 / 48000 = 21333 after
        // integer division.
        format.setLong(MediaFormat.KEY_DURATION, chunks * (CHUNK / 2 / channels) * 1_000_000L / rate);
        // The data holds chunks * 256 samples, which is chunks * 512 bytes, whatever the channel
        // count.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm(chunks * CHUNK / 2, value));
    }

    private static byte[] pcm(int samples, int value) {
        // Little-endian so the samples match the byte order feed reads back; each sample is the
        // low 16 bits of value.
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static AudioMixingManager init() {
        // Init is given a device callback that does nothing; the mixing manager is read from
        // RtcManager afterwards.
        QNRTC.init(RuntimeEnvironment.getApplication(), device -> { });
        return RtcManager.getAudioMixingManager();
    }

    /** Runs what is queued on the manager's thread, then on the main thread. */
    private static void idle(AudioMixingManager manager) {
        // Nothing posted to either looper runs until it is idled here.
        shadowOf(manager.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds one captured frame of value to the device stand-in; answers what the engine got. */
    private static short feed(AudioMixingManager manager, int value) {
        // One frame of CHUNK bytes, which is 256 samples, each set to value.
        RtcManager.getManager().getAudioDeviceManager().audioDeviceModule.feedRecordedFrame(
                ByteBuffer.wrap(pcm(CHUNK / 2, value)), CHUNK);
        idle(manager);
        // CHUNK - 2 is the byte offset of the frame's last sample, so the check sees the mix at
        // the end of the frame.
        return ByteBuffer.wrap(CapturedAudio.last()).order(ByteOrder.LITTLE_ENDIAN).getShort(CHUNK - 2);
    }

    /** Names of the reported API events, or codes of the reported SDK errors. */
    private static List<String> reported(boolean errors) {
        List<String> names = new ArrayList<>();
        // Element 1 of each event array is the event object; events of any other type are skipped
        // in both modes.
        for (Object[] event : Engine.events) {
            if (event[1] instanceof PlatformEvent.EventAPIFired && !errors) {
                names.add(((PlatformEvent.EventAPIFired) event[1]).getAPIName());
            } else if (event[1] instanceof PlatformEvent.EventSDKError && errors) {
                // Codes become strings so they compare equal to List.of string values.
                names.add("" + ((PlatformEvent.EventSDKError) event[1]).getErrorCode());
            }
        }
        return names;
    }

    @Test
    public void mixerRunsItsStatesAndReportsEachCall() {
        AudioMixingManager manager = init();
        // Four chunks of music, so the duration is 21333 us and each mixed frame moves on by 5333
        // us.
        addMusic(MUSIC, 48000, 1, 4, 100);
        QNAudioMixer mixer = new QNAudioMixer(MUSIC, listener);
        // With the ear monitor on, feed avoids the local-playback path that throws under the JVM;
        // the loop test shows the failure.
        mixer.enableEarMonitor(true);
        mixer.start();
        idle(manager);
        // Two frames while mixing report positions 0 and 5333.
        feed(manager, 0);
        feed(manager, 0);
        mixer.pause();
        idle(manager);
        // A frame fed while paused produces no onMixing.
        feed(manager, 0);
        mixer.resume();
        idle(manager);
        feed(manager, 0);
        assertEquals(21333, mixer.getDuration());
        // getCurrentPosition matches the last onMixing value, 10666 us, two chunks in; the paused
        // frame added nothing.
        assertEquals(10666, mixer.getCurrentPosition());
        mixer.seekTo(0);
        // seekTo takes effect at once, with no idle.
        assertEquals(0, mixer.getCurrentPosition());
        mixer.setMixingVolume(0.5f, 0.5f);
        mixer.setPlayingVolume(0.5f);
        mixer.stop();
        idle(manager);

        // getDuration, getCurrentPosition, seekTo and the volume calls add nothing to heard.
        assertEquals(List.of("MIXING", "at 0", "at 5333", "PAUSED", "MIXING", "at 10666", "STOPPED"), heard);
        // The getters are reported as API calls too, and enableEarMonitor is absent from the list.
        assertEquals(List.of("AudioMixerStart", "AudioMixerPause", "AudioMixerResume", "AudioMixerGetDuration",
                "AudioMixerGetCurrentPosition", "AudioMixerSeekTo", "AudioMixerSetMixingVolume",
                "AudioMixerSetPlayingVolume", "AudioMixerStop"), reported(false));

        // Without a decoder the duration comes from the file's metadata, in ms.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/other.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // 1500 ms from metadata gives 1500000, the same microsecond unit as the decoded duration.
        assertEquals(1_500_000, new QNAudioMixer("/sdcard/other.mp3", listener).getDuration());
    }

    @Test
    public void withoutInitEveryCallOnlyReports() {
        // With no init, the mixer is built and driven without an engine or a manager.
        QNAudioMixer mixer = new QNAudioMixer(MUSIC, listener);
        mixer.start(2);
        mixer.pause();
        mixer.resume();
        mixer.seekTo(5);
        mixer.setMixingVolume(1f, 1f);
        mixer.setPlayingVolume(1f);
        mixer.enableEarMonitor(true);
        // Both getters answer 0 when there is no engine.
        assertEquals(0, mixer.getDuration() + mixer.getCurrentPosition());
        mixer.stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(heard.isEmpty());
        // Nine: every call above except enableEarMonitor, which the first test's list also lacks.
        assertEquals(9, reported(false).size());
    }

    @Test
    public void guardsVolumeRangesAndRecordPosition() {
        AudioMixingManager manager = init();
        addMusic(MUSIC, 48000, 1, 4, 100);
        QNAudioMixer mixer = new QNAudioMixer(MUSIC, listener);
        // Pause, resume and stop before any start change no state and call no listener.
        mixer.pause();
        mixer.resume();
        mixer.stop();
        idle(manager);
        assertTrue(heard.isEmpty());

        // There is no idle between these calls, and the run that follows yields a single STOPPED
        // and no MIXING.
        mixer.start();
        mixer.resume();
        mixer.stop();
        mixer.stop();
        idle(manager);
        assertEquals(List.of("STOPPED"), heard);

        // A volume out of 0..1 keeps the old value, the other one still changes.
        mixer.setMixingVolume(1.5f, 0.5f);
        mixer.setMixingVolume(0.25f, -0.1f);
        mixer.setPlayingVolume(2f);
        // The mic volume is the first argument and music the second; 2f for playing is refused, so
        // it stays 1.
        assertArrayEquals(new float[] {0.25f, 0.5f, 1f},
                new float[] {manager.micVolume, manager.musicVolume, manager.playVolume}, 0f);
        // 44.1 kHz stereo (176400 B/s) into 48 kHz mono (96000 B/s).
        manager.decodeBytesPerSecond = 176400;
        manager.recordBytesPerSecond = 96000;
        // 4096 decoded bytes scale by 96000 / 176400: 4096 * 96000 / 176400 = 2229.1, kept as
        // 2229.
        assertEquals(2229, manager.toRecordPosition(4096));
    }

    @Test
    public void musicIsMixedIntoTheMicrophoneAndLoopsAsCounted() {
        AudioMixingManager manager = init();
        // Two chunks per pass, so start(2) mixes four frames before the music completes.
        addMusic(MUSIC, 48000, 1, 2, 2000);
        QNAudioMixer mixer = new QNAudioMixer(MUSIC, listener);
        mixer.setMixingVolume(0.5f, 0.25f);
        mixer.enableEarMonitor(true);
        mixer.start(2);
        idle(manager);
        List<Short> recorded = new ArrayList<>();
        // The frame listener records the first sample of each frame, which must match what the
        // engine got.
        RtcManager.getManager().getAudioDeviceManager().addAudioFrameListener(
                (buffer, size, bits, rate, channels) -> recorded.add(buffer.order(ByteOrder.LITTLE_ENDIAN).getShort(0)));

        for (int frame = 0; frame < 4; frame++) {
            // Each mixed sample is 2000 * 0.5 for the mic plus 2000 * 0.25 for the music, which
            // gives 1500.
            assertEquals(1500, feed(manager, 2000));
        }
        assertEquals(Collections.nCopies(4, (short) 1500), recorded);
        assertFalse(heard.contains("COMPLETED"));
        feed(manager, 2000); // the end of the second pass
        assertEquals("COMPLETED", heard.get(heard.size() - 1));
        // After COMPLETED, the captured frame reaches the engine unchanged as 2000 rather than a
        // scaled mic.
        assertEquals(2000, feed(manager, 2000));

        // -1 loops until stopped, which ends as STOPPED.
        mixer.start(-1);
        idle(manager);
        for (int frame = 0; frame < 7; frame++) {
            assertEquals(1500, feed(manager, 2000));
        }
        // Unlike on a device, the JVM's direct buffers have no array(), so playing the music
        // locally (ear monitor off) stops at AudioMixingManager's outputBuffer.array().
        mixer.enableEarMonitor(false);
        assertThrows(UnsupportedOperationException.class, () -> feed(manager, 2000));
        mixer.stop();
        idle(manager);
        assertEquals("STOPPED", heard.get(heard.size() - 1));
        // Only the start(2) run completed; the endless run ended as STOPPED.
        assertEquals(1, heard.stream().filter("COMPLETED"::equals).count());
    }

    @Test
    public void unconvertibleFormatGives22001AndMissingFileGives22003() {
        AudioMixingManager manager = init();
        // Six channels, which the mixer cannot convert, give error 22001.
        addMusic(MUSIC, 48000, 6, 6, 0);
        QNAudioMixer mixer = new QNAudioMixer(MUSIC, listener);
        mixer.start();
        idle(manager);
        // A path with no registered track gives error 22003.
        new QNAudioMixer("/sdcard/missing.mp3", listener).start();
        idle(manager);
        // The second start stops the failed mix first, which reports STOPPED.
        assertEquals(List.of("error 22001", "STOPPED", "error 22003"), heard);
        // Both errors also reach the engine as SDK errors, in the same order.
        assertEquals(List.of("22001", "22003"), reported(true));
    }

    @Test
    public void qnrtcCreatesMixersOnEngineHandlesAndFreesThem() {
        init();
        // Each mixer carries a native handle that keys it in Engine.objects.
        long first = ((RTCAudioMusicMixer) QNRTC.createAudioMusicMixer("https://host/a.mp3", null)).getNativeHandle();
        assertTrue(Engine.objects.get(first) instanceof RTCAudioMusicMixer);
        List<Long> handles = List.of(
                ((RTCAudioMusicMixer) QNRTC.createAudioMusicMixer("https://host/b.mp3", null)).getNativeHandle(),
                ((RTCAudioEffectMixer) QNRTC.createAudioEffectMixer(null)).getNativeHandle(),
                ((RTCAudioSourceMixer) QNRTC.createAudioSourceMixer(null)).getNativeHandle());
        // Creating the second music mixer removed the first one's handle.
        assertFalse(Engine.objects.containsKey(first));
        assertTrue(Engine.objects.keySet().containsAll(handles));

        QNRTC.deinit();
        // deinit removes every remaining mixer handle.
        assertTrue(Collections.disjoint(Engine.objects.keySet(), handles));
    }
}
