package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import org.qnwebrtc.EglBase;
import org.qnwebrtc.RendererCommon;
import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoSink;

/**
 * A TextureView that video is rendered into. {@link #init} gives it the shared rendering context;
 * from then until {@link #release()} it takes each frame it is handed: it counts the frames, keeps
 * the last one's size and rotation, and tells the renderer events about the first frame and each
 * change of size or rotation. No GL drawing is done here.
 */
public class QNTextureView extends TextureView implements QNRenderView, VideoSink {
    private final Object lock = new Object();
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private long frameCount;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public QNTextureView(Context context) {
        super(context);
    }

    public QNTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the rendering context and the events to report to (either may be null). Called again,
     * it replaces both and keeps what was already counted.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        synchronized (lock) {
            eglContext = sharedContext;
            rendererEvents = events;
        }
    }

    /**
     * Drops the context and the events and forgets the frames; frames are ignored until the next
     * init.
     */
    public void release() {
        synchronized (lock) {
            eglContext = null;
            rendererEvents = null;
            frameCount = 0;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean changed;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (lock) {
            if (eglContext == null) {
                return;
            }
            first = frameCount == 0;
            changed = first || width != frameWidth || height != frameHeight
                    || rotation != frameRotation;
            frameCount++;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            events = rendererEvents;
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (changed) {
                events.onFrameResolutionChanged(width, height, rotation);
            }
        }
    }

    /** The context given to the last init, or null when not inited or released. */
    public EglBase.Context getEglContext() {
        synchronized (lock) {
            return eglContext;
        }
    }

    /** Frames taken since init. */
    public long getFrameCount() {
        synchronized (lock) {
            return frameCount;
        }
    }

    /** Width of the last frame taken (unrotated), 0 before any. */
    public int getFrameWidth() {
        synchronized (lock) {
            return frameWidth;
        }
    }

    /** Height of the last frame taken (unrotated), 0 before any. */
    public int getFrameHeight() {
        synchronized (lock) {
            return frameHeight;
        }
    }
}
