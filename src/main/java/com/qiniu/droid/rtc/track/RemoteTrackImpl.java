/*
 * Base for tracks received from other users: adds a subscription query and a single info-changed
 * listener on top of the shared native track wrapper. The listener is wrapped so its mute and
 * profile callbacks are posted to the main thread. The native registration is tracked by the
 * handle it returns, so replacing the listener or destroying the track can unregister it while the
 * native track is still alive.
 */
package com.qiniu.droid.rtc.track;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;

public class RemoteTrackImpl extends TrackImpl implements QNRemoteTrack {

    /**
     * Handle from nativeSetInfoChangedListener; 0 means no listener is registered.
     */
    public long infoChangedHandle;

    public RemoteTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void destroy() {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        // Must come before super.destroy(), which sets the native track to 0 and would leave
        // nothing to unregister against.
        if (infoChangedHandle != 0) {
            nativeUnSetInfoChangedListener(getNativeTrack(), infoChangedHandle);
            infoChangedHandle = 0L;
        }
        super.destroy();
    }

    @Override
    public boolean isSubscribed() {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return false;
        }

        return nativeIsSubscribed(getNativeTrack());
    }

    @Override
    public void setTrackInfoChangedListener(QNTrackInfoChangedListener listener) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        // 先释放之前注册的 native 监听
        if (infoChangedHandle != 0) {
            nativeUnSetInfoChangedListener(getNativeTrack(), infoChangedHandle);
            infoChangedHandle = 0L;
        }

        if (listener != null) {
            // A new main-looper Handler is made per registration, and the native side receives
            // only the wrapper, never the caller's listener.
            WrapperInfoChangedListener wrapperInfoChangedListener = new WrapperInfoChangedListener(listener, new Handler(Looper.getMainLooper()));
            infoChangedHandle = nativeSetInfoChangedListener(getNativeTrack(), wrapperInfoChangedListener);
        }
    }

    @Override
    public String toString() {
        // Gives e.g. [userId: u1, trackId:t1, video:true, mute:false]; unlike the local track
        // format it always shows userId and never the tag.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("userId: ");
        builder.append(getUserID());
        builder.append(", trackId:");
        builder.append(getTrackID());
        builder.append(", video:");
        builder.append(isVideo());
        builder.append(", mute:");
        builder.append(isMuted());
        builder.append("]");

        return builder.toString();
    }

    public static native boolean nativeIsSubscribed(long handle);

    public static native long nativeSetInfoChangedListener(long handle, QNTrackInfoChangedListener listener);

    public static native void nativeUnSetInfoChangedListener(long handle, long nativeHandle);

    // 将回调切换到主线程执行
    private static class WrapperInfoChangedListener implements QNTrackInfoChangedListener {

        /**
         * Each callback is posted here, so the caller's listener runs later on the main thread
         * rather than on the thread that delivered the event.
         */
        public final Handler handler;

        public final QNTrackInfoChangedListener listener;

        public WrapperInfoChangedListener(QNTrackInfoChangedListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onMuteStateChanged(boolean isMuted) {
            handler.post(() -> listener.onMuteStateChanged(isMuted));
        }

        @Override
        public void onVideoProfileChanged(QNTrackProfile trackProfile) {
            handler.post(() -> listener.onVideoProfileChanged(trackProfile));
        }
    }
}
