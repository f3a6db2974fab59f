/*
 * Robolectric tests that drive QNRTC's audio handling end to end and check what reaches the system
 * AudioManager, the audio device manager and its module. Each test starts QNRTC with a route
 * callback that appends every reported route to routes, then drives it through QNRTC calls,
 * shadowed system broadcasts, the telephony feature, a shadowed Bluetooth headset and the module's
 * raise and feed hooks. Results are read from the AudioManager mode and speaker state, from fields
 * of adm and module, and from the newest platform event of a type in Engine.events. Route reports
 * are posted to the main looper, so every step that changes routing must idle that looper before
 * anything is asserted.
 */
package com.qiniu.droid.rtc;

import static android.media.AudioManager.*;
import static com.qiniu.droid.rtc.model.QNAudioDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioDeviceManager;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioDeviceManager.AudioManagerState;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.BluetoothScoState;
import app.app.app.rtc.rtc.RtcManager;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAPIFired;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventAudioModeChanged;
import com.qiniu.droid.rtc.qos.PlatformEvent.EventDeviceChanged;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qnwebrtc.audio.JavaAudioDeviceModule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import rtcengine.CapturedAudio;
import rtcengine.Engine;

/**
 * The audio jobs, through QNRTC and the audio device manager that QNRTC.init starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioManager am = app.getSystemService(AudioManager.class);
    /**
     * Every route the init callback reported, oldest first; route() reads its last entry.
     */
    final List<QNAudioDevice> routes = new ArrayList<>();
    /**
     * Set by init, and reassigned by any test that replaces the manager.
     */
    AudioDeviceManager adm;
    JavaAudioDeviceModule module;

    @After
    public void tearDown() {
        // Each test calls QNRTC.init, so deinit runs after each one to keep a test from starting
        // on the previous test's state.
        QNRTC.deinit();
    }

    void init(QNRTCSetting setting) {
        QNRTC.init(app, setting, routes::add);
        // The first route report is posted to the main thread, so the looper is idled before the
        // manager is read.
        idle();
        adm = RtcManager.getManager().getAudioDeviceManager();
        module = adm.audioDeviceModule;
    }

    static void idle() {
        // Runs every task queued on the main looper, including posted route reports and broadcast
        // receivers, so assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void telephony(boolean on) {
        // The tests show that with this feature on an earpiece route exists, and with it off
        // speakerphone is the only built-in route.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, on);
    }

    void broadcast(String action, String key, int value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        idle();
    }

    void sco(int state) {
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, state);
    }

    void speakerphone(boolean on) {
        QNRTC.setAudioRouteToSpeakerphone(on);
        idle();
    }

    QNAudioDevice route() {
        // Throws IndexOutOfBoundsException when no route has been reported yet.
        return routes.get(routes.size() - 1);
    }

    static <T> T last(Class<T> type) {
        // Each entry of Engine.events holds its event at index 1; scanning from the end returns
        // the newest event of the type, or null when there is none.
        for (int i = Engine.events.size() - 1; i >= 0; i--) {
            if (type.isInstance(Engine.events.get(i)[1])) {
                return type.cast(Engine.events.get(i)[1]);
            }
        }
        return null;
    }

    /** A connected headset named "Headset" behind an enabled adapter. */
    void connectHeadset() {
        // The permission lets the manager query connected devices; the name set here appears in
        // the event description "BLUETOOTH:Headset".
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        // Registering the headset as the HEADSET profile proxy makes the device show up as
        // connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    @Test
    public void speakerphoneRequestRoutesByPriority() {
        telephony(true);
        // QNRTC.init is called directly, not through init, so the route list can be checked before
        // the looper is idled.
        QNRTC.init(app, new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false), routes::add);
        assertTrue(routes.isEmpty()); // posted to the main thread
        idle();
        adm = RtcManager.getManager().getAudioDeviceManager();
        assertEquals(List.of(EARPIECE), routes);
        assertEquals(Set.of(SPEAKER_PHONE, EARPIECE), adm.availableDevices);

        speakerphone(true);
        assertEquals(SPEAKER_PHONE, route());
        assertTrue(am.isSpeakerphoneOn());
        EventAPIFired api = last(EventAPIFired.class);
        assertEquals("SetAudioRouteToSpeakerphone", api.name);
        assertEquals("{\"audio_route_to_speakerphone\":true}", api.parameters);
        speakerphone(false);
        assertEquals(EARPIECE, route());
        assertFalse(am.isSpeakerphoneOn());

        // Without telephony there is no earpiece: turning the speaker off keeps the default.
        telephony(false);
        init(null);
        speakerphone(false);
        // Traced: EARPIECE from the first init, SPEAKER_PHONE and EARPIECE from the two speaker
        // requests, SPEAKER_PHONE from the second init; turning the speaker off without telephony
        // reports no further route.
        assertEquals(List.of(EARPIECE, SPEAKER_PHONE, EARPIECE, SPEAKER_PHONE), routes);
        assertEquals(Set.of(SPEAKER_PHONE), adm.availableDevices);
    }

    @Test
    public void wiredHeadsetPlugReroutesAndResetsMode() {
        init(new QNRTCSetting().setAudioScene(QNAudioScene.VOICE_CHAT));
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());

        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        assertEquals(WIRED_HEADSET, route());
        // While the wired headset is plugged in, neither the earpiece nor the speaker is listed as
        // available.
        assertEquals(Set.of(WIRED_HEADSET), adm.availableDevices);
        // The plugged headset switches the mode from communication back to normal and clears the
        // module's communication flag.
        assertEquals(MODE_NORMAL, am.getMode());
        assertFalse(module.useCommunicationMode);

        // A forced speaker wins over the headset, which wins over the earpiece.
        speakerphone(true);
        assertEquals(SPEAKER_PHONE, route());
        assertEquals(Set.of(WIRED_HEADSET, SPEAKER_PHONE), adm.availableDevices);
        speakerphone(false);
        assertEquals(WIRED_HEADSET, route());

        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 0);
        assertEquals(SPEAKER_PHONE, route());
        // Unplugging restores the communication mode that VOICE_CHAT set.
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(module.useCommunicationMode);
    }

    @Test
    public void bluetoothRoutesOnceScoConnectsAndFallsBackWhenScoGoes() {
        connectHeadset();
        telephony(true);
        init(null);
        // Although Bluetooth is available, the first route is the speaker, since no SCO link is up
        // yet.
        assertEquals(List.of(SPEAKER_PHONE), routes);
        assertTrue(adm.availableDevices.contains(BLUETOOTH));

        // Creating a microphone track is what requests SCO; only the CONNECTED broadcast turns the
        // route to Bluetooth.
        QNRTC.createMicrophoneAudioTrack(); // RUNNING: SCO is requested, routing waits for it
        assertEquals(BluetoothScoState.SCO_CONNECTING, adm.bluetoothController.getState());
        sco(SCO_AUDIO_STATE_CONNECTED);
        assertEquals(BLUETOOTH, route());
        assertEquals("BLUETOOTH:Headset", last(EventDeviceChanged.class).description);
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());

        // Speaker on stops SCO; the SCO down broadcast reroutes.
        speakerphone(true);
        // The speaker request turns SCO off at once, but the route only changes when the
        // DISCONNECTED broadcast arrives.
        assertFalse(am.isBluetoothScoOn());
        sco(SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(SPEAKER_PHONE, route());

        // A request that fails is cancelled by the routing pass, not retried.
        speakerphone(false);
        // Turning the speaker off asks for SCO again; a DISCONNECTED broadcast while connecting
        // drops the controller back to HEADSET_AVAILABLE and the route falls to the earpiece.
        assertEquals(BluetoothScoState.SCO_CONNECTING, adm.bluetoothController.getState());
        sco(SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(BluetoothScoState.HEADSET_AVAILABLE, adm.bluetoothController.getState());
        assertEquals(EARPIECE, route());
    }

    @Test
    public void recordAndTrackLifecycleFlipFlagsAndDummyTrack() {
        // While SCO is on, a dummy track plays whenever neither record nor track is initialized.
        connectHeadset();
        init(null);
        QNRTC.createMicrophoneAudioTrack();
        sco(SCO_AUDIO_STATE_CONNECTED);
        // With SCO up and no audio track initialized, the manager keeps a dummy track; a real
        // track replaces it, its release brings it back and SCO going down removes it.
        assertNotNull(adm.dummyAudioTrack);
        module.raiseTrackInit();
        assertTrue(adm.trackInitialized);
        assertNull(adm.dummyAudioTrack);
        module.raiseTrackReleased();
        assertFalse(adm.trackInitialized);
        assertNotNull(adm.dummyAudioTrack);
        sco(SCO_AUDIO_STATE_DISCONNECTED);
        assertNull(adm.dummyAudioTrack);
    }

    @Test
    public void audioSceneAndSpeakerMuteSetModeAndFlags() {
        init(null);
        QNRTC.setAudioScene(QNAudioScene.VOICE_CHAT);
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(module.useCommunicationMode);
        // The three flags are communication mode, software echo cancelling and software noise
        // suppression, as the last mode event reports them.
        assertMode(QNAudioScene.VOICE_CHAT, true, true, false);

        QNRTC.setAudioScene(QNAudioScene.SOUND_EQUALIZE);
        assertEquals(MODE_NORMAL, am.getMode());
        assertFalse(module.useCommunicationMode);
        assertMode(QNAudioScene.SOUND_EQUALIZE, false, false, false);
        module.raiseRecordInit();
        // In SOUND_EQUALIZE, a recording start turns only noise suppression on; a playing track
        // instead turns echo cancelling on and noise suppression off.
        assertMode(QNAudioScene.SOUND_EQUALIZE, false, false, true);
        module.raiseTrackInit();
        assertMode(QNAudioScene.SOUND_EQUALIZE, false, true, false);
        QNRTC.setAudioScene(QNAudioScene.DEFAULT);
        assertMode(QNAudioScene.DEFAULT, true, true, false);
        module.raiseTrackReleased();
        // Under DEFAULT, releasing the track drops communication mode and echo cancelling, leaving
        // noise suppression on.
        assertMode(QNAudioScene.DEFAULT, false, false, true);

        QNRTC.setAudioScene(null);
        // A null scene falls back to DEFAULT, though the reported parameter still reads "null".
        assertEquals(QNAudioScene.DEFAULT, adm.audioScene);
        assertEquals("{\"audio_scene\":\"null\"}", last(EventAPIFired.class).parameters);

        QNRTC.setSpeakerphoneMuted(true);
        assertTrue(module.speakerMute);
        assertEquals("SetSpeakerphoneMuted", last(EventAPIFired.class).name);
    }

    static void assertMode(QNAudioScene scene, boolean communication, boolean aec, boolean ns) {
        EventAudioModeChanged event = last(EventAudioModeChanged.class);
        assertEquals(scene, event.audioScene);
        // Comparing as arrays puts all three flags in one failure message.
        assertArrayEquals(new boolean[] {communication, aec, ns},
                new boolean[] {event.communicationModeOn, event.needSoftAec, event.needSoftNs});
    }

    /** Feeds [1000, -1000] as the device records it; returns what a record listener saw. */
    int[] capture() {
        List<int[]> seen = new ArrayList<>();
        QNAudioFrameListener listener = (buffer, size, bits, rate, channels) -> {
            // A little-endian duplicate reads the first two samples without moving the listener's
            // buffer or changing its byte order.
            ByteBuffer le = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            seen.add(new int[] {le.getShort(0), le.getShort(2), size, bits, rate, channels});
        };
        adm.addAudioFrameListener(listener);
        module.feedRecordedFrame(pcm(1000, -1000), 4);
        adm.removeAudioFrameListener(listener);
        // The listener is attached for exactly one frame; seen.get(0) throws if it never ran.
        return seen.get(0);
    }

    static ByteBuffer pcm(int a, int b) {
        // Four bytes, holding two 16-bit little-endian samples.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) a).putShort((short) b);
    }

    static long volumeReports() {
        // Counts every SetVolume report in the whole event log, so tests compare against a count
        // taken beforehand.
        return Engine.events.stream().filter(e -> e[1] instanceof EventAPIFired
                && "SetVolume".equals(((EventAPIFired) e[1]).name)).count();
    }

    @Test
    public void microphoneTrackAppliesConfigAndScalesCapture() {
        init(null);
        QNMicrophoneAudioTrack track = QNRTC.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig()
                .setAudioQuality(new QNAudioQuality(44100, 2)).setCommunicationModeOn(true));
        assertEquals(44100, module.getInputSamplerate());
        assertTrue(module.isUseInputStereo());
        // Turning communication mode on in the track config switches the scene to VOICE_CHAT and
        // turns the speaker on.
        assertEquals(QNAudioScene.VOICE_CHAT, adm.audioScene);
        assertEquals(MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        long reports = volumeReports();
        track.setVolume(0.5);
        // 1000 and -1000 at gain 0.5 give 500 and -500; the frame is 4 bytes of 16-bit, 44100 Hz
        // stereo audio.
        assertArrayEquals(new int[] {500, -500, 4, 16, 44100, 2}, capture());
        assertArrayEquals(pcm(500, -500).array(), CapturedAudio.last());
        track.setVolume(11); // refused: the gain stays 0.5, nothing is reported
        assertEquals(500, capture()[0]);
        track.setVolume(0.6); // applied, but less than 0.25 from the last report
        assertEquals(600, capture()[0]);
        // Only the 0.5 change has been reported so far, since 0.6 is just 0.1 away from it.
        assertEquals(reports + 1, volumeReports());
        track.setVolume(0.995); // within 0.99..1.0 the frame is left as it is
        assertEquals(1000, capture()[0]);
        track.setVolume(1.5);
        assertEquals(1500, capture()[0]);
        // 0.995 differs from the reported 0.5 by 0.495 and 1.5 from 0.995 by 0.505, so each adds a
        // report, giving three in all.
        assertEquals(reports + 3, volumeReports());
        List<Integer> sources = new ArrayList<>();
        adm.addSourceListener((buffer, size, bits, rate, channels) -> sources.add(rate));
        module.feedRecordedFrame(pcm(1, 1), 4);
        // A source listener also gets each recorded frame, here with the track's 44100 Hz rate.
        assertEquals(List.of(44100), sources);

        List<Integer> codes = new ArrayList<>();
        track.setMicrophoneEventListener((code, message) -> codes.add(code));
        module.raiseRecordInitError("init");
        module.raiseRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode.EXCEPTION, "start");
        module.raiseRecordError("run");
        // An init failure maps to 23006; a start failure and a failure while recording both map to
        // 23007.
        assertEquals(List.of(23006, 23007, 23007), codes);

        assertTrue(track.startRecording());
        assertTrue(track.stopRecording());
        track.setPlayingVolume(0.3f);
        assertEquals(0.3f, track.getPlayingVolume(), 0f);
        track.setEarMonitorEnabled(true);
        assertTrue(track.isEarMonitorEnabled());

        // destroy restores what start saved: speaker off, normal mode.
        track.destroy();
        assertFalse(am.isSpeakerphoneOn());
        assertEquals(MODE_NORMAL, am.getMode());
        // Destroying the track leaves the manager STARTED rather than stopping it, and the track
        // then refuses to record.
        assertEquals(AudioManagerState.STARTED, adm.state);
        assertFalse(track.startRecording());
    }

    @Test
    public void recordParamsHonourConfigOverrides() {
        init(null);
        QNMicrophoneAudioTrackConfig stereo44k =
                new QNMicrophoneAudioTrackConfig().setAudioQuality(new QNAudioQuality(44100, 2));
        adm.config.setAudioRecordChannel(RTCSdkConfig.AudioRecordChannel.Mono);
        QNRTC.createMicrophoneAudioTrack(stereo44k);
        assertEquals(44100, adm.recordFormat.getSampleRate());
        // The Mono override in the manager's config wins over the stereo request, while the
        // requested 44100 Hz is kept.
        assertEquals(1, adm.recordFormat.getChannels());

        // A 16 kHz config fixes the module at 16 kHz and ignores the track's request.
        RtcManager.getManager().detachAudioDeviceManager();
        RtcManager.getManager().createAudioDeviceManager(
                new RTCSdkConfig().setAudioRecordSampleRate(RTCSdkConfig.AudioRecordSampleRate.SampleRate16k));
        adm = RtcManager.getManager().getAudioDeviceManager();
        QNRTC.createMicrophoneAudioTrack(stereo44k);
        assertEquals(16000, adm.recordFormat.getSampleRate());
        assertEquals(1, adm.recordFormat.getChannels());
    }

    @Test
    public void startAndStopKeepTheirStateGuards() {
        init(null);
        QNRTC.createMicrophoneAudioTrack(); // no communication mode: RUNNING, scene kept
        assertEquals(AudioManagerState.RUNNING, adm.state);
        assertEquals(QNAudioScene.DEFAULT, adm.audioScene);
        adm.start(); // refused while RUNNING
        // The same module object proves that the refused start rebuilt nothing.
        assertSame(module, adm.audioDeviceModule);

        // Stop before start is refused: nothing is unregistered.
        AudioDeviceManager unstarted = AudioDeviceManager.create(app, new QNRTCSetting(), new RTCSdkConfig());
        unstarted.stop();
        // The refused stop leaves the fresh manager in INITIALIZED.
        assertEquals(AudioManagerState.INITIALIZED, unstarted.state);
        // External recording asked for before start reaches the module when start runs.
        unstarted.enableExternalAudioRecord(true);
        unstarted.start();
        assertTrue(unstarted.audioDeviceModule.externalAudioRecordEnabled);
        // A stopped manager stays stopped: a second stop is refused.
        unstarted.stop();
        unstarted.stop();
        // The first stop moves the manager to UNINITIALIZED; the second is refused and the state
        // does not change.
        assertEquals(AudioManagerState.UNINITIALIZED, unstarted.state);
    }

    @Test
    public void customAudioTrackRecordsExternallyUntilAMicrophoneTrack() {
        init(null);
        QNRTC.createCustomAudioTrack();
        // A custom track turns external recording on in both the manager and the module; a
        // microphone track turns it off in both.
        assertTrue(adm.externalRecordEnabled && module.externalAudioRecordEnabled);
        QNRTC.createMicrophoneAudioTrack();
        assertFalse(adm.externalRecordEnabled || module.externalAudioRecordEnabled);
    }

    @Test
    public void remoteMixedAudioReachesTheLastListenerUntilDetached() {
        init(null);
        QNRTCClient client = QNRTC.createClient(new ClientEvents());
        List<int[]> frames = new ArrayList<>();
        // The first listener fails the test if it ever gets a frame, which shows that setting a
        // second one replaces it.
        client.setRemoteTracksMixedAudioListener((buffer, size, bits, rate, channels) -> fail("replaced listener"));
        client.setRemoteTracksMixedAudioListener((buffer, size, bits, rate, channels) ->
                frames.add(new int[] {buffer.getShort(0), size, bits, rate, channels}));
        module.feedPlayoutFrame(pcm(7, 8), 4, 16, 48000, 2);
        // The playout frame arrives unchanged, with its size, bit depth, rate and channel count as
        // given.
        assertArrayEquals(new int[] {7, 4, 16, 48000, 2}, frames.get(0));

        client.setRemoteTracksMixedAudioListener(null);
        module.feedPlayoutFrame(pcm(7, 8), 4, 16, 48000, 2);
        // A null listener detaches the mix, so the second frame reaches no one.
        assertEquals(1, frames.size());
    }
}
