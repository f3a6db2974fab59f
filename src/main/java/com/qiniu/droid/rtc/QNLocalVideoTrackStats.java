package com.qiniu.droid.rtc;

/**
 * Send figures of one profile of a local video track, measured by the media engine (zero where it
 * measures none); bitrates in bps, loss in percent, RTT in ms.
 */
public class QNLocalVideoTrackStats {
    public QNTrackProfile profile;
    public int uplinkFrameRate;
    public int uplinkBitrate;
    public int uplinkLostRate;
    public int uplinkRTT;
}
