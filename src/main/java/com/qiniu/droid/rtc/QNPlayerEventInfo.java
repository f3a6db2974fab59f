package com.qiniu.droid.rtc;

/**
 * Detail of a QNPlayerEvent: a code (0 when none) and a message.
 */
public class QNPlayerEventInfo {
    public int mCode;
    public String mMessage;

    public QNPlayerEventInfo(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
