package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;

/**
 * The Java side of one native audio effect mixer: it keeps the listener the engine calls back and
 * the handle of the native mixer. Creating and freeing the native mixer is RTCManager's work
 * (through QNRTCNative); release only drops the handle here.
 */
public class RTCAudioEffectMixer implements QNAudioEffectMixer {
    /** The listener the engine calls back for this mixer. */
    public final QNAudioEffectMixerListener listener;
    private volatile long nativeHandle;

    public RTCAudioEffectMixer(QNAudioEffectMixerListener listener) {
        this.listener = listener;
    }

    /** The native mixer's handle; 0 before it is set and after release. */
    public long getNativeHandle() {
        return nativeHandle;
    }

    public void setNativeHandle(long handle) {
        nativeHandle = handle;
    }

    public void release() {
        nativeHandle = 0L;
    }
}
