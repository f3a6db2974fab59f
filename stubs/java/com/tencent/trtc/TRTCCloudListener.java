// Stand-in for the TRTC SDK (event listener). Every callback does nothing unless overridden.
package com.tencent.trtc;

import android.os.Bundle;

public class TRTCCloudListener {

    /** @param result elapsed milliseconds when positive, an error code when negative */
    public void onEnterRoom(long result) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionRecovery() {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }
}
