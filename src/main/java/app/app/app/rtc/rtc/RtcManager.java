/*
 * Keeps one process-wide RTCManager in a static field and routes the SDK's static calls through
 * it. init builds the manager, reports base and platform info to the native engine, attaches the
 * listener, initializes the manager, and only then publishes it. deinit releases every registered
 * render view and then destroys the manager. Most track, mixer, client and player factories, and
 * the audio routing calls, read the field through getManager and return null or do nothing when it
 * is unset, while the log calls go straight to the file log helper or native code. init and deinit
 * share the class lock, and the view list has its own lock.
 */
package app.app.app.rtc.rtc;

import app.rtc.manager.RTCManager;
import app.rtc.sdk.core.util.Logger;
import rtc.sdk.engine.media.audio.mixer.AudioMixingManager;
import rtcsdk.internal.core.common.app.ContextHolder;

import android.content.Context;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNCDNStreamingClient;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMediaPlayer;
import com.qiniu.droid.rtc.QNMediaRecorder;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.util.ArrayList;
import java.util.List;

import org.qnwebrtc.EglBase;

/**
 * Static entry of the SDK internals: holds the one RTCManager that init creates and deinit
 * destroys, and forwards QNRTC's calls to it. Until init (and after deinit) the calls that need the
 * manager log a warning and return null.
 */
public class RtcManager {

    private static final String TAG = "RtcManager";

    /**
     * Written only inside the synchronized init and deinit but read elsewhere without that lock;
     * each reader copies it into a local once, so its null check and its call see the same object.
     */
    public static RTCManager sManager;
    /**
     * Views inited with the render context; deinit releases them with the context.
     */
    public static final List<QNRenderView> sRenderViews = new ArrayList<>();

    public static synchronized void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        // A second init replaces the manager: the old one and its render views are torn down
        // first, and deinit can run here because the class lock is reentrant.
        if (sManager != null) {
            deinit();
        }
        // Stores the application context rather than the one passed in, which may be an Activity.
        ContextHolder.setContext(context.getApplicationContext());
        QNFileLogHelper.getInstance().init(context);
        // The manager loads the native library, so the engine can take events from here on; the
        // base and platform info come first, before the network type that initialize reports.
        RTCManager manager = new RTCManager(context, setting != null ? setting : new QNRTCSetting());
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.PlatInfo, new PlatformEvent.EventPlatformInfoForConfig());
        // The listener is attached before initialize, so it is already in place while initialize
        // runs.
        manager.setEventListener(listener);
        manager.initialize(new RTCSdkConfig());
        // Published last, so getManager never returns a manager that has not been initialized; if
        // a step above throws, sManager stays null because any earlier manager was already
        // deinit'ed.
        sManager = manager;
    }

    public static synchronized void deinit() {
        if (sManager == null) {
            return;
        }
        // Views are released before the manager is destroyed, while the render context they were
        // inited with still exists.
        synchronized (sRenderViews) {
            for (QNRenderView view : sRenderViews) {
                if (view instanceof QNSurfaceView) {
                    ((QNSurfaceView) view).release();
                } else if (view instanceof QNTextureView) {
                    ((QNTextureView) view).release();
                }
            }
            // Cleared so that the next init starts with no views; views must register again to be
            // released by a later deinit.
            sRenderViews.clear();
        }
        sManager.destroy();
        sManager = null;
    }

    public static RTCManager getManager() {
        RTCManager manager = sManager;
        if (manager == null) {
            // Only warns, so every caller must handle the null itself.
            Logger.warn(TAG, "QNRTC is not initialized, call QNRTC.init first");
        }
        return manager;
    }

    public static EglBase.Context getRenderContext() {
        RTCManager manager = getManager();
        return manager != null ? manager.getEglBaseContext() : null;
    }

    /**
     * Null and duplicate views are ignored, so a view registered twice is released only once.
     */
    public static void registerRenderView(QNRenderView renderView) {
        synchronized (sRenderViews) {
            if (renderView != null && !sRenderViews.contains(renderView)) {
                sRenderViews.add(renderView);
            }
        }
    }

    public static AudioMixingManager getAudioMixingManager() {
        RTCManager manager = getManager();
        return manager != null ? manager.getEngine() : null;
    }

    /**
     * Reads the field directly instead of calling getManager, so a track destroyed after deinit is
     * skipped without logging a warning.
     */
    public static void onLocalTrackDestroyed(QNLocalTrack localTrack) {
        RTCManager manager = sManager;
        if (manager != null) {
            manager.removeLocalTrack(localTrack);
        }
    }

    /**
     * Goes straight to QNRTCNative rather than the manager, so it is not gated on init.
     */
    public static void setLogConfig(QNLogConfig logConfig) {
        QNRTCNative.setLogConfig(logConfig);
    }

    /**
     * getManager serves only as an init check here; the client wraps a handle created by
     * QNRTCNative, not by the manager. createCDNStreamingClient, createMediaPlayer and
     * createMediaRecorder follow the same pattern.
     */
    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        if (getManager() == null) {
            return null;
        }
        return new QNRTCClient(QNRTCNative.createClient(config, listener));
    }

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        RTCManager manager = getManager();
        return manager != null ? manager.createCameraVideoTrack(config) : null;
    }

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        RTCManager manager = getManager();
        return manager != null ? manager.createScreenVideoTrack(config) : null;
    }

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        RTCManager manager = getManager();
        return manager != null ? manager.createCustomVideoTrack(config) : null;
    }

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        RTCManager manager = getManager();
        return manager != null ? manager.createMicrophoneAudioTrack(config) : null;
    }

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        RTCManager manager = getManager();
        return manager != null ? manager.createCustomAudioTrack(config) : null;
    }

    public static QNCDNStreamingClient createCDNStreamingClient() {
        if (getManager() == null) {
            return null;
        }
        return new QNCDNStreamingClient(QNRTCNative.createCDNStreamingClient());
    }

    public static void setAudioRouteToSpeakerphone(boolean routeToSpeakerphone) {
        RTCManager manager = getManager();
        if (manager != null) {
            manager.setSpeakerphoneOn(routeToSpeakerphone);
        }
    }

    public static void setSpeakerphoneMuted(boolean mute) {
        RTCManager manager = getManager();
        if (manager != null) {
            manager.setAudioMuted(mute);
        }
    }

    public static void setAudioScene(QNAudioScene scene) {
        RTCManager manager = getManager();
        if (manager != null) {
            manager.setAudioScene(scene);
        }
    }

    /**
     * A null log id uploads every log file; each file's outcome reaches the callback.
     */
    public static void uploadLog(String logId, QNUploadLogResultCallback callback) {
        QNFileLogHelper helper = QNFileLogHelper.getInstance();
        List<String> logFiles = new ArrayList<>();
        // A given id is passed to the helper as the file path itself, so only that one file is
        // reported.
        if (logId != null) {
            logFiles.add(logId);
        } else if (helper.getLogFiles() != null) {
            logFiles.addAll(helper.getLogFiles());
        }
        // One callback serves every file, and each result carries that file's relative path so the
        // caller can tell the files apart; with a null callback the results are dropped.
        QNFileLogHelper.LogReportCallback reportCallback = new QNFileLogHelper.LogReportCallback() {
            @Override
            public void onReportError(String relativePath, String message) {
                if (callback != null) {
                    callback.onUploadError(relativePath, message);
                }
            }

            @Override
            public void onReportSuccess(String relativePath) {
                if (callback != null) {
                    callback.onUploadSuccess(relativePath);
                }
            }
        };
        for (String logFile : logFiles) {
            helper.reportLogFile(logFile, reportCallback);
        }
    }

    public static QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        RTCManager manager = getManager();
        return manager != null ? manager.createAudioEffectMixer(listener) : null;
    }

    public static QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        RTCManager manager = getManager();
        return manager != null ? manager.createAudioSourceMixer(listener) : null;
    }

    public static QNAudioMusicMixer createAudioMusicMixer(String url, QNAudioMusicMixerListener listener) {
        RTCManager manager = getManager();
        return manager != null ? manager.createAudioMusicMixer(url, listener) : null;
    }

    public static QNMediaPlayer createMediaPlayer() {
        if (getManager() == null) {
            return null;
        }
        return new QNMediaPlayer(QNRTCNative.createMediaPlayer());
    }

    public static QNMediaRecorder createMediaRecorder() {
        if (getManager() == null) {
            return null;
        }
        return new QNMediaRecorder(QNRTCNative.createMediaRecorder());
    }

    /**
     * Keeps the file name prefix set earlier.
     */
    public static void setLogFileEnabled(boolean enable) {
        QNFileLogHelper helper = QNFileLogHelper.getInstance();
        helper.setLogFileEnabled(enable, helper.mUserPathPrefix);
    }

    public static void setLogFileMaxCount(int maxCount) {
        QNFileLogHelper.getInstance().setLogFileMaxCount(maxCount);
    }

    /**
     * Sets a new prefix, which the one-argument overload then keeps on later calls.
     */
    public static void setLogFileEnabled(boolean enable, String prefix) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enable, prefix);
    }
}
