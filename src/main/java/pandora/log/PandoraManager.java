/*
 * Supplies the log collector's upload URL with a newly fetched token appended, and turns a log
 * file into the JSON text sent there. getInstance hands out one lazily created instance, whose
 * TokenCache requests a token on every getUploadUrl call. buildLogPayload reads the file line by
 * line after an optional prefix and wraps the text with the file name and modification time.
 */
package pandora.log;

import app.rtc.sdk.core.util.HttpRequest;
import app.rtc.sdk.core.util.JsonUtils;
import app.rtc.sdk.core.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the upload URL for the log collector and packs a log file into its JSON body. The system
 * properties "pandora.log.upload.url" (ends in "token=") and "pandora.log.token.url" override the
 * two written URLs.
 */
public class PandoraManager {
    private static final String BASE_API = "https://log-collector.example/api/v1/data?host=rtc_sdk_log&sourcetype=json&repo=rtc_sdk_log&token=";
    private static final String TAG = "PandoraManager";
    public static PandoraManager mInstance;
    public TokenCache mTokenCache = new TokenCache();

    private class TokenCache {
        public final long TTL = 20 * 60 * 1000;
        public long mLastRefresh;
        public String mToken;

        public TokenCache() {
            mLastRefresh = System.currentTimeMillis();
        }

        /**
         * Calls refreshToken every time, so each call costs one GET; after a null response or bad
         * JSON the previous token, or null before any success, is returned.
         */
        public String getToken() {
            refreshToken();
            return mToken;
        }

        public final void refreshToken() {
            HttpRequest request = new HttpRequest(
                    "GET",
                    System.getProperty("pandora.log.token.url", "https://log-token.example/shortvideo/log/token"),
                    null);
            try {
                String response = request.send(false);
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives an empty string, not null, when the response has no token
                    // field.
                    mToken = jsonObject.optString("token");
                    mLastRefresh = System.currentTimeMillis();
                }
            } catch (JSONException e) {
                Logger.error(TAG, "GET token error:" + e.toString());
            }
        }
    }

    public static PandoraManager getInstance() {
        if (mInstance == null) {
            mInstance = new PandoraManager();
        }
        return mInstance;
    }

    public String getUploadUrl() {
        return System.getProperty("pandora.log.upload.url", BASE_API) + mTokenCache.getToken();
    }

    public String buildLogPayload(File file, String prefix) {
        StringBuilder buff = new StringBuilder();
        try {
            if (prefix != null) {
                buff.append(prefix);
            }
            // Each line is re-joined with \n, so CRLF endings become LF and a last line without a
            // newline gains one; e.g. prefix "p\n" and lines a, b give "p\na\nb\n".
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;

                while ((line = br.readLine()) != null) {
                    buff.append(line + "\n");
                }
            }
        } catch (IOException e) {
            // After a read error whatever was gathered, at least the prefix, is still packed and
            // returned.
            Logger.error(TAG, "Error on reading file");
        }

        // Null only when neither the prefix nor the file gave any text.
        if (buff.length() == 0) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        JSONObject logObj = new JSONObject();
        JsonUtils.put(logObj, "origin", file.getName());
        JsonUtils.put(logObj, "raw", buff.toString());
        // lastModified is in milliseconds since the epoch, and 0 when the file does not exist or
        // cannot be read.
        JsonUtils.put(logObj, "timestamp", file.lastModified());
        jsonArray.put(logObj);

        return jsonArray.toString();
    }
}
