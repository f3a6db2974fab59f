/*
 * Extends the image source with watermark placement: a position and a relative size given as
 * fractions, and an alpha from 0 to 255. getWatermarkBitmap first fits the image size into the
 * caller's bounds through checkAndSetResolution. That step writes the fitted size back into the
 * inherited width and height, and the method then decodes the single set source at that size. The
 * setter overrides only narrow the return type, so chained calls stay typed as a watermark.
 * toString serializes position and alpha as JSON.
 */
package com.qiniu.droid.rtc.model;

import app.rtc.sdk.core.util.Checks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class QNVideoWaterMark extends QNImage {
    public static final String TAG = "QNVideoWaterMark";

    /**
     * Preset relative sizes. Each value is a fraction passed to setRelativeSize, so all of them
     * pass its (0, 1] check.
     */
    public enum SIZE {
        LARGE(0.4f),
        MEDIUM(0.3f),
        SMALL(0.2f);
        public float mValue;

        SIZE(float value) {
            mValue = value;
        }

        public float getValue() {
            return mValue;
        }
    }

    /**
     * 0 means unset; setRelativeSize never stores 0 because it rejects it.
     */
    public float mRelativeSize = 0.0f;
    public float mWaterMarkX = 0.0f;
    public float mWaterMarkY = 0.0f;
    /**
     * Starts at 255, the top of the range setAlpha accepts.
     */
    public int mAlpha = 255;

    public QNVideoWaterMark(Context context) {
        super(context);
    }

    public float getRelativeSize() {
        return mRelativeSize;
    }

    public float getX() {
        return mWaterMarkX;
    }

    public float getY() {
        return mWaterMarkY;
    }

    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public QNVideoWaterMark setResourceID(int resId) {
        // The cast holds because the parent setter returns this, which is already this subclass.
        return (QNVideoWaterMark) super.setResourceID(resId);
    }

    @Override
    public QNVideoWaterMark setResourcePath(String path) {
        return (QNVideoWaterMark) super.setResourcePath(path);
    }

    @Override
    public QNVideoWaterMark setResourceBitmap(Bitmap bitmap) {
        return (QNVideoWaterMark) super.setResourceBitmap(bitmap);
    }

    public QNVideoWaterMark setRelativePosition(float x, float y) {
        // Both ends are inclusive, so 0 and 1 are valid on either axis.
        if (x < 0.0f || x > 1.0f || y < 0.0f || y > 1.0f) {
            throw new IllegalArgumentException("position values MUST be [0.0f-1.0f]");
        }
        mWaterMarkX = x;
        mWaterMarkY = y;

        return this;
    }

    public QNVideoWaterMark setRelativeSize(float size) {
        if (size <= 0.0f || size > 1.0f) {
            throw new IllegalArgumentException("size values MUST be (0.0f-1.0f]");
        }
        mRelativeSize = size;
        return this;
    }

    public QNVideoWaterMark setRelativeSize(SIZE size) {
        // A null preset throws NullPointerException at getValue.
        setRelativeSize(size.getValue());
        return this;
    }

    public QNVideoWaterMark setAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            mAlpha = alpha;
        } else {
            throw new IllegalArgumentException("alpha value should be [0...255]:" + alpha);
        }
        return this;
    }

    /**
     * 在调用这个方法获取 watermark 之前，应该设置水印资源
     **/
    public Bitmap getWatermarkBitmap(int width, int height) {
        // Must run first, because it overwrites mImageWidth and mImageHeight, which the branches
        // below use as the target size. With no source and no setSize, it stores 0x0 and this
        // method returns null.
        checkAndSetResolution(width, height);
        if (mResourceBitmap != null) {
            return Checks.scaleBitmap(mResourceBitmap, mImageWidth, mImageHeight);
        } else if (mResourceId != -1) {
            return Checks.decodeScaledResource(mContext.getResources(), mResourceId, mImageWidth, mImageHeight);
        } else if (mResourcePath != null) {
            return Checks.decodeScaledFile(mResourcePath, mImageWidth, mImageHeight);
        } else {
            return null;
        }
    }

    /**
     * Picks the size from setSize when both values are positive, otherwise from the source's
     * natural size, and shrinks it to fit within width x height, keeping the aspect ratio. The
     * result is stored back, so a later call starts from the fitted size. A width or height of 0
     * gives 0x0 when the image is larger.
     */
    private void checkAndSetResolution(int width, int height) {
        int resWidth = 0, resHeight = 0;
        // A size from setSize is still fitted below. For example, 400x200 into 300x300 gives
        // 400/300 ≥ 200/300, so the width is fitted, giving 300x150.
        if (mImageWidth > 0 && mImageHeight > 0) {
            resWidth = mImageWidth;
            resHeight = mImageHeight;
        } else if (getResourceBitmap() != null) {
            resWidth = getResourceBitmap().getWidth();
            resHeight = getResourceBitmap().getHeight();
        } else if (getResourceId() != -1) {
            Point sizePoint = Checks.getResourceSize(mContext.getResources(), getResourceId());
            resWidth = sizePoint.x;
            resHeight = sizePoint.y;
        } else if (getResourcePath() != null) {
            Point sizePoint = Checks.getFileSize(getResourcePath());
            resWidth = sizePoint.x;
            resHeight = sizePoint.y;
        }

        if (resWidth > width || resHeight > height) {
            // Compares the real ratios, so the side that overflows more is fitted. For example,
            // 900x700 into 800x600 gives 1.125 < 1.17, so the height is fitted: 771x600.
            if ((float) resWidth / width >= (float) resHeight / height) {
                resHeight = resHeight * width / resWidth;
                resWidth = width;
            } else {
                resWidth = resWidth * height / resHeight;
                resHeight = height;
            }
        }
        // Stored even when nothing was shrunk, so a size that already fits is kept as it is.
        mImageWidth = resWidth;
        mImageHeight = resHeight;
    }

    @Override
    public String toString() {
        // Only the position and alpha are written; the relative size and the image source are left
        // out.
        JSONObject object = new JSONObject();
        try {
            object.put("PositionX", mWaterMarkX);
            object.put("PositionY", mWaterMarkY);
            object.put("Alpha", mAlpha);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
    }
}
