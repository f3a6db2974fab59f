/*
 * Gets told which audio device the audio is now routed to.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Receives SDK-wide events.
 */
public interface QNRTCEventListener {
    void onAudioRouteChanged(QNAudioDevice device);
}
