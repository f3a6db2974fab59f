/*
 * Wraps a native local track handle so callers can mute or release it; each call first checks
 * through refreshAndIsAlive that the handle is still non-zero, and otherwise only logs. Teardown
 * order matters: the handle is read before the base destroy zeroes it, the manager is told of the
 * removal, and the native object is freed last with the saved handle.
 */
package com.qiniu.droid.rtc.track;

import app.app.app.rtc.rtc.RtcManager;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNLocalTrack;

public class LocalTrackImpl extends TrackImpl implements QNLocalTrack {

    public LocalTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void destroy() {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        // Saved first because super.destroy() sets the stored handle to 0, after which
        // getNativeTrack() could no longer reach the native object.
        long handle = getNativeTrack();
        super.destroy();
        RtcManager.onLocalTrackDestroyed(this);
        nativeDestroyTrack(handle);
    }

    @Override
    public void setMuted(boolean muted) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }
        nativeSetMuted(getNativeTrack(), muted);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("trackId: ");
        stringBuilder.append(getTrackID());
        stringBuilder.append(", video: ");
        stringBuilder.append(isVideo());

        // The tag part is left out when the tag is null or empty, giving e.g. {trackId: t1, video:
        // false, muted: true}.
        if (!TextUtils.isEmpty(getTag())) {
            stringBuilder.append(", tag: ");
            stringBuilder.append(getTag());
        }
        stringBuilder.append(", muted: ");
        stringBuilder.append(isMuted());
        stringBuilder.append("}");

        return stringBuilder.toString();
    }

    public static native void nativeDestroyTrack(long handle);

    public static native void nativeSetMuted(long handle, boolean muted);
}
