package sdk.rtc.internal.media.util;

import android.media.MediaMetadataRetriever;

import app.rtc.sdk.core.util.Logger;

public final class AudioFileUtils {
    private static final String TAG = "AudioFileUtils";

    private AudioFileUtils() {
    }

    /**
     * The media file's duration in milliseconds, or 0 when it cannot be read.
     */
    public static long getDurationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0L;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Can't read the duration of " + path + ": " + e.getMessage());
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing to do: the retriever is dropped either way.
            }
        }
    }
}
