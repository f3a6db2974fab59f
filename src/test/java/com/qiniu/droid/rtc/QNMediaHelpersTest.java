/*
 * Exercises the media player, media recorder and CDN streaming client that QNRTC creates, under
 * Robolectric, and drives their timed behaviour by advancing the main looper's clock. One Heard
 * instance turns every callback into text, so each test can compare the whole ordered sequence at
 * once. setUp initialises QNRTC and gives the movie path a 3000 ms duration through the metadata
 * shadow, and tearDown deinitialises QNRTC, so each test starts fresh. Later tests check what
 * destroyed helpers return, when a listener is read, and the order of engine calls made on
 * destroy.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.app.app.rtc.rtc.RtcManager;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.qiniu.droid.rtc.track.TrackImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import rtcengine.Engine;
import rtcengine.ShadowQNMediaPlayer;

/**
 * The media player, media recorder and CDN streaming client, each made by QNRTC.
 */
@RunWith(RobolectricTestRunner.class)
public class QNMediaHelpersTest {
    /**
     * Only the metadata shadow knows this path; setUp gives it a 3000 ms duration, which the
     * player then reports from getDuration.
     */
    private static final String MOVIE = "/sdcard/movie.mp4";

    /** Every callback a helper delivers, as text, in order. */
    private static class Heard implements QNMediaPlayerListener, QNMediaRecorderListener, QNCDNStreamingListener {
        /**
         * One list serves all three listener roles, so a Heard registered on several helpers
         * records their callbacks interleaved in delivery order.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onPlayerStateChanged(QNPlayerState state) {
            events.add(state.name());
        }

        @Override
        public void onPlayerPositionChanged(long position) {
            // The "at " prefix keeps position updates apart from state names in the expected
            // lists.
            events.add("at " + position);
        }

        @Override
        public void onPlayerEvent(QNPlayerEvent playerEvent, QNPlayerEventInfo playerEventInfo) {
            events.add(playerEvent.name());
        }

        @Override
        public void onRecordStateChanged(QNMediaRecorderState state, int errorCode) {
            // Recorder and CDN states share one format, the state name then the error code, as in
            // "RECORDING 0" or "CONNECTED 0".
            events.add(state + " " + errorCode);
        }

        @Override
        public void onRecordInfoUpdated(QNMediaRecordInfo recordInfo) {
            // Logs the path and then the duration in ms, so a two-second recording ends its entry
            // with " 2000".
            events.add(recordInfo.getFilePath() + " " + recordInfo.getDurationMs());
        }

        @Override
        public void onCDNStreamingConnectionStateChanged(QNConnectionState stateNew, int errorCode, String errorInfo) {
            events.add(stateNew + " " + errorCode);
        }

        @Override
        public void onCDNStreamingStats(QNCDNStreamingStats stats) {
            events.add("stats");
        }
    }

    private Application app;
    private final Heard heard = new Heard();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QNRTC.init(app, null);
        // Lets play compute a 3000 ms duration without reading a real media file.
        ShadowMediaMetadataRetriever.addMetadata(MOVIE, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due in that span; the timed
     * position, info and stats callbacks arrive only this way.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static QNCDNStreamingConfig cdnConfig() {
        QNCDNStreamingConfig config = new QNCDNStreamingConfig();
        config.setUrl("rtmp://cdn.test/live/stream");
        return config;
    }

    @Test
    public void playerPlaysPausesSeeksLoopsAndGivesPublishableTracks() {
        QNMediaPlayer player = QNRTC.createMediaPlayer();
        assertEquals(QNPlayerState.IDLE, player.getCurrentPlayerState());
        player.setMediaPlayerListener(heard);
        QNSurfaceView view = new QNSurfaceView(app);
        // A return of 0 means the view was accepted, and the view is then registered in
        // RtcManager.sRenderViews, which the next line checks.
        assertEquals(0, player.setView(view));
        assertTrue(RtcManager.sRenderViews.contains(view));
        // Two passes over the 3000 ms movie: the position wraps once before the player completes.
        player.setLoopCount(2);

        assertEquals(0, player.play(new QNMediaSource(MOVIE)));
        assertEquals(3000, player.getDuration());
        idleFor(1000);
        assertEquals(0, player.pause());
        assertEquals(QNPlayerState.PAUSED, player.getCurrentPlayerState());
        assertEquals(0, player.seekTo(2500));
        assertEquals(0, player.resume());
        idleFor(1000);
        // After the seek to 2500, 1000 ms of play reaches 3500, which is past the 3000 ms end, so
        // the second pass begins and the position reads 500.
        assertEquals(500, player.getCurrentPosition());
        // These 3000 ms report positions 1500 and 2500, and the end of the second pass then gives
        // COMPLETED.
        idleFor(3000);
        assertEquals(QNPlayerState.COMPLETED, player.getCurrentPlayerState());
        assertEquals(0, player.stop());
        // Flushes the queued callbacks so that STOPPED is delivered before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Positions come once per 1000 ms of play, plus once after seekTo; the wrap shows only as
        // "at 500", with no new state.
        assertEquals(Arrays.asList("PLAYING", "at 1000", "PAUSED", "at 2500", "PLAYING", "at 500", "at 1500", "at 2500",
                "COMPLETED", "STOPPED"), heard.events);

        // A client that has joined a room can publish the player's video and audio tracks like any
        // local track.
        QNRTCClient client = QNRTC.createClient(new ClientEvents());
        client.join("player-room");
        List<String> published = new ArrayList<>();
        client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                published.add("ok");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                published.add(errorMessage);
            }
        }, player.getMediaPlayerVideoTrack(), player.getMediaPlayerAudioTrack());
        // The publish result is posted to the main looper, so the looper must be idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ok"), published);
        assertTrue(player.getMediaPlayerVideoTrack().isVideo());
    }

    @Test
    public void recorderRecordsIntoTheConfiguredFile() {
        File out = new File(app.getCacheDir(), "record.mp4");
        QNMediaRecorderConfig config = new QNMediaRecorderConfig();
        config.setFilePath(out.getPath());
        QNMediaRecorder recorder = QNRTC.createMediaRecorder();
        recorder.setMediaRecorderListener(heard);

        assertEquals(0, recorder.startRecording(config));
        // Two seconds of recording yield info updates at 1000 ms and at 2000 ms.
        idleFor(2000);
        assertEquals(0, recorder.stopRecording());
        shadowOf(Looper.getMainLooper()).idle();

        String file = out.getPath();
        // stopRecording sends one last info update at the final duration, 2000 ms, before STOPPED.
        assertEquals(Arrays.asList("RECORDING 0", file + " 1000", file + " 2000", file + " 2000", "STOPPED 0"), heard.events);
        assertTrue(out.exists());
    }

    @Test
    public void cdnClientConnectsReportsStatsAndStops() {
        QNCDNStreamingClient cdn = QNRTC.createCDNStreamingClient();
        cdn.setCDNStreamingListener(heard);

        // start reports CONNECTING; within the next second come CONNECTED and one stats callback;
        // stop then reports DISCONNECTED.
        cdn.start(cdnConfig());
        idleFor(1000);
        cdn.stop();
        idleFor(2000);

        assertEquals(Arrays.asList("CONNECTING 0", "CONNECTED 0", "stats", "DISCONNECTED 0"), heard.events);
    }

    @Test
    public void destroyedHelpersAnswerErrorsOrNeutralValues() {
        // Baseline count of engine objects, taken before any helper is created.
        int engineObjects = Engine.objects.size();
        QNMediaPlayer player = QNRTC.createMediaPlayer();
        player.play(new QNMediaSource(MOVIE));
        player.destroy();
        QNMediaRecorder recorder = QNRTC.createMediaRecorder();
        recorder.destroy();
        QNCDNStreamingClient cdn = QNRTC.createCDNStreamingClient();
        cdn.setCDNStreamingListener(heard);
        cdn.destroy();
        // Destroying the same client a second time does not throw.
        cdn.destroy();

        // Calls on the destroyed player return 50004 and its getters return 0, IDLE or null; the
        // destroyed recorder returns 21002.
        assertEquals(50004, player.play(new QNMediaSource(MOVIE)));
        assertEquals(50004, player.pause());
        assertEquals(50004, player.seekTo(10));
        assertEquals(50004, player.setView(new QNTextureView(app)));
        assertEquals(50004, player.setMediaPlayerListener(heard));
        assertEquals(0, player.getDuration());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(QNPlayerState.IDLE, player.getCurrentPlayerState());
        assertNull(player.getMediaPlayerVideoTrack());
        assertNull(player.getMediaPlayerAudioTrack());
        assertEquals(21002, recorder.startRecording(new QNMediaRecorderConfig()));
        assertEquals(21002, recorder.stopRecording());
        // start and stop on the destroyed streaming client deliver nothing, even though its
        // listener was set before destroy.
        cdn.start(cdnConfig());
        cdn.stop();
        idleFor(2000);
        assertTrue(heard.events.isEmpty());
        // The engine freed every helper and every listener registration.
        assertEquals(engineObjects, Engine.objects.size());
    }

    @Test
    public void listenerIsReadWhenTheCallbackIsDelivered() {
        QNMediaPlayer player = QNRTC.createMediaPlayer();
        player.setMediaPlayerListener(heard);
        player.play(new QNMediaSource(MOVIE));
        player.destroy();
        QNMediaRecorder recorder = QNRTC.createMediaRecorder();
        Heard first = new Heard();
        recorder.setMediaRecorderListener(first);
        QNMediaRecorderConfig config = new QNMediaRecorderConfig();
        config.setFilePath(new File(app.getCacheDir(), "late.mp4").getPath());
        recorder.startRecording(config);
        recorder.setMediaRecorderListener(heard);
        QNCDNStreamingClient cdn = QNRTC.createCDNStreamingClient();
        cdn.setCDNStreamingListener(first);
        cdn.start(cdnConfig());
        cdn.setCDNStreamingListener(null);

        // Nothing is delivered until this idle, so the destroy and the listener changes above take
        // effect on callbacks that are already queued.
        shadowOf(Looper.getMainLooper()).idle();

        // The player's PLAYING was queued before destroy and is dropped; the recorder's goes to the
        // listener set after it was queued; the streaming client's goes nowhere.
        assertEquals(Arrays.asList("RECORDING 0"), heard.events);
        // Neither the recorder's first listener nor the streaming client's earlier listener hears
        // anything.
        assertTrue(first.events.isEmpty());
    }

    @Test
    public void playerDestroyDetachesViewFreesTracksStopsThenUnregisters() {
        QNMediaPlayer player = QNRTC.createMediaPlayer();
        player.setMediaPlayerListener(heard);
        player.setView(new QNTextureView(app));
        // The native handles are captured before destroy so that the engine can be asked
        // afterwards whether these tracks still exist.
        long video = ((TrackImpl) player.getMediaPlayerVideoTrack()).getNativeTrack();
        long audio = ((TrackImpl) player.getMediaPlayerAudioTrack()).getNativeTrack();
        player.play(new QNMediaSource(MOVIE));
        // The engine-side record of every call made on this player, in order.
        ShadowQNMediaPlayer.Player engine = Engine.object(player.nativePlayer);

        player.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Destroy detaches the view, stops playback, removes the listener and then destroys the
        // player, and no callback reaches the listener.
        assertEquals(Arrays.asList("setListener", "setView", "play", "setView(null)", "stop", "unsetListener", "destroy"),
                engine.calls);
        assertNull(Engine.track(video));
        assertNull(Engine.track(audio));
        assertTrue(heard.events.isEmpty());
    }
}
