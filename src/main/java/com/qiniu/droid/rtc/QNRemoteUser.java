package com.qiniu.droid.rtc;

/**
 * Another member of the room: its user id and the user data it joined with.
 */
public class QNRemoteUser {
    public String mUserID;
    public String mUserData;

    public QNRemoteUser(String userId, String userData) {
        mUserID = userId;
        mUserData = userData;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getUserData() {
        return mUserData;
    }
}
