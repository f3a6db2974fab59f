package com.qiniu.droid.rtc.track;

import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioDeviceManager;

/**
 * Base for local audio tracks: they capture through the audio device manager that setup hands
 * them.
 */
public class LocalAudioTrackImpl extends LocalTrackImpl {

    public AudioDeviceManager audioDeviceManager;

    public LocalAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void setup(AudioDeviceManager deviceManager) {
        audioDeviceManager = deviceManager;
    }
}
