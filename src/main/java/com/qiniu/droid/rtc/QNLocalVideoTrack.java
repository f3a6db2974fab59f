package com.qiniu.droid.rtc;

/**
 * A local video track.
 */
public interface QNLocalVideoTrack extends QNLocalTrack {
}
