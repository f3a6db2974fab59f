package app.rtc.sdk.core.util;

import android.os.Process;
import android.util.Log;

import com.qiniu.droid.rtc.QNFileLogHelper;

/**
 * The SDK's one logger: every line goes to logcat and, once QNFileLogHelper has been inited, to
 * its log file as well. The level letters are the ones logcat uses.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        toFile("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        toFile("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        toFile("E", tag, msg);
    }

    /**
     * Reads the helper's instance field rather than calling getInstance, so logging before init
     * does not start the helper's thread.
     */
    private static void toFile(String level, String tag, String msg) {
        QNFileLogHelper helper = QNFileLogHelper.mInstance;
        if (helper != null && helper.mInit) {
            helper.onLogMessage(level, tag, String.valueOf(msg), Process.myTid());
        }
    }
}
