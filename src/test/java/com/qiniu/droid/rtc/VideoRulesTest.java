/*
 * Pins the numeric rules behind video processing, each checked on small hand-made inputs. It
 * covers how a watermark is fitted into a frame and placed in clip space for each rotation and
 * flip, and how a mark set during an upload is picked up. It also covers how beauty levels are
 * clamped, the plane order of NV21, and the argument checks and source switching of the image
 * setters.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.rtc.BeautyFilter;
import app.rtc.manager.VideoProcessor;
import app.rtc.manager.WaterMarkRenderer;
import app.rtc.sdk.core.video.convert.Nv21Converter;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the fitted watermark size as "WxH" for an image of the given size placed into a
     * frame of the given size.
     */
    private String fit(int imageWidth, int imageHeight, int width, int height) {
        Bitmap bitmap = new QNVideoWaterMark(app)
                .setResourceBitmap(Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888))
                .getWatermarkBitmap(width, height);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void watermarkFitsTheSideThatOverflowsMore() {
        // Traced: 900x700 into 800x600 overflows height more (1.17 against 1.125), giving 771x600.
        // 1000x300 into 500x500 overflows only in width, giving 500 wide and 300*500/1000 = 150
        // high. 300x200 already fits and is left as it is.
        assertEquals("771x600", fit(900, 700, 800, 600));
        assertEquals("500x150", fit(1000, 300, 500, 500));
        assertEquals("300x200", fit(300, 200, 800, 600));
    }

    /**
     * Checks a matrix with only scale and translation, in the row-major order that
     * Matrix.getValues fills.
     */
    private static void assertMatrix(float scaleX, float scaleY, float transX, float transY, Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        assertArrayEquals(new float[] {scaleX, 0, transX, 0, scaleY, transY, 0, 0, 1}, values, 1e-5f);
    }

    @Test
    public void vertexMatrixPlacesTheWatermarkForEachRotationAndFlip() {
        WaterMarkRenderer renderer = new WaterMarkRenderer();
        QNVideoWaterMark mark = new QNVideoWaterMark(app).setRelativePosition(0.25f, 0.5f);
        mark.setSize(100, 40);
        renderer.setWatermark(mark);
        // For a 100x40 mark on a 400x200 frame at (0.25, 0.5), the scales are 100/400 = 0.25 and
        // 40/200 = 0.2. The expected offsets equal -1 + 2*0.25 + 0.25 = -0.25 across and 1 - 2*0.5
        // - 0.2 = -0.2 down.
        assertMatrix(0.25f, 0.2f, -0.25f, -0.2f, renderer.computeVertexMatrix(400, 200, 0, false, false));
        // At rotation 0, the first flag negates only the vertical offset and the second only the
        // horizontal one.
        assertMatrix(0.25f, 0.2f, -0.25f, 0.2f, renderer.computeVertexMatrix(400, 200, 0, true, false));
        assertMatrix(0.25f, 0.2f, 0.25f, -0.2f, renderer.computeVertexMatrix(400, 200, 0, false, true));
        // At 90 and 270 degrees the two scales trade places. 270 gives both offsets of 90 negated,
        // and the first flag again negates the second offset.
        assertMatrix(0.2f, 0.25f, 0.2f, -0.25f, renderer.computeVertexMatrix(400, 200, 90, false, false));
        assertMatrix(0.2f, 0.25f, 0.2f, 0.25f, renderer.computeVertexMatrix(400, 200, 90, true, false));
        assertMatrix(0.2f, 0.25f, -0.2f, 0.25f, renderer.computeVertexMatrix(400, 200, 270, false, false));
        assertMatrix(0.2f, 0.25f, -0.2f, -0.25f, renderer.computeVertexMatrix(400, 200, 270, true, false));

        Matrix mirror = new Matrix();
        mirror.setScale(-1f, 1f);
        assertTrue(renderer.isFlippedX(mirror));
        assertFalse(renderer.isFlippedY(mirror));
        mirror.setScale(1f, -1f);
        assertTrue(renderer.isFlippedY(mirror));
        // A negative scale on both axes is a half turn, not a mirror, so neither flip is reported.
        mirror.setScale(-0.5f, -0.5f);
        assertFalse(renderer.isFlippedX(mirror) || renderer.isFlippedY(mirror));
    }

    @Test
    public void watermarkSetDuringAnUploadIsUploadedOnTheNextFrame() {
        WaterMarkRenderer renderer = new WaterMarkRenderer();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        renderer.setWatermark(new QNVideoWaterMark(app) {
            @Override
            public Bitmap getWatermarkBitmap(int width, int height) {
                // As a caller on another thread may, while the GL thread uploads.
                renderer.setWatermark(new QNVideoWaterMark(app).setResourceBitmap(image));
                return image.copy(image.getConfig(), false);
            }
        }.setResourceBitmap(image));
        // The replacement mark arrives while the first draw is uploading, so dirty stays set. The
        // second draw uploads the replacement and clears it.
        renderer.drawWatermark(32, 32, 0, new Matrix());
        assertTrue(renderer.dirty);
        renderer.drawWatermark(32, 32, 0, new Matrix());
        assertFalse(renderer.dirty);
    }

    @Test
    public void beautyLevelsAreCappedFlooredAndZeroWhenOff() {
        // The filter is assigned by hand so applyBeautySetting has one to write into without any
        // frame being fed.
        VideoProcessor processor = new VideoProcessor(app);
        processor.beautyFilter = new BeautyFilter();
        QNBeautySetting setting = new QNBeautySetting(0f, 1.6f, 0.7f);
        setting.setEnable(true);
        processor.applyBeautySetting(setting);
        // From (0, 1.6, 0.7): whitening is held at 0.5, smoothing is floored from 0 to 0.01, and
        // redden 0.7 passes unchanged.
        assertEquals(0.5f, processor.beautyFilter.getWhiten(), 0f);
        assertEquals(0.01f, processor.beautyFilter.getSmoothLevel(), 0f);
        assertEquals(0.7f, processor.beautyFilter.getRedden(), 0f);
        // Disabling zeroes all three levels, overriding the 0.01 floor.
        setting.setEnable(false);
        processor.applyBeautySetting(setting);
        assertEquals(0f, processor.beautyFilter.getWhiten() + processor.beautyFilter.getSmoothLevel()
                + processor.beautyFilter.getRedden(), 0f);
    }

    @Test
    public void nv21PutsVBeforeU() {
        byte[] i420 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        byte[] nv21 = new byte[12];
        // The Y plane is copied as is. U = {10, 11} and V = {20, 21} interleave as V,U pairs: 20,
        // 10, 21, 11.
        Nv21Converter.i420ToNv21(i420, nv21, 4, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21);
    }

    @Test
    public void imageSettersCheckTheirArgumentsAndClearTheOthers() {
        assertThrows(IllegalArgumentException.class, () -> new QNImage(null));
        QNVideoWaterMark mark = new QNVideoWaterMark(app);
        // Negative resource ids are rejected, while 0 is accepted below.
        assertThrows(IllegalArgumentException.class, () -> mark.setResourceID(-1));
        assertThrows(IllegalArgumentException.class, () -> mark.setResourcePath(null));
        assertThrows(IllegalArgumentException.class, () -> mark.setResourceBitmap(null));
        assertFalse(mark.isValidate());
        // Each source setter clears the other two sources: an id drops the path, a bitmap resets
        // the id to -1, and a path drops the bitmap.
        mark.setResourcePath("/a.png").setResourceID(0);
        assertNull(mark.getResourcePath());
        mark.setResourceBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertEquals(-1, mark.getResourceId());
        mark.setResourcePath("/a.png");
        assertNull(mark.getResourceBitmap());

        // Bounds kept: position up to 1 inclusive, relative size above 0, and alpha from 0 to 255.
        mark.setRelativePosition(1f, 0f).setRelativeSize(1f).setAlpha(0);
        assertThrows(IllegalArgumentException.class, () -> mark.setRelativePosition(1.01f, 0f));
        assertThrows(IllegalArgumentException.class, () -> mark.setRelativeSize(0f));
        assertThrows(IllegalArgumentException.class, () -> mark.setAlpha(256));
    }
}
