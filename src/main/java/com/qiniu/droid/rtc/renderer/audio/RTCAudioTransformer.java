package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Converts 16-bit little-endian PCM between channel counts (mono and stereo; stereo becomes mono
 * by averaging) and sample rates (linear interpolation). A handle from init carries one stream's
 * formats and its place between calls, so consecutive chunks convert as one continuous stream.
 */
public class RTCAudioTransformer {
    private static final Map<Long, Stream> sStreams = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    /** One conversion and where it stands. */
    private static final class Stream {
        final int srcChannels;
        final int dstChannels;
        /** Input frames per output frame. */
        final double step;
        /**
         * Input frame index, relative to the next chunk's first frame, of the next output frame;
         * from -1 to 0 it lies between the previous chunk's last frame and the next chunk's first.
         */
        double position = 0;
        final short[] lastFrame;
        short[] input = new short[0];
        short[] output = new short[0];

        Stream(int srcRate, int srcChannels, int dstRate, int dstChannels) {
            this.srcChannels = srcChannels;
            this.dstChannels = dstChannels;
            this.step = (double) srcRate / dstRate;
            this.lastFrame = new short[dstChannels];
        }
    }

    /**
     * @return the handle, or -1 for formats it cannot convert: sample sizes other than 16 bits,
     *         channel counts other than 1 or 2, rates that are not positive
     */
    public long init(int srcSampleRate, int srcChannels, int srcBitsPerSample,
                     int dstSampleRate, int dstChannels, int dstBitsPerSample) {
        if (srcBitsPerSample != 16 || dstBitsPerSample != 16
                || srcChannels < 1 || srcChannels > 2 || dstChannels < 1 || dstChannels > 2
                || srcSampleRate <= 0 || dstSampleRate <= 0) {
            return -1;
        }
        long handle = sNextHandle.getAndIncrement();
        sStreams.put(handle, new Stream(srcSampleRate, srcChannels, dstSampleRate, dstChannels));
        return handle;
    }

    /**
     * Converts inLen bytes from in[inPos] and writes the result from out[outPos]; output that would
     * pass out's capacity is dropped.
     *
     * @return the bytes written; 0 for an unknown handle
     */
    public int resample(long handle, ByteBuffer in, int inPos, int inLen, ByteBuffer out, int outPos) {
        Stream stream = sStreams.get(handle);
        if (stream == null) {
            return 0;
        }
        int srcCh = stream.srcChannels;
        int dstCh = stream.dstChannels;
        int frames = inLen / (2 * srcCh);
        if (frames == 0) {
            return 0;
        }

        // Read the chunk, already in the output's channel count.
        short[] raw = new short[frames * srcCh];
        ByteBuffer src = RTCAudioMixer.view(in);
        src.position(inPos);
        src.asShortBuffer().get(raw);
        if (stream.input.length < frames * dstCh) {
            stream.input = new short[frames * dstCh];
        }
        short[] input = stream.input;
        for (int f = 0; f < frames; f++) {
            if (srcCh == dstCh) {
                for (int c = 0; c < dstCh; c++) {
                    input[f * dstCh + c] = raw[f * srcCh + c];
                }
            } else if (srcCh == 1) {
                input[f * 2] = raw[f];
                input[f * 2 + 1] = raw[f];
            } else {
                input[f] = (short) ((raw[f * 2] + raw[f * 2 + 1]) / 2);
            }
        }

        int maxFrames = Math.max(0, (out.capacity() - outPos) / (2 * dstCh));
        int needed = (int) Math.ceil(frames / stream.step) + 1;
        if (stream.output.length < needed * dstCh) {
            stream.output = new short[needed * dstCh];
        }
        short[] output = stream.output;
        int written = 0;
        double pos = stream.position;
        while (pos <= frames - 1 && written < maxFrames) {
            int i = (int) Math.floor(pos);
            double frac = pos - i;
            for (int c = 0; c < dstCh; c++) {
                int a = i < 0 ? stream.lastFrame[c] : input[i * dstCh + c];
                int b = i + 1 < frames ? input[(i + 1) * dstCh + c] : a;
                output[written * dstCh + c] = (short) Math.round(a + (b - a) * frac);
            }
            written++;
            pos += stream.step;
        }
        // Output dropped for want of room still moves the stream on.
        while (pos <= frames - 1) {
            pos += stream.step;
        }
        stream.position = pos - frames;
        System.arraycopy(input, (frames - 1) * dstCh, stream.lastFrame, 0, dstCh);

        ByteBuffer dst = RTCAudioMixer.view(out);
        dst.position(outPos);
        dst.asShortBuffer().put(output, 0, written * dstCh);
        return written * dstCh * 2;
    }

    public void destroy(long handle) {
        sStreams.remove(handle);
    }
}
