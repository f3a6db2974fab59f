package com.qiniu.droid.rtc;

/**
 * A live streaming failure: which operation failed, its code and message.
 */
public class QNLiveStreamingErrorInfo {
    /**
     * The operation that failed: starting, stopping, or updating the transcoding tracks.
     */
    public enum Type {
        START,
        STOP,
        UPDATE
    }

    public Type mType;
    public int mCode;
    public String mMessage;

    public QNLiveStreamingErrorInfo(Type type, int code, String message) {
        mType = type;
        mCode = code;
        mMessage = message;
    }

    public Type getType() {
        return mType;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
