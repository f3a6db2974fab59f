package DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa;

import app.rtc.sdk.core.util.Logger;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Tracks the Bluetooth headset and drives its SCO audio link for the audio device manager.
 * start registers for the headset connection and SCO audio broadcasts and asks the adapter for the
 * headset profile proxy; the listener then hears the proxy come and go, headsets connect and
 * disconnect, and SCO audio go up or down. Callbacks arrive on the main thread; the proxy may
 * connect from within start.
 *
 * <p>The state moves HEADSET_UNAVAILABLE -> HEADSET_AVAILABLE when a headset is connected,
 * -> SCO_CONNECTING on startScoAudio, -> SCO_CONNECTED when the system reports SCO audio up, and
 * -> SCO_DISCONNECTING when SCO is stopped or drops; updateState then settles it back on one of
 * the two headset states. UNINITIALIZED means the controller is not started or Bluetooth cannot
 * be used (no adapter, adapter off, or the Bluetooth permission not granted).
 */
public class BluetoothController {

    private static final String TAG = "BluetoothController";

    /**
     * Hears the controller's changes; the audio device manager reroutes on each.
     */
    public interface BluetoothListener {
        /**
         * SCO audio came up (true), or a SCO link this controller requested went down or failed
         * to come up (false). getState is SCO_CONNECTED after true; after false it is
         * SCO_CONNECTING for a request that failed, so that the listener's next routing pass
         * cancels it.
         */
        void onScoStateChanged(boolean connected);

        /**
         * The headset profile proxy connected (true, so isReady holds) or disconnected (false).
         */
        void onServiceStateChanged(boolean connected);

        /**
         * A headset connected or disconnected; getState already reflects it.
         */
        void onHeadsetStateChanged(boolean connected);
    }

    public final Context context;
    public final BluetoothListener listener;
    public final AudioManager audioManager;
    public BluetoothAdapter adapter;
    /**
     * The headset profile proxy; set once the adapter connects it, null before and after stop.
     */
    public BluetoothHeadset headset;
    /**
     * The first connected headset, as last read by updateState.
     */
    public BluetoothDevice device;
    public volatile BluetoothScoState state = BluetoothScoState.UNINITIALIZED;
    /**
     * True from a successful start until stop: the receiver is registered and the proxy asked
     * for.
     */
    public volatile boolean enabled;
    /**
     * True from startScoAudio until the system reports SCO audio down; only then does a SCO down
     * broadcast reach the listener.
     */
    public boolean scoRequested;

    private final BroadcastReceiver receiver = new BluetoothReceiver();
    private final BluetoothProfile.ServiceListener serviceListener = new HeadsetServiceListener();

    private BluetoothController(Context context, BluetoothListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only builds the controller; nothing is registered until start.
     */
    public static BluetoothController create(Context context, BluetoothListener listener) {
        return new BluetoothController(context, listener);
    }

    /**
     * Does nothing, and leaves isEnabled false, without an adapter, with the adapter off or without
     * the Bluetooth permission (BLUETOOTH_CONNECT from Android 12, BLUETOOTH before).
     */
    public void start() {
        if (enabled) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            Logger.warn(TAG, "Bluetooth is not supported on this device");
            return;
        }
        if (!hasBluetoothPermission()) {
            Logger.warn(TAG, "Bluetooth permission is not granted");
            return;
        }
        if (!adapter.isEnabled()) {
            Logger.info(TAG, "Bluetooth is off");
            return;
        }

        state = BluetoothScoState.HEADSET_UNAVAILABLE;
        scoRequested = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        enabled = true;

        if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
            Logger.error(TAG, "Failed to get the Bluetooth headset profile proxy");
            enabled = false;
            context.unregisterReceiver(receiver);
            state = BluetoothScoState.UNINITIALIZED;
            return;
        }
        Logger.debug(TAG, "BluetoothController started");
    }

    /**
     * Stops any SCO link, unregisters and closes the proxy; the state goes back to
     * UNINITIALIZED.
     */
    public void stop() {
        if (!enabled) {
            return;
        }
        stopScoAudio();
        enabled = false;
        context.unregisterReceiver(receiver);
        if (headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        device = null;
        scoRequested = false;
        state = BluetoothScoState.UNINITIALIZED;
        Logger.debug(TAG, "BluetoothController stopped");
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True once the headset profile proxy is connected, so that updateState can see headsets.
     */
    public boolean isReady() {
        return headset != null;
    }

    public BluetoothScoState getState() {
        return state;
    }

    /**
     * Reads the connected headsets from the proxy: none gives HEADSET_UNAVAILABLE; otherwise the
     * first one becomes the device and the state HEADSET_AVAILABLE, unless SCO is connecting or
     * connected. Does nothing before the proxy is connected.
     */
    public void updateState() {
        if (!enabled || headset == null) {
            return;
        }
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (devices.isEmpty()) {
            device = null;
            state = BluetoothScoState.HEADSET_UNAVAILABLE;
        } else {
            device = devices.get(0);
            if (state != BluetoothScoState.SCO_CONNECTING && state != BluetoothScoState.SCO_CONNECTED) {
                state = BluetoothScoState.HEADSET_AVAILABLE;
            }
        }
        Logger.debug(TAG, "updateState: " + state + " device: " + device);
    }

    /**
     * Asks the system for SCO audio and turns the SCO route on. Returns false, changing nothing,
     * unless a headset is available. On true the state is SCO_CONNECTING and the listener hears
     * onScoStateChanged once the system reports the outcome.
     */
    public boolean startScoAudio() {
        if (state != BluetoothScoState.HEADSET_AVAILABLE) {
            Logger.warn(TAG, "startScoAudio in state " + state);
            return false;
        }
        state = BluetoothScoState.SCO_CONNECTING;
        scoRequested = true;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        Logger.info(TAG, "startScoAudio");
        return true;
    }

    /**
     * Stops a connecting or connected SCO link and turns the SCO route off; the state becomes
     * SCO_DISCONNECTING. In any other state it does nothing.
     */
    public void stopScoAudio() {
        if (state != BluetoothScoState.SCO_CONNECTING && state != BluetoothScoState.SCO_CONNECTED) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        state = BluetoothScoState.SCO_DISCONNECTING;
        Logger.info(TAG, "stopScoAudio");
    }

    /**
     * True while SCO audio is up.
     */
    public boolean isBluetoothConnected() {
        return state == BluetoothScoState.SCO_CONNECTED;
    }

    /**
     * The headset's name, or null when no headset is known.
     */
    public String getDeviceName() {
        return device != null ? device.getName() : null;
    }

    private boolean hasBluetoothPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Transitional headset states (connecting, disconnecting) are ignored. A headset that goes
     * while SCO is up also stops SCO; the SCO down broadcast that follows reaches the listener.
     */
    private void onHeadsetConnectionChanged(int connectionState) {
        Logger.debug(TAG, "headset connection state: " + connectionState);
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            updateState();
            listener.onHeadsetStateChanged(true);
        } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            stopScoAudio();
            updateState();
            listener.onHeadsetStateChanged(false);
        }
    }

    /**
     * SCO up counts only while this controller is connecting; SCO down counts once after each
     * request, whether the link was up, was stopped, or never came up. A link that drops becomes
     * SCO_DISCONNECTING; a failed request stays SCO_CONNECTING and is left for the listener's
     * routing pass to cancel.
     */
    private void onScoAudioStateChanged(int scoState) {
        Logger.debug(TAG, "SCO audio state: " + scoState + " in " + state);
        if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            if (state != BluetoothScoState.SCO_CONNECTING) {
                return;
            }
            state = BluetoothScoState.SCO_CONNECTED;
            listener.onScoStateChanged(true);
        } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            if (!scoRequested) {
                return;
            }
            scoRequested = false;
            if (state == BluetoothScoState.SCO_CONNECTED) {
                state = BluetoothScoState.SCO_DISCONNECTING;
            }
            audioManager.setBluetoothScoOn(false);
            listener.onScoStateChanged(false);
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!enabled) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                onHeadsetConnectionChanged(
                        intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                onScoAudioStateChanged(
                        intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR));
            }
        }
    }

    private class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET || !enabled) {
                return;
            }
            Logger.debug(TAG, "headset profile connected");
            headset = (BluetoothHeadset) proxy;
            updateState();
            listener.onServiceStateChanged(true);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || !enabled) {
                return;
            }
            Logger.debug(TAG, "headset profile disconnected");
            stopScoAudio();
            headset = null;
            device = null;
            state = BluetoothScoState.HEADSET_UNAVAILABLE;
            listener.onServiceStateChanged(false);
        }
    }
}
