// Stand-in for the media engine's Java layer (frame drawer). A renderer: it draws nothing.
package org.qnwebrtc;

public class VideoFrameDrawer {

    /** Would draw the frame with the drawer into the bound framebuffer; draws nothing here. */
    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer) {
    }

    public void release() {
    }
}
