package com.qiniu.droid.rtc;

/**
 * One track taking part in a transcoded live stream, named by its track id.
 */
public class QNTranscodingLiveStreamingTrack {
    public String mTrackID;

    public String getTrackID() {
        return mTrackID;
    }

    public void setTrackID(String trackID) {
        mTrackID = trackID;
    }
}
