package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import org.qnwebrtc.EglBase;
import org.qnwebrtc.RendererCommon;
import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;

/**
 * A TextureView that video is rendered into. {@link #init} gives it the shared rendering context; from
 * then until {@link #release()} it takes each frame it is handed. GL draws nothing on this host,
 * so the view counts the frames it takes.
 */
public class QNTextureView extends TextureView implements QNRenderView, VideoSink {
    private EglBase.Context eglContext;
    private long frameCount;

    public QNTextureView(Context context) {
        super(context);
    }

    public QNTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the rendering context; called again, it replaces it and keeps what was already counted.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        eglContext = sharedContext;
    }

    /**
     * Drops the context and forgets the frames; frames are ignored until the next init.
     */
    public synchronized void release() {
        eglContext = null;
        frameCount = 0;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (eglContext != null) {
            frameCount++;
        }
    }

    /** The context given to the last init, or null when not inited or released. */
    public synchronized EglBase.Context getEglContext() {
        return eglContext;
    }

    /** Frames taken since init. */
    public synchronized long getFrameCount() {
        return frameCount;
    }
}
