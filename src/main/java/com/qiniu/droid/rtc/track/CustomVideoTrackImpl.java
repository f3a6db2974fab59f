package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;

/**
 * A local video track whose frames the app supplies instead of a camera.
 */
public class CustomVideoTrackImpl extends LocalTrackImpl implements QNCustomVideoTrack {

    public CustomVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }
}
