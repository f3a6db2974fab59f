package com.qiniu.droid.rtc;

import rtc.sdk.internal.core.capture.screen.ScreenCaptureHelper;
import app.rtc.sdk.core.util.Logger;

import android.app.Activity;
import android.content.Intent;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

/**
 * QNScreenVideoTrack is a local video track captured from the screen.
 */
public interface QNScreenVideoTrack extends QNLocalVideoTrack {
    /**
     * Check whether the OS supports screen capture.
     *
     * @return Always true.
     */
    static boolean isScreenCaptureSupported() {
        // Every call reports an API event before returning true.
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.IsScreenCaptureSupported));
        return true;
    }

    /**
     * Request user's permission to use screen capture.
     *
     * @param activity The current activity.
     * @return True if screen capture is supported, false otherwise.
     */
    static boolean requestPermission(Activity activity) {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.RequestPermission));
        // isScreenCaptureSupported always returns true, so this always requests permission. Each
        // call reports two API events, its own and the support check's.
        if (isScreenCaptureSupported()) {
            // The outcome arrives in the activity's result callback. Pass it to
            // checkActivityResult.
            ScreenCaptureHelper.requestPermission(activity);
            return true;
        } else {
            Logger.debug(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
    }

    /**
     * Check screen capture permission request result.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The data contained by the intent.
     * @return True if success, false otherwise.
     */
    static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CheckActivityResult));
        // The result is decided by ScreenCaptureHelper from the values passed back to the
        // activity.
        return ScreenCaptureHelper.checkActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code of the screen capture permission request.
     *
     * @see QNScreenVideoTrack#checkActivityResult(int, int, Intent)
     */
    int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    /**
     * Interface fields are implicitly static and final, so this tag is shared by the static
     * helpers above.
     */
    String TAG = "QNScreenVideoTrack";
}
