package DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Hears the audio device manager switch the output route; it is called only when the selected
 * device differs from the active one.
 */
public interface AudioRouteListener {
    void onAudioRouteChanged(QNAudioDevice device);
}
