/*
 * Wraps one blocking HttpURLConnection exchange. The constructor fixes the method, URL and body,
 * and the optional setters add Content-Type and Content-Encoding headers. send then opens a new
 * connection, writes the body as UTF-8 (gzipped if asked), and reads a 2xx response back as UTF-8
 * text. Each send opens and disconnects its own connection, so one instance can be sent again.
 * Each send also resets the recorded error first, so getLastError describes only the latest send.
 */
package app.rtc.sdk.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * One blocking HTTP request. send never throws: a failure returns null and leaves its reason in
 * getLastError.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Used for both connecting and reading, so each phase can block send for up to 10 s before it
     * fails.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final String mMethod;
    private final String mUrl;
    private final String mBody;
    private String mContentType;
    private String mContentEncoding;
    private String mLastError;

    /**
     * @param body the request body, or null to send none (as for a GET)
     */
    public HttpRequest(String method, String url, String body) {
        mMethod = method;
        mUrl = url;
        mBody = body;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setContentEncoding(String contentEncoding) {
        mContentEncoding = contentEncoding;
    }

    /**
     * Sends the request and returns the response text for a 2xx status, else null.
     *
     * @param gzip compress the body with gzip (sent as Content-Encoding "gzip" unless another
     *             encoding was set)
     */
    public String send(boolean gzip) {
        // Cleared first so that an error from an earlier send is not reported after this one
        // succeeds.
        mLastError = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (mContentType != null) {
                connection.setRequestProperty("Content-Type", mContentType);
            }
            if (mContentEncoding != null) {
                connection.setRequestProperty("Content-Encoding", mContentEncoding);
            } else if (gzip && mBody != null) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            if (mBody != null) {
                byte[] data = mBody.getBytes(StandardCharsets.UTF_8);
                if (gzip) {
                    data = compress(data);
                }
                connection.setDoOutput(true);
                // Fixed-length mode sends the size of the final, possibly compressed, bytes as
                // Content-Length. This holds because data is fully built before anything is
                // written.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            // Blocks until the status line arrives. For example, 204 passes and its body is read,
            // while 304 or 404 records the status and returns null.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                mLastError = "HTTP " + code + " " + connection.getResponseMessage();
                Logger.warn(TAG, mMethod + " " + mUrl + " failed: " + mLastError);
                return null;
            }
            // readAll never yields null, so an empty body gives an empty string and a null result
            // from send means failure.
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException | RuntimeException e) {
            mLastError = e.toString();
            Logger.warn(TAG, mMethod + " " + mUrl + " failed: " + mLastError);
            return null;
        } finally {
            // Runs on the success return as well as on failures, releasing the connection either
            // way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The reason the last send failed, or null after a successful one.
     */
    public String getLastError() {
        return mLastError;
    }

    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, which is why toByteArray runs only after
        // this block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        return bytes.toByteArray();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 4096-byte reads is still decoded whole.
        while ((n = in.read(chunk)) != -1) {
            bytes.write(chunk, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
