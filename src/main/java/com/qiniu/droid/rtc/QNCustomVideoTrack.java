package com.qiniu.droid.rtc;

/**
 * A local video track whose frames the app supplies.
 */
public interface QNCustomVideoTrack extends QNLocalVideoTrack {
}
