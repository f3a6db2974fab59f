// Stand-in for the media engine's Java layer (texture to I420 converter). A renderer: there is no
// GL readback under Robolectric, so it hands back a black frame of the texture's size.
package org.qnwebrtc;

public class YuvConverter {

    /** Returns an I420 buffer of the texture's size; this stand-in cannot read the pixels. */
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        return JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
    }

    public void release() {
    }
}
