// Stand-in for the media engine's Java layer (NV21 frame buffer).
package org.qnwebrtc;

import java.nio.ByteBuffer;

/** A frame in NV21 layout: the Y plane, then V and U interleaved at half resolution. */
public class NV21Buffer implements VideoFrame.Buffer {

    private final byte[] data;
    private final int width;
    private final int height;
    private Runnable releaseCallback;

    /** {@code releaseCallback} (may be null) runs on the first {@link #release()}. */
    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Splits the interleaved V/U plane into separate U and V planes of a new I420 buffer. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        int ySize = width * height;
        i420.getDataY().put(data, 0, ySize);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer u = i420.getDataU();
        ByteBuffer v = i420.getDataV();
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int src = ySize + row * chromaWidth * 2 + col * 2;
                v.put(data[src]);
                u.put(data[src + 1]);
            }
        }
        return i420;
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
