package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Mixes two streams of 16-bit little-endian PCM into a third, each scaled by its own volume and the
 * sum clipped to the 16-bit range. A handle from init owns the work buffers of one mixer, sized
 * for maxSize bytes; longer mixes are done in pieces of that size. Buffers are read and written at
 * the positions given, whatever their own position and limit, and are left unchanged otherwise.
 */
public class RTCAudioMixer {
    private static final Map<Long, short[][]> sWorkBuffers = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /**
     * @param maxSize bytes mixed per piece
     * @return the handle, or -1 when maxSize holds no whole sample
     */
    public long init(int maxSize) {
        if (maxSize < 2) {
            return -1;
        }
        long handle = sNextHandle.getAndIncrement();
        sWorkBuffers.put(handle, new short[][] {new short[maxSize / 2], new short[maxSize / 2]});
        return handle;
    }

    /**
     * Writes clip(a * aVolume + b * bVolume) for size bytes; out may be a or b itself.
     *
     * @return the bytes written, or -1 for an unknown handle or a sample size other than 16 bits
     */
    public int mix(long handle, ByteBuffer a, int aPos, float aVolume, ByteBuffer b, int bPos, float bVolume,
                   ByteBuffer out, int outPos, int bitsPerSample, int size) {
        short[][] work = sWorkBuffers.get(handle);
        if (work == null || bitsPerSample != 16) {
            return -1;
        }
        ByteBuffer in1 = view(a);
        ByteBuffer in2 = view(b);
        ByteBuffer dst = view(out);
        short[] s1 = work[0];
        short[] s2 = work[1];
        int samples = size / 2;
        for (int done = 0; done < samples; done += s1.length) {
            int count = Math.min(s1.length, samples - done);
            in1.position(aPos + done * 2);
            in1.asShortBuffer().get(s1, 0, count);
            in2.position(bPos + done * 2);
            in2.asShortBuffer().get(s2, 0, count);
            for (int i = 0; i < count; i++) {
                int sum = Math.round(s1[i] * aVolume + s2[i] * bVolume);
                s1[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            }
            dst.position(outPos + done * 2);
            dst.asShortBuffer().put(s1, 0, count);
        }
        return samples * 2;
    }

    public void destroy(long handle) {
        sWorkBuffers.remove(handle);
    }

    /** A little-endian view of the whole buffer, sharing its content. */
    static ByteBuffer view(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        view.clear();
        return view;
    }
}
