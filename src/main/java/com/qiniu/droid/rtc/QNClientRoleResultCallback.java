/*
 * Reports a role change: the role now held, or an error code and message.
 */
package com.qiniu.droid.rtc;

/**
 * Result of QNRTCClient#setClientRole.
 */
public interface QNClientRoleResultCallback {
    void onResult(QNClientRole newRole);

    void onError(int errorCode, String errorMessage);
}
