/*
 * Part of the in-process engine stand-in: the microphone PCM the engine was handed through
 * QNRTCNative.pushCapturedAudio, one copy per capture callback, in order.
 */
package rtcengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CapturedAudio {

    public static final List<byte[]> frames = new ArrayList<>();

    private CapturedAudio() {
    }

    public static synchronized void push(byte[] pcm, int length) {
        frames.add(Arrays.copyOf(pcm, length));
    }

    public static synchronized byte[] last() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }
}
