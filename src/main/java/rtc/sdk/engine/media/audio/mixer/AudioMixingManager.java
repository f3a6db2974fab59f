/*
 * Mixes a decoded audio file into captured microphone frames. Start, stop, pause, resume and
 * release are posted to one handler thread and run in call order, while capture frames arrive in
 * onAudioFrameAvailable; both sides share the decoder, resampler, mixer and buffers under this
 * object's monitor. A start first posts a stop, then registers with the host, opens the file and
 * builds the resampler, player and output buffer. Each frame then pulls decoded, resampled music
 * into outputBuffer until one frame's worth is ready, mixes it into the capture buffer in place
 * and keeps the leftover for the next frame.
 */
package rtc.sdk.engine.media.audio.mixer;

import rtc.sdk.engine.media.mixing.AudioMixingBase;
import rtc.sdk.engine.media.mixing.AudioMixingListener;
import rtc.sdk.engine.media.util.FeatureSwitch;
import app.rtc.sdk.core.util.Logger;
import rtc.sdk.engine.media.util.PcmPlayer;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioTransformer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * While a session runs, this instance is a frame listener on the host, so every captured frame
 * passes through onAudioFrameAvailable; frameListener receives each frame only after music has
 * been mixed in.
 */
public class AudioMixingManager extends AudioMixingBase implements QNAudioFrameListener {
    /**
     * Read once when the class loads; when false, startMixing logs and returns without posting
     * anything.
     */
    public static final boolean available = FeatureSwitch.getInstance().isAudioMixEnabled();
    public QNAudioFormat audioFormat;
    /**
     * Gates the frame callback: set true only when startMixing finishes setup without error,
     * cleared by pause and stop, set again by resume.
     */
    public volatile boolean mixing = false;
    /**
     * Set by the frame callback once the decoder has no more data and no further loop applies;
     * that same callback then posts stopMixing(true).
     */
    public volatile boolean reachedEnd = false;
    public AudioMixingListener listener;
    public AudioFrameSource host;
    public QNAudioFrameListener frameListener;
    public PcmPlayer pcmPlayer;
    /**
     * Byte rates of the decoded file's PCM and of the capture format; their ratio converts byte
     * counts between the two in toRecordPosition.
     */
    public int decodeBytesPerSecond;
    public int recordBytesPerSecond;
    /**
     * When true the player renders the mixed capture frames at monitorVolume; when false it
     * renders the resampled music at playVolume.
     */
    public volatile boolean micProcessing = false;
    /**
     * Resampled music waiting to be mixed: position marks the next unmixed byte and limit the end
     * of valid data, so remaining() is the amount ready.
     */
    public ByteBuffer outputBuffer;
    public ByteBuffer decodeBuffer;
    public AudioFileDecoder decoder;
    public RTCAudioMixer mixer;
    public RTCAudioTransformer resampler;
    /**
     * The setters accept volumes only from 0 to 1 inclusive; out-of-range values are logged and
     * ignored.
     */
    public volatile float micVolume = 1.0f;
    public volatile float playVolume = 1.0f;
    public volatile float musicVolume = 1.0f;
    public volatile float monitorVolume = 1.0f;
    public Handler handler;
    /**
     * Native handles returned by init and passed back on every call and to destroy; a resampler
     * handle of -1 means its init failed.
     */
    public long mixerHandle = 0L;
    public long resamplerHandle = 0L;
    /**
     * loopCount is how many times the file plays in total, with -1 meaning without end; loopsDone
     * counts the file ends reached.
     */
    public int loopCount = 0;
    public int loopsDone = 0;
    /**
     * Goes from PREPARING to PLAYING on the first decoded chunk; stopMixing reports a stop or
     * completion only when leaving a state other than INVALID or STOPPED.
     */
    public MixState state = MixState.INVALID;

    private enum MixState {
        INVALID,
        PREPARING,
        PLAYING,
        PAUSED,
        RESUMED,
        STOPPED,
        ERROR
    }

    public AudioMixingManager(QNAudioFormat audioFormat, AudioFrameSource host) {
        this.audioFormat = audioFormat;
        this.host = host;

        // 用于文件解析的线程
        HandlerThread thread = new HandlerThread("RTCAudioMixingManager");
        // Started here so every later handler.post runs on this one thread in posting order;
        // release quits its looper.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void stop() {
        stopMixing(false);
    }

    public void startMixing(final String path, final int loopCnt) {
        if (!available) {
            Logger.error("RTCAudioMixingManager", "audio mix module is not available !!!");
            return;
        }

        // Posted ahead of the start task, so the previous session is torn down, and its listener
        // told it stopped, before the new one is set up.
        stop();
        handler.post(() -> {
            // Registered before setup, but frames are ignored until mixing is set true at the end
            // of this task.
            register();
            synchronized (this) {
                loopCount = loopCnt;
                reachedEnd = false;
                state = MixState.PREPARING;
                if (listener != null) {
                    listener.onPreparing();
                }
                if (decoder == null) {
                    decoder = new AudioFileDecoder();
                    if (listener != null) {
                        decoder.setListener(listener);
                    }
                }
                if (mixer == null) {
                    mixer = new RTCAudioMixer();
                }
                // A fresh native mixer handle per start; the stop posted just before destroyed the
                // previous one and cleared the field.
                mixerHandle = mixer.init(2048);
                try {
                    // A false return leaves the state ERROR without calling the listener, unlike
                    // the failure branches below.
                    if (decoder.open(path)) {
                        MediaFormat mediaFormat = decoder.getFormat();
                        if (resampler == null) {
                            resampler = new RTCAudioTransformer();
                        }
                        if (mediaFormat != null) {
                            // 解码和收集音频输入的格式
                            int decodeSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            int decodeChannelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            int bitsPerSample = audioFormat.getBitsPerSample();
                            // Example: a 44100 Hz stereo file with 16-bit capture gives 44100*2*2
                            // = 176400 bytes per second; the sample width comes from the capture
                            // format for both rates.
                            decodeBytesPerSecond = decodeSampleRate * decodeChannelCount * (bitsPerSample / 8);

                            int recordSampleRate = audioFormat.getSampleRate();
                            int recordChannelCount = audioFormat.getChannels();
                            // Example: 48000 Hz mono at 16 bits gives 48000*1*2 = 96000 bytes per
                            // second.
                            recordBytesPerSecond = recordSampleRate * recordChannelCount * (bitsPerSample / 8);

                            // 初始化重采样
                            resamplerHandle = resampler.init(decodeSampleRate, decodeChannelCount, bitsPerSample,
                                    recordSampleRate, recordChannelCount, bitsPerSample);
                            Logger.info("RTCAudioMixingManager", "decodeSampleRate: " + decodeSampleRate
                                    + " decodeChannelCount: " + decodeChannelCount
                                    + " recordSampleRate: " + recordSampleRate
                                    + " recordChannelCount: " + recordChannelCount
                            );

                            pcmPlayer = new PcmPlayer();
                            // The player uses 16-bit PCM at the capture rate and channel layout,
                            // as it plays resampled music or mixed capture frames; if init fails
                            // it is kept but not started.
                            if (pcmPlayer.init(recordSampleRate, recordChannelCount == 1 ?
                                    AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) {
                                pcmPlayer.start();
                                // Starts at the volume matching the current mode, the same choice
                                // setMicProcessing makes.
                                if (micProcessing) {
                                    pcmPlayer.setVolume(monitorVolume);
                                } else {
                                    pcmPlayer.setVolume(playVolume);
                                }
                            }

                        }
                        // Error 22001 goes both to the listener and out as a platform event, and
                        // mixing stays off.
                        if (resamplerHandle == -1) {
                            mixing = false;
                            state = MixState.ERROR;
                            if (listener != null) {
                                listener.onError(22001);
                            }
                            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(22001, "Resampler init failed"));
                            return;
                        }
                        // 收集的音频帧的大小，同步音频帧回调的大小
                        int recordBufferSize = toRecordPosition(decoder.getFrameSize());
                        // Whole resampled frames covering at least 2048 bytes, doubled to hold
                        // leftovers: 2229 gives 2229*1*2 = 4458, and 1000 gives 1000*3*2 = 6000.
                        int capacity = recordBufferSize * (int) Math.ceil(2048.0 / recordBufferSize) * 2;
                        outputBuffer = ByteBuffer.allocateDirect(capacity);
                        // Limit 0 marks the buffer empty; the frame callback appends by raising
                        // the limit.
                        outputBuffer.limit(0);
                        Logger.debug("RTCAudioMixingManager", "ResampledFrames cap:" + outputBuffer.capacity());

                        // 上面都没错，说明解析、init 正常
                        mixing = true;
                    } else {
                        mixing = false;
                        state = MixState.ERROR;
                    }
                } catch (IOException e) {
                    // An IOException from open is reported as 22003, through the listener and a
                    // platform event like the resampler failure.
                    Logger.error("RTCAudioMixingManager", "io exception when set file path.");
                    state = MixState.ERROR;
                    if (listener != null) {
                        listener.onError(22003);
                    }
                    QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, new PlatformEvent.EventSDKError(
                            22003, "IO exception when set file path"));
                    mixing = false;
                }
            }
        });
    }

    public void stopMixing(final boolean completed) {
        handler.post(() -> {
            // Repeated stops do nothing, so no second callback is sent.
            if (state == MixState.STOPPED) {
                return;
            }

            AudioFileDecoder currentDecoder = decoder;
            if (currentDecoder != null) {
                // Cancelled before taking the monitor, which the frame callback holds while it
                // reads from this decoder.
                currentDecoder.cancel();
            }
            // Once removed, the host stops delivering frames here; a callback that gets past the
            // unlocked check finds the cleared fields under the lock and returns.
            unregister();
            synchronized (this) {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                if (resampler != null) {
                    resampler.destroy(resamplerHandle);
                    resampler = null;
                }
                if (mixer != null) {
                    mixer.destroy(mixerHandle);
                    mixer = null;
                }
                if (outputBuffer != null) {
                    outputBuffer.clear();
                    outputBuffer = null;
                }
                if (decodeBuffer != null) {
                    decodeBuffer.clear();
                    decodeBuffer = null;
                }
                if (pcmPlayer != null) {
                    pcmPlayer.release();
                    pcmPlayer = null;
                }
                loopsDone = 0;
                loopCount = 0;
                mixing = false;
                // A manager that never started (INVALID) sends nothing; completed separates the
                // end of the file from an explicit stop.
                if (listener != null && (state != MixState.INVALID && state != MixState.STOPPED)) {
                    if (completed) {
                        listener.onCompleted();
                    } else {
                        listener.onStopped();
                    }
                }

                state = MixState.STOPPED;
            }
        });
    }

    public void pause() {
        handler.post(() -> {
            synchronized (this) {
                // Only a running mix can be paused; with mixing false the frame callback leaves
                // capture frames unmixed.
                if (!mixing) {
                    Logger.warn("RTCAudioMixingManager", "Audio mixing is not started!");
                    return;
                }
                mixing = false;
                state = MixState.PAUSED;
                if (listener != null) {
                    listener.onPaused();
                }
            }
        });
    }

    public void resume() {
        handler.post(() -> {
            synchronized (this) {
                // Only a pause can be resumed; a mix that ended or failed needs startMixing again.
                if (state != MixState.PAUSED) {
                    Logger.warn("RTCAudioMixingManager", "Audio mixing is not paused!");
                    return;
                }
                // Mixing continues from the leftover outputBuffer contents and the decoder's
                // current position, both untouched by pause.
                mixing = true;
                state = MixState.RESUMED;
                if (listener != null) {
                    listener.onResumed();
                }
            }
        });
    }

    public void release() {
        handler.post(() -> {
            // Posted so tasks queued earlier still run before the looper quits; handler is null
            // afterwards.
            handler.getLooper().quit();
            handler = null;
        });
    }

    public void setVolumes(float micVolume, float musicVolume) {
        // Each volume is checked on its own, so a valid one is applied even when the other is
        // rejected.
        if (micVolume < 0.0f || micVolume > 1.0f) {
            Logger.error("RTCAudioMixingManager", "Invalid microphone mixing volume : " + micVolume);
        } else {
            this.micVolume = micVolume;
        }

        if (musicVolume < 0.0f || musicVolume > 1.0f) {
            Logger.error("RTCAudioMixingManager", "Invalid music mixing volume : " + musicVolume);
        } else {
            this.musicVolume = musicVolume;
        }
    }

    public void setPlayVolume(float volume) {
        if (volume < 0.0f || volume > 1.0f) {
            Logger.error("RTCAudioMixingManager", "Invalid playing volume : " + volume);
        } else {
            playVolume = volume;
            // In monitor mode the player stays at monitorVolume, so the new value only takes
            // effect after setMicProcessing(false).
            if (!micProcessing && pcmPlayer != null) {
                pcmPlayer.setVolume(playVolume);
            }
        }
    }

    public long getDuration() {
        // Returns 0 when no decoder exists, e.g. before the start task ran or after a stop.
        if (decoder != null) {
            return decoder.getDuration();
        } else {
            return 0;
        }
    }

    public long getPosition() {
        if (decoder != null) {
            return decoder.getPosition();
        } else {
            return 0;
        }
    }

    public void seek(long position) {
        // Ignored without a decoder; otherwise the next frame callback reads from the new
        // position.
        if (decoder != null) {
            decoder.seekTo(position);
        }
    }

    public void setListener(AudioMixingListener listener) {
        this.listener = listener;
        // Also updates an open decoder; startMixing hands the listener to each newly created
        // decoder.
        if (decoder != null) {
            decoder.setListener(listener);
        }
    }

    public void setMicProcessing(boolean micProcessing) {
        // Switches what the player renders and resets its volume to monitorVolume or playVolume to
        // match.
        this.micProcessing = micProcessing;
        if (micProcessing && pcmPlayer != null) {
            pcmPlayer.setVolume(monitorVolume);
        }
        if (!micProcessing && pcmPlayer != null) {
            pcmPlayer.setVolume(playVolume);
        }
    }

    public void register() {
        host.addAudioFrameListener(this);
    }

    public void unregister() {
        host.removeAudioFrameListener(this);
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer buffer, int size, int sampleRate, int channels, int bits) {
        // Unlocked fast path for the idle case; the test is repeated under the lock because
        // stopMixing may clear these fields in between.
        if (decoder == null || mixer == null || resampler == null || !mixing) {
            return;
        }

        synchronized (this) {
            if (decoder == null || mixer == null || resampler == null || !mixing) {
                return;
            }

            // 1. 每次收集指定大小的音频帧
            // 2. 循环播放处理，如果播放完跳转到开始进行读取和解码
            while (outputBuffer.remaining() < size) {
                // Each pass appends one resampled chunk or the silence fill, until at least size
                // unmixed bytes are ready.
                if (decoder == null) {
                    return;
                }
                ByteBuffer decodedFrame = decoder.readFrame();
                // At a file end: with loopCount 2 the first end makes loopsDone 1 and rewinds, the
                // second makes it 2 and falls through to silence; loopCount 0 or 1 ends at the
                // first.
                if (decodedFrame == null) {
                    // 播放结束，循环播放时需要重置位置
                    loopsDone++;
                    if (loopsDone < loopCount || loopCount == -1) {
                        decoder.seekTo(0);
                        decodedFrame = decoder.readFrame();
                    }
                }
                int consumedBytes;
                if (decodedFrame != null) {
                    // The first decoded chunk moves PREPARING or RESUMED to PLAYING.
                    state = MixState.PLAYING;
                    int decodedSize = decodedFrame.remaining();
                    // The decode buffer only grows, so it is reused while the decoded chunks stay
                    // the same size or smaller.
                    if (decodeBuffer == null || decodeBuffer.capacity() < decodedSize) {
                        decodeBuffer = ByteBuffer.allocateDirect(decodedSize);
                    } else {
                        // 目的是重新使用缓冲区
                        decodeBuffer.clear();
                    }
                    decodeBuffer.put(decodedFrame);
                    // Flip makes the decoded bytes readable from position 0 for the resampler.
                    decodeBuffer.flip();
                    // 重新采样，以及重新记录 outputBuffer 的消费有效位置
                    consumedBytes = resampler.resample(resamplerHandle,
                            decodeBuffer, decodeBuffer.position(), decodedSize,
                            outputBuffer, outputBuffer.limit());

                    // 非耳返模式下播放重采样后的音乐
                    if (!micProcessing && pcmPlayer != null) {
                        // Written before the limit is raised, so the player gets exactly the bytes
                        // the resampler just appended after the old limit.
                        pcmPlayer.write(outputBuffer.array(), outputBuffer.arrayOffset() + outputBuffer.limit(), consumedBytes);
                    }

                    // The decoder moves on only after this chunk has been copied and resampled.
                    decoder.advance();
                } else {
                    // reachedEnd makes this callback post a completing stop after the frame is
                    // mixed.
                    reachedEnd = true;
                    // 没有更多数据，直接补足所需大小
                    consumedBytes = size - outputBuffer.limit();
                    // The filled bytes are zeroed, so silence follows the music's end.
                    ByteBuffer silence = outputBuffer.duplicate();
                    // Zeroes from the current limit up to size; with position 0 this makes
                    // remaining equal size and ends the loop, e.g. limit 500 and size 2048 adds
                    // 1548 zero bytes.
                    silence.limit(size);
                    for (int i = outputBuffer.limit(); i < size; i++) {
                        silence.put(i, (byte) 0);
                    }
                }
                // 当前播放有效位置更新
                outputBuffer.limit(outputBuffer.limit() + consumedBytes);
            }

            if (mixer != null) {
                // Mixes size bytes of capture at micVolume with the next size bytes of music at
                // musicVolume as 16-bit samples, writing the result back into the capture buffer
                // in place.
                mixer.mix(mixerHandle,
                        buffer, buffer.position(), micVolume,
                        outputBuffer, outputBuffer.position(), musicVolume,
                        buffer, buffer.position(), 16, size);
                // Bytes left after this frame, e.g. 4458 ready and 2048 used leaves 2410.
                int remainingSize = outputBuffer.remaining() - size;
                // After clear the position is 0, so the copy source starts size bytes into the
                // backing array and the leftover moves to the front.
                outputBuffer.clear();
                // 置空重新收集
                if (remainingSize > 0) {
                    // 保留本次未用完的数据
                    outputBuffer.put(outputBuffer.array(),
                            outputBuffer.arrayOffset() + outputBuffer.position() + size,
                            remainingSize);
                }
                // Flip sets the limit to the kept byte count and the position to 0, the layout the
                // fill loop expects.
                outputBuffer.flip();

                // Downstream listeners get the frame with the music already mixed in.
                if (frameListener != null) {
                    frameListener.onAudioFrameAvailable(buffer, size, sampleRate, channels, bits);
                }
            }

            // 音频采集耳返处理
            if (micProcessing && pcmPlayer != null) {
                // In monitor mode the mixed capture frame is played locally.
                pcmPlayer.write(buffer.array(), buffer.arrayOffset() + buffer.position(), size);
            }

            if (reachedEnd) {
                // stopMixing only posts a task, so the stop runs on the handler thread after this
                // callback releases the lock.
                stopMixing(true);
            }
        }
    }

    /**
     * Scales a byte count from the decoded format to the capture format by the ratio of byte
     * rates; the cast truncates toward zero.
     */
    public final int toRecordPosition(int position) {
        return (int) (1.0 * position / decodeBytesPerSecond * recordBytesPerSecond);
    }

}
