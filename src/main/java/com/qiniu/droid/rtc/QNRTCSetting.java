package com.qiniu.droid.rtc;

/**
 * Settings QNRTC.init hands to the SDK: a directory to load libqndroid_rtc.so from (null loads the
 * library by name), the audio scene (DEFAULT) and whether audio is first routed to the
 * speakerphone (true). The setters chain.
 */
public class QNRTCSetting {
    public String mCustomSharedLibraryDir;
    public QNAudioScene mAudioScene = QNAudioScene.DEFAULT;
    public boolean mDefaultAudioRouteToSpeakerphone = true;

    public String getCustomSharedLibraryDir() {
        return mCustomSharedLibraryDir;
    }

    public QNRTCSetting setCustomSharedLibraryDir(String dir) {
        mCustomSharedLibraryDir = dir;
        return this;
    }

    public QNAudioScene getAudioScene() {
        return mAudioScene;
    }

    public QNRTCSetting setAudioScene(QNAudioScene audioScene) {
        mAudioScene = audioScene;
        return this;
    }

    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeakerphone) {
        mDefaultAudioRouteToSpeakerphone = defaultToSpeakerphone;
        return this;
    }
}
