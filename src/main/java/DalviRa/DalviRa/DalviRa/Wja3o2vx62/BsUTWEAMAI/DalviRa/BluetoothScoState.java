package DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa;

/**
 * State of the Bluetooth headset and its SCO audio link, as BluetoothController tracks it.
 */
public enum BluetoothScoState {
    /** The controller is not started, or Bluetooth cannot be used. */
    UNINITIALIZED,
    /** The headset profile is up but no headset is connected. */
    HEADSET_UNAVAILABLE,
    /** A headset is connected; no SCO audio link is open. */
    HEADSET_AVAILABLE,
    /** SCO was stopped or dropped; updateState settles the headset state again. */
    SCO_DISCONNECTING,
    /** SCO was requested and its connected broadcast has not arrived yet. */
    SCO_CONNECTING,
    /** SCO audio is up: audio is routed to the headset. */
    SCO_CONNECTED
}
