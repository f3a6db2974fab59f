// Stand-in for the media engine's Java layer (video frame and its buffer types).
package org.qnwebrtc;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/** A buffer with the rotation to apply when showing it and its capture time. */
public class VideoFrame {

    /** Pixel storage of a frame. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /** Returns the pixels as I420; the caller releases the result. */
        I420Buffer toI420();

        /** Frees the buffer's storage, running its release callback if it has one. */
        void release();
    }

    /** Three planes, Y at full size and U and V at half width and height. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /** A GL texture holding the frame. */
    public interface TextureBuffer extends Buffer {

        enum Type {
            OES,
            RGB
        }

        int getTextureId();

        Matrix getTransformMatrix();

        /** Changes the texture type, e.g. to RGB after the frame was drawn into a 2D texture. */
        void setType(Type type);

        void setTextureId(int textureId);
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /**
     * @param rotation clockwise rotation in degrees: 0, 90, 180 or 270
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    /** Width after rotation: the buffer's height for 90 and 270 degrees. */
    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    /** Height after rotation: the buffer's width for 90 and 270 degrees. */
    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }
}
