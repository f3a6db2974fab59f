package com.qiniu.droid.rtc;

import app.rtc.sdk.core.util.Logger;

/**
 * QNRTCClientConfig is RTCClient configuration.
 */
public class QNRTCClientConfig {

    public static final String TAG = "QNRTCClientConfig";
    public QNClientMode mMode;
    public QNClientRole mRole;

    /**
     * The constructor.
     */
    public QNRTCClientConfig() {
        // Defaults to RTC mode, which always means BROADCASTER.
        this(QNClientMode.RTC, QNClientRole.BROADCASTER);
    }

    public QNRTCClientConfig(QNClientMode mode, QNClientRole role) {
        mMode = mode;
        mRole = role;
        // In RTC mode the given role is overridden with BROADCASTER. For example, new
        // QNRTCClientConfig(RTC, AUDIENCE) yields BROADCASTER.
        if (mMode == QNClientMode.RTC) {
            mRole = QNClientRole.BROADCASTER;
        }
    }

    /**
     * Get RTCClient mode.
     *
     * @return RTCClient mode.
     */
    public QNClientMode getMode() {
        return mMode;
    }

    /**
     * Get RTCClient role.
     *
     * @return RTCClient role.
     */
    public QNClientRole getRole() {
        return mRole;
    }

    /**
     * Set RTCClient mode, default is RTC.
     *
     * @param mode RTCClient mode. The default is RTC.
     */
    public void setMode(QNClientMode mode) {
        mMode = mode;
        // Changing the mode resets the role: BROADCASTER for RTC, AUDIENCE otherwise. Call setRole
        // after setMode, or the chosen role is lost.
        mRole = mMode == QNClientMode.RTC ? QNClientRole.BROADCASTER : QNClientRole.AUDIENCE;
    }

    /**
     * Set RTCClient role.
     *
     * @param role RTCClient role. Ignored in RTC mode.
     */
    public void setRole(QNClientRole role) {
        // In RTC mode the role stays BROADCASTER, and this call is ignored apart from a debug log.
        if (mMode == QNClientMode.RTC) {
            Logger.debug(TAG, "setRole called with error client mode: " + mMode.name());
            return;
        }
        mRole = role;
    }
}
