/*
 * Stand-in for the log collection service that PandoraManager uploads log files to (its token
 * endpoint and its log intake): a small HTTP server on 127.0.0.1 that runs and tests point the two
 * upload URLs at, so that none calls the written hosts.
 */
package pandora.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * GET /token answers {"token": ...} with this server's one token; POST /data?token=... keeps the
 * gzip-compressed body, gunzipped, in payloads. A post without the token is refused (403), a body
 * that is not gzip too (400).
 */
public class LogCollectorServer implements Closeable {
    public static final String UPLOAD_URL_PROPERTY = "pandora.log.upload.url";
    public static final String TOKEN_URL_PROPERTY = "pandora.log.token.url";

    public final String token = UUID.randomUUID().toString();
    /**
     * The bodies of the accepted posts, gunzipped, in arrival order.
     */
    public final List<String> payloads = Collections.synchronizedList(new ArrayList<>());
    public final String baseUrl;
    private final HttpServer mServer;

    public LogCollectorServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/token", this::issueToken);
        mServer.createContext("/data", this::receive);
        mServer.start();
        baseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Points PandoraManager's token and upload URLs at this server.
     */
    public LogCollectorServer use() {
        System.setProperty(TOKEN_URL_PROPERTY, baseUrl + "/token");
        System.setProperty(UPLOAD_URL_PROPERTY, baseUrl + "/data?sourcetype=json&token=");
        return this;
    }

    /**
     * Stops the server and clears the two URL properties.
     */
    @Override
    public void close() {
        mServer.stop(0);
        System.clearProperty(TOKEN_URL_PROPERTY);
        System.clearProperty(UPLOAD_URL_PROPERTY);
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        reply(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private void receive(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (!"POST".equals(exchange.getRequestMethod()) || query == null
                || !Arrays.asList(query.split("&")).contains("token=" + token)) {
            reply(exchange, 403, "");
            return;
        }
        String payload;
        try (GZIPInputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            payload = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            reply(exchange, 400, "");
            return;
        }
        payloads.add(payload);
        reply(exchange, 200, "{}");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
