/*
 * Stand-in for the native methods of QNMediaRecorder (library qndroid_rtc): the engine's recorder,
 * a plain one. It encodes nothing: starting creates the output file, the recorded time runs on the
 * main looper's clock, and the listener the wrapper registered natively hears the state and, each
 * second and at the stop, the file's record info.
 */
package rtcengine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNMediaRecordInfo;
import com.qiniu.droid.rtc.QNMediaRecorder;
import com.qiniu.droid.rtc.QNMediaRecorderConfig;
import com.qiniu.droid.rtc.QNMediaRecorderListener;
import com.qiniu.droid.rtc.QNMediaRecorderState;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each handle maps through Engine to a Recorder; a start deletes and recreates the file at the
 * config path, stamps the start time and posts a main-looper ticker that reports info every
 * INFO_INTERVAL_MS, and a stop removes that ticker, reports once more and sets STOPPED. Only
 * RECORDING refuses a start, so a stopped recorder can record again into a new file.
 */
@Implements(value = QNMediaRecorder.class, isInAndroidSdk = false)
public class ShadowQNMediaRecorder {

    /** Error codes of this engine: a config without a file path; a file it cannot create; a call the state refuses. */
    public static final int ERROR_INVALID_CONFIG = 21010;
    public static final int ERROR_OPEN_FILE = 21011;
    public static final int ERROR_INVALID_STATE = 21012;
    /** How often a recording reports its info, in ms. */
    public static final long INFO_INTERVAL_MS = 1000;

    /**
     * One native recorder.
     */
    public static final class Recorder {
        public QNMediaRecorderListener listener;
        public QNMediaRecorderState state = QNMediaRecorderState.IDLE;
        public File file;
        private long startedAt;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                report();
                handler.postDelayed(this, INFO_INTERVAL_MS);
            }
        };

        void report() {
            QNMediaRecorderListener current = listener;
            if (current != null) {
                current.onRecordInfoUpdated(new QNMediaRecordInfo(file.getPath(),
                        SystemClock.uptimeMillis() - startedAt, file.length()));
            }
        }

        void setState(QNMediaRecorderState newState) {
            state = newState;
            QNMediaRecorderListener current = listener;
            if (current != null) {
                current.onRecordStateChanged(newState, 0);
            }
        }
    }

    @Implementation
    protected static long nativeSetMediaRecorderListener(long handle, QNMediaRecorderListener listener) {
        Recorder recorder = Engine.object(handle);
        if (recorder == null) {
            return 0;
        }
        recorder.listener = listener;
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnSetMediaRecorderListener(long handle, long listener) {
        Recorder recorder = Engine.object(handle);
        Object registered = Engine.objects.remove(listener);
        if (recorder != null && registered != null && recorder.listener == registered) {
            recorder.listener = null;
        }
    }

    @Implementation
    protected static synchronized int nativeStartRecording(long handle, QNMediaRecorderConfig config) {
        Recorder recorder = Engine.object(handle);
        if (recorder == null || recorder.state == QNMediaRecorderState.RECORDING) {
            return ERROR_INVALID_STATE;
        }
        if (config == null || TextUtils.isEmpty(config.getFilePath())) {
            return ERROR_INVALID_CONFIG;
        }
        File file = new File(config.getFilePath());
        try {
            file.delete();
            if (!file.createNewFile()) {
                return ERROR_OPEN_FILE;
            }
        } catch (IOException e) {
            return ERROR_OPEN_FILE;
        }
        recorder.file = file;
        recorder.startedAt = SystemClock.uptimeMillis();
        recorder.setState(QNMediaRecorderState.RECORDING);
        recorder.handler.postDelayed(recorder.ticker, INFO_INTERVAL_MS);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeStopRecording(long handle) {
        Recorder recorder = Engine.object(handle);
        if (recorder == null || recorder.state != QNMediaRecorderState.RECORDING) {
            return ERROR_INVALID_STATE;
        }
        recorder.handler.removeCallbacks(recorder.ticker);
        recorder.report();
        recorder.setState(QNMediaRecorderState.STOPPED);
        return 0;
    }

    @Implementation
    protected static synchronized void nativeDestroy(long handle) {
        Recorder recorder = Engine.object(handle);
        if (recorder != null) {
            recorder.handler.removeCallbacks(recorder.ticker);
            Engine.objects.remove(handle);
        }
    }
}
