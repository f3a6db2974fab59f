/*
 * Remote video track that routes received frames to one render view at a time through a frame
 * dispatcher. play registers this object as the native play target once, guarded by the playing
 * flag, and then points the dispatcher at the given surface or texture view. Passing null detaches
 * the view and, if playing, clears the native target. Frames arrive at onFrame and are handed to
 * the dispatcher.
 */
package com.qiniu.droid.rtc.track;

import rtc.sdk.internal.engine.media.video.VideoFrameDispatcher;
import app.app.app.rtc.rtc.RtcManager;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {
    public VideoFrameDispatcher videoRenderer = new VideoFrameDispatcher();

    /**
     * True from the first nativeAddPlayTarget with this track until a null view clears it; keeps
     * the track from being registered twice.
     */
    public volatile boolean playing;

    public RemoteVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Runs even when the track was already dead, since the base destroy only returns early
        // from its own body.
        videoRenderer.release();
    }

    @Override
    public boolean isMultiProfileEnabled() {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return false;
        }

        return nativeIsMultiProfileEnabled(getNativeTrack());
    }

    @Override
    public void setProfile(QNTrackProfile trackProfile) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        nativeSetProfile(getNativeTrack(), trackProfile);
    }

    @Override
    public void play(QNRenderView renderView) {
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }

        if (renderView == null) {
            // A null view detaches the dispatcher and, if the track was playing, clears the native
            // target by passing null.
            if (videoRenderer != null) {
                videoRenderer.setTarget(null);
                if (playing) {
                    nativeAddPlayTarget(getNativeTrack(), null);
                    playing = false;
                }
                return;
            }
        }

        // Registration happens once, so switching from one view to another only retargets the
        // dispatcher below.
        if (!playing) {
            nativeAddPlayTarget(getNativeTrack(), this);
            playing = true;
        }

        VideoSink videoSink = null;
        // Each supported view is initialized with the shared render context before it becomes the
        // sink; any other QNRenderView type leaves the sink null, and the dispatcher gets a null
        // target.
        if (renderView instanceof QNSurfaceView) {
            QNSurfaceView surfaceView = (QNSurfaceView) renderView;
            surfaceView.init(RtcManager.getRenderContext(), null);
            videoSink = surfaceView;
        } else if (renderView instanceof QNTextureView) {
            QNTextureView textureView = (QNTextureView) renderView;
            textureView.init(RtcManager.getRenderContext(), null);
            videoSink = textureView;
        }

        RtcManager.registerRenderView(renderView);
        if (videoRenderer != null) {
            videoRenderer.setTarget(videoSink);
        }
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        if (videoRenderer != null) {
            videoRenderer.setVideoFrameListener(listener);
        }
    }

    /**
     * 接收远端视频帧并转发给渲染目标
     */
    public void onFrame(VideoFrame videoFrame) {
        if (videoRenderer != null) {
            videoRenderer.onFrame(videoFrame);
        }
    }


    public static native void nativeSetProfile(long handle, QNTrackProfile profile);

    /**
     * Called with this track to start delivery and with null to stop it.
     */
    public static native void nativeAddPlayTarget(long handle, QNRemoteVideoTrack remoteVideoTrack);

    public static native boolean nativeIsMultiProfileEnabled(long handle);
}
