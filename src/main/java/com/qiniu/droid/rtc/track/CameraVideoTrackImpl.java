/*
 * Connects a native camera track, known only by its handle, to the Java API. Each public call
 * first reports an APIFired QoS event. Switching the camera and playing the preview then go ahead
 * only while refreshAndIsAlive holds; otherwise they log and return. When they go ahead, they
 * forward to a static native method keyed by getNativeTrack(). Watermark and beauty settings go to
 * the VideoProcessor alone, with no alive check. destroy frees the processor and then runs the
 * base teardown.
 */
package com.qiniu.droid.rtc.track;

import app.app.app.rtc.rtc.RtcManager;
import app.rtc.manager.VideoProcessor;
import rtcsdk.internal.core.common.app.ContextHolder;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.qnwebrtc.VideoSink;

/**
 * A local video track captured from the camera. Its VideoProcessor is registered with the native
 * capturer, which calls it on the GL thread for every captured frame to draw the beauty filter and
 * the watermark.
 */
public class CameraVideoTrackImpl extends LocalTrackImpl implements QNCameraVideoTrack {

    /**
     * Built once per track with the application context and kept for the track's whole life;
     * destroy is the only place it is disposed.
     */
    public final VideoProcessor videoProcessor = new VideoProcessor(ContextHolder.getContext());

    public CameraVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        // Registered with the native track in the constructor, so the processor is in place before
        // any frame can reach it.
        nativeSetVideoProcessor(nativeTrack, videoProcessor);
    }

    @Override
    public void destroy() {
        videoProcessor.dispose();
        super.destroy();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        // The event is reported before the alive check, so calls on a dead track are still
        // counted.
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SwitchCamera));
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }
        nativeSwitchCamera(getNativeTrack(), callback);
    }

    /**
     * Shows the local preview in the view, inited with the shared render context; null stops it.
     */
    @Override
    public void play(QNRenderView renderView) {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.Play));
        if (!refreshAndIsAlive()) {
            logNoNativeTrack();
            return;
        }
        // A null view, or a view of any other type, leaves the sink null, so the native track is
        // given a null preview sink, which stops the preview.
        VideoSink videoSink = null;
        if (renderView instanceof QNSurfaceView) {
            ((QNSurfaceView) renderView).init(RtcManager.getRenderContext(), null);
            videoSink = (QNSurfaceView) renderView;
        } else if (renderView instanceof QNTextureView) {
            ((QNTextureView) renderView).init(RtcManager.getRenderContext(), null);
            videoSink = (QNTextureView) renderView;
        }
        // Runs for every view that gets this far, including null and views of other types.
        RtcManager.registerRenderView(renderView);
        nativeSetPreviewSink(getNativeTrack(), videoSink);
    }

    @Override
    public void setWaterMark(QNVideoWaterMark waterMark) {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetWaterMark));
        // The processor gets the watermark even when the native track is no longer alive.
        videoProcessor.setWaterMark(waterMark);
    }

    @Override
    public void setBeauty(QNBeautySetting beautySetting) {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty));
        videoProcessor.setBeautySetting(beautySetting);
    }

    public static native void nativeSetVideoProcessor(long handle, VideoProcessor processor);

    public static native void nativeSwitchCamera(long handle, QNCameraSwitchResultCallback callback);

    public static native void nativeSetPreviewSink(long handle, VideoSink sink);
}
