package com.qiniu.droid.rtc;

/**
 * Marks a view that video can be rendered into (QNSurfaceView, QNTextureView).
 */
public interface QNRenderView {
}
