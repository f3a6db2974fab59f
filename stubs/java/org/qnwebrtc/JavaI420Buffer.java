// Stand-in for the media engine's Java layer (I420 buffer in Java memory).
package org.qnwebrtc;

import java.nio.ByteBuffer;

/** An I420 buffer over three byte buffers. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {

    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private Runnable releaseCallback;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
        int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /** Wraps existing planes; {@code releaseCallback} (may be null) runs on the first release. */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY,
        ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV,
            releaseCallback);
    }

    /** Allocates zero-filled, tightly strided planes for a width x height frame. */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        return new JavaI420Buffer(width, height,
            ByteBuffer.allocateDirect(width * height), width,
            ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
            ByteBuffer.allocateDirect(chromaWidth * chromaHeight), chromaWidth,
            null);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Each plane getter returns a new view starting at the plane's first byte. */
    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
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
