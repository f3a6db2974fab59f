/*
 * Stand-in for what Robolectric's MediaExtractor shadow leaves out: seeking and sample times over
 * the raw 16-bit PCM tracks a run registers with ShadowMediaExtractor.addTrack, and the
 * IOException that Android's setDataSource throws for a file that is not there.
 */
package rtcengine;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowSeekableMediaExtractor extends ShadowMediaExtractor {

    @Resetter
    public static void reset() {
        ShadowMediaExtractor.reset();
    }

    /** A path with no registered tracks and no file behind it is refused, as on a device. */
    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (getTrackCount() == 0 && !new File(path).exists()) {
            // The shadow's signature has no throws clause; MediaExtractor's has IOException.
            throw ShadowSeekableMediaExtractor.<RuntimeException>unchecked(new FileNotFoundException(path));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T unchecked(Throwable t) throws T {
        throw (T) t;
    }

    /** Moves the selected track's read position to the PCM frame at timeUs (or its end). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        int frameBytes = frameBytes(track);
        long frame = timeUs * sampleRate(track) / 1_000_000L;
        positions[track] = (int) Math.min(frame * frameBytes, sampleData(track).length);
        ((int[]) ReflectionHelpers.getField(this, "trackLastReadSize"))[track] = 0;
    }

    /** Time of the next sample to read, -1 at the end or with no track selected. */
    @Implementation
    protected long getSampleTime() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (track < 0) {
            return -1;
        }
        int position = ((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"))[track];
        if (position >= sampleData(track).length) {
            return -1;
        }
        return position / frameBytes(track) * 1_000_000L / sampleRate(track);
    }

    private int sampleRate(int track) {
        return getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    private int frameBytes(int track) {
        return 2 * getTrackFormat(track).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    private byte[] sampleData(int track) {
        List<Object> tracks = ReflectionHelpers.getField(this, "tracks");
        return ReflectionHelpers.getField(tracks.get(track), "sampleData");
    }
}
