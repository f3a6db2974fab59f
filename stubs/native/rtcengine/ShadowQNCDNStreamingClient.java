/*
 * Stand-in for the native methods of QNCDNStreamingClient (library qndroid_rtc): the engine's CDN
 * push and the streaming server, plain ones. A start with an rtmp:// URL connects; while connected
 * the listener the wrapper registered natively hears stats each second (zero figures: only a media
 * engine measures them); a stop disconnects.
 */
package rtcengine;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNCDNStreamingClient;
import com.qiniu.droid.rtc.QNCDNStreamingConfig;
import com.qiniu.droid.rtc.QNCDNStreamingListener;
import com.qiniu.droid.rtc.QNCDNStreamingStats;
import com.qiniu.droid.rtc.QNConnectionState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = QNCDNStreamingClient.class, isInAndroidSdk = false)
public class ShadowQNCDNStreamingClient {

    /** Error code of this engine: a config without an rtmp:// URL. */
    public static final int ERROR_INVALID_URL = 40010;
    /** How often a connected client reports its stats, in ms. */
    public static final long STATS_INTERVAL_MS = 1000;

    /**
     * One native streaming client.
     */
    public static final class Streaming {
        public QNCDNStreamingListener listener;
        public QNConnectionState state = QNConnectionState.DISCONNECTED;
        public String url;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                QNCDNStreamingListener current = listener;
                if (current != null) {
                    // Each tick reports a default-built QNCDNStreamingStats with no measured
                    // figures, where the real engine reports the figures it measures.
                    current.onCDNStreamingStats(new QNCDNStreamingStats());
                }
                handler.postDelayed(this, STATS_INTERVAL_MS);
            }
        };

        void setState(QNConnectionState newState, int errorCode, String errorInfo) {
            state = newState;
            handler.removeCallbacks(ticker);
            if (newState == QNConnectionState.CONNECTED) {
                handler.postDelayed(ticker, STATS_INTERVAL_MS);
            }
            QNCDNStreamingListener current = listener;
            if (current != null) {
                current.onCDNStreamingConnectionStateChanged(newState, errorCode, errorInfo);
            }
        }
    }

    @Implementation
    protected static long nativeSetCDNStreamingListener(long handle, QNCDNStreamingListener listener) {
        Streaming streaming = Engine.object(handle);
        if (streaming == null) {
            return 0;
        }
        streaming.listener = listener;
        return Engine.register(listener);
    }

    @Implementation
    protected static void nativeUnsetCDNStreamingListener(long handle, long listener) {
        Streaming streaming = Engine.object(handle);
        Object registered = Engine.objects.remove(listener);
        if (streaming != null && registered != null && streaming.listener == registered) {
            streaming.listener = null;
        }
    }

    @Implementation
    protected static void nativeStart(long handle, QNCDNStreamingConfig config) {
        Streaming streaming = Engine.object(handle);
        if (streaming == null || streaming.state != QNConnectionState.DISCONNECTED) {
            return;
        }
        String url = config != null ? config.getUrl() : null;
        if (url == null || !url.startsWith("rtmp://")) {
            streaming.setState(QNConnectionState.DISCONNECTED, ERROR_INVALID_URL, "invalid url: " + url);
            return;
        }
        streaming.url = url;
        streaming.setState(QNConnectionState.CONNECTING, 0, "");
        // The connection is made at once on the calling thread without contacting the rtmp server,
        // so the listener hears CONNECTING then CONNECTED before nativeStart returns; the real
        // client connects over the network and reports later.
        streaming.setState(QNConnectionState.CONNECTED, 0, "");
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Streaming streaming = Engine.object(handle);
        if (streaming != null && streaming.state != QNConnectionState.DISCONNECTED) {
            streaming.setState(QNConnectionState.DISCONNECTED, 0, "");
        }
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        Streaming streaming = Engine.object(handle);
        if (streaming != null) {
            streaming.handler.removeCallbacks(streaming.ticker);
            Engine.objects.remove(handle);
        }
    }
}
