/*
 * Wraps a native media recorder handle: start and stop go to native code, and recorder events from
 * native code are reposted to the main thread for the listener the caller set. After destroy the
 * handle is 0, so start and stop return 21002 and a second destroy does nothing.
 */
package com.qiniu.droid.rtc;

import app.rtc.sdk.core.util.Logger;

import android.os.Handler;
import android.os.Looper;

public class QNMediaRecorder implements QNMediaRecorderListener {
    public final static String TAG = "QNMediaRecorder";
    public final Handler mMainHandler;

    public long nativeRecorder;
    public long nativeRecorderListener;
    public QNMediaRecorderListener mMediaRecorderListener;

    public QNMediaRecorder(long recorder) {
        nativeRecorder = recorder;
        mMainHandler = new Handler(Looper.getMainLooper());
        // The returned value identifies the registration and is used to remove it in destroy.
        nativeRecorderListener = nativeSetMediaRecorderListener(nativeRecorder, this);
    }

    public int startRecording(QNMediaRecorderConfig config) {
        if (!checkNativeHandle()) {
            return 21002;
        }

        return nativeStartRecording(nativeRecorder, config);
    }

    public int stopRecording() {
        if (!checkNativeHandle()) {
            return 21002;
        }

        return nativeStopRecording(nativeRecorder);
    }

    /**
     * Unregisters the listener before freeing the native recorder, then zeroes both handles.
     */
    public void destroy() {
        if (!checkNativeHandle()) {
            return;
        }

        nativeUnSetMediaRecorderListener(nativeRecorder, nativeRecorderListener);
        nativeDestroy(nativeRecorder);
        nativeRecorder = 0;
        nativeRecorderListener = 0;
    }

    /**
     * Works at any time, including after destroy, because it does not check the handle.
     */
    public void setMediaRecorderListener(QNMediaRecorderListener listener) {
        mMediaRecorderListener = listener;
    }

    @Override
    public void onRecordStateChanged(QNMediaRecorderState state, int errorCode) {
        mMainHandler.post(() -> {
            QNMediaRecorderListener listener = mMediaRecorderListener;
            if (listener != null) {
                listener.onRecordStateChanged(state, errorCode);
            }
        });
    }

    @Override
    public void onRecordInfoUpdated(QNMediaRecordInfo recordInfo) {
        mMainHandler.post(() -> {
            QNMediaRecorderListener listener = mMediaRecorderListener;
            if (listener != null) {
                listener.onRecordInfoUpdated(recordInfo);
            }
        });
    }

    private boolean checkNativeHandle() {
        if (nativeRecorder != 0) {
            return true;
        }
        Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    public static native long nativeSetMediaRecorderListener(long recorder, QNMediaRecorderListener listener);

    public static native void nativeUnSetMediaRecorderListener(long recorder, long listener);

    public static native int nativeStartRecording(long recorder, QNMediaRecorderConfig config);

    public static native int nativeStopRecording(long recorder);

    public static native void nativeDestroy(long recorder);
}
