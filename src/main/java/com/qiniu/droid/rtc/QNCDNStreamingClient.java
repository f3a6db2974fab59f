/*
 * Java peer of a native CDN streaming client that is created elsewhere and handed in as a handle.
 * The constructor registers this object as the native listener and keeps the returned listener
 * handle, so destroy can unregister it before freeing the client. start, stop and destroy are
 * synchronized, and once the handle is 0 they only log a warning. Native callbacks are posted to
 * the main looper before they reach the app listener.
 */
package com.qiniu.droid.rtc;

import app.rtc.sdk.core.util.Logger;

import android.os.Handler;
import android.os.Looper;

public class QNCDNStreamingClient implements QNCDNStreamingListener {
    public static final String TAG = "QNCDNStreamingClient";
    public final Handler mMainHandler;
    /**
     * Set to 0 by destroy, which is why it is not final; checkNativeHandle treats 0 as destroyed.
     */
    public long nativeClient;
    public final long nativeCDNStreamingListener;
    /**
     * Read inside the posted runnables, so an event goes to whichever listener is set when it is
     * delivered on the main thread.
     */
    public QNCDNStreamingListener mCDNStreamingListener;

    public QNCDNStreamingClient(long nativeClient) {
        // A 0 handle is rejected at once, because every later native call relies on
        // checkNativeHandle seeing a nonzero value.
        if (nativeClient == 0) {
            throw new RuntimeException("Failed to create nativeClient!");
        }
        this.nativeClient = nativeClient;
        Logger.info(TAG, "QNCDNStreamingClient " + nativeClient);
        nativeCDNStreamingListener = nativeSetCDNStreamingListener(nativeClient, this);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void setCDNStreamingListener(QNCDNStreamingListener listener) {
        mCDNStreamingListener = listener;
    }

    public synchronized void start(QNCDNStreamingConfig config) {
        if (!checkNativeHandle()) {
            return;
        }
        nativeStart(nativeClient, config);
    }

    public synchronized void stop() {
        if (!checkNativeHandle()) {
            return;
        }
        nativeStop(nativeClient);
    }

    /**
     * The listener is unregistered before the client is destroyed, and the handle is zeroed
     * afterwards. A second destroy, or any later start or stop, only logs a warning.
     */
    public synchronized void destroy() {
        if (checkNativeHandle()) {
            nativeUnsetCDNStreamingListener(nativeClient, nativeCDNStreamingListener);
            nativeDestroy(nativeClient);
            nativeClient = 0;
        }
        Logger.info(TAG, "destroy");
    }

    private boolean checkNativeHandle() {
        if (nativeClient == 0) {
            Logger.warn(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    @Override
    public void onCDNStreamingConnectionStateChanged(QNConnectionState stateNew, int errorCode, String errorInfo) {
        mMainHandler.post(() -> {
            if (mCDNStreamingListener != null) {
                mCDNStreamingListener.onCDNStreamingConnectionStateChanged(stateNew, errorCode, errorInfo);
            }
        });
    }

    @Override
    public void onCDNStreamingStats(QNCDNStreamingStats stats) {
        mMainHandler.post(() -> {
            if (mCDNStreamingListener != null) {
                mCDNStreamingListener.onCDNStreamingStats(stats);
            }
        });
    }

    /**
     * Static natives take the client handle explicitly rather than reading it from the instance.
     */
    public static native void nativeStart(long client, QNCDNStreamingConfig config);

    public static native void nativeStop(long client);

    public static native void nativeDestroy(long client);

    public static native long nativeSetCDNStreamingListener(long nativeClient, QNCDNStreamingListener listener);

    public static native void nativeUnsetCDNStreamingListener(long nativeClient, long nativeCDNStreamingListener);

}
