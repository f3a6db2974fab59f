/*
 * Turns any video frame buffer into an NV21 buffer on the CPU, reusing three scratch buffers
 * across calls. NV21 input is returned as is; I420 input is read directly, and other buffers are
 * converted to I420 first and released after use. The planes are packed into one buffer, reordered
 * into NV21 and copied into a byte array that the returned NV21Buffer wraps; that array is kept
 * and written again by the next call of the same size.
 */
package app.rtc.sdk.core.video.convert;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.qnwebrtc.NV21Buffer;
import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.YuvHelper;

public class Nv21Converter {

    public ByteBuffer rotatedBuffer;
    public ByteBuffer outBuffer;
    public byte[] nv21Bytes;

    public NV21Buffer convertToNv21(VideoFrame.Buffer inputBuffer) {
        if (inputBuffer instanceof NV21Buffer) {
            return (NV21Buffer) inputBuffer;
        }

        VideoFrame.I420Buffer i420Buffer;
        boolean shouldReleaseI420 = false;
        if (inputBuffer instanceof VideoFrame.I420Buffer) {
            i420Buffer = (VideoFrame.I420Buffer) inputBuffer;
        } else {
            i420Buffer = inputBuffer.toI420();
            shouldReleaseI420 = true;
        }

        // Y plane plus two quarter-size chroma planes: 640x480 needs 307200 + 2 * 76800 = 460800
        // bytes.
        int requiredCapacity = inputBuffer.getWidth() * inputBuffer.getHeight() * 3 / 2;
        if (rotatedBuffer == null || rotatedBuffer.capacity() <= requiredCapacity) {
            rotatedBuffer = ByteBuffer.allocateDirect(requiredCapacity);
        }
        // Rotation 0 only copies: it packs the strided Y, U and V planes into rotatedBuffer with
        // no row padding, the layout i420ToNv21 expects.
        YuvHelper.I420Rotate(
                i420Buffer.getDataY(),
                i420Buffer.getStrideY(),
                i420Buffer.getDataU(),
                i420Buffer.getStrideU(),
                i420Buffer.getDataV(),
                i420Buffer.getStrideV(),
                rotatedBuffer,
                i420Buffer.getWidth(),
                i420Buffer.getHeight(),
                0
        );
        // Released right after the copy, as nothing below reads the I420 planes.
        if (shouldReleaseI420) {
            i420Buffer.release();
        }
        ((Buffer) rotatedBuffer).rewind();

        if (outBuffer == null || outBuffer.capacity() <= requiredCapacity) {
            outBuffer = ByteBuffer.allocateDirect(requiredCapacity);
        }
        i420ToNv21(rotatedBuffer.array(), outBuffer.array(), inputBuffer.getWidth(), inputBuffer.getHeight());
        ((Buffer) outBuffer).rewind();

        if (nv21Bytes == null || nv21Bytes.length != requiredCapacity) {
            nv21Bytes = new byte[requiredCapacity];
        }
        ((Buffer) outBuffer).position(0);
        ((Buffer) outBuffer).limit(nv21Bytes.length);
        outBuffer.get(nv21Bytes);

        return new NV21Buffer(nv21Bytes, inputBuffer.getWidth(), inputBuffer.getHeight(), null);
    }

    // Copies the Y plane, then interleaves V and U samples into the NV21 chroma plane.
    public static void i420ToNv21(byte[] i420Bytes, byte[] outBytes, int width, int height) {
        if (outBytes == null) {
            outBytes = new byte[i420Bytes.length];
        }

        // For a 4x2 frame planeSize is 8: U sits at 8-9 and V at 10-11, written out as V0 U0 V1 U1
        // at 8-11.
        int planeSize = width * height;

        int uStart = planeSize;
        int uEnd = planeSize / 4 + planeSize;
        int vStart = uEnd;

        System.arraycopy(i420Bytes, 0, outBytes, 0, planeSize);

        int outIndex = planeSize;

        for (int i = 0; i < planeSize / 4; i++) {
            outBytes[outIndex] = i420Bytes[vStart + i];
            outBytes[outIndex + 1] = i420Bytes[uStart + i];
            outIndex += 2;
        }
    }

}
