package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomAudioTrack;

/**
 * A local audio track whose frames the app supplies instead of the microphone.
 */
public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {

    public CustomAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }
}
