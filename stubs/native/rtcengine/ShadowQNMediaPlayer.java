/*
 * Stand-in for the native methods of QNMediaPlayer (library qndroid_rtc): the engine's media
 * player, a plain one. It decodes nothing: it reads the source's duration through Android's
 * MediaMetadataRetriever (0, played until stopped, when it tells none), keeps its state and a
 * position that runs on the main looper's clock, loops as often as it is told, and calls back the
 * listener the wrapper registered natively.
 */
package rtcengine;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNMediaPlayer;
import com.qiniu.droid.rtc.QNMediaPlayerListener;
import com.qiniu.droid.rtc.QNMediaSource;
import com.qiniu.droid.rtc.QNPlayerState;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each handle maps through Engine to a Player whose position only advances when read: position()
 * adds the uptime since the last read while PLAYING and, with a known duration, wraps past the end
 * once per play until loopCount plays are done, then pins at duration and sets COMPLETED. For
 * example, duration 3000 and loopCount 2 with 7000 ms played counts two plays and stops COMPLETED
 * at 3000. The getters, pause and the ticker read it, so completion is seen only on such a read.
 * Each state change restarts or drops the ticker and calls the listener on the calling thread.
 */
@Implements(value = QNMediaPlayer.class, isInAndroidSdk = false)
public class ShadowQNMediaPlayer {

    /** Error codes of this engine: a source without a URL or a seek out of range; a call the state refuses. */
    public static final int ERROR_INVALID_PARAMETER = 50010;
    public static final int ERROR_INVALID_STATE = 50011;
    /** How often a playing player reports its position, in ms. */
    public static final long POSITION_INTERVAL_MS = 1000;

    /**
     * One native player.
     */
    public static final class Player {
        public QNMediaPlayerListener listener;
        public QNMediaSource source;
        public QNPlayerState state = QNPlayerState.IDLE;
        /** In ms; 0 when the source tells none. */
        public int duration;
        /** How many times a source is played; a negative count loops until stopped. */
        public int loopCount = 1;
        public QNRenderView view;
        /** The native calls it got, in order, the getters aside. */
        public final List<String> calls = new ArrayList<>();
        private int played;
        private long position;
        private long since;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                long now = position();
                QNMediaPlayerListener current = listener;
                if (state == QNPlayerState.PLAYING) {
                    if (current != null) {
                        current.onPlayerPositionChanged(now);
                    }
                    handler.postDelayed(this, POSITION_INTERVAL_MS);
                }
            }
        };

        synchronized long position() {
            if (state == QNPlayerState.PLAYING) {
                long now = SystemClock.uptimeMillis();
                position += now - since;
                since = now;
                while (duration > 0 && position >= duration) {
                    played++;
                    if (loopCount >= 0 && played >= loopCount) {
                        position = duration;
                        setState(QNPlayerState.COMPLETED);
                        break;
                    }
                    position -= duration;
                }
            }
            return position;
        }

        synchronized void setState(QNPlayerState newState) {
            state = newState;
            handler.removeCallbacks(ticker);
            if (newState == QNPlayerState.PLAYING) {
                since = SystemClock.uptimeMillis();
                handler.postDelayed(ticker, POSITION_INTERVAL_MS);
            }
            QNMediaPlayerListener current = listener;
            if (current != null) {
                current.onPlayerStateChanged(newState);
            }
        }
    }

    private static Player player(long handle, String call) {
        Player player = Engine.object(handle);
        if (player != null) {
            player.calls.add(call);
        }
        return player;
    }

    private static int readDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing to free.
            }
        }
    }

    @Implementation
    protected static long nativeSetMediaPlayerListener(long handle, QNMediaPlayerListener listener) {
        Player player = player(handle, "setListener");
        if (player == null) {
            return 0;
        }
        player.listener = listener;
        // The registration is an address, above 32 bits as on a 64-bit device.
        long registration = 0x7f00_0000_0000L + Engine.newHandle();
        Engine.objects.put(registration, listener);
        return registration;
    }

    @Implementation
    protected static int nativeUnSetMediaPlayerListener(long handle, long listener) {
        Player player = player(handle, "unsetListener");
        Object registered = Engine.objects.remove(listener);
        if (player != null && registered != null && player.listener == registered) {
            player.listener = null;
        }
        return 0;
    }

    @Implementation
    protected static int nativePlay(long handle, QNMediaSource source) {
        Player player = player(handle, "play");
        if (player == null) {
            return ERROR_INVALID_STATE;
        }
        if (source == null || TextUtils.isEmpty(source.getUrl())) {
            return ERROR_INVALID_PARAMETER;
        }
        synchronized (player) {
            player.source = source;
            player.duration = readDuration(source.getUrl());
            player.played = 0;
            player.position = 0;
            player.setState(QNPlayerState.PLAYING);
        }
        return 0;
    }

    @Implementation
    protected static int nativeStop(long handle) {
        Player player = player(handle, "stop");
        if (player == null || player.state == QNPlayerState.IDLE || player.state == QNPlayerState.STOPPED) {
            return ERROR_INVALID_STATE;
        }
        synchronized (player) {
            player.position = 0;
            player.setState(QNPlayerState.STOPPED);
        }
        return 0;
    }

    @Implementation
    protected static int nativePause(long handle) {
        Player player = player(handle, "pause");
        if (player == null || nativeGetCurrentPlayerState(handle) != QNPlayerState.PLAYING) {
            return ERROR_INVALID_STATE;
        }
        player.setState(QNPlayerState.PAUSED);
        return 0;
    }

    @Implementation
    protected static int nativeResume(long handle) {
        Player player = player(handle, "resume");
        if (player == null || player.state != QNPlayerState.PAUSED) {
            return ERROR_INVALID_STATE;
        }
        player.setState(QNPlayerState.PLAYING);
        return 0;
    }

    @Implementation
    protected static int nativeSeek(long handle, long positionMs) {
        Player player = player(handle, "seek");
        if (player == null || (player.state != QNPlayerState.PLAYING && player.state != QNPlayerState.PAUSED)) {
            return ERROR_INVALID_STATE;
        }
        if (positionMs < 0 || (player.duration > 0 && positionMs > player.duration)) {
            return ERROR_INVALID_PARAMETER;
        }
        synchronized (player) {
            player.position();
            player.position = positionMs;
        }
        QNMediaPlayerListener listener = player.listener;
        if (listener != null) {
            listener.onPlayerPositionChanged(positionMs);
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetLoopCount(long handle, int count) {
        Player player = player(handle, "setLoopCount");
        if (player == null) {
            return ERROR_INVALID_STATE;
        }
        player.loopCount = count;
        return 0;
    }

    @Implementation
    protected static int nativeGetDuration(long handle) {
        Player player = Engine.object(handle);
        return player != null ? player.duration : 0;
    }

    @Implementation
    protected static int nativeGetCurrentPosition(long handle) {
        Player player = Engine.object(handle);
        return player != null ? (int) player.position() : 0;
    }

    @Implementation
    protected static QNPlayerState nativeGetCurrentPlayerState(long handle) {
        Player player = Engine.object(handle);
        if (player == null) {
            return QNPlayerState.IDLE;
        }
        player.position();
        return player.state;
    }

    @Implementation
    protected static int nativeSetView(long handle, QNRenderView renderView) {
        Player player = player(handle, renderView != null ? "setView" : "setView(null)");
        if (player == null) {
            return ERROR_INVALID_STATE;
        }
        player.view = renderView;
        return 0;
    }

    /**
     * A fresh custom track that carries what the player plays; an app can publish it.
     */
    @Implementation
    protected static QNCustomVideoTrack nativeGetMediaPlayerVideoTrack(long handle) {
        if (Engine.object(handle) == null) {
            return null;
        }
        return Engine.bind(new CustomVideoTrackImpl(Engine.createLocalTrack(null, true)));
    }

    @Implementation
    protected static QNCustomAudioTrack nativeGetMediaPlayerAudioTrack(long handle) {
        if (Engine.object(handle) == null) {
            return null;
        }
        return Engine.bind(new CustomAudioTrackImpl(Engine.createLocalTrack(null, false)));
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        Player player = player(handle, "destroy");
        if (player != null) {
            player.handler.removeCallbacks(player.ticker);
            Engine.objects.remove(handle);
        }
    }
}
