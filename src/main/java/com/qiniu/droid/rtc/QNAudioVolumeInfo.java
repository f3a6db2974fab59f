/*
 * Pairs a user ID with that user's volume in one volume report, as the constructor set them.
 */
package com.qiniu.droid.rtc;

/**
 * One speaker's volume level in onUserVolumeIndication.
 */
public class QNAudioVolumeInfo {
    public String mUserID;
    public float mVolume;

    public QNAudioVolumeInfo(String userId, float volume) {
        mUserID = userId;
        mVolume = volume;
    }

    public String getUserID() {
        return mUserID;
    }

    public float getVolume() {
        return mVolume;
    }
}
