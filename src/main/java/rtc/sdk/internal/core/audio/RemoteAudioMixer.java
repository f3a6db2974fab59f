package rtc.sdk.internal.core.audio;

import app.app.app.rtc.rtc.RtcManager;
import app.rtc.manager.RTCManager;

import com.qiniu.droid.rtc.QNAudioFrameListener;

/**
 * Hands the mix of the remote tracks' audio, as the device plays it, to one app listener.
 */
public class RemoteAudioMixer {

    /**
     * A null listener detaches the one set before. Without QNRTC.init there is nothing to attach
     * to and the call only logs.
     */
    public static void setMixedAudioListener(QNAudioFrameListener listener) {
        RTCManager manager = RtcManager.getManager();
        if (manager != null) {
            manager.setAudioFrameListener(listener);
        }
    }
}
