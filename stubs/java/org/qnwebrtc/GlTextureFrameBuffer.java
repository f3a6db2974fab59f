// Stand-in for the media engine's Java layer (texture-backed framebuffer). Calls GLES20 directly;
// under Robolectric those calls only hand out ids.
package org.qnwebrtc;

import android.opengl.GLES20;

/**
 * A framebuffer with one 2D texture attached. The texture and framebuffer are created on the
 * first {@link #setSize}; until then both ids are 0.
 */
public class GlTextureFrameBuffer {

    private final int pixelFormat;
    private int textureId;
    private int frameBufferId;
    private int width;
    private int height;

    /** @param pixelFormat GL pixel format of the texture, e.g. GLES20.GL_RGBA. */
    public GlTextureFrameBuffer(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /** Creates the texture and framebuffer if needed and (re)allocates the texture storage. */
    public void setSize(int width, int height) {
        if (textureId != 0 && width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        if (textureId == 0) {
            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        if (frameBufferId == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBufferId = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat,
            GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {frameBufferId}, 0);
            frameBufferId = 0;
        }
        width = 0;
        height = 0;
    }
}
