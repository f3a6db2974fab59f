/*
 * Draws a watermark bitmap as one alpha-blended quad into whichever framebuffer is bound when
 * drawWatermark runs. setWatermark stores the settings and marks the texture stale. On each draw,
 * the frame size, rotation and the flips read from the frame's transform give a vertex matrix that
 * places the quad and a texture matrix that orients the bitmap; uploadMatrices builds the shader
 * and texture on first use and loads the uniforms, and uploadBitmap refreshes the texture only
 * when the bitmap content changed. release frees the shader, texture and kept bitmap, and a later
 * draw builds the shader and texture again.
 */
package app.rtc.manager;

import app.rtc.sdk.core.util.Checks;
import app.rtc.sdk.core.util.GlDebugUtils;
import app.rtc.sdk.core.util.Logger;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.qnwebrtc.GlShader;
import org.qnwebrtc.GlUtil;
import org.qnwebrtc.RendererCommon;

public class WaterMarkRenderer {

    /**
     * Full clip-space square in triangle-strip order; vex_mat shrinks and moves it onto the
     * watermark's rectangle.
     */
    public final FloatBuffer VERTEX_BUFFER = GlDebugUtils.createFloatBuffer(
        new float[]{
            -1.f, -1.f,
            1.f, -1.f,
            -1.f, 1.f,
            1.f, 1.f
        });

    /**
     * Texture corners listed in the same order as the vertices, so each vertex maps to the
     * matching bitmap corner before tex_mat is applied.
     */
    public final FloatBuffer TEXTURE_COORD_BUFFER = GlDebugUtils.createFloatBuffer(
        new float[]{
            0.f, 0.f,
            1.f, 0.f,
            0.f, 1.f,
            1.f, 1.f
        });

    public GlShader shader;
    public QNVideoWaterMark waterMark;
    public int textureHandle;
    public int opacityHandle;
    /**
     * GL texture holding the bitmap; 0 means none has been generated, which release checks before
     * deleting.
     */
    public int textureId;
    public int positionHandle;
    public int texCoordHandle;
    public int mvpMatrixHandle;
    public int texMatrixHandle;
    /**
     * Copy of the last uploaded bitmap, kept only to compare against the next one so identical
     * content is not uploaded again.
     */
    public Bitmap waterMarkBitmap;
    /**
     * Set by setWatermark and setDirty from other threads and cleared in drawWatermark, hence
     * volatile.
     */
    public volatile boolean dirty = false;


    public void setWatermark(QNVideoWaterMark waterMark) {
        this.waterMark = waterMark;
        this.dirty = true;
    }

    public void release() {
        if (this.shader != null) {
            this.shader.release();
            this.shader = null;
        }

        if (this.textureId > 0) {
            int[] textures = new int[1];
            textures[0] = this.textureId;
            GLES20.glDeleteTextures(1, textures, 0);
            this.textureId = 0;
        }

        if (this.waterMarkBitmap != null && !this.waterMarkBitmap.isRecycled()) {
            this.waterMarkBitmap.recycle();
            this.waterMarkBitmap = null;
        }
        Logger.debug("RTCWaterMarkProcessor", "release()");
    }

    public void drawWatermark(int frameWidth, int frameHeight, int rotation, Matrix transform) {
        if (waterMark != null) {
            Matrix vex_mat = computeVertexMatrix(frameWidth, frameHeight, rotation, isFlippedY(transform), isFlippedX(transform));
            Matrix tex_mat = computeTexMatrix(rotation, isFlippedY(transform), isFlippedX(transform));

            this.uploadMatrices(vex_mat, tex_mat);

            // Bitmap target size in the buffer's own orientation: a 1280x720 buffer at rotation 90
            // arrives as 720x1280 and is turned back to 1280x720 here.
            int width = isRotated90or270(rotation) ? frameHeight : frameWidth;
            int height = !isRotated90or270(rotation) ? frameHeight : frameWidth;
            // The draw runs when nothing changed, or when the upload worked; a failed upload
            // sets dirty again so it is tried again on the next frame. dirty is cleared before the
            // upload, so a watermark set during it is uploaded on the next frame.
            boolean upload = dirty;
            dirty = false;
            if (!upload || uploadBitmap(width, height)) {
                GlDebugUtils.checkGlError("draw start");

                // Texture unit 0 matches the value passed to uTexture next.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

                GLES20.glUniform1i(textureHandle, 0);

                GlDebugUtils.checkGlError("bind texture.");

                // Colour is source plus (1 - source alpha) times destination, which suits the
                // shader scaling all four channels by opacity; alpha takes the source value only.
                // Blending is switched off after the draw so later draws in the same context are
                // not blended.
                GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
                GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    GLES20.GL_ONE, GLES20.GL_ZERO);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                GlDebugUtils.checkGlError("Draw watermark");

                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            } else {
                dirty = true;
            }
        }
    }

    /**
     * Built from pre-operations, so the last one listed acts first on the quad: position offsets,
     * then the scale, then the move to the corner. The scale is watermark size over frame size,
     * e.g. 128x72 on 1280x720 gives 0.1 by 0.1, or 0.05 with relativeSize 0.5. The quad then spans
     * x -1 to -0.8 and y 0.8 to 1. Offsets are divided by the scale because they act before it, so
     * x = 0.5 moves the quad 2 * 0.5 = 1.0 in clip units.
     */
    public final Matrix computeVertexMatrix(int frameWidth, int frameHeight, int rotation, boolean flippedY, boolean flippedX) {
        float x = waterMark.getX();
        float y = waterMark.getY();
        int waterMarkWidth = waterMark.getWidth();
        int waterMarkHeight = waterMark.getHeight();

        float relativeSize = waterMark.getRelativeSize();

        Matrix vertexMatrix = new Matrix();
        float waterMarkSizeScaleX;
        float waterMarkSizeScaleY;

        // For 90 and 270 the quad is placed in the unrotated buffer, so the frame's width and
        // height swap roles against the watermark's.
        if (isRotated90or270(rotation)) {
            waterMarkSizeScaleX = 1.0f * waterMarkHeight / frameHeight;
            waterMarkSizeScaleY = 1.0f * waterMarkWidth / frameWidth;
        } else {
            waterMarkSizeScaleX = 1.0f * waterMarkWidth / frameWidth;
            waterMarkSizeScaleY = 1.0f * waterMarkHeight / frameHeight;
        }
        if (relativeSize > 0) {
            waterMarkSizeScaleX *= relativeSize;
            waterMarkSizeScaleY *= relativeSize;
        }
        float leftTopX = 1 - waterMarkSizeScaleX;
        float leftTopY = 1 - waterMarkSizeScaleY;
        vertexMatrix.preTranslate(-leftTopX, leftTopY);
        vertexMatrix.preScale(waterMarkSizeScaleX, waterMarkSizeScaleY);

        // At 90 and 270, x and y move along swapped axes with signs set by the rotation and the Y
        // flip; the leftTop translations first move the starting corner to another edge.
        if (rotation == 90) {
            if (flippedY) {
                vertexMatrix.preTranslate((2 * y) * (1.0f / waterMarkSizeScaleX), (2 * x) * (-1.0f / waterMarkSizeScaleY));
            } else {
                vertexMatrix.preTranslate(0, (2 * leftTopY) * (-1.0f / waterMarkSizeScaleY));
                vertexMatrix.preTranslate((2 * y) * (1.0f / waterMarkSizeScaleX), (2 * x) * (1.0f / waterMarkSizeScaleY));
            }
        } else if (rotation == 270) {
            if (flippedY) {
                vertexMatrix.preTranslate((2 * leftTopX) * (1.0f / waterMarkSizeScaleX), (2 * leftTopY) * (-1.0f / waterMarkSizeScaleY));
                vertexMatrix.preTranslate((2 * y) * (-1.0f / waterMarkSizeScaleX), (2 * x) * (1.0f / waterMarkSizeScaleY));
            } else {
                vertexMatrix.preTranslate((2 * leftTopX) * (1.0f / waterMarkSizeScaleX), 0);
                vertexMatrix.preTranslate((2 * y) * (-1.0f / waterMarkSizeScaleX), (2 * x) * (-1.0f / waterMarkSizeScaleY));
            }
        } else {
            float directionX = -1.0f;
            float directionY;
            // With a Y flip the quad first moves to the opposite y edge (2 * 0.9 / 0.1 = 18
            // pre-scale units, 1.8 in clip space, for the example above) and y then counts the
            // other way; an X flip does the same for x.
            if (flippedY) {
                vertexMatrix.preTranslate(0, (2 * leftTopY) * (-1.0f / waterMarkSizeScaleY));
                directionY = 1.0f;
            } else {
                directionY = -1.0f;
            }
            if (flippedX) {
                vertexMatrix.preTranslate((2 * leftTopX) * (1.0f / waterMarkSizeScaleX), 0);
            } else {
                directionX = 1.0f;
            }
            vertexMatrix.preTranslate(directionX * 2 * x * (1.0f / waterMarkSizeScaleX), directionY * 2 * y * (1.0f / waterMarkSizeScaleY));
        }

        return vertexMatrix;
    }

    /**
     * Maps texture coordinates about the centre (0.5, 0.5): the X flip acts first, then the
     * vertical flip when the transform has no Y flip, then the rotation. With rotation 0 and no
     * flips (u, v) becomes (u, 1 - v), so the bitmap's first row, which glTexImage2D stores at v =
     * 0, lands at the quad's +y edge.
     */
    public final Matrix computeTexMatrix(int rotation, boolean flippedY, boolean flippedX) {
        Matrix texMatrix = new Matrix();
        texMatrix.preTranslate(0.5f, 0.5f);
        texMatrix.preRotate(rotation % 360);
        if (!flippedY) {
            texMatrix.preScale(1.0f, -1.0f);
        }
        if (flippedX) {
            texMatrix.preScale(-1.0f, 1.0f);
        }
        texMatrix.preTranslate(-0.5f, -0.5f);

        return texMatrix;
    }

    /**
     * On first use creates the program, looks up its uniforms and attributes, and generates the
     * texture, so uploadBitmap has a texture to bind. The program is put in use before the
     * uniforms are set, as glUniform writes to the current program.
     */
    public final void uploadMatrices(Matrix vex_mat, Matrix tex_mat) {
        if (shader == null) {
            shader = new GlShader(
                VERTEX_SHADER_STRING,
                FRAGMENT_SHADER_STRING);
            textureHandle = shader.getUniformLocation("uTexture");
            opacityHandle = shader.getUniformLocation("uOpacity");
            positionHandle = shader.getAttribLocation("aPosition");
            mvpMatrixHandle = shader.getUniformLocation("vex_mat");
            texMatrixHandle = shader.getUniformLocation("tex_mat");
            texCoordHandle = shader.getAttribLocation("aTextureCoord");

            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        shader.useProgram();
        // Alpha runs 0 to 255; 128 gives about 0.502, which scales every channel in the fragment
        // shader.
        float opacity = waterMark.getAlpha() / 255f;
        GLES20.glUniform1f(opacityHandle, opacity);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(tex_mat), 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, RendererCommon.convertMatrixFromAndroidGraphicsMatrix(vex_mat), 0);

        GLES20.glVertexAttribPointer(
            positionHandle, 2, GLES20.GL_FLOAT, false, 0, VERTEX_BUFFER);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(
            texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORD_BUFFER);
    }

    public final boolean isRotated90or270(int rotation) {
        // Java's remainder keeps the sign, so -90 stays -90 and is not counted as rotated, while
        // 450 becomes 90 and is.
        rotation %= 360;
        return rotation == 90 || rotation == 270;
    }

    public final boolean uploadBitmap(int targetWidth, int targetHeight) {
        if (waterMark == null) {
            Logger.warn("RTCWaterMarkProcessor", "no settings for watermarkTexture");
            return false;
        }
        // The bitmap is requested at the target size and recycled below whether or not it was
        // uploaded.
        Bitmap bitmap = waterMark.getWatermarkBitmap(targetWidth, targetHeight);
        if (bitmap == null) {
            Logger.warn("RTCWaterMarkProcessor", "no resources for watermarkTexture");
            return false;
        } else {
            // Uploads only when content differs from the kept copy; an unchanged bitmap still
            // returns true, so the existing texture is drawn.
            if (waterMarkBitmap == null || !bitmap.sameAs(waterMarkBitmap)) {
                // The copy is taken before the recycle below, since the next comparison needs
                // pixels that outlive this bitmap.
                waterMarkBitmap = bitmap.copy(bitmap.getConfig(), false);
                ByteBuffer bf = Checks.toByteBuffer(bitmap);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bf);
                GlDebugUtils.checkGlError("upload image");

                Logger.info("RTCWaterMarkProcessor", "upload " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            return true;
        }
    }

    /**
     * Index 4 is the matrix's Y scale; only an exact -1 counts as a flip, so a scale such as -0.5
     * or a rotated transform reads as unflipped.
     */
    public final boolean isFlippedY(Matrix matrix) {
        float[] transforms = new float[9];
        matrix.getValues(transforms);
        return transforms[4] == -1f;
    }

    /**
     * Index 0 is the X scale, checked the same way as in isFlippedY.
     */
    public final boolean isFlippedX(Matrix matrix) {
        float[] transforms = new float[9];
        matrix.getValues(transforms);
        return transforms[0] == -1f;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * VideoProcessor calls drawWatermark only when this is true; drawWatermark itself only checks
     * for null.
     */
    public boolean isWatermarkValid() {
        return waterMark != null && waterMark.isValidate();
    }


    // language=GLES
    private final static String VERTEX_SHADER_STRING =
        "uniform mat4 tex_mat;\n" +
            "uniform mat4 vex_mat;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = vex_mat *aPosition;\n" +
            "    vTextureCoord = (tex_mat * aTextureCoord).xy;\n" +
            "}\n";

    // language=GLES
    private static final String FRAGMENT_SHADER_STRING = "" +
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D uTexture;\n" +
        "uniform float uOpacity;\n" +
        "\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(uTexture, vTextureCoord) * uOpacity;\n" +
        "}\n";
}
