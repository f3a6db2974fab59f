package com.qiniu.droid.rtc;

/**
 * Receive figures of one remote video track, measured by the media engine (zero where it measures
 * none); bitrate in bps, loss in percent.
 */
public class QNRemoteVideoTrackStats {
    public QNTrackProfile profile;
    public int downlinkFrameRate;
    public int downlinkBitrate;
    public int downlinkLostRate;
}
