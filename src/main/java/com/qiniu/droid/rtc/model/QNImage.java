/*
 * Describes one image source for an overlay, which is an Android resource id, a file path or a
 * Bitmap, plus an optional target size. It turns that source into a scaled Bitmap on demand. Each
 * setter clears the other two sources, so at most one is set at a time. getImageBitmap decodes
 * whichever source is set through the Checks helpers, and subclasses read the fields directly.
 */
package com.qiniu.droid.rtc.model;

import app.rtc.sdk.core.util.Checks;

import android.content.Context;
import android.graphics.Bitmap;

public class QNImage {
    public static final String TAG = "QNImage";

    /**
     * -1 marks "no resource id". setResourceID rejects only negatives, so 0 is accepted as a real
     * id.
     */
    public int mResourceId = -1;
    public String mResourcePath = null;
    public Bitmap mResourceBitmap;
    public Context mContext;
    /**
     * 0 means no size was set, and getImageBitmap then falls back to the caller's defaults for
     * that side.
     */
    public int mImageWidth = 0;
    public int mImageHeight = 0;

    public QNImage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Illegal context.");
        }
        // Only the application context is kept, so the object never holds on to an Activity that
        // was passed in.
        mContext = context.getApplicationContext();
    }

    public int getResourceId() {
        return mResourceId;
    }

    public QNImage setResourceID(int resId) {
        if (resId < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        mResourceId = resId;
        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    public QNImage setResourcePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        mResourcePath = path;
        mResourceId = -1;
        mResourceBitmap = null;
        return this;
    }

    public Bitmap getResourceBitmap() {
        return mResourceBitmap;
    }

    public QNImage setResourceBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = bitmap;
        mResourceId = -1;
        mResourcePath = null;
        return this;
    }

    /**
     * True when any one of the three sources is set; a size set without a source does not count.
     */
    public boolean isValidate() {
        return (mResourceBitmap != null || mResourcePath != null || mResourceId != -1);
    }

    public int getWidth() {
        return mImageWidth;
    }

    public int getHeight() {
        return mImageHeight;
    }

    public QNImage setSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        return this;
    }

    public Bitmap getImageBitmap(int defaultWidth, int defaultHeight) {
        // Each side falls back on its own. For example, setSize(320, 0) with defaults 100x100
        // yields a 320x100 target.
        int width = mImageWidth > 0 ? mImageWidth : defaultWidth;
        int height = mImageHeight > 0 ? mImageHeight : defaultHeight;
        if (mResourceBitmap != null) {
            return Checks.scaleBitmap(mResourceBitmap, width, height);
        } else if (mResourceId != -1) {
            return Checks.decodeScaledResource(mContext.getResources(), mResourceId, width, height);
        } else if (mResourcePath != null) {
            return Checks.decodeScaledFile(mResourcePath, width, height);
        } else {
            // Reached only when no source was ever set, since every setter stores a non-null or
            // non-negative value.
            return null;
        }
    }
}
