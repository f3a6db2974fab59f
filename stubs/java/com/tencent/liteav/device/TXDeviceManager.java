// Stand-in for the TRTC SDK (device manager). A device: it only keeps which camera is in use.
package com.tencent.liteav.device;

public class TXDeviceManager {

    private boolean frontCamera = true;

    public boolean isFrontCamera() {
        return frontCamera;
    }

    /** Selects the front camera when {@code frontCamera} is true, else the back one. */
    public void switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }
}
