// Stand-in for the media engine's Java layer (YUV copy and rotate helper). Copies the planes for
// real, byte by byte, through absolute get/put so that it works on direct buffers too.
package org.qnwebrtc;

import java.nio.ByteBuffer;

public class YuvHelper {

    private YuvHelper() {
    }

    /**
     * Copies an I420 frame into {@code dst}, rotated clockwise by {@code rotationMode} (0, 90, 180
     * or 270) and packed tightly: Y (rotated width x rotated height), then U, then V (each half
     * that size, rounded up), every row strided by its plane's rotated width. Reads each source
     * plane from its position and writes {@code dst} from its position; no buffer position moves.
     *
     * @param width  source width
     * @param height source height
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
        ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height, int rotationMode) {
        if (rotationMode != 0 && rotationMode != 90 && rotationMode != 180 && rotationMode != 270) {
            throw new IllegalArgumentException("rotationMode must be 0, 90, 180 or 270: " + rotationMode);
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        boolean swap = rotationMode % 180 != 0;
        int dstWidth = swap ? height : width;
        int dstHeight = swap ? width : height;
        int dstChromaWidth = swap ? chromaHeight : chromaWidth;
        int dstChromaHeight = swap ? chromaWidth : chromaHeight;

        int dstY = dst.position();
        int dstU = dstY + dstWidth * dstHeight;
        int dstV = dstU + dstChromaWidth * dstChromaHeight;
        rotatePlane(srcY, srcStrideY, width, height, dst, dstY, dstWidth, rotationMode);
        rotatePlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, dstU, dstChromaWidth, rotationMode);
        rotatePlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, dstV, dstChromaWidth, rotationMode);
    }

    /** Writes source pixel (x, y) of a width x height plane to its rotated place in dst. */
    private static void rotatePlane(ByteBuffer src, int srcStride, int width, int height,
        ByteBuffer dst, int dstOffset, int dstStride, int rotationMode) {
        int srcBase = src.position();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx;
                int dy;
                switch (rotationMode) {
                    case 90:
                        dx = height - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = width - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                        break;
                }
                dst.put(dstOffset + dy * dstStride + dx, src.get(srcBase + y * srcStride + x));
            }
        }
    }
}
