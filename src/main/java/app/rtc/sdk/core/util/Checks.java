package app.rtc.sdk.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Small static helpers: app and device facts, bitmap decoding and scaling, and assertions.
 */
public final class Checks {

    private Checks() {
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    // ---- app and device facts ----

    /**
     * The app's label, or its package name when it has none.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label != null ? label.toString() : context.getPackageName();
    }

    public static String getBundleId(Context context) {
        return context.getPackageName();
    }

    /**
     * The app's version name, or "" when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device's ANDROID_ID, or "" when it has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // ---- beauty filter setup ----

    /**
     * The directory the beauty filter may keep its working files in.
     */
    public static String getBeautyArgument(Context context) {
        return new File(context.getFilesDir(), "beauty").getAbsolutePath();
    }

    /**
     * True on a low-RAM device, where the beauty filter's costlier option is left off.
     */
    public static boolean isBeautyFlagSet(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    // ---- bitmaps ----

    /**
     * The bitmap's pixels in a direct buffer positioned at 0, in the bitmap's own byte layout
     * (RGBA bytes for ARGB_8888), ready for glTexImage2D.
     */
    public static ByteBuffer toByteBuffer(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight())
                .order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.position(0);
        return buffer;
    }

    /**
     * Always a new bitmap of exactly width x height, never the source itself, so the caller may
     * recycle the result without touching the source.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled == source) {
            Bitmap.Config config = source.getConfig();
            scaled = source.copy(config != null ? config : Bitmap.Config.ARGB_8888, false);
        }
        return scaled;
    }

    /**
     * Decodes the resource at a reduced sample size no smaller than width x height, then scales it
     * to exactly that size; null when it cannot be decoded.
     */
    public static Bitmap decodeScaledResource(Resources res, int id, int width, int height) {
        Point size = getResourceSize(res, id);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(size, width, height);
        return scaleDecoded(BitmapFactory.decodeResource(res, id, options), width, height);
    }

    /**
     * The same as decodeScaledResource for an image file.
     */
    public static Bitmap decodeScaledFile(String path, int width, int height) {
        Point size = getFileSize(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(size, width, height);
        return scaleDecoded(BitmapFactory.decodeFile(path, options), width, height);
    }

    /**
     * The resource image's size without decoding its pixels; -1 x -1 when it is not an image.
     */
    public static Point getResourceSize(Resources res, int id) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeResource(res, id, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * The image file's size without decoding its pixels; -1 x -1 when it is missing or not an
     * image.
     */
    public static Point getFileSize(String path) {
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    private static BitmapFactory.Options boundsOnly() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    /**
     * The largest power of two that keeps the decoded image at least width x height.
     */
    private static int sampleSize(Point size, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (size.x / (sample * 2) >= width && size.y / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleDecoded(Bitmap decoded, int width, int height) {
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }
}
