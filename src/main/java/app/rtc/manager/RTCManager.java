/*
 * Holds the shared resources of one RTC session. The constructor loads the native library, and
 * initialize then creates the audio device manager and registers a network observer. After that,
 * local tracks and audio mixers are created through QNRTCNative and recorded here. Tracks are kept
 * in localTracks, and each mixer kind has a single field, so creating a mixer releases the
 * previous one of that kind. Audio route changes are posted to the main thread for the event
 * listener, network type changes are reported as platform events, and destroy tears everything
 * down under the object lock.
 */
package app.rtc.manager;

import app.rtc.sdk.core.util.Logger;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioDeviceManager;
import rtc.sdk.engine.media.audio.mixer.AudioMixingManager;
import DalviRa.DalviRa.DalviRa.Wja3o2vx62.BsUTWEAMAI.DalviRa.AudioRouteListener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNAudioSourceMixer;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.qnwebrtc.EglBase;
import org.qnwebrtc.NativeLibrary;
import org.qnwebrtc.NetworkMonitor;
import org.qnwebrtc.NetworkMonitorAutoDetect;

/**
 * RTC 管理类，负责统一管理 RTC 相关操作
 */
public class RTCManager {

  private static final String TAG = "RTCManager";

  public Context context;
  public AudioDeviceManager audioDeviceManager;
  public AudioMixingManager engine;
  public final QNRTCSetting setting;
  public NetworkMonitorAutoDetect.ConnectionType connectionType;
  /**
   * One EGL context per manager, created with the object and released only by destroy;
   * getEglBaseContext hands out its context.
   */
  public final EglBase eglBase = EglBase.create();
  /**
   * Every track created successfully here is appended; destroy destroys and clears them all, and
   * removeLocalTrack drops one.
   */
  public final List<QNLocalTrack> localTracks = new ArrayList<>();
  public QNRTCEventListener eventListener;
  public long sessionId;
  /**
   * Volatile because removeLocalTrack reads it without taking the lock that destroy holds while
   * setting it.
   */
  public volatile boolean destroyed = false;
  /**
   * Bound to the main looper, so route-change callbacks reach the event listener on the main
   * thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public NetworkChangeObserver networkObserver;

  public NetworkChangeObserver getNetworkObserver() {
    return networkObserver;
  }

  public RTCAudioMusicMixer musicMixer;
  public RTCAudioEffectMixer effectMixer;
  public RTCAudioSourceMixer sourceMixer;

  public QNAudioFrameListener audioFrameListener;

  public RTCManager(Context context, QNRTCSetting setting) {
    this.context = context.getApplicationContext();
    this.setting = setting;
    // 创建与 destroy() 时都会重置 sessionId
    sessionId = new Random().nextLong();
    // 未指定自定义目录时按库名加载，否则加载目录下的 so 文件
    String libraryName;
    // Without a custom directory only the short library name is passed; with one, the full path of
    // libqndroid_rtc.so inside that directory is built with the platform separator.
    if (setting.getCustomSharedLibraryDir() == null) {
      libraryName = "qndroid_rtc";
    } else {
      libraryName = setting.getCustomSharedLibraryDir() + File.separator + "libqndroid_rtc.so";
    }
    NativeLibrary.initialize(new NativeLibrary.DefaultLoader(), libraryName);
  }

  public void destroy() {
    synchronized (this) {
      // Set first, so a removeLocalTrack reached while the loop below destroys tracks leaves the
      // list untouched instead of changing it mid-iteration.
      destroyed = true;
      if (engine != null) {
        engine.stop();
        engine.release();
        engine = null;
      }
      // Monitoring stops and the observer is removed before tracks and mixers are torn down, so
      // network changes are no longer reported for this manager.
      NetworkMonitor.getInstance().stopMonitoring();
      NetworkMonitor.getInstance().removeObserver(networkObserver);
      detachAudioDeviceManager();
      for (QNLocalTrack localTrack : localTracks) {
        localTrack.destroy();
      }
      localTracks.clear();

      releaseEffectMixer();
      releaseMusicMixer();
      releaseSourceMixer();
      eglBase.release();
      // Zero makes isCurrentSession false for any id captured from the live session, unless the
      // random id itself happened to be zero.
      sessionId = 0;
      Logger.info(TAG, "destroy()");
    }
  }

  public Context getContext() {
    return context;
  }

  public AudioDeviceManager getAudioDeviceManager() {
    return audioDeviceManager;
  }

  /**
   * The engine is created lazily from the audio device manager's record format, so the manager
   * must already exist through initialize. Otherwise this throws a NullPointerException. This path
   * is not synchronized.
   */
  public AudioMixingManager getEngine() {
    if (engine == null) {
      engine = new AudioMixingManager(audioDeviceManager.getRecordFormat(), audioDeviceManager);
    }
    return engine;
  }

  public synchronized long getSessionId() {
    return sessionId;
  }

  public EglBase.Context getEglBaseContext() {
    return eglBase.getEglBaseContext();
  }

  public final void detachAudioDeviceManager() {
    if (audioDeviceManager != null) {
      // Skipped when initialize never ran; the route listener is cleared before the manager is
      // stopped.
      audioDeviceManager.setRouteListener(null);
      audioDeviceManager.stop();
    }
  }

  public void setAudioMuted(boolean isMuted) {
    audioDeviceManager.setSpeakerMute(isMuted);
  }

  public void updateConfig(RTCSdkConfig config) {
    audioDeviceManager.applyConfig(config);
  }

  /**
   * The audio device manager must be created before the observer is registered. Methods such as
   * setAudioMuted, updateConfig and setAudioScene dereference it and fail if called before this.
   */
  public void initialize(RTCSdkConfig config) {
    createAudioDeviceManager(config);
    networkObserver = new NetworkChangeObserver();
    NetworkMonitor.getInstance().addObserver(networkObserver);
    NetworkMonitor.getInstance().startMonitoring(context);
  }

  public final void createAudioDeviceManager(RTCSdkConfig config) {
    audioDeviceManager = AudioDeviceManager.create(context, setting, config);
    // The listener is attached before start, so route changes from the moment the manager starts
    // are delivered.
    audioDeviceManager.setRouteListener(new AudioRouteCallback());
    audioDeviceManager.start();
  }

  public final void releaseSourceMixer() {
    if (sourceMixer != null) {
      // The handle is read before the Java-side release and then passed to the native release;
      // nulling the field last makes a second call a no-op.
      long handle = sourceMixer.getNativeHandle();
      sourceMixer.release();
      QNRTCNative.releaseAudioSourceMixer(handle);
      sourceMixer = null;
    }
  }

  public final void releaseMusicMixer() {
    if (musicMixer != null) {
      // Same sequence as releaseSourceMixer: capture handle, release the Java side, release
      // natively, clear the field.
      long handle = musicMixer.getNativeHandle();
      musicMixer.release();
      QNRTCNative.releaseAudioMusicMixer(handle);
      musicMixer = null;
    }
  }

  public final void releaseEffectMixer() {
    if (effectMixer != null) {
      // Same sequence as releaseSourceMixer, applied to the effect mixer.
      long handle = effectMixer.getNativeHandle();
      effectMixer.release();
      QNRTCNative.releaseAudioEffectMixer(handle);
      effectMixer = null;
    }
  }

  public QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
    // A null result from native creation is logged and returned as is, and nothing is recorded.
    // The track is wired to the audio device manager, so initialize must have run first.
    MicrophoneAudioTrackImpl microphoneAudioTrack = QNRTCNative.createMicrophoneAudioTrack(config);
    if (microphoneAudioTrack != null) {
      microphoneAudioTrack.setupWithConfig(audioDeviceManager, config);
      localTracks.add(microphoneAudioTrack);
    } else {
      Logger.warn(TAG, "create MicrophoneAudioTrack fail!");
    }
    return microphoneAudioTrack;
  }

  public QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
    CustomAudioTrackImpl customAudioTrack = QNRTCNative.createCustomAudioTrack(config);
    if (customAudioTrack != null) {
      // Also depends on the audio device manager created by initialize.
      customAudioTrack.setup(audioDeviceManager);
      localTracks.add(customAudioTrack);
    } else {
      Logger.warn(TAG, "create CustomAudioTrack fail!");
    }
    return customAudioTrack;
  }

  public QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
    // Video tracks need no audio device manager; only non-null results are recorded in
    // localTracks.
    CameraVideoTrackImpl cameraVideoTrack = QNRTCNative.createCameraVideoTrack(config);
    if (cameraVideoTrack != null) {
      localTracks.add(cameraVideoTrack);
    } else {
      Logger.warn(TAG, "create CameraVideoTrack fail!");
    }
    return cameraVideoTrack;
  }

  public QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
    ScreenVideoTrackImpl screenVideoTrack = QNRTCNative.createScreenVideoTrack(config);
    if (screenVideoTrack != null) {
      localTracks.add(screenVideoTrack);
    } else {
      Logger.warn(TAG, "create ScreenVideoTrack fail!");
    }
    return screenVideoTrack;
  }

  public QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
    CustomVideoTrackImpl customVideoTrack = QNRTCNative.createCustomVideoTrack(config);
    if (customVideoTrack != null) {
      localTracks.add(customVideoTrack);
    } else {
      Logger.warn(TAG, "create CustomVideoTrack fail!");
    }
    return customVideoTrack;
  }

  public QNAudioMusicMixer createAudioMusicMixer(String id, QNAudioMusicMixerListener listener) {
    // Only one music mixer is kept, so any previous one is released first. The field is set before
    // the native call, and the handle that call returns is stored on the mixer afterwards.
    releaseMusicMixer();
    RTCAudioMusicMixer mixer = new RTCAudioMusicMixer(listener);
    musicMixer = mixer;
    long handle = QNRTCNative.createAudioMusicMixer(id, mixer);
    musicMixer.setNativeHandle(handle);
    return musicMixer;
  }

  public QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
    // Replaces any existing effect mixer the same way as createAudioMusicMixer.
    releaseEffectMixer();
    RTCAudioEffectMixer audioEffectMixer = new RTCAudioEffectMixer(listener);
    this.effectMixer = audioEffectMixer;
    long handle = QNRTCNative.createAudioEffectMixer(audioEffectMixer);
    audioEffectMixer.setNativeHandle(handle);
    return effectMixer;
  }

  public QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
    // Replaces any existing source mixer the same way as createAudioMusicMixer.
    releaseSourceMixer();
    RTCAudioSourceMixer mixer = new RTCAudioSourceMixer(listener);
    this.sourceMixer = mixer;
    long handle = QNRTCNative.createAudioSourceMixer(mixer);
    mixer.setNativeHandle(handle);
    return this.sourceMixer;
  }

  public void removeLocalTrack(QNLocalTrack localTrack) {
    // localTracks is final, so the null check never fails; the destroyed check skips removal once
    // teardown has begun.
    if (localTracks != null && !destroyed) {
      localTracks.remove(localTrack);
    }
  }

  public void setEventListener(QNRTCEventListener eventListener) {
    this.eventListener = eventListener;
  }

  private class NetworkChangeObserver implements NetworkMonitor.NetworkObserver {

    @Override
    public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
      // 仅在网络类型变化时上报
      if (RTCManager.this.connectionType == null
          || !RTCManager.this.connectionType.equals(connectionType)) {
        QNRTCNative.reportPlatformEvent(
            PlatformEvent.PlatformEventType.NetworkType,
            new PlatformEvent.EventNetworkType(connectionType));
      }
      RTCManager.this.connectionType = connectionType;
    }
  }

  private class AudioRouteCallback implements AudioRouteListener {

    @Override
    public void onAudioRouteChanged(QNAudioDevice device) {
      // eventListener is read when the posted task runs on the main thread, not when the route
      // changes, so a listener set in between still receives the event.
      handler.post(
          () -> {
            if (eventListener != null) {
              eventListener.onAudioRouteChanged(device);
            }
          });
    }
  }

  public void setAudioScene(QNAudioScene scene) {
    audioDeviceManager.setAudioScene(scene);
  }

  public void setSpeakerphoneOn(boolean on) {
    audioDeviceManager.setSpeakerphoneOn(on);
  }

  public synchronized boolean isCurrentSession(long sessionId) {
    // Synchronized like destroy and getSessionId, so a check sees either the live id or zero,
    // never a state partway through teardown.
    return sessionId == this.sessionId;
  }

  public void setAudioFrameListener(QNAudioFrameListener audioFrameListener) {
    // A null argument detaches the listener registered before. Any other value replaces it.
    if (audioFrameListener == null) {
      audioDeviceManager.removePlayDataListener(this.audioFrameListener);
      this.audioFrameListener = null;
    } else {
      // Removing the old listener before adding the new one means passing the same listener twice
      // leaves it registered only once.
      audioDeviceManager.removePlayDataListener(this.audioFrameListener);
      this.audioFrameListener = audioFrameListener;
      audioDeviceManager.addPlayDataListener(this.audioFrameListener);
    }
  }
}
