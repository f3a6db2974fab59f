package com.qiniu.droid.rtc;

/**
 * A message one room member sent with QNRTCClient.sendMessage: its id, the sender, the content
 * and the time it was sent (ms since the epoch).
 */
public class QNCustomMessage {
    public String mID;
    public String mUserID;
    public String mContent;
    public long mTimestamp;

    public QNCustomMessage(String msgId, String userId, String content, long timestamp) {
        mID = msgId;
        mUserID = userId;
        mContent = content;
        mTimestamp = timestamp;
    }

    public String getID() {
        return mID;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getContent() {
        return mContent;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
