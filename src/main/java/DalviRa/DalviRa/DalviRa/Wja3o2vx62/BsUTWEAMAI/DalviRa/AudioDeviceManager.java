/*
 * Manages audio routing and the audio device module for a call: start builds the module, attaches
 * the microphone, extra-source and playback callbacks to listener lists, and saves the speaker,
 * mute and mode settings that stop restores. Routing is recomputed by updateAudioDeviceState
 * whenever the speakerphone request, the wired-headset broadcast or a Bluetooth callback changes.
 * It rebuilds the set of available devices and then selects one through setAudioDeviceInternal.
 * updateAudioMode derives communication mode and the AEC/NS flags from SCO, headset, audioScene
 * and whether record and track are initialized, and the module's event callbacks call it again as
 * those flags change. Audio callbacks and listener changes share audioSourceLock or audioDataLock,
 * while start, stop and routing are synchronized on the instance.
 */
package DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa;

import rtc.sdk.engine.media.audio.mixer.AudioFrameSource;
import rtc.sdk.internal.media.util.AudioBufferScaler;
import app.rtc.sdk.core.util.Checks;
import app.rtc.sdk.core.util.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.qnwebrtc.audio.JavaAudioDeviceModule;

public class AudioDeviceManager implements AudioFrameSource {

    private static final String TAG = "RTCAudioManager";

    public static final List<String> blockedModels = Arrays.asList(
        "MI 8",
        "MI 5s",
        "MI 5s Plus",
        "Nexus 6P",
        "OE106",
        "OPPO R9s",
        "vivo X7",
        "BAH-W09",
        "oi118 V18 Pro",
        "vivo X9s Plus",
        "MI 5X",
        "LLD-AL00",
        "PCRM00",
        "S3",
        "MI CC 9 Meitu Edition",
        "OPPO R9s Plus",
        "HWI-AL00",
        "vivo X21i A",
        "vivo x9puls",
        "SM-G9750",
        "SHT-W09",
        "MI NOTE PRO",
        "vivo X20A",
        "BND-AL10",
        "V1913A",
        "MI PAD 4 PLUS",
        "MI PAD 4",
        "vivo X7Plus",
        "ANE-AL00",
        "vivoY7s",
        "LYA-AL00",
        "V1818CA",
        "Mi Note 3",
        "LLD-AL10",
        "V1901A",
        "vivo X6S A"
    );
    /**
     * Set through enableExternalAudioRecord; when true, the 16 kHz config in
     * createAudioDeviceModule and setRecordAudioParams is bypassed and the module is told to take
     * external record audio.
     */
    public boolean externalRecordEnabled;
    public RTCSdkConfig config;
    public final Context context;
    public AudioManager audioManager;
    public final BluetoothController bluetoothController;

    /**
     * Created in start by createAudioDeviceModule and released in stop; setSpeakerMute and
     * updateRecordFormat use it directly, so they need start to have run first.
     */
    public JavaAudioDeviceModule audioDeviceModule;
    /**
     * Created together with the module, so setMicrophoneEventListener only takes effect once start
     * has run; a listener set earlier is dropped.
     */
    public AudioRecordErrorHandler audioRecordErrorHandler;
    /**
     * Channel count, sample rate and bits per sample read back from the module; the microphone and
     * source callbacks tag every frame with it, and startDummyTrack sizes its track from it.
     */
    public QNAudioFormat recordFormat;
    /**
     * Last device passed to setAudioDeviceInternal; start resets it to NONE so the first routing
     * always counts as a change and is reported.
     */
    public QNAudioDevice activeDevice;
    /**
     * Audio mode captured in start and written back by resetState; MODE_INVALID until start runs.
     */
    public int savedAudioMode = AudioManager.MODE_INVALID;

    /**
     * Fallback route when no Bluetooth, wired headset, explicit speakerphone request or earpiece
     * request applies; set by setDefaultAudioRoute.
     */
    public QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE;

    /**
     * System speakerphone and mute values captured in start, before this class changes them, and
     * restored by resetState.
     */
    public boolean savedSpeakerphoneOn = false;
    public boolean savedMicrophoneMute = false;

    /**
     * Volatile because the broadcast receiver writes it while routing and mode code read it; start
     * seeds it from hasWiredHeadset.
     */
    public volatile boolean wiredHeadsetConnected = false;
    /**
     * Three values: -1 means no request yet, 0 means speaker off (prefer earpiece), 1 means
     * speaker on. The value 1 adds SPEAKER_PHONE to the set even with a headset, forces it in
     * selection and stops any SCO attempt.
     */
    public int speakerphoneRequest = -1;
    public QNAudioScene audioScene;
    /**
     * Replaced by a new set on each updateAudioDeviceState pass, and BLUETOOTH is added or
     * removed in place by the SCO paths. setAudioDeviceInternal asserts that its target is a
     * member.
     */
    public Set<QNAudioDevice> availableDevices = new HashSet<>();

    /**
     * Only RUNNING lets updateAudioDeviceState start or cancel Bluetooth SCO; start refuses
     * UNINITIALIZED and RUNNING.
     */
    public volatile AudioManagerState state;

    /**
     * The three callback objects are created in start and nulled in stop. The listener add and
     * remove methods skip silently while they are null, so a listener added before start is lost.
     */
    public GainAudioSource gainAudioSource = null;

    public AudioSourceDispatcher audioSourceDispatcher = null;

    public AudioDataDispatcher audioDataDispatcher = null;

    /**
     * Receives onAudioRouteChanged only when setAudioDeviceInternal switches to a different
     * device.
     */
    public AudioRouteListener routeListener = null;

    /**
     * A track that is played while SCO is on and neither record nor track is initialized; null
     * whenever releaseDummyTrack has run.
     */
    public AudioTrack dummyAudioTrack;

    /**
     * Written by the module's record and track event callbacks; updateAudioMode reads both to
     * choose communication mode, AEC and NS, and startDummyTrack needs both false.
     */
    public volatile boolean recordInitialized;
    public volatile boolean trackInitialized;

    /**
     * Guards the gain source's listeners and gain and the source dispatcher's list; the audio
     * callbacks hold it while iterating, so changes from other threads wait for the current frame.
     */
    public final Object audioSourceLock = new Object();
    /**
     * Guards the playback dispatcher's listener list in the same way.
     */
    public final Object audioDataLock = new Object();
    public BroadcastReceiver wiredHeadsetReceiver;

    /**
     * Read only when createAudioDeviceModule builds the module, so a change takes effect at the
     * next start.
     */
    public boolean disableHardwareAec = false;
    public boolean disableHardwareNs = false;

    /**
     * Builds the Bluetooth controller, the default route and the headset receiver, but registers
     * nothing and changes no system audio setting; that work waits for start. setDefaultAudioRoute
     * already queries the package manager here.
     */
    public AudioDeviceManager(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        this.context = context;
        this.config = config;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioScene = setting.getAudioScene();
        bluetoothController = BluetoothController.create(context, new BluetoothStateListener());
        setDefaultAudioRoute(setting.isDefaultAudioRouteToSpeakerphone());

        wiredHeadsetReceiver = new WiredHeadsetReceiver();

        state = AudioManagerState.INITIALIZED;
        Logger.info(TAG, "Default QNAudioDevice: " + defaultDevice + " AudioScene: " + audioScene.name());
    }

    public static AudioDeviceManager create(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        return new AudioDeviceManager(context, setting, config);
    }

    public void applyConfig(RTCSdkConfig config) {
    }

    /**
     * Order matters here: the mode is saved before anything can change it, the module is created
     * before updateRecordFormat reads it, and the callbacks are attached before routing begins.
     * Calls in UNINITIALIZED or RUNNING return at once with an error log.
     */
    public synchronized void start() {
        if (state == AudioManagerState.UNINITIALIZED) {
            Logger.error(TAG, "Error: please initialize first");
            return;
        }
        if (state == AudioManagerState.RUNNING) {
            Logger.error(TAG, "AudioManager is already active");
            return;
        }
        Logger.debug(TAG, "AudioManager starting...");

        savedAudioMode = audioManager.getMode();
        audioDeviceModule = createAudioDeviceModule();
        updateRecordFormat();
        audioDeviceModule.enableExternalAudioRecord(externalRecordEnabled);

        // set mic a gain audio source
        gainAudioSource = new GainAudioSource();
        audioDeviceModule.setMicrophoneAudioSourceCallback(gainAudioSource);

        // add audio source dispatcher
        audioSourceDispatcher = new AudioSourceDispatcher();
        audioDeviceModule.setAudioSourceCallback(audioSourceDispatcher);

        // add audio data dispatcher
        audioDataDispatcher = new AudioDataDispatcher();
        audioDeviceModule.setPlayDataCallback(audioDataDispatcher);

        state = AudioManagerState.STARTED;

        // Refreshed only after createAudioDeviceModule, so the module's communication-mode choice
        // sees the value from before this start (false on the first one).
        wiredHeadsetConnected = hasWiredHeadset();

        // NONE guarantees that the first setAudioDeviceInternal call sees a change, raises the
        // device event and calls the route listener.
        activeDevice = QNAudioDevice.NONE;
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        // Mode is applied before routing; with neither record nor track initialized yet, only SCO
        // or the VOICE_CHAT scene turns communication mode on at this point.
        updateAudioMode();
        // The microphone is unmuted for the session; the value saved above comes back in
        // resetState.
        setMicrophoneMute(false);

        availableDevices.clear();

        bluetoothController.start();
        Logger.debug(TAG, "bluetooth enabled : " + bluetoothController.isEnabled());

        // With Bluetooth enabled, the first routing is left to the controller's listener
        // callbacks, each of which calls updateAudioDeviceState.
        if (!bluetoothController.isEnabled()) {
            updateAudioDeviceState();
        }

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once; onReceive ignores it when it matches the value already read from
        // hasWiredHeadset.
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Logger.debug(TAG, "AudioManager started");
    }

    /**
     * Valid only from STARTED or RUNNING. The receiver and Bluetooth are stopped before resetState
     * restores the saved speakerphone, mute and mode. Every module callback and listener is
     * detached before release, and the dispatchers are nulled only afterwards.
     */
    public synchronized void stop() {
        Logger.debug(TAG, "AudioManager stop");
        if (state != AudioManagerState.RUNNING && state != AudioManagerState.STARTED) {
            Logger.error(TAG, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }

        context.unregisterReceiver(wiredHeadsetReceiver);
        bluetoothController.stop();
        resetState();
        state = AudioManagerState.UNINITIALIZED;
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        audioDeviceModule.setPlayDataCallback(null);
        audioDeviceModule.setAudioTrackEventListener(null);
        audioDeviceModule.setAudioRecordEventListener(null);
        audioDeviceModule.release();

        releaseDummyTrack();

        gainAudioSource = null;
        audioSourceDispatcher = null;
        audioDataDispatcher = null;
        audioRecordErrorHandler.setListener(null);
        audioRecordErrorHandler = null;

        Logger.debug(TAG, "AudioManager stopped");
    }

    /**
     * Restores the values captured in start in a fixed order: speakerphone, then mute, then audio
     * mode, and finally stops any SCO link.
     */
    public void resetState() {
        Logger.debug(TAG, "resetState");
        state = AudioManagerState.STARTED;

        applySpeakerphone(savedSpeakerphoneOn);

        setMicrophoneMute(savedMicrophoneMute);

        audioManager.setMode(savedAudioMode);

        bluetoothController.stopScoAudio();
    }

    /**
     * The request is stored first so the next routing pass honors it. Turning the speaker on while
     * SCO is active only stops SCO and does no routing here; the SCO disconnected callback calls
     * updateAudioDeviceState. Example: on=false with Bluetooth connected reroutes at once, and
     * because speakerphoneRequest is 0 the connected Bluetooth device still wins over the
     * earpiece.
     */
    public void setSpeakerphoneOn(boolean on) {
        Logger.info(TAG, "setSpeakerphoneOn " + on);
        speakerphoneRequest = on ? 1 : 0;
        if (on && audioManager.isBluetoothScoOn()) {
            bluetoothController.stopScoAudio();
        } else {
            updateAudioDeviceState();
        }
    }

    /**
     * Moves the state to RUNNING, which is what lets updateAudioDeviceState attempt SCO. true
     * switches the scene to VOICE_CHAT; false leaves the current scene. Routing runs now unless
     * Bluetooth is enabled but the controller is not yet ready.
     */
    public void setUseCommunicationMode(boolean communicationMode) {
        Logger.debug(TAG, "setUseCommunicationMode : " + communicationMode);
        state = AudioManagerState.RUNNING;
        if (communicationMode) {
            setAudioScene(QNAudioScene.VOICE_CHAT);
        }
        if (!bluetoothController.isEnabled() || bluetoothController.isReady()) {
            updateAudioDeviceState();
        }
    }

    /**
     * Two phases: it rebuilds availableDevices from the Bluetooth, headset and speakerphone state,
     * then picks one device and routes to it. In RUNNING without a forced speaker it may start SCO
     * and return early, leaving selection to the SCO connected callback. Example: wired headset
     * in, no Bluetooth and speakerphoneRequest -1 give the set {WIRED_HEADSET} and select
     * WIRED_HEADSET.
     */
    public synchronized void updateAudioDeviceState() {
        Logger.warn(TAG, "updateAudioDeviceState()");
        if (state == AudioManagerState.UNINITIALIZED) {
            Logger.error(TAG, "RTCAudioManager is already stopped!");
            return;
        }

        // Only in these two states is the controller asked to recompute its state before the
        // checks below read it.
        if (bluetoothController.getState() == BluetoothScoState.HEADSET_UNAVAILABLE
                || bluetoothController.getState() == BluetoothScoState.SCO_DISCONNECTING) {
            bluetoothController.updateState();
        }
        Logger.debug(TAG, "Bluetooth state : " + bluetoothController.getState());

        Set<QNAudioDevice> newAudioDevices = new HashSet<>();

        // A headset counts as available even before SCO audio is connected.
        if (bluetoothController.getState() == BluetoothScoState.SCO_CONNECTED
                || bluetoothController.getState() == BluetoothScoState.SCO_CONNECTING
                || bluetoothController.getState() == BluetoothScoState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // With a wired headset the earpiece is never offered and the speaker only when requested;
        // without one the speaker is always offered and the earpiece when hasEarpiece is true.
        if (wiredHeadsetConnected) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
            if (speakerphoneRequest == 1) {
                newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            }
        } else {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        availableDevices = newAudioDevices;

        boolean shouldStartSco = false;
        // SCO is only started or cancelled once RUNNING and when the speaker is not forced.
        if (state != AudioManagerState.RUNNING || speakerphoneRequest == 1) {
            Logger.info(TAG, "Audio manager state : " + state + " ForceToSpeakerphone : " + (speakerphoneRequest == 1));
        } else {
            if (bluetoothController.getState() == BluetoothScoState.HEADSET_AVAILABLE) {
                shouldStartSco = true;
            }

            // A connecting or disconnecting SCO link is stopped and the state refreshed; selection
            // below then depends on isBluetoothConnected.
            if (bluetoothController.getState()
                    == BluetoothScoState.SCO_DISCONNECTING
                    || bluetoothController.getState()
                    == BluetoothScoState.SCO_CONNECTING) {
                bluetoothController.stopScoAudio();
                bluetoothController.updateState();
            } else if (shouldStartSco) {
                // Routing continues from the SCO connect callback.
                if (bluetoothController.startScoAudio()) {
                    return;
                }
                Logger.info(TAG, "startScoAudio failed");
                // Dropping BLUETOOTH keeps the set in line with the non-Bluetooth route chosen
                // below.
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
            }
        }

        // Priority: forced speaker, then connected Bluetooth, then wired headset, then earpiece if
        // the speaker was turned off, else defaultDevice. Example: speakerphoneRequest 0 on a
        // device without telephony keeps defaultDevice.
        QNAudioDevice selectedDevice = defaultDevice;

        if (speakerphoneRequest == 1) {
            Logger.debug(TAG, "use audio route to speakerphone.");
            selectedDevice = QNAudioDevice.SPEAKER_PHONE;
        } else {
            if (bluetoothController.isBluetoothConnected()) {
                Logger.debug(TAG, "has bluetooth connected.");
                selectedDevice = QNAudioDevice.BLUETOOTH;
            } else if (wiredHeadsetConnected) {
                Logger.debug(TAG, "has wiredHeadset connected.");
                selectedDevice = QNAudioDevice.WIRED_HEADSET;
            } else if (speakerphoneRequest == 0) {
                if (hasEarpiece()) {
                    Logger.debug(TAG, "use audio route to earpiece.");
                    selectedDevice = QNAudioDevice.EARPIECE;
                } else {
                    Logger.warn(TAG, "Device doesn't support earpiece, use default audio output.");
                }
            } else {
                Logger.debug(TAG, "use default audio output.");
            }
        }

        // Route audio to the selected device.
        setAudioDeviceInternal(selectedDevice);

        Logger.debug(TAG, "update QNAudioDevice state done");
    }

    public QNAudioFormat getRecordFormat() {
        return recordFormat;
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    /**
     * The scene is always stored, but it is applied only when neither SCO nor a wired headset is
     * active; those paths call setAudioScene again with the stored scene when they end. When an
     * AEC mode is set and hardware AEC is configured, the stored scene becomes DEFAULT, so DEFAULT
     * is what is reapplied later.
     */
    public void setAudioScene(QNAudioScene audioScene) {
        this.audioScene = audioScene;

        if (audioManager.isBluetoothScoOn()) {
            Logger.warn(TAG, "BluetoothSco is connected, audio scene will be valid until sco disconnected");
            return;
        }
        if (wiredHeadsetConnected) {
            Logger.warn(TAG, "Wired headset is plugged in, audio scene will be valid until it is plugged out");
            return;
        }
        if (config.getAudioAECMode() != RTCSdkConfig.AudioAECMode.Invalid
                && config.isAudioAECHardware()) {
            Logger.debug(TAG,
                    "overwrite audio scene from " + audioScene.name() + " to " + QNAudioScene.DEFAULT.name());
            this.audioScene = QNAudioScene.DEFAULT;
        }

        Logger.info(TAG, "setAudioScene: " + this.audioScene.name());

        updateAudioMode();
    }

    /**
     * Listeners here see microphone frames after gain is applied; the call does nothing before
     * start or after stop.
     */
    public void addAudioFrameListener(QNAudioFrameListener listener) {
        synchronized (audioSourceLock) {
            if (gainAudioSource != null) {
                gainAudioSource.addListener(listener);
            }
        }
    }

    public void removeAudioFrameListener(QNAudioFrameListener listener) {
        synchronized (audioSourceLock) {
            if (gainAudioSource != null) {
                gainAudioSource.removeListener(listener);
            }
        }
    }

    /**
     * Playback listeners; the dispatcher takes audioDataLock itself.
     */
    public void addPlayDataListener(QNAudioFrameListener listener) {
        if (audioDataDispatcher != null) {
            audioDataDispatcher.addListener(listener);
        }
    }

    public void removePlayDataListener(QNAudioFrameListener listener) {
        if (audioDataDispatcher != null) {
            audioDataDispatcher.removeListener(listener);
        }
    }

    public void addSourceListener(QNAudioFrameListener listener) {
        if (audioSourceDispatcher != null) {
            audioSourceDispatcher.addListener(listener);
        }
    }

    public void removeSourceListener(QNAudioFrameListener listener) {
        if (audioSourceDispatcher != null) {
            audioSourceDispatcher.removeListener(listener);
        }
    }

    /**
     * With the 16 kHz config and internal recording the request is ignored, because
     * createAudioDeviceModule already fixed the module at 16 kHz. A configured channel mode
     * overrides the caller: Stereo gives 2, any other value except Invalid gives 1. The format is
     * then read back, so recordFormat shows what the module reports.
     */
    public void setRecordAudioParams(int sampleRate, int channel) {
        if (config.getAudioRecordSampleRate() == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k
                && !externalRecordEnabled) {
            Logger.warn(TAG, "Should use low audio sample rate (16kHz) on " + Build.MODEL);
            return;
        }
        if (config.getAudioRecordChannel() != RTCSdkConfig.AudioRecordChannel.Invalid) {
            channel = config.getAudioRecordChannel() == RTCSdkConfig.AudioRecordChannel.Stereo ? 2 : 1;
            Logger.info(TAG, "overwrite channel to " + channel);
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.setInputAudioParams(sampleRate, channel);
        }
        updateRecordFormat();
    }

    /**
     * Starts from SPEAKER_PHONE and switches to EARPIECE only when speaker routing is not wanted
     * and hasEarpiece is true.
     */
    public void setDefaultAudioRoute(boolean defaultToSpeaker) {
        defaultDevice = QNAudioDevice.SPEAKER_PHONE;
        if (!defaultToSpeaker) {
            if (hasEarpiece()) {
                defaultDevice = QNAudioDevice.EARPIECE;
            } else {
                Logger.warn(TAG, "Device doesn't support earpiece, fallback to speakerphone.");
            }
        }
    }

    /**
     * Also moves a started manager to RUNNING. Before start the flag is only stored and reaches the
     * module in start; afterwards it is forwarded at once, but the sample rate choice made in
     * createAudioDeviceModule is not revisited.
     */
    public void enableExternalAudioRecord(boolean enable) {
        if (state == AudioManagerState.STARTED) {
            state = AudioManagerState.RUNNING;
        }
        externalRecordEnabled = enable;
        if (audioDeviceModule != null) {
            audioDeviceModule.enableExternalAudioRecord(enable);
        }
    }

    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        if (audioRecordErrorHandler != null) {
            audioRecordErrorHandler.setListener(listener);
        }
    }

    /**
     * 1.0 is unity; GainAudioSource skips scaling for values from 0.99 to 1.0.
     */
    public void setRecordVolume(double volume) {
        synchronized (audioSourceLock) {
            if (gainAudioSource != null) {
                gainAudioSource.setGain(volume);
            }
        }
    }

    /**
     * Needs start to have created the module.
     */
    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    public void setRouteListener(AudioRouteListener listener) {
        routeListener = listener;
    }

    /**
     * The telephony feature is used as the test for an earpiece.
     */
    public final boolean hasEarpiece() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }


    /**
     * Below API 23 it asks AudioManager directly; from 23 it scans all input and output devices,
     * and a USB audio device counts as a wired headset too.
     */
    public final boolean hasWiredHeadset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logger.debug(TAG, "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logger.debug(TAG, "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * SCO forces communication mode with no AEC or NS request; a wired headset leaves all three
     * off; otherwise the scene and the two initialized flags decide. Example: SOUND_EQUALIZE with
     * record initialized but track not gives MODE_NORMAL and needNS only, while VOICE_CHAT always
     * gives communication mode and AEC.
     */
    public final void updateAudioMode() {

        boolean communicationModeOn = false;
        boolean needAEC = false;
        boolean needNS = false;

        if (audioManager.isBluetoothScoOn()) {
            // SCO audio always uses communication mode; audioScene applies once SCO is disconnected.
            communicationModeOn = true;
        } else if (wiredHeadsetConnected) {
            // audioScene applies once the wired headset is unplugged.
        } else {
            if (audioScene == QNAudioScene.DEFAULT
                    && recordInitialized
                    && trackInitialized) {
                // Communication mode only once both record and track are initialized.
                communicationModeOn = true;
            } else if (audioScene == QNAudioScene.VOICE_CHAT) {
                communicationModeOn = true;
            }

            if ((audioScene == QNAudioScene.DEFAULT
                    || audioScene == QNAudioScene.SOUND_EQUALIZE)
                    && recordInitialized
                    && trackInitialized) {
                needAEC = true;
            } else if (audioScene == QNAudioScene.VOICE_CHAT) {
                needAEC = true;
            }

            if ((audioScene == QNAudioScene.DEFAULT
                    || audioScene == QNAudioScene.SOUND_EQUALIZE)
                    && recordInitialized
                    && !trackInitialized) {
                needNS = true;
            }
        }

        Logger.info(TAG, "updateAudioMode: communicationModeOn = " + communicationModeOn + " needAec " + needAEC + " needNs " + needNS);

        // setMode is called only when the mode differs, and the module is told the same choice.
        int audioMode = communicationModeOn ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        if (audioManager.getMode() != audioMode) {
            audioManager.setMode(audioMode);
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(communicationModeOn);
        }

        // set qos platform event
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.AudioModeChanged,
                new PlatformEvent.EventAudioModeChanged(this.audioScene, communicationModeOn, needAEC, needNS));
    }

    /**
     * Creates and plays a voice-communication track only when SCO is on, the API level is above Q
     * and neither record nor track is initialized; this class never writes data to it. Its format
     * follows recordFormat: for example 1 channel at 48000 Hz gives a mono track at that rate with
     * the minimum 16-bit buffer.
     */
    public final synchronized void startDummyTrack() {
        if (audioManager.isBluetoothScoOn() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !recordInitialized && !trackInitialized) {
            Logger.info(TAG, "Create dummy AudioTrack");
            final int sampleRateInHz = recordFormat.getSampleRate();
            final int channelConfig = recordFormat.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            final int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            if (dummyAudioTrack == null) {
                dummyAudioTrack = new AudioTrack(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRateInHz)
                                .setChannelMask(channelConfig)
                                .build(),
                        bufferSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
            }

            if (dummyAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Logger.error(TAG, "Dummy AudioTrack was not initialized properly");
                return;
            }

            dummyAudioTrack.play();
        }
    }

    /**
     * Stops the track only if it is playing before release, and nulls the field so startDummyTrack
     * builds a new one next time.
     */
    public final synchronized void releaseDummyTrack() {
        if (dummyAudioTrack != null) {
            Logger.info(TAG, "Release dummy AudioTrack");
            if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                dummyAudioTrack.stop();
            }
            dummyAudioTrack.release();
            dummyAudioTrack = null;
        }
    }

    /**
     * Used by routing and resetState; AudioManager is written only when the value differs.
     */
    public final void applySpeakerphone(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public final void setMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /**
     * Reads channels, rate and bytes per sample back from the module, so it must run after
     * createAudioDeviceModule. The format value is scaled by 8, so a value of 2 gives 16 bits per
     * sample.
     */
    public final void updateRecordFormat() {
        recordFormat = new QNAudioFormat(
            audioDeviceModule.isUseInputStereo() ? 2 : 1,
            audioDeviceModule.getInputSamplerate(),
            audioDeviceModule.getAudioFormat() * 8);
        Logger.info(TAG, "reset audio record format : " + recordFormat);
    }

    /**
     * Only SPEAKER_PHONE turns the speakerphone on; every other device turns it off. The device
     * event and route callback fire only on a change, and Bluetooth is reported as BLUETOOTH:
     * followed by the controller's device name.
     */
    public final void setAudioDeviceInternal(QNAudioDevice device) {
        Logger.info(TAG, "setAudioDeviceInternal(device=" + device + ")");
        Checks.assertTrue(availableDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            Logger.error(TAG, "Invalid audio device selection");
            return;
        }

        boolean speaker = device == QNAudioDevice.SPEAKER_PHONE;

        applySpeakerphone(speaker);
        if (activeDevice != device) {
            activeDevice = device;

            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged,
                    new PlatformEvent.EventDeviceChanged(
                        PlatformEvent.EventDeviceChanged.MICROPHONE,
                        activeDevice.name() +
                            (activeDevice == QNAudioDevice.BLUETOOTH ? ":" + bluetoothController.getDeviceName() : "")));
            if (routeListener != null) {
                routeListener.onAudioRouteChanged(device);
            }
        }
    }

    /**
     * Callbacks from the Bluetooth controller.
     */
    private class BluetoothStateListener implements BluetoothController.BluetoothListener {

        @Override
        public void onScoStateChanged(boolean connected) {
            Logger.debug(TAG, "onScoAudioConnectStateChanged : " + connected);
            // On SCO up, the mode is recomputed first, because SCO forces communication mode. The
            // dummy track starts next. BLUETOOTH is added to the set before selection so the
            // membership assert in setAudioDeviceInternal holds.
            if (connected) {
                updateAudioMode();
                startDummyTrack();
                availableDevices.add(QNAudioDevice.BLUETOOTH);

                if (QNAudioDevice.BLUETOOTH != activeDevice) {
                    setAudioDeviceInternal(QNAudioDevice.BLUETOOTH);
                }

            } else {
                // On SCO down, the stored scene is reapplied now that SCO no longer blocks it, the
                // dummy track is released, and routing is recomputed from scratch.
                setAudioScene(audioScene);
                releaseDummyTrack();
                updateAudioDeviceState();
            }
        }

        /**
         * Service and headset changes both trigger a full routing pass.
         */
        @Override
        public void onServiceStateChanged(boolean connected) {
            Logger.debug(TAG, "onServiceConnectStateChanged : " + connected);
            updateAudioDeviceState();
        }

        @Override
        public void onHeadsetStateChanged(boolean connected) {
            Logger.debug(TAG, "onBluetoothHeadsetConnectStateChanged : " + connected);
            updateAudioDeviceState();
        }
    }

    /**
     * Plug intents carry state 1 for plugged; any other or missing value counts as unplugged. Only
     * a real change updates the flag and reroutes.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "WiredHeadsetReceiver - onReceive()");
            int state = intent.getIntExtra("state", 0);
            boolean hasWiredHeadset = state == 1;
            if (wiredHeadsetConnected != hasWiredHeadset) {
                wiredHeadsetConnected = hasWiredHeadset;
                updateAudioDeviceState();

                // Plugging in recomputes the mode, and a headset turns communication mode off.
                // Unplugging reapplies the stored scene, which setAudioScene skipped while the
                // headset was in.
                if (wiredHeadsetConnected) {
                    updateAudioMode();
                } else {
                    setAudioScene(audioScene);
                }
            }
        }
    }

    /**
     * Also creates a fresh audioRecordErrorHandler, which stop later detaches. Communication mode
     * and the VOICE_COMMUNICATION source are chosen only for VOICE_CHAT without a wired headset;
     * otherwise recording uses MIC. Hardware AEC follows disableHardwareAec alone, while hardware
     * NS is also turned off when the config enables its own denoise. The 16 kHz input and output
     * rate applies only when recording is internal.
     */
    public final JavaAudioDeviceModule createAudioDeviceModule() {
        audioRecordErrorHandler = new AudioRecordErrorHandler();
        final JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetConnected)
                .setAudioSource((audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetConnected) ?
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
                .setUseLowLatencyOutput(config.isUseLowLatencyOutput())
                .setAudioRecordEventListener(new AudioRecordEventHandler())
                .setAudioRecordErrorCallback(audioRecordErrorHandler)
                .setAudioTrackEventListener(new AudioTrackEventHandler())
                .setAudioTrackErrorCallback(new AudioTrackErrorHandler());

        if (disableHardwareAec) {
            Logger.warn(TAG, "Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            Logger.debug(TAG, "Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }
        if (disableHardwareNs || config.getAudioSoftAECConfig().enableRtcDenoise) {
            Logger.warn(TAG, "Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        } else {
            Logger.debug(TAG, "Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }

        if (config.getAudioRecordSampleRate()
                == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k && !externalRecordEnabled) {
            Logger.warn(TAG, "use low audio sample rate (16kHz) on " + Build.MODEL);
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        } else {
            Logger.debug(TAG, "use default audio sample rate on " + Build.MODEL);
        }

        return builder.createAudioDeviceModule();
    }

    /**
     * Track lifecycle: init marks the track ready, recomputes the mode and releases the dummy
     * track. Release clears the flag, recomputes, and calls startDummyTrack, which does nothing
     * unless record is also released and SCO is on.
     */
    private class AudioTrackEventHandler implements JavaAudioDeviceModule.AudioTrackEventListener {

        @Override
        public void onWebRtcAudioTrackInitDone() {
            Logger.debug(TAG, "onWebRtcAudioTrackInitDone");
            trackInitialized = true;
            updateAudioMode();
            releaseDummyTrack();
        }

        @Override
        public void onWebRtcAudioTrackReleased() {
            Logger.debug(TAG, "onWebRtcAudioTrackReleased");
            trackInitialized = false;
            updateAudioMode();
            startDummyTrack();
        }
    }

    /**
     * Record-side counterpart of the track handler; both flags must be false before
     * startDummyTrack does anything.
     */
    private class AudioRecordEventHandler implements JavaAudioDeviceModule.AudioRecordEventListener {

        @Override
        public void onWebRtcAudioRecordInitDone() {
            Logger.debug(TAG, "onWebRtcAudioRecordInitDone");
            recordInitialized = true;
            updateAudioMode();
            releaseDummyTrack();
        }

        @Override
        public void onWebRtcAudioRecordReleased() {
            Logger.debug(TAG, "onWebRtcAudioRecordReleased");
            recordInitialized = false;
            updateAudioMode();
            startDummyTrack();
        }
    }

    /**
     * Reports record failures to the app listener, if one is set, and always as an SDK error
     * event; init failures use their own code while start and runtime failures share one.
     */
    private static class AudioRecordErrorHandler implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        public QNMicrophoneEventListener listener;

        public void setListener(QNMicrophoneEventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            Logger.error(TAG, "Audio record init error : " + errorMessage);
            if (listener != null) {
                listener.onError(23006, errorMessage);
            }
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(23006, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordStartError(
                JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            Logger.error(TAG, "Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (listener != null) {
                listener.onError(23007, errorMessage);
            }
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(23007, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            Logger.error(TAG, "Audio record error : " + errorMessage);
            if (listener != null) {
                listener.onError(23007, errorMessage);
            }
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(23007, errorMessage));
        }
    }

    /**
     * Track failures have no app listener and only raise SDK error events; start and runtime
     * errors share one code.
     */
    private static class AudioTrackErrorHandler implements JavaAudioDeviceModule.AudioTrackErrorCallback {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            Logger.error(TAG, "Audio track init error : " + errorMessage);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(23008, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackStartError(
                JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            Logger.error(TAG, "Audio track start error : [" + errorCode + ", " + errorMessage + "]");
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(23009, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            Logger.error(TAG, "Audio track error : " + errorMessage);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(23009, errorMessage));
        }
    }

    /**
     * Microphone callback, run entirely under audioSourceLock so that gain and listener changes
     * wait for the frame. It applies gain, lets each listener see the frame, then copies the final
     * bytes onward. The buffer is rewound after every step so each reader starts at position 0.
     */
    private class GainAudioSource implements JavaAudioDeviceModule.AudioSourceCallback {

        /**
         * Changed only through addAudioFrameListener and removeAudioFrameListener, which hold
         * audioSourceLock.
         */
        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        public double gain = 1.0;

        public void addListener(QNAudioFrameListener listener) {
            listeners.add(listener);
        }

        public void removeListener(QNAudioFrameListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer buffer, int length, long presentationTimeStampsUs) {
            synchronized (audioSourceLock) {
                ((Buffer) buffer).rewind();
                // Scaling is skipped for gain from 0.99 to 1.0, so 0.995 passes through untouched,
                // while 0.5 or 1.5 go to AudioBufferScaler.
                if (gain < 0.99f || gain > 1.0) {
                    AudioBufferScaler.scale(buffer, length, gain);
                    ((Buffer) buffer).rewind();
                }
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(
                            buffer, length,
                            recordFormat.getBitsPerSample(),
                            recordFormat.getSampleRate(),
                            recordFormat.getChannels());
                    ((Buffer) buffer).rewind();
                }
                // The copy is taken after scaling and after the listeners, so any change a
                // listener makes to the buffer is included.
                byte[] bytes = new byte[length];
                buffer.get(bytes, 0, length);
                QNRTCNative.pushCapturedAudio(bytes, length);
                ((Buffer) buffer).rewind();
            }
        }

        public void setGain(double gain) {
            this.gain = gain;
        }
    }

    /**
     * Passes the module's other audio source frames to listeners, tagged with recordFormat, under
     * audioSourceLock; unlike GainAudioSource it applies no gain and copies nothing onward.
     */
    private class AudioSourceDispatcher implements JavaAudioDeviceModule.AudioSourceCallback {

        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        public void addListener(QNAudioFrameListener listener) {
            synchronized (audioSourceLock) {
                listeners.add(listener);
            }
        }

        public void removeListener(QNAudioFrameListener listener) {
            synchronized (audioSourceLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer buffer, int length, long presentationTimeStampsUs) {
            synchronized (audioSourceLock) {
                ((Buffer) buffer).rewind();
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(
                            buffer, length,
                            recordFormat.getBitsPerSample(),
                            recordFormat.getSampleRate(),
                            recordFormat.getChannels());
                    ((Buffer) buffer).rewind();
                }
            }
        }
    }

    /**
     * Playback data callback; the format values arrive with each frame from the module rather than
     * from recordFormat, and the buffer is rewound after each listener.
     */
    private class AudioDataDispatcher implements JavaAudioDeviceModule.AudioDataCallback {

        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        public void addListener(QNAudioFrameListener listener) {
            synchronized (audioDataLock) {
                listeners.add(listener);
            }
        }

        public void removeListener(QNAudioFrameListener listener) {
            synchronized (audioDataLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioDataAvailable(
                ByteBuffer buffer, int length, int bitsPerSample, int sampleRate, int channels, long presentationTimesUs) {
            synchronized (audioDataLock) {
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(buffer, length, bitsPerSample, sampleRate, channels);
                    ((Buffer) buffer).rewind();
                }
            }
        }
    }

    /**
     * INITIALIZED after construction, STARTED after start or resetState, RUNNING after
     * setUseCommunicationMode, or enableExternalAudioRecord once started, UNINITIALIZED at the end
     * of stop.
     */
    public enum AudioManagerState {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        RUNNING,
    }
}
