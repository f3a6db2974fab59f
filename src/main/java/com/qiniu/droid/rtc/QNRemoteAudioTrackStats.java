package com.qiniu.droid.rtc;

/**
 * Receive figures of one remote audio track, measured by the media engine (zero where it measures
 * none); bitrate in bps, loss in percent.
 */
public class QNRemoteAudioTrackStats {
    public int downlinkBitrate;
    public int downlinkLostRate;
}
