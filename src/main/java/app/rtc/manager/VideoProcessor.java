/*
 * Rewrites texture frames in place, applying an optional beauty filter and then a watermark into
 * one offscreen RGBA framebuffer. init prepares the filter and forces a watermark upload, onFrame
 * passes each texture frame to processFrame, and release frees the GL objects. Settings stored
 * through setBeautySetting and setWaterMark are picked up on the next processed frame. After
 * processing, the incoming buffer is pointed at the framebuffer's texture, so whatever consumes
 * the same frame next sees the processed image.
 */
package app.rtc.manager;

import app.rtc.BeautyFilter;

import app.rtc.sdk.core.util.Checks;
import rtc.sdk.engine.media.util.FeatureSwitch;
import app.rtc.sdk.core.util.Logger;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import org.qnwebrtc.GlRectDrawer;
import org.qnwebrtc.GlTextureFrameBuffer;
import org.qnwebrtc.TextureBufferImpl;
import org.qnwebrtc.VideoFrame;
import org.qnwebrtc.VideoFrameDrawer;
import org.qnwebrtc.VideoSink;
import org.qnwebrtc.YuvConverter;

/**
 * 对视频帧进行自定义处理以加水印、美颜等
 */
public class VideoProcessor implements VideoSink {

    public final Context context;
    /**
     * Offscreen target shared by both paths; its texture id replaces the frame's own texture after
     * each processed frame, and it is resized only when the incoming size changes.
     */
    public final GlTextureFrameBuffer frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
    public final WaterMarkRenderer waterMarkRenderer = new WaterMarkRenderer();
    public final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    public final GlRectDrawer rectDrawer = new GlRectDrawer();
    public final YuvConverter yuvConverter = new YuvConverter();

    /**
     * Written by setBeautySetting on any thread and read in processFrame, hence volatile; it makes
     * a new setting apply once, on the next frame.
     */
    public volatile boolean beautySettingDirty = false;

    /**
     * Size the framebuffer and filter were last set to; release puts it back to 0, which makes the
     * next frame size them again.
     */
    public int frameWidth;
    public int frameHeight;

    public QNBeautySetting beautySetting;
    public BeautyFilter beautyFilter;
    /**
     * Once dispose sets this, onFrame drops every frame; nothing here clears it again.
     */
    public boolean disposed = false;

    public VideoProcessor(Context context) {
        this.context = context;
    }

    public void setWaterMark(QNVideoWaterMark waterMark) {
        waterMarkRenderer.setWatermark(waterMark);
    }

    public void init() {
        // The filter is created only when the feature switch is on at the time init runs;
        // otherwise, unless created earlier, beautyFilter stays null and processFrame takes the
        // plain copy path.
        if (FeatureSwitch.getInstance().isBeautyFilterEnabled()) {
            Logger.info("RTCVideoProcessor", "using the built-in fb");
            beautyFilter = new BeautyFilter();
        }

        if (beautyFilter != null) {
            beautyFilter.reset();
            beautyFilter.init(context.getApplicationContext(), Checks.getBeautyArgument(context), 0);
            // init setting
            beautyFilter.setOption(!Checks.isBeautyFlagSet(context));

            // Reads and so clears a pending GL error left by the filter's setup, so a later error
            // check does not report it.
            GLES20.glGetError();
        }

        // Forces the next drawWatermark call to upload the watermark bitmap again.
        waterMarkRenderer.setDirty(true);
    }

    public void release() {
        if (beautyFilter != null) {
            beautyFilter.reset();
            GLES20.glGetError();
        }

        frameBuffer.release();

        waterMarkRenderer.release();


        yuvConverter.release();

        rectDrawer.release();
        frameDrawer.release();

        // Zeroing the cached size makes the next processed frame call setSize, and updateSize when
        // a filter exists, again.
        frameWidth = 0;
        frameHeight = 0;
    }

    // 自定义视频帧处理逻辑，加水印，美颜
    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (disposed) {
            return;
        }
        // Only texture-backed frames can be drawn on the GPU; other buffers pass through
        // untouched.
        if (!(videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return;
        }
        processFrame(videoFrame);
    }

    public void setBeautySetting(QNBeautySetting beautySetting) {
        Logger.debug("RTCVideoProcessor", "setBeautySetting()");
        this.beautySetting = beautySetting;
        this.beautySettingDirty = true;
    }

    public void dispose() {
        Logger.debug("RTCVideoProcessor", "dispose()");
        if (disposed) {
            return;
        }
        disposed = true;
    }

    // 加水印与美颜
    // 美颜 > 加水印
    public final void processFrame(VideoFrame videoFrame) {
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) videoFrame.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int inputTextureId = buffer.getTextureId();

        if (beautyFilter != null) {
            // Cleared before the field is read, so a setting stored after that point keeps the
            // flag set and is applied on the next frame.
            if (beautySettingDirty) {
                beautySettingDirty = false;
                applyBeautySetting(beautySetting);
            }

            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                frameBuffer.setSize(frameWidth, frameHeight);

                // 1. 初始化，设置Context和宽高
                beautyFilter.updateSize(context.getApplicationContext(), frameWidth, frameHeight);

                Logger.debug("RTCVideoProcessor", "texture for beauty " + frameBuffer.getTextureId());
            }

            int textureId = frameBuffer.getTextureId();
            // A zero id means the framebuffer has no texture; the frame is then left unprocessed.
            if (textureId != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());

                // 2. 将原始纹理交给美颜处理，结果存入 frameBuffer
                beautyFilter.process(inputTextureId, width, height, textureId);

                // Drawn into the same bound framebuffer after the filter has written it, so the
                // watermark sits on top of the beautified image and is not smoothed by it.
                if (waterMarkRenderer.isWatermarkValid()) {
                    waterMarkRenderer.drawWatermark(videoFrame.getRotatedWidth(), videoFrame.getRotatedHeight(),
                        videoFrame.getRotation(), buffer.getTransformMatrix());
                }

                // Flushes so the commands writing the texture are submitted before the frame is
                // handed on, then restores the default framebuffer and clears any pending GL
                // error.
                GLES20.glFlush();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glGetError();

                // The buffer now names the framebuffer's 2D RGB texture instead of the input; the
                // original texture id is not kept.
                buffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                buffer.setTextureId(textureId);
            }
        } else {
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                frameBuffer.setSize(frameWidth, frameHeight);
            }

            int textureId = frameBuffer.getTextureId();

            if (textureId != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());
                // Wraps the input texture as an OES buffer with an identity matrix and rotation 0,
                // so frameDrawer copies it unrotated into the bound framebuffer; the watermark
                // then uses the frame's own rotation and transform.
                TextureBufferImpl textureBuffer = new TextureBufferImpl(
                    frameWidth,
                    frameHeight,
                    VideoFrame.TextureBuffer.Type.OES,
                    buffer.getTextureId(),
                    new Matrix(),
                    new Handler(Looper.myLooper()),
                    yuvConverter,
                    null);
                frameDrawer.drawFrame(new VideoFrame(textureBuffer, 0, videoFrame.getTimestampNs()), rectDrawer);
                if (waterMarkRenderer.isWatermarkValid()) {
                    waterMarkRenderer.drawWatermark(
                        videoFrame.getRotatedWidth(),
                        videoFrame.getRotatedHeight(),
                        videoFrame.getRotation(),
                        buffer.getTransformMatrix());
                }

                GLES20.glFlush();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glGetError();

                buffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                buffer.setTextureId(textureId);
            }
        }
    }

    /**
     * Maps the setting onto the filter's three levels; a null or disabled setting sets all three
     * to 0. Example: whiten 1.4, redden 0.3 and smooth 0 give white 0.5 (clamped to 1, then
     * halved), redness 0.3 and smooth 0.01, the lower bound applied only when enabled.
     */
    public final void applyBeautySetting(QNBeautySetting beautySetting) {
        float smoothLevel = 0;
        float whiteLevel = 0;
        float rednessLevel = 0;
        if (beautySetting != null && beautySetting.isEnabled()) {
            float whiten = beautySetting.getWhiten();
            if (whiten > 1.0f) {
                whiten = 1.0f;
            }
            whiteLevel = whiten / 2;
            rednessLevel = beautySetting.getRedden();
            smoothLevel = beautySetting.getSmoothLevel();
            if (smoothLevel < 0.01f) {
                smoothLevel = 0.01f;
            }
        }
        beautyFilter.setWhiten(whiteLevel);
        beautyFilter.setRedden(rednessLevel);
        beautyFilter.setSmoothLevel(smoothLevel);
    }
}
