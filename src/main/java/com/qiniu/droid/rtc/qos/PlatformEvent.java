/*
 * Groups the payload classes for platform events with the PlatformEventType values that name the
 * event kinds. Each payload is a plain holder whose constructor takes or reads its values once.
 * The fields are public and are never refreshed afterwards. EventBaseInfo and
 * EventPlatformInfoForConfig read app and device details from the platform. The other classes wrap
 * values given by the caller, and EventNetworkType also maps a connection type to a numeric class.
 */
package com.qiniu.droid.rtc.qos;

import rtcsdk.internal.core.common.app.ContextHolder;
import app.rtc.sdk.core.util.Checks;

import android.os.Build;

import com.qiniu.droid.rtc.QNAudioScene;

import org.qnwebrtc.NetworkMonitorAutoDetect;

public class PlatformEvent {
    /**
     * Reads every value in the constructor, so a new instance is needed to reflect any later
     * change on the device.
     */
    public static class EventBaseInfo {
        public String appVersion;
        public String sdkVersion;
        public String bundleId;
        public String componentsVersion;
        public String deviceId;
        public String deviceModel;
        public String osPlatform;
        public String osVersion;

        public EventBaseInfo() {
            // Three of the lookups take whatever context ContextHolder holds at the moment the
            // instance is built.
            appVersion = Checks.getAppVersion(ContextHolder.getContext());
            bundleId = Checks.getBundleId(ContextHolder.getContext());
            deviceId = Checks.getDeviceId(ContextHolder.getContext());
            deviceModel = Checks.getDeviceModel();
            osPlatform = "Android";
            osVersion = Checks.getOsVersion();
            // Both version strings are fixed constants, not looked up at run time.
            sdkVersion = "6.5.0";
            componentsVersion = "WebRTC-35e63833c26f;QNDroidRTC-1fee1e4";
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }

        public String getBundleId() {
            return bundleId;
        }

        public String getComponentsVersion() {
            return componentsVersion;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getOsPlatform() {
            return osPlatform;
        }

        public String getOsVersion() {
            return osVersion;
        }
    }

    /**
     * Reads the android.os.Build fields directly and needs no context, so it can be built at any
     * point.
     */
    public static class EventPlatformInfoForConfig {
        public String devPlatform;
        public String devOs;
        public String devModel;
        public String devName;

        public EventPlatformInfoForConfig() {
            devPlatform = "Android";
            devOs = Build.VERSION.RELEASE;
            // devModel is filled from Build.BRAND and devName from Build.MODEL, so getDevModel
            // returns the brand.
            devModel = Build.BRAND;
            devName = Build.MODEL;
        }

        public String getDevPlatform() {
            return devPlatform;
        }

        public String getDevOS() {
            return devOs;
        }

        public String getDevModel() {
            return devModel;
        }

        public String getDevName() {
            return devName;
        }
    }

    /**
     * The constructor does not check deviceType against CAMERA and MICROPHONE, so any int is
     * stored as given.
     */
    public static class EventDeviceChanged {
        public static final int CAMERA = 0;
        public static final int MICROPHONE = 1;

        public int deviceType;
        public String description;

        public EventDeviceChanged(int deviceType, String description) {
            this.deviceType = deviceType;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public int getDeviceType() {
            return deviceType;
        }
    }

    public static class EventAudioModeChanged {
        public QNAudioScene audioScene;
        public boolean communicationModeOn;
        public boolean needSoftAec;
        public boolean needSoftNs;

        public EventAudioModeChanged(QNAudioScene audioScene, boolean communicationModeOn, boolean needSoftAec, boolean needSoftNs) {
            this.audioScene = audioScene;
            this.communicationModeOn = communicationModeOn;
            this.needSoftAec = needSoftAec;
            this.needSoftNs = needSoftNs;
        }

        public QNAudioScene getAudioScene() {
            return audioScene;
        }

        public boolean isCommunicationModeOn() {
            return communicationModeOn;
        }

        public boolean isNeedSoftAec() {
            return needSoftAec;
        }

        public boolean isNeedSoftNs() {
            return needSoftNs;
        }
    }

    public static class EventNetworkType {
        public int networkType;
        public String networkName;

        /**
         * A null connection type gives type -1 and the name "NONE". Otherwise the name is the enum
         * constant's name, for example "CONNECTION_WIFI" with type 2.
         */
        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            this.networkType = connectionType2QoS(connectionType);
            this.networkName = ((connectionType != null) ? connectionType.name() : "NONE");
        }

        /**
         * Ranks the connection as follows: ethernet 3, Wi-Fi 2, 4G or 5G 1, and 3G, 2G or unknown
         * cellular 0. Null and any other constant give -1. The method is static, so it can be used
         * without building an event.
         */
        public static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            if (connectionType == null) {
                return -1;
            } else {
                if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                    return 3;
                } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                    return 2;
                } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G) ||
                        connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                    return 1;
                } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) ||
                        connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G) ||
                        connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }

        public int getNetworkType() {
            return networkType;
        }

        public String getNetworkName() {
            return networkName;
        }
    }

    /**
     * Holds the code and message exactly as passed; neither value is checked.
     */
    public static class EventSDKError {
        public int errorCode;
        public String errorMsg;

        public EventSDKError(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return this.errorMsg;
        }
    }

    /**
     * Records that a public API was called, by its enum constant name, with optional parameter
     * text.
     */
    public static class EventAPIFired {
        public String name;
        public boolean reportOnce = false;
        public String parameters;

        /**
         * The three shorter constructors all end in the four-argument one. When left out,
         * parameters becomes null and reportOnce becomes false.
         */
        public EventAPIFired(API api) {
            this(api, false);
        }

        public EventAPIFired(API api, boolean reportOnce) {
            this(api, null, reportOnce);
        }

        public EventAPIFired(API api, String parameters) {
            this(api, parameters, false);
        }

        public EventAPIFired(API api, String parameters, boolean reportOnce) {
            // A null api throws NullPointerException here. The stored name is the constant's name,
            // so renaming a constant in API changes the reported string.
            this.name = api.name();
            this.parameters = parameters;
            this.reportOnce = reportOnce;
        }

        public String getAPIName() {
            return this.name;
        }

        public boolean isReportOnce() {
            return this.reportOnce;
        }

        public String getParameters() {
            return parameters;
        }

        /**
         * The calls that can be reported. This class uses only name(), so the order of the
         * constants carries no meaning here.
         */
        public enum API {
            StopCapture,
            SwitchCamera,
            TurnLightOn,
            TurnLightOff,
            SetManualFocus,
            SetExposureCompensation,
            GetMaxExposureCompensation,
            GetMinExposureCompensation,
            SetZoom,
            GetSupportZooms,
            SetMirror,
            SetPreviewEnabled,
            SetBeauty,
            PushImage,
            SetWaterMark,
            SetCameraEventListener,
            Play,
            SetVideoFrameListener,
            PushVideoFrame,
            RequestPermission,
            IsScreenCaptureSupported,
            CheckActivityResult,
            CreateAudioMixer,
            SetMicrophoneEventListener,
            SetVolume,
            GetVolumeLevel,
            SetAudioFrameListener,
            PushAudioFrame,
            AudioMixerStart,
            AudioMixerStop,
            AudioMixerResume,
            AudioMixerPause,
            AudioMixerGetDuration,
            AudioMixerGetCurrentPosition,
            AudioMixerSeekTo,
            AudioMixerSetMixingVolume,
            AudioMixerSetPlayingVolume,
            SetAudioRouteToSpeakerphone,
            SetAudioScene,
            SetSpeakerphoneMuted,
            SetLogFileEnabled,
            SetLogFileMaxCount
        }
    }

    /**
     * Labels the event kinds. Nothing in this class links a constant to a payload class.
     */
    public enum PlatformEventType {
        BaseInfo,
        PlatInfo,
        DeviceChanged,
        NetworkType,
        SDKError,
        APIFired,
        VideoProcessingTime,
        AudioModeChanged,
    }
}
