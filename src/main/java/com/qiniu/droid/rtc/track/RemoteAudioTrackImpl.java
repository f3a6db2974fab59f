/*
 * Remote audio track that lets callers attach at most one frame listener and one decrypt listener.
 * Each listener is registered natively and tracked by the handle that registration returns.
 * Setting a listener first unregisters the previous one, and null simply clears it. destroy
 * unregisters both before the base teardown clears the info listener and the track handle. Volume
 * setting and level reading go straight to native calls while the track is alive.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioDecryptListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;

public class RemoteAudioTrackImpl extends RemoteTrackImpl implements QNRemoteAudioTrack {

    /**
     * Handle returned by nativeSetAudioFrameListener; 0 means none is registered and is the only
     * value that skips unregistering.
     */
    public long audioFrameHandle;

    /**
     * Same rule as audioFrameHandle, for the decrypt listener registration.
     */
    public long audioDecryptHandle;

    public RemoteAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void destroy() {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        // Unregistering needs the native track, so it has to happen before super.destroy() zeroes
        // the handle.
        if (audioFrameHandle != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), audioFrameHandle);
            audioFrameHandle = 0L;
        }

        if (audioDecryptHandle != 0) {
            nativeUnSetAudioDecryptListener(getNativeTrack(), audioDecryptHandle);
            audioDecryptHandle = 0L;
        }

        super.destroy();
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        // Without this step the old handle would be overwritten and the previous native
        // registration could no longer be removed.
        if (audioFrameHandle != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), audioFrameHandle);
            audioFrameHandle = 0L;
        }

        if (listener != null) {
            audioFrameHandle = nativeSetAudioFrameListener(getNativeTrack(), listener);
        }
    }

    @Override
    public void setAudioDecryptListener(QNAudioDecryptListener listener) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        if (audioDecryptHandle != 0) {
            nativeUnSetAudioDecryptListener(getNativeTrack(), audioDecryptHandle);
            audioDecryptHandle = 0L;
        }

        if (listener != null) {
            audioDecryptHandle = nativeSetAudioDecryptListener(getNativeTrack(), listener);
        }
    }

    @Override
    public void setVolume(double volume) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        nativeSetVolume(getNativeTrack(), volume);
    }

    @Override
    public float getVolumeLevel() {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            // A destroyed track reports volume level 0.0.
            return 0.0f;
        }

        return nativeGetVolumeLevel(getNativeTrack());
    }

    public static native void nativeSetVolume(long handle, double volume);

    public static native float nativeGetVolumeLevel(long handle);

    public static native long nativeSetAudioFrameListener(long handle, QNAudioFrameListener listener);

    public static native void nativeUnSetAudioFrameListener(long handle, long nativeHandle);

    public static native long nativeSetAudioDecryptListener(long handle, QNAudioDecryptListener listener);

    public static native void nativeUnSetAudioDecryptListener(long handle, long nativeHandle);
}
