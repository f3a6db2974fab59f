package rtc.sdk.internal.core.audio;

import app.app.app.rtc.rtc.RtcManager;
import app.rtc.manager.RTCManager;

import com.qiniu.droid.rtc.QNAudioFrameListener;

/**
 * Hands the mix of the remote tracks' audio, as the device plays it, to one app listener.
 */
public class RemoteAudioMixer {

    /**
     * The app listener set last; null when none is.
     */
    private static QNAudioFrameListener sListener;

    /**
     * The listener set before is detached first, so at most one gets the mix; a null listener
     * only detaches. Without QNRTC.init there is nothing to attach to and the listener is only
     * kept.
     */
    public static synchronized void setMixedAudioListener(QNAudioFrameListener listener) {
        RTCManager manager = RtcManager.getManager();
        if (manager != null) {
            if (sListener != null) {
                manager.setAudioFrameListener(null);
            }
            if (listener != null) {
                manager.setAudioFrameListener(listener);
            }
        }
        sListener = listener;
    }
}
