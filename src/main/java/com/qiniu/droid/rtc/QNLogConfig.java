/*
 * Holds logging settings: output directory, level, tag and a size limit. The constructor picks a
 * directory and takes the tag from the app name, and the setters override any value.
 */
package com.qiniu.droid.rtc;

import app.rtc.sdk.core.util.Checks;

import android.content.Context;
import android.os.Environment;

public class QNLogConfig {
    public String mDir;
    public QNLogLevel mLogLevel;
    public String mTag;
    /**
     * Defaults to 3 MB.
     */
    public long mMaxSizeInBytes = 3 * 1024 * 1024; // 3MB

    public QNLogConfig(Context ctx) {
        // Uses INFO as the default level.
        this(ctx, QNLogLevel.INFO);
    }

    public QNLogConfig(Context ctx, QNLogLevel level) {
        // Prefers the app-specific external files directory when storage is mounted and that
        // directory exists, and otherwise falls back to internal storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && ctx.getExternalFilesDir(null) != null) {
            mDir = ctx.getExternalFilesDir(null).getPath();
        } else {
            mDir = ctx.getFilesDir().getAbsolutePath();
        }
        mLogLevel = level;
        mTag = Checks.getAppName(ctx);
    }

    public String getDir() {
        return mDir;
    }

    public void setDir(String dir) {
        this.mDir = dir;
    }

    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(QNLogLevel logLevel) {
        this.mLogLevel = logLevel;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public long getMaxSizeInBytes() {
        return mMaxSizeInBytes;
    }

    public void setMaxSizeInBytes(long maxSizeInBytes) {
        this.mMaxSizeInBytes = maxSizeInBytes;
    }
}
