// Stand-in for the media engine's Java layer (rectangle drawer). A renderer: it draws nothing.
package org.qnwebrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {

    @Override
    public void release() {
    }
}
