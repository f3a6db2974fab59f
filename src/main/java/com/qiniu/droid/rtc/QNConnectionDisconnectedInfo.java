package com.qiniu.droid.rtc;

/**
 * Why a room client went DISCONNECTED: the reason, and an error code and message (meaningful for
 * ERROR).
 */
public class QNConnectionDisconnectedInfo {
    /**
     * LEAVE: the client left; KICKED_OUT: the server removed it; ROOM_CLOSED; ROOM_FULL; ERROR: the
     * connection failed.
     */
    public enum Reason {
        LEAVE,
        KICKED_OUT,
        ROOM_CLOSED,
        ROOM_FULL,
        ERROR
    }

    public Reason mReason;
    public int mErrorCode;
    public String mErrorMessage;

    public QNConnectionDisconnectedInfo(Reason reason, int errorCode, String errorMessage) {
        mReason = reason;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public Reason getReason() {
        return mReason;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
