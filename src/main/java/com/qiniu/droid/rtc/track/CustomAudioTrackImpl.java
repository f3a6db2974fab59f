package com.qiniu.droid.rtc.track;

import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioDeviceManager;

import com.qiniu.droid.rtc.QNCustomAudioTrack;

import java.nio.ByteBuffer;

/**
 * A local audio track whose frames the app supplies instead of the microphone.
 */
public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {

    public CustomAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    /**
     * Recording is switched from the microphone to the frames the app pushes.
     */
    @Override
    public void setup(AudioDeviceManager deviceManager) {
        super.setup(deviceManager);
        deviceManager.enableExternalAudioRecord(true);
    }

    @Override
    public void pushAudioFrame(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int channels) {
        if (!refreshAndIsAlive()) {
            return;
        }

        nativePushAudioFrame(getNativeTrack(), buffer, size, bitsPerSample, sampleRate, channels);
    }

    public static native void nativePushAudioFrame(long handle, ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int channels);
}
