/*
 * Checks the file logging that QNRTC.init starts. QNFileLogHelper writes Logger lines into a
 * QNRTCLog folder under the app's files directory, with a JSON info file beside each log. setUp
 * clears the helper singleton so each run gets a new helper, and flush drains that helper's
 * looper, which tests do before reading files. The tests cover the line format, disabling,
 * rotation with prefixes under a file cap, and the defaults of QNLogConfig, and each setting shows
 * up among the engine's reported API events.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Process;

import app.rtc.sdk.core.util.Logger;

import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import rtcengine.Engine;

@RunWith(RobolectricTestRunner.class)
public class QNLogFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QNFileLogHelper helper;

    @Before
    public void setUp() {
        // A fresh helper per run, over this run's files directory.
        QNFileLogHelper.mInstance = null;
        QNRTC.init(app, device -> { });
        helper = QNFileLogHelper.getInstance();
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void loggerLinesGoToFileUntilDisabled() throws Exception {
        Logger.info("LogTest", "first\nline");
        flush();
        // The current file is known only after the first line has been flushed.
        File log = helper.mCurrentLogFile;
        assertEquals(new File(app.getFilesDir(), "QNRTCLog"), log.getParentFile());
        // Each line holds month-day, time to the millisecond, pid, thread id, level letter and
        // tag. The newline in the message is dropped, giving firstline.
        assertTrue(Pattern.compile("(?m)^\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} " + Process.myPid()
                + " \\d+ I LogTest: firstline$").matcher(read(log)).find());
        // The info file's first line is a JSON object describing the app and platform.
        JSONObject info = new JSONObject(read(infoOf(log)).split("\n")[0]);
        assertEquals(app.getPackageName(), info.getString("bundle_id"));
        assertEquals("Android", info.getString("os_platform"));
        // getLogFiles lists names only, here just the one file.
        assertEquals(List.of(log.getName()), helper.getLogFiles());

        QNRTC.setLogFileEnabled(false);
        Logger.info("LogTest", "hidden");
        flush();
        assertFalse(read(log).contains("hidden"));
        // The disable call is the last engine event: an API event carrying its setting as JSON.
        Object[] event = Engine.events.get(Engine.events.size() - 1);
        assertEquals(PlatformEvent.PlatformEventType.APIFired, event[0]);
        assertEquals("{\"enabled\":false}", ((PlatformEvent.EventAPIFired) event[1]).parameters);
    }

    @Test
    public void rotationNamesWithPrefixAndKeepsMaxCount() throws Exception {
        // The first file is opened before any prefix is set.
        Logger.info("LogTest", "opens the first file, with no prefix");
        flush();
        QNRTC.setLogFileMaxCount(2);
        Object[] event = Engine.events.get(Engine.events.size() - 1);
        assertEquals("{\"max_count\":2}", ((PlatformEvent.EventAPIFired) event[1]).parameters);
        File first = rotate("a", 1);
        File second = rotate("b", 2);

        // second was filled while prefix a was set, and is at least 3 MB after rotate.
        assertTrue(second.getName().startsWith("a-") && second.length() >= 3 * 1024 * 1024);
        assertTrue(read(helper.mCurrentLogFile).contains("LogTest: rotate"));
        assertEquals(List.of(second.getName(), helper.mCurrentLogFile.getName()), helper.getLogFiles());
        assertTrue(helper.mCurrentLogFile.getName().startsWith("b-") && infoOf(second).exists());
        // With a cap of 2, the unprefixed first file is deleted together with its info file.
        assertFalse(first.exists() || infoOf(first).exists());
    }

    @Test
    public void logConfigDefaultsAndReachesEngine() {
        QNLogConfig config = new QNLogConfig(app);
        assertEquals(app.getFilesDir().getAbsolutePath(), config.getDir());
        assertEquals(app.getPackageName(), config.getTag());
        assertEquals(QNLogLevel.INFO, config.getLogLevel());
        // 3 MB, the same size rotate fills files to.
        assertEquals(3 * 1024 * 1024, config.getMaxSizeInBytes());

        // With external storage mounted, the default directory becomes the external files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QNLogConfig external = new QNLogConfig(app, QNLogLevel.WARNING);
        assertEquals(app.getExternalFilesDir(null).getPath(), external.getDir());
        assertEquals(QNLogLevel.WARNING, external.getLogLevel());
        QNRTC.setLogConfig(external);
        // setLogConfig hands the same object on to the engine.
        assertSame(external, Engine.logConfig);
    }

    /**
     * Fills the current log file to 3 MB, dates it k seconds past an hour ago and logs a line, which
     * opens the next file, named with the prefix. Returns the filled file.
     */
    private File rotate(String prefix, int k) throws Exception {
        QNRTC.setLogFileEnabled(true, prefix);
        flush();
        File current = helper.mCurrentLogFile;
        try (RandomAccessFile file = new RandomAccessFile(current, "rw")) {
            // Setting the length to 3 MB reaches the default maximum, so the next line opens a new
            // file.
            file.setLength(3 * 1024 * 1024);
        }
        current.setLastModified(System.currentTimeMillis() - 3_600_000 + k * 1000);
        Logger.info("LogTest", "rotate");
        flush();
        return current;
    }

    private void flush() {
        // Runs the queued log writes; files are read only after this.
        shadowOf(helper.mLogHelperHandler.getLooper()).idle();
    }

    private static File infoOf(File log) {
        // For example, x.log becomes x-qnloginfo.log; String.replace changes every ".log" in the
        // name.
        return new File(log.getParent(), log.getName().replace(".log", "-qnloginfo.log"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
