package com.qiniu.droid.rtc.utils;

/**
 * Device-specific audio settings the SDK hands to the audio device manager. A default config
 * leaves every choice to the device: no software AEC mode, hardware AEC allowed, the default
 * record sample rate and the channel count the caller asks for, normal-latency output and no
 * denoise of the SDK's own. The record sample rate and channel setters chain.
 */
public class RTCSdkConfig {

    /**
     * Software echo-cancellation mode; Invalid means none is configured.
     */
    public enum AudioAECMode {
        Invalid
    }

    /**
     * Record sample rate override; Invalid keeps the device's default rate, SampleRate16k fixes
     * recording and playout at 16 kHz.
     */
    public enum AudioRecordSampleRate {
        Invalid,
        SampleRate16k
    }

    /**
     * Record channel override; Invalid keeps the caller's channel count.
     */
    public enum AudioRecordChannel {
        Invalid,
        Mono,
        Stereo
    }

    /**
     * Settings of the SDK's own (software) audio processing.
     */
    public static class AudioSoftAECConfig {
        /** When true the SDK denoises itself, so the hardware noise suppressor is not used. */
        public boolean enableRtcDenoise = false;
    }

    public AudioAECMode mAudioAECMode = AudioAECMode.Invalid;
    public boolean mAudioAECHardware = true;
    public AudioRecordSampleRate mAudioRecordSampleRate = AudioRecordSampleRate.Invalid;
    public AudioRecordChannel mAudioRecordChannel = AudioRecordChannel.Invalid;
    public boolean mUseLowLatencyOutput = false;
    public final AudioSoftAECConfig mAudioSoftAECConfig = new AudioSoftAECConfig();

    public AudioAECMode getAudioAECMode() {
        return mAudioAECMode;
    }

    public boolean isAudioAECHardware() {
        return mAudioAECHardware;
    }

    public AudioRecordSampleRate getAudioRecordSampleRate() {
        return mAudioRecordSampleRate;
    }

    public RTCSdkConfig setAudioRecordSampleRate(AudioRecordSampleRate sampleRate) {
        mAudioRecordSampleRate = sampleRate;
        return this;
    }

    public AudioRecordChannel getAudioRecordChannel() {
        return mAudioRecordChannel;
    }

    public RTCSdkConfig setAudioRecordChannel(AudioRecordChannel channel) {
        mAudioRecordChannel = channel;
        return this;
    }

    public boolean isUseLowLatencyOutput() {
        return mUseLowLatencyOutput;
    }

    public AudioSoftAECConfig getAudioSoftAECConfig() {
        return mAudioSoftAECConfig;
    }
}
