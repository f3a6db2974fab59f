package rtc.sdk.internal.core.capture.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.qiniu.droid.rtc.QNScreenVideoTrack;

/**
 * Asks the user for screen capture and keeps the grant that the screen track captures with.
 */
public class ScreenCaptureHelper {

    /**
     * The result data of the last accepted request; null until one is accepted.
     */
    public static volatile Intent sPermissionData;

    public static void requestPermission(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE);
    }

    public static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        sPermissionData = data;
        return true;
    }
}
