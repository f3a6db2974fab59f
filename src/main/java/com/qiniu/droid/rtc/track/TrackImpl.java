package com.qiniu.droid.rtc.track;

import app.rtc.sdk.core.util.Logger;

import com.qiniu.droid.rtc.QNTrack;

public class TrackImpl implements QNTrack {
    public volatile boolean infoLoaded = false;
    public String trackId;
    public String userId;
    public String tag;
    public boolean video;
    public boolean muted;
    /**
     * Zero means destroyed. It is volatile so that getters on other threads see destruction.
     */
    public volatile long nativeTrack;

    public TrackImpl(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    // 首次调用时缓存 track 信息，返回 native track 是否仍有效
    public synchronized boolean refreshAndIsAlive() {
        if (nativeTrack != 0 && !infoLoaded) {
            trackId = nativeGetTrackID(nativeTrack);
            userId = nativeGetUserID(nativeTrack);
            tag = nativeGetTag(nativeTrack);
            video = nativeIsVideo(nativeTrack);
            muted = nativeIsMuted(nativeTrack);
            infoLoaded = true;
        }

        return nativeTrack != 0;
    }

    public String getLocalId() {
        if (refreshAndIsAlive()) {
            return nativeGetLocalID(nativeTrack);
        }
        // An empty string is returned once the track is destroyed.
        return "";
    }

    public void logNoNativeTrack() {
        Logger.debug("QRTCDroid", "No native track for " + this + " !");
    }

    /**
     * Only the handle is cleared here. Subclasses must release their native resources before
     * calling this.
     */
    public synchronized void destroy() {
        nativeTrack = 0;
    }

    public synchronized long getNativeTrack() {
        return nativeTrack;
    }

    @Override
    public String getTag() {
        // A live track is re-read on every call, so values set in native code show through. A dead
        // track returns the cached value.
        if (refreshAndIsAlive()) {
            tag = nativeGetTag(nativeTrack);
        }
        return tag;
    }

    /**
     * Track id of this track.
     */
    @Override
    public String getTrackID() {
        if (refreshAndIsAlive()) {
            trackId = nativeGetTrackID(nativeTrack);
        }
        return trackId;
    }

    @Override
    public String getUserID() {
        if (refreshAndIsAlive()) {
            userId = nativeGetUserID(nativeTrack);
        }
        return userId;
    }

    /**
     * Whether this track is an audio track
     *
     * @return \c boolean \c true if this track is an audio track, \c false otherwise.
     */
    @Override
    public boolean isAudio() {
        if (refreshAndIsAlive()) {
            video = nativeIsVideo(nativeTrack);
        }
        return !video;
    }

    /**
     * Whether this track is muted
     *
     * @return \c boolean \c true if this track is muted, \c false otherwise.
     */
    @Override
    public boolean isMuted() {
        if (refreshAndIsAlive()) {
            muted = nativeIsMuted(nativeTrack);
        }
        return muted;
    }

    /**
     * Whether this track is a video track
     *
     * @return \c boolean \c true if this track is a video track, \c false otherwise.
     */
    @Override
    public boolean isVideo() {
        if (refreshAndIsAlive()) {
            video = nativeIsVideo(nativeTrack);
        }
        return video;
    }

    public static native String nativeGetTag(long nativeTrack);

    public static native String nativeGetTrackID(long nativeTrack);

    public static native String nativeGetUserID(long nativeTrack);

    public static native boolean nativeIsMuted(long nativeTrack);

    public static native boolean nativeIsVideo(long nativeTrack);

    public static native String nativeGetLocalID(long nativeTrack);
}
