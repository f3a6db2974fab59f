// Stand-in for the media engine's Java layer (audio device module), a device. There is no audio
// hardware under Robolectric: the module reports the record format it was built with and hands the
// frames a run feeds it (feedRecordedFrame, feedPlayoutFrame) to the callbacks registered on it;
// the raise* methods play the device's lifecycle and error callbacks.
package org.qnwebrtc.audio;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Audio device module: records the microphone and plays out the call's audio. The record format
 * is the builder's input sample rate (48000 Hz unless set) in mono, 16-bit; setInputAudioParams
 * changes rate and channels.
 */
public class JavaAudioDeviceModule {

    /** Rate used when the builder sets none. */
    public static final int DEFAULT_SAMPLE_RATE = 48000;
    /** Bytes per recorded sample (16-bit PCM). */
    public static final int BYTES_PER_SAMPLE = 2;

    public enum AudioRecordStartErrorCode {
        EXCEPTION,
        STATE_MISMATCH
    }

    public enum AudioTrackStartErrorCode {
        EXCEPTION,
        STATE_MISMATCH
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordEventListener {
        void onWebRtcAudioRecordInitDone();

        void onWebRtcAudioRecordReleased();
    }

    public interface AudioTrackEventListener {
        void onWebRtcAudioTrackInitDone();

        void onWebRtcAudioTrackReleased();
    }

    /**
     * Hears recorded PCM: length bytes from position 0 of the buffer.
     */
    public interface AudioSourceCallback {
        void onAudioSourceAvailable(ByteBuffer buffer, int length, long presentationTimeUs);
    }

    /**
     * Hears the PCM being played out, with its format.
     */
    public interface AudioDataCallback {
        void onAudioDataAvailable(ByteBuffer buffer, int length, int bitsPerSample, int sampleRate,
                int channels, long presentationTimeUs);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Collects the module's settings; every setter chains.
     */
    public static class Builder {
        public final Context context;
        public boolean useCommunicationMode;
        public int audioSource;
        public boolean useLowLatencyOutput;
        public boolean useHardwareAcousticEchoCanceler = true;
        public boolean useHardwareNoiseSuppressor = true;
        public int inputSampleRate = DEFAULT_SAMPLE_RATE;
        public int outputSampleRate = DEFAULT_SAMPLE_RATE;
        public AudioRecordEventListener audioRecordEventListener;
        public AudioRecordErrorCallback audioRecordErrorCallback;
        public AudioTrackEventListener audioTrackEventListener;
        public AudioTrackErrorCallback audioTrackErrorCallback;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUseCommunicationMode(boolean useCommunicationMode) {
            this.useCommunicationMode = useCommunicationMode;
            return this;
        }

        /** One of MediaRecorder.AudioSource. */
        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseLowLatencyOutput(boolean useLowLatencyOutput) {
            this.useLowLatencyOutput = useLowLatencyOutput;
            return this;
        }

        public Builder setAudioRecordEventListener(AudioRecordEventListener listener) {
            this.audioRecordEventListener = listener;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            this.audioRecordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackEventListener(AudioTrackEventListener listener) {
            this.audioTrackEventListener = listener;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            this.audioTrackErrorCallback = callback;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            this.useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            this.useHardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setInputSampleRate(int sampleRate) {
            this.inputSampleRate = sampleRate;
            return this;
        }

        public Builder setOutputSampleRate(int sampleRate) {
            this.outputSampleRate = sampleRate;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    /** The settings the module was built with. */
    public final Builder settings;

    public volatile boolean useCommunicationMode;
    public volatile boolean speakerMute;
    public volatile boolean externalAudioRecordEnabled;
    public volatile boolean released;
    public volatile int inputSampleRate;
    public volatile int inputChannels = 1;

    public volatile AudioSourceCallback microphoneAudioSourceCallback;
    public volatile AudioSourceCallback audioSourceCallback;
    public volatile AudioDataCallback playDataCallback;
    public volatile AudioRecordEventListener audioRecordEventListener;
    public volatile AudioTrackEventListener audioTrackEventListener;
    public final AudioRecordErrorCallback audioRecordErrorCallback;
    public final AudioTrackErrorCallback audioTrackErrorCallback;

    /** Timestamps of the fed frames, advanced by each frame's duration. */
    private long recordTimeUs;
    private long playoutTimeUs;

    private JavaAudioDeviceModule(Builder builder) {
        settings = builder;
        useCommunicationMode = builder.useCommunicationMode;
        inputSampleRate = builder.inputSampleRate;
        audioRecordEventListener = builder.audioRecordEventListener;
        audioTrackEventListener = builder.audioTrackEventListener;
        audioRecordErrorCallback = builder.audioRecordErrorCallback;
        audioTrackErrorCallback = builder.audioTrackErrorCallback;
    }

    public void enableExternalAudioRecord(boolean enable) {
        externalAudioRecordEnabled = enable;
    }

    public void setMicrophoneAudioSourceCallback(AudioSourceCallback callback) {
        microphoneAudioSourceCallback = callback;
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
        audioSourceCallback = callback;
    }

    public void setPlayDataCallback(AudioDataCallback callback) {
        playDataCallback = callback;
    }

    public void setAudioTrackEventListener(AudioTrackEventListener listener) {
        audioTrackEventListener = listener;
    }

    public void setAudioRecordEventListener(AudioRecordEventListener listener) {
        audioRecordEventListener = listener;
    }

    public void release() {
        released = true;
    }

    public void setInputAudioParams(int sampleRate, int channels) {
        inputSampleRate = sampleRate;
        inputChannels = channels;
    }

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public void setUseCommunicationMode(boolean useCommunicationMode) {
        this.useCommunicationMode = useCommunicationMode;
    }

    public boolean isUseInputStereo() {
        return inputChannels == 2;
    }

    public int getInputSamplerate() {
        return inputSampleRate;
    }

    /** Bytes per recorded sample. */
    public int getAudioFormat() {
        return BYTES_PER_SAMPLE;
    }

    /**
     * Delivers one recorded frame as the device would: first to the microphone callback, which
     * may change the buffer in place (gain), then to the audio source callback, each reading from
     * position 0. Does nothing once released.
     */
    public void feedRecordedFrame(ByteBuffer frame, int length) {
        if (released) {
            return;
        }
        long timeUs = recordTimeUs;
        recordTimeUs += durationUs(length, BYTES_PER_SAMPLE * 8, inputSampleRate, inputChannels);
        AudioSourceCallback microphone = microphoneAudioSourceCallback;
        if (microphone != null) {
            frame.rewind();
            microphone.onAudioSourceAvailable(frame, length, timeUs);
        }
        AudioSourceCallback source = audioSourceCallback;
        if (source != null) {
            frame.rewind();
            source.onAudioSourceAvailable(frame, length, timeUs);
        }
    }

    /**
     * Delivers one frame being played out, with its format, to the play data callback. Does
     * nothing once released.
     */
    public void feedPlayoutFrame(ByteBuffer frame, int length, int bitsPerSample, int sampleRate, int channels) {
        AudioDataCallback callback = playDataCallback;
        if (released || callback == null) {
            return;
        }
        long timeUs = playoutTimeUs;
        playoutTimeUs += durationUs(length, bitsPerSample, sampleRate, channels);
        frame.rewind();
        callback.onAudioDataAvailable(frame, length, bitsPerSample, sampleRate, channels, timeUs);
    }

    private static long durationUs(int length, int bitsPerSample, int sampleRate, int channels) {
        long frameBytes = (long) bitsPerSample / 8 * channels;
        if (frameBytes <= 0 || sampleRate <= 0) {
            return 0;
        }
        return length / frameBytes * 1_000_000L / sampleRate;
    }

    /** The recorder was initialized. */
    public void raiseRecordInit() {
        AudioRecordEventListener listener = audioRecordEventListener;
        if (listener != null) {
            listener.onWebRtcAudioRecordInitDone();
        }
    }

    /** The recorder was released. */
    public void raiseRecordReleased() {
        AudioRecordEventListener listener = audioRecordEventListener;
        if (listener != null) {
            listener.onWebRtcAudioRecordReleased();
        }
    }

    /** The player was initialized. */
    public void raiseTrackInit() {
        AudioTrackEventListener listener = audioTrackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackInitDone();
        }
    }

    /** The player was released. */
    public void raiseTrackReleased() {
        AudioTrackEventListener listener = audioTrackEventListener;
        if (listener != null) {
            listener.onWebRtcAudioTrackReleased();
        }
    }

    public void raiseRecordInitError(String message) {
        if (audioRecordErrorCallback != null) {
            audioRecordErrorCallback.onWebRtcAudioRecordInitError(message);
        }
    }

    public void raiseRecordStartError(AudioRecordStartErrorCode code, String message) {
        if (audioRecordErrorCallback != null) {
            audioRecordErrorCallback.onWebRtcAudioRecordStartError(code, message);
        }
    }

    public void raiseRecordError(String message) {
        if (audioRecordErrorCallback != null) {
            audioRecordErrorCallback.onWebRtcAudioRecordError(message);
        }
    }
}
