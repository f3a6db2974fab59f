package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;

/**
 * A local video track captured from the screen with the grant that
 * QNScreenVideoTrack.checkActivityResult accepted.
 */
public class ScreenVideoTrackImpl extends LocalTrackImpl implements QNScreenVideoTrack {

    public ScreenVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }
}
