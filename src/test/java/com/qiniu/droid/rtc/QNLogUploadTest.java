/*
 * Tests log upload end to end against LogCollectorServer, which answers token and data requests
 * and keeps each posted body in payloads. setUp clears the QNFileLogHelper and PandoraManager
 * singletons, sets up the collector, inits QNRTC and drains the log looper so the first log file
 * exists. Uploads run on the log helper's looper, so each test calls flush before checking
 * outcomes, where every callback is recorded as "ok name" or "name: message". The tests cover
 * upload order and payload shape, the messages for bad files, token reuse after a failed fetch,
 * and the error text of HttpRequest.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.rtc.sdk.core.util.HttpRequest;
import app.rtc.sdk.core.util.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pandora.log.PandoraManager;
import pandora.stub.LogCollectorServer;

@RunWith(RobolectricTestRunner.class)
public class QNLogUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
    private final QNUploadLogResultCallback callback = new QNUploadLogResultCallback() {
        @Override
        public void onUploadSuccess(String fileName) {
            outcomes.add("ok " + fileName);
        }

        @Override
        public void onUploadError(String fileName, String errorMessage) {
            outcomes.add(fileName + ": " + errorMessage);
        }
    };
    private LogCollectorServer collector;
    private QNFileLogHelper helper;

    @Before
    public void setUp() throws Exception {
        QNFileLogHelper.mInstance = null;
        PandoraManager.mInstance = null;
        // Bodies posted during a test are read back from collector.payloads in posting order.
        collector = new LogCollectorServer().use();
        QNRTC.init(app, device -> { });
        helper = QNFileLogHelper.getInstance();
        flush();
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
        // The collector is closed only after deinit.
        collector.close();
    }

    @Test
    public void uploadLogPostsEachFileAfterItsInfoAndDeletesBoth() throws Exception {
        Logger.info("LogTest", "to upload");
        flush();
        File current = helper.mCurrentLogFile;
        // No more files: a new one opened within the same second would take the uploaded one's name.
        QNRTC.setLogFileEnabled(false);
        // The info file's name cuts the log file's name at its first ".log".
        File old = write("old.log.1", "old line\n");
        File oldInfo = write("old-qnloginfo.log", "{\"old\":1}\n");
        // This time comes back as the payload's timestamp field.
        old.setLastModified(1_600_000_000_000L);

        QNRTC.uploadLog(callback);
        flush();

        // old.log.1 is posted before the current file, and both succeed.
        assertEquals(List.of("ok old.log.1", "ok " + current.getName()), outcomes);
        JSONObject first = new JSONArray(collector.payloads.get(0)).getJSONObject(0);
        assertEquals("old.log.1", first.getString("origin"));
        // raw is the info file's text followed by the log's text.
        assertEquals("{\"old\":1}\nold line\n", first.getString("raw"));
        assertEquals(1_600_000_000_000L, first.getLong("timestamp"));
        String raw = new JSONArray(collector.payloads.get(1)).getJSONObject(0).getString("raw");
        // The current file's raw likewise begins with its JSON info line.
        assertTrue(raw.startsWith("{\"bundle_id\":") && raw.contains("I LogTest: to upload\n"));
        // Each upload deletes both the log and its info file.
        assertFalse(old.exists() || oldInfo.exists() || current.exists());
    }

    @Test
    public void uploadErrorsReachCallbackAndByPathKeepsFile() throws Exception {
        // A directory named like a log file.
        new File(helper.getLogDir(), "folder.log").mkdirs();
        File empty = write("empty.log", "");
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "note\n".getBytes());

        // Names passed here are resolved inside the log directory.
        QNRTC.uploadLog("missing.log", callback);
        QNRTC.uploadLog("folder.log", callback);
        QNRTC.uploadLog("empty.log", callback);
        // A path outside the log directory goes through reportLogFileByPath, and the result names
        // the file only.
        helper.reportLogFileByPath(notes.getPath(), new QNFileLogHelper.LogReportCallback() {
            @Override
            public void onReportError(String relativePath, String message) {
                callback.onUploadError(relativePath, message);
            }

            @Override
            public void onReportSuccess(String relativePath) {
                callback.onUploadSuccess(relativePath);
            }
        });
        flush();

        assertEquals(List.of("missing.log: File not exist", "folder.log: Invalid log file path!",
                "empty.log: Invalid log file!", "ok notes.txt"), outcomes);
        assertEquals("note\n", new JSONArray(collector.payloads.get(0)).getJSONObject(0).getString("raw"));
        // Neither the by-path file nor the rejected empty one is deleted.
        assertTrue(notes.exists() && empty.exists());
    }

    @Test
    public void failedTokenFetchIsRefusedThenLastTokenIsKept() throws Exception {
        write("a.log", "a\n");
        write("b.log", "b\n");
        String tokenUrl = System.getProperty(LogCollectorServer.TOKEN_URL_PROPERTY);
        // A token URL with nothing behind it makes the token fetch fail.
        System.setProperty(LogCollectorServer.TOKEN_URL_PROPERTY, collector.baseUrl + "/missing");
        QNRTC.uploadLog("a.log", callback);
        flush();
        // The real token URL is restored, so the second try fetches a token.
        System.setProperty(LogCollectorServer.TOKEN_URL_PROPERTY, tokenUrl);
        QNRTC.uploadLog("a.log", callback);
        flush();
        // The fetch fails again, yet b.log still goes up using the token fetched before.
        System.setProperty(LogCollectorServer.TOKEN_URL_PROPERTY, collector.baseUrl + "/missing");
        QNRTC.uploadLog("b.log", callback);
        flush();

        // Only the first upload fails; the collector refuses it with 403 because no token had been
        // fetched yet.
        assertEquals(List.of("a.log: Upload error : HTTP 403 Forbidden", "ok a.log", "ok b.log"), outcomes);
    }

    @Test
    public void buildLogPayloadNeedsTextOrPrefix() throws Exception {
        File empty = write("e.log", "");
        // An empty file with no prefix has nothing to send, so there is no payload.
        assertNull(PandoraManager.getInstance().buildLogPayload(empty, null));
        String payload = PandoraManager.getInstance().buildLogPayload(empty, "info\n");
        // The prefix alone becomes raw.
        assertEquals("info\n", new JSONArray(payload).getJSONObject(0).getString("raw"));
    }

    @Test
    public void httpRequestErrorTellsStatusOrException() {
        HttpRequest refused = new HttpRequest("POST", collector.baseUrl + "/data?token=wrong", "[]");
        // send answers null on failure, and the last error then holds the status line.
        assertNull(refused.send(true));
        assertEquals("HTTP 403 Forbidden", refused.getLastError());
        HttpRequest unreachable = new HttpRequest("GET", "http://127.0.0.1:1/token", null);
        // Port 1 refuses the connection, so the error starts with the exception's class name.
        assertNull(unreachable.send(false));
        assertTrue(unreachable.getLastError(), unreachable.getLastError().startsWith("java.net.ConnectException"));
    }

    private File write(String name, String text) throws Exception {
        // Files are placed in the helper's log directory, where uploads by name look for them.
        File file = new File(helper.getLogDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private void flush() {
        // Uploads and writes queued on the log helper run here.
        shadowOf(helper.mLogHelperHandler.getLooper()).idle();
    }
}
