/*
 * Static entry point for the RTC SDK: each public method ends in a call to RtcManager, which does
 * the real work. Overloads without a config or setting build a default one, or pass null, and
 * forward to the full overload, so both paths reach RtcManager through a single call. The
 * audio-route, speaker-mute, audio-scene and deprecated log-file setters also build a small JSON
 * object of their arguments. They send it to QNRTCNative.reportPlatformEvent as an APIFired event
 * after the RtcManager call. The factory, init, deinit and upload methods report nothing.
 */
package com.qiniu.droid.rtc;

import app.app.app.rtc.rtc.RtcManager;
import app.rtc.sdk.core.util.JsonUtils;
import app.rtc.sdk.core.util.Logger;

import android.content.Context;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;

/**
 * Has only static methods and one constant, so it keeps no state of its own between calls.
 */
public class QNRTC {
    /**
     * Used as the log tag when setAudioScene receives a null scene.
     */
    public static final String TAG = "QNRTC";

    public static void init(Context context, QNRTCEventListener rtcEventListener) {
        // Passes a null setting so that this overload and the three-argument one share a single
        // RtcManager.init call.
        init(context, null, rtcEventListener);
    }

    public static void init(Context context, QNRTCSetting qnrtcSetting, QNRTCEventListener rtcEventListener) {
        RtcManager.init(context, qnrtcSetting, rtcEventListener);
    }

    public static void deinit() {
        RtcManager.deinit();
    }
    
    public static void setLogConfig(QNLogConfig logConfig) {
        RtcManager.setLogConfig(logConfig);
    }
    
    public static QNRTCClient createClient(QNClientEventListener clientEventListener) {
        // Default client config uses RTC mode with the broadcaster role.
        return createClient(new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER), clientEventListener);
    }

    public static QNRTCClient createClient(QNRTCClientConfig clientConfig, QNClientEventListener clientEventListener) {
        return RtcManager.createClient(clientConfig, clientEventListener);
    }

    public static QNCameraVideoTrack createCameraVideoTrack() {
        // A default-constructed config is used here, and the screen, custom video, microphone and
        // custom audio overloads below follow the same pattern.
        return createCameraVideoTrack(new QNCameraVideoTrackConfig());
    }

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig cameraVideoTrackConfig) {
        return RtcManager.createCameraVideoTrack(cameraVideoTrackConfig);
    }

    public static QNScreenVideoTrack createScreenVideoTrack() {
        return createScreenVideoTrack(new QNScreenVideoTrackConfig());
    }

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig screenVideoTrackConfig) {
        return RtcManager.createScreenVideoTrack(screenVideoTrackConfig);
    }

    public static QNCustomVideoTrack createCustomVideoTrack() {
        return createCustomVideoTrack(new QNCustomVideoTrackConfig());
    }

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig customVideoTrackConfig) {
        return RtcManager.createCustomVideoTrack(customVideoTrackConfig);
    }

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack() {
        return createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
    }

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig microphoneAudioTrackConfig) {
        return RtcManager.createMicrophoneAudioTrack(microphoneAudioTrackConfig);
    }

    public static QNCustomAudioTrack createCustomAudioTrack() {
        return createCustomAudioTrack(new QNCustomAudioTrackConfig());
    }

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig customAudioTrackConfig) {
        return RtcManager.createCustomAudioTrack(customAudioTrackConfig);
    }

    public static QNCDNStreamingClient createCDNStreamingClient() {
        return RtcManager.createCDNStreamingClient();
    }

    /**
     * 将输出音频路由设为听筒/扬声器
     *
     * @param routeToSpeakerphone 是否路由到扬声器
     */
    public static void setAudioRouteToSpeakerphone(boolean routeToSpeakerphone) {
        // The route is applied before the event is reported, so the report is sent only if the
        // RtcManager call returns without throwing; for true the extension is
        // {"audio_route_to_speakerphone":true}.
        RtcManager.setAudioRouteToSpeakerphone(routeToSpeakerphone);
        JSONObject extension = new JSONObject();
        JsonUtils.put(extension, "audio_route_to_speakerphone", routeToSpeakerphone);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioRouteToSpeakerphone, extension.toString()));
    }

    /**
     * 设置扬声器静音
     *
     * @param mute 是否静音扬声器
     */
    public static void setSpeakerphoneMuted(boolean mute) {
        RtcManager.setSpeakerphoneMuted(mute);
        JSONObject extension = new JSONObject();
        // Records the requested flag under "mute", e.g. {"mute":false} when unmuting.
        JsonUtils.put(extension, "mute", mute);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetSpeakerphoneMuted, extension.toString()));
    }

    /**
     * 设置音频场景
     *
     * @param scene {@link QNAudioScene} 音频场景
     */
    public static void setAudioScene(QNAudioScene scene) {
        // A null scene is not forwarded to RtcManager, but execution continues and the event is
        // still reported.
        if (scene != null) {
            RtcManager.setAudioScene(scene);
        } else {
            Logger.debug(TAG, "QNAudioScene is null!");
        }
        JSONObject extension = new JSONObject();
        // Only DEFAULT, VOICE_CHAT and SOUND_EQUALIZE get a name; null or any other value is
        // recorded as the string "null". For example, VOICE_CHAT yields
        // {"audio_scene":"VoiceChat"}.
        JsonUtils.put(extension, "audio_scene", scene == QNAudioScene.DEFAULT ? "Default" : scene == QNAudioScene.VOICE_CHAT ? "VoiceChat" : scene == QNAudioScene.SOUND_EQUALIZE ? "SoundEqualize" : "null");
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioScene, extension.toString()));
    }

    /**
     * 上传日志
     *
     * @param callback 日志上传结果
     */
    public static void uploadLog(QNUploadLogResultCallback callback) {
        // Delegates with a null logId, so the id choice is left to RtcManager.uploadLog.
        uploadLog(null, callback);
    }

    /**
     * 上传日志
     *
     * @param logId    日志上传时使用的 id
     * @param callback 日志上传结果
     */
    public static void uploadLog(String logId, QNUploadLogResultCallback callback) {
        // Unlike the audio setters, no platform event is reported for log uploads.
        RtcManager.uploadLog(logId, callback);
    }

    /**
     * 生成音效混音器
     *
     * @param listener 音效混音器监听器
     * @return 音效混音器
     */
    public static QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        // Factory methods from here on only forward to RtcManager and report no event.
        return RtcManager.createAudioEffectMixer(listener);
    }

    /**
     * 生成音源混音器
     *
     * @param listener 监听器
     * @return 音源混音器
     */
    public static QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return RtcManager.createAudioSourceMixer(listener);
    }

    /**
     * 生成音乐混音器
     *
     * @param url      音乐文件地址
     * @param listener 监听器
     * @return 音乐混音器
     */
    public static QNAudioMusicMixer createAudioMusicMixer(String url, QNAudioMusicMixerListener listener) {
        // The url and listener go to RtcManager unchanged; this method does no validation.
        return RtcManager.createAudioMusicMixer(url, listener);
    }

    /**
     * 创建媒体文件播放器
     *
     * @return 媒体文件播放器实例
     */
    public static QNMediaPlayer createMediaPlayer() {
        return RtcManager.createMediaPlayer();
    }

    /**
     * 创建媒体流录制器
     *
     * @return 媒体流录制器实例
     */
    public static QNMediaRecorder createMediaRecorder() {
        return RtcManager.createMediaRecorder();
    }


    // ****************** Deprecated ****************** //

    /**
     * 是否开启日志记录
     *
     * @param enable 是否记录到文件
     * @deprecated 建议使用 {@link #setLogConfig} 来进行设置
     */
    @Deprecated
    public static void setLogFileEnabled(boolean enable) {
        // Reported under the key "enabled" with the same API tag as the two-argument overload
        // below.
        RtcManager.setLogFileEnabled(enable);
        JSONObject extension = new JSONObject();
        JsonUtils.put(extension, "enabled", enable);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, extension.toString()));
    }

    /**
     * 设置最大日志文件数量
     *
     * @param maxCount 最大保留日志文件数量
     * @deprecated 建议使用 {@link #setLogConfig} 来进行设置
     */
    @Deprecated
    public static void setLogFileMaxCount(int maxCount) {
        // The count is stored as a JSON number under "max_count", e.g. 5 gives {"max_count":5}.
        RtcManager.setLogFileMaxCount(maxCount);
        JSONObject extension = new JSONObject();
        JsonUtils.put(extension, "max_count", maxCount);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileMaxCount, extension.toString()));
    }

    /**
     * 是否开启日志记录（可指定日志文件存储路径）
     *
     * @param enable   是否记录到文件
     * @param filePath 日志存储路径
     * @deprecated 建议使用 {@link #setLogConfig} 来进行设置
     */
    @Deprecated
    public static void setLogFileEnabled(boolean enable, String filePath) {
        // Both arguments reach RtcManager together in one call.
        RtcManager.setLogFileEnabled(enable, filePath);
        JSONObject extension = new JSONObject();
        JsonUtils.put(extension, "enabled", enable);
        // This event uses the same SetLogFileEnabled API tag as the one-argument overload, so the
        // extra "path_prefix" key is what tells the two calls apart in the report.
        JsonUtils.put(extension, "path_prefix", filePath);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, extension.toString()));
    }
}
