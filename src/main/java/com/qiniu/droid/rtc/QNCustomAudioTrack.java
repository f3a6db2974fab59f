package com.qiniu.droid.rtc;

/**
 * A local audio track whose frames the app supplies.
 */
public interface QNCustomAudioTrack extends QNLocalTrack {
}
