package com.qiniu.droid.rtc;

/**
 * Send figures of one local audio track, measured by the media engine (zero where it measures
 * none); bitrates in bps, loss in percent, RTT in ms.
 */
public class QNLocalAudioTrackStats {
    public int uplinkBitrate;
    public int uplinkLostRate;
    public int uplinkRTT;
}
