// Stand-in for the media engine's Java layer (texture frame buffer).
package org.qnwebrtc;

import android.graphics.Matrix;
import android.os.Handler;

/** A frame held in a GL texture, with the matrix that maps frame to texture coordinates. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {

    private final int width;
    private final int height;
    private Type type;
    private int textureId;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private Runnable releaseCallback;

    /**
     * @param toI420Handler handler of the GL thread; kept for callers, not used by this stand-in
     * @param releaseCallback may be null; runs on the first {@link #release()}
     */
    public TextureBufferImpl(int width, int height, Type type, int textureId, Matrix transformMatrix,
        Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.textureId = textureId;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Converts through the buffer's {@link YuvConverter}. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return yuvConverter.convert(this);
    }

    @Override
    public void release() {
        Runnable callback = releaseCallback;
        releaseCallback = null;
        if (callback != null) {
            callback.run();
        }
    }
}
