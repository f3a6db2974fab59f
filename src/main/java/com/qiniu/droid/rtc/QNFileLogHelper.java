/*
 * Writes SDK log lines into rotating files under the app's private files directory and uploads
 * chosen files over HTTP. All file work runs in order on one background HandlerThread, so the open
 * file, its two streams and the rotation state are used from that thread while callers queue work
 * from any thread. init must run first, because onLogMessage and the report methods use the
 * directory it sets. Each log file has a companion info file holding JSON lines of device and room
 * metadata. A report reads that info, sends it with the log through PandoraManager, and on success
 * deletes both files and closes the streams, so the next message opens a fresh file.
 */
package com.qiniu.droid.rtc;

import pandora.log.PandoraManager;
import app.rtc.sdk.core.util.Checks;
import app.rtc.sdk.core.util.FileUtils;
import app.rtc.sdk.core.util.HttpRequest;
import app.rtc.sdk.core.util.JsonUtils;
import app.rtc.sdk.core.util.Logger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@Deprecated
public class QNFileLogHelper {

    public static final String TAG = "QNFileLogHelper";

    /**
     * Builds the time part of new file names; used only inside checkAndSaveFile on the handler
     * thread.
     */
    public static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    public static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Fields in order: call time, process id, thread id, level, tag, message.
     */
    public static final String LOG_FORMAT = "%s %d %d %s %s: %s";
    public static final String LOG_DIR = "QNRTCLog";
    public static final String LOG_FILE_SUFFIX = ".log";
    public static final String LOG_INFO_POSTFIX = "qnloginfo";
    public static final String NAME_CONNECTOR = "-";
    /**
     * Checked before each write, so a file is rotated once it has reached this size, and the line
     * that crosses it still lands in the old file.
     */
    public static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024; // 3MB
    /**
     * Counts only log files; info files are removed together with their log file.
     */
    public static final int LOG_MAX_NUM = 3; // 保存的最大文件数量

    /**
     * Created lazily by getInstance.
     */
    public static QNFileLogHelper mInstance = null;

    public Handler mLogHelperHandler;
    public Context mContext;
    public int mPid;

    public File mLogDirPathFile;
    public File mCurrentLogFile;
    public File mCurrentLogInfoFile;
    public FileOutputStream mCurrentOutputStream;
    public FileOutputStream mCurrentInfoOutputStream;
    public String mUserPathPrefix;
    public String mLogDirPath;
    // 默认为 3 个
    public int mLogFileMaxCount = LOG_MAX_NUM;
    public boolean mIsLogFileEnabled = true;
    /**
     * Guards against repeated init; release clears it so a later init is accepted again.
     */
    public boolean mInit;

    /**
     * Sorts oldest first by last-modified time, so the front of a sorted list holds the files to
     * prune.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            if (file1.lastModified() < file2.lastModified()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public interface LogReportCallback {
        void onReportError(String relativePath, String message);

        void onReportSuccess(String relativePath);
    }

    /**
     * Starts the dedicated "logHelper" thread; every posted task runs on it one at a time, which
     * serialises file access.
     */
    public QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }
        return mInstance;
    }

    public void init(Context context) {
        if (context == null) {
            Logger.error(TAG, "Error: context is null!");
            return;
        }
        if (mInit) {
            Logger.warn(TAG, "Not allow repeat init!");
            return;
        }
        // Keeps the application context, so the helper does not hold on to the caller's context.
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();
        // The directory is only computed here; onLogMessage creates it on first use.
        mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;
        Logger.info(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);
        mLogDirPathFile = new File(mLogDirPath);
        mInit = true;
    }

    public void release() {
        mInit = false;
    }

    /**
     * Returns at once when file logging is disabled; otherwise stamps the time on the caller's
     * thread, so each line records when it was logged rather than when the queue reached it.
     */
    public void onLogMessage(final String level, final String tag, final String message, final int tid) {
        if (!mIsLogFileEnabled) {
            return;
        }

        // SimpleDateFormat is not thread-safe, and callers log from any thread.
        final String time;
        synchronized (LOG_TIME_FORMAT) {
            time = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            if (!mLogDirPathFile.exists()) {
                if (!mLogDirPathFile.mkdir()) {
                    Log.e("QRTCDroid", "QNFileLogHelper Can not create dir " + mLogDirPath);
                    return;
                }
            }

            checkAndSaveFile(level, tag, message, tid, time);
        });
    }

    /**
     * The path is relative to the log directory; for "name.log" the info file looked up is
     * "name-qnloginfo.log".
     */
    public void reportLogFile(String relativePath, LogReportCallback callback) {
        if (relativePath == null || relativePath.isEmpty()) {
            Logger.warn(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            File logFile = new File(mLogDirPath, relativePath);
            String infoFileName = getInfoFileName(relativePath);
            File logInfoFile = infoFileName != null ?
                    new File(mLogDirPath, infoFileName) : null;
            String info = null;
            if (logInfoFile != null) {
                info = FileUtils.readFileContent(logInfoFile, true);
            }
            // On success the open streams are closed even if the reported file was not the current
            // one, so the next message starts a new file.
            if (reportFileToPandora(logFile, info, callback)) {
                releaseStream();
                logFile.delete();
                if (logInfoFile != null) {
                    logInfoFile.delete();
                }
                Logger.info(TAG, "After report, delete " + relativePath);
            }
        });
    }

    /**
     * Sends any file path with no info text and deletes nothing afterwards.
     */
    public void reportLogFileByPath(String localFilePath, LogReportCallback callback) {
        if (localFilePath == null || localFilePath.isEmpty()) {
            Logger.warn(TAG, "Bad report path!");
            return;
        }
        mLogHelperHandler.post(() -> {
            File file = new File(localFilePath);
            reportFileToPandora(file, null, callback);
        });
    }

    /**
     * The prefix is used only when the next file is created, so the open file keeps its name.
     */
    public void setLogFileEnabled(boolean isEnabled, String prefix) {
        mIsLogFileEnabled = isEnabled;
        mUserPathPrefix = prefix;
        Logger.info(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled")
                + "; prefix " + mUserPathPrefix);
    }

    public String getLogDir() {
        return mLogDirPath;
    }

    public void setLogFileMaxCount(int maxCount) {
        mLogFileMaxCount = maxCount;
    }

    /**
     * Runs on the caller's thread; returns log file names oldest first, skipping info files, or
     * null when FileUtils.listFiles returns null.
     */
    public List<String> getLogFiles() {
        File[] files = FileUtils.listFiles(mLogDirPathFile);
        if (files != null) {
            List<String> fileNameList = new ArrayList<>();
            List<File> fileList = Arrays.asList(files);
            Collections.sort(fileList, new FileComparator());
            for (File file : fileList) {
                if (file.getName().contains(LOG_INFO_POSTFIX)) {
                    continue;
                }
                fileNameList.add(file.getName());
            }
            return fileNameList;
        }
        return null;
    }

    /**
     * Appended as one JSON line to the current info file; if no file has been opened yet the
     * stream is null and nothing is written.
     */
    public void setRoomInfoAndSave(String userId, String roomName, String rtcToken) {
        JSONObject roomInfo = new JSONObject();
        JsonUtils.put(roomInfo, "user_id", userId);
        JsonUtils.put(roomInfo, "room_name", roomName);
        JsonUtils.put(roomInfo, "app_id", rtcToken);
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, roomInfo.toString()));
    }

    /**
     * Runs on the handler thread; opens a new file pair when needed, prunes old files, then
     * appends the line.
     */
    private void checkAndSaveFile(String level, String tag, String message, int tid, String time) {
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            releaseStream();
            // With prefix "room" the files become "room-<time>.log" and
            // "room-<time>-qnloginfo.log"; without a prefix the names start with the time.
            String newFileBaseName = mUserPathPrefix != null ?
                    (mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date())) :
                    LOG_FILE_DATE_FORMAT.format(new Date());
            mCurrentLogFile = new File(mLogDirPath, newFileBaseName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath,
                    newFileBaseName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);
            Logger.info(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());
            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
                // The message that triggered the rotation is dropped when a stream cannot be
                // opened.
                return;
            }
            // The metadata write is posted, so it reaches the info file after this task finishes.
            saveCurrentBaseInfo();
            // delete extra files
            File[] files = mLogDirPathFile.listFiles();
            List<File> fileList = new ArrayList<>();
            for (File file : files) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    fileList.add(file);
                }
            }
            if (fileList.size() > mLogFileMaxCount) {
                Collections.sort(fileList, new FileComparator());
                int deleteCount = fileList.size() - mLogFileMaxCount;
                for (int i = 0; i < deleteCount; i++) {
                    if (getInfoFileName(fileList.get(i).getName()) != null) {
                        File deleteInfoFile = new File(mLogDirPath,
                                getInfoFileName(fileList.get(i).getName()));
                        deleteInfoFile.delete();
                    }
                    fileList.get(i).delete();
                }
            }
        }
        // Newlines are removed so each message stays on one line; saveOutputStream appends the
        // line break.
        String logLine = String.format(LOG_FORMAT, time, mPid, tid,
                level, tag, message.replace("\n", ""));
        saveOutputStream(mCurrentOutputStream, logLine);
    }

    /**
     * Written once per new file as the first JSON line of its info file.
     */
    private void saveCurrentBaseInfo() {
        JSONObject baseInfo = new JSONObject();
        JsonUtils.put(baseInfo, "bundle_id", Checks.getBundleId(mContext));
        JsonUtils.put(baseInfo, "app_version", Checks.getAppVersion(mContext));
        JsonUtils.put(baseInfo, "sdk_version", "6.5.0-1fee1e4");
        JsonUtils.put(baseInfo, "device_model", Checks.getDeviceModel());
        JsonUtils.put(baseInfo, "os_platform", "Android");
        JsonUtils.put(baseInfo, "os_version", Checks.getOsVersion());
        mLogHelperHandler.post(() -> saveOutputStream(mCurrentInfoOutputStream, baseInfo.toString()));
    }

    /**
     * Callbacks run on the handler thread; returns true only when the HTTP request returned a
     * response, and on every failure the callback gets the file name and a reason.
     */
    private boolean reportFileToPandora(File logFile, String info, LogReportCallback callback) {
        if (!logFile.exists()) {
            if (callback != null) {
                callback.onReportError(logFile.getName(), "File not exist");
            }
            return false;
        }
        Logger.info(TAG, "reportLogFileByPath " + logFile.getName());
        if (!logFile.isFile()) {
            Logger.warn(TAG, "Invalid log file path!");
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Invalid log file path!");
            }
            return false;
        }
        final String content = PandoraManager.getInstance().buildLogPayload(logFile, info);
        if (content == null) {
            Logger.warn(TAG, "Invalid log file!");
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Invalid log file!");
            }
            return false;
        }
        HttpRequest httpRequest = new HttpRequest("POST",
                PandoraManager.getInstance().getUploadUrl(), content);
        httpRequest.setContentType("application/json");
        httpRequest.setContentEncoding("gzip");
        String resp = httpRequest.send(true);
        if (resp != null) {
            if (callback != null) {
                callback.onReportSuccess(logFile.getName());
            }
        } else {
            Logger.warn(TAG, "Upload error for " + logFile.getName() + " : " + httpRequest.getLastError());
            if (callback != null) {
                callback.onReportError(logFile.getName(), "Upload error : " + httpRequest.getLastError());
            }
        }
        return resp != null;
    }

    /**
     * A null stream or message is skipped quietly; write errors are only logged, and the text is
     * encoded with the platform default charset.
     */
    private void saveOutputStream(FileOutputStream outputStream, String message) {
        if (outputStream != null && message != null) {
            try {
                outputStream.write((message + "\n").getBytes());
            } catch (IOException e) {
                Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps the text before the first ".log": "a.log" gives "a-qnloginfo.log"; names without
     * ".log" give null.
     */
    private String getInfoFileName(String fileName) {
        if (fileName != null && fileName.contains(LOG_FILE_SUFFIX)) {
            StringBuilder builder = new StringBuilder(
                    fileName.substring(0, fileName.indexOf(LOG_FILE_SUFFIX)));
            builder.append(NAME_CONNECTOR);
            builder.append(LOG_INFO_POSTFIX);
            builder.append(LOG_FILE_SUFFIX);
            return builder.toString();
        }
        return null;
    }

    private void releaseStream() {
        try {
            if (mCurrentOutputStream != null) {
                mCurrentOutputStream.close();
            }
            if (mCurrentInfoOutputStream != null) {
                mCurrentInfoOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("QRTCDroid", TAG + " release: " + e.getMessage());
        }
        // Clearing the current file makes checkAndSaveFile open a new file pair on the next
        // message.
        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }
}
