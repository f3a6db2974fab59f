package rtc.sdk.engine.media.mixing;

/**
 * Hears the state of a file mix. The mixing manager calls every method except onPlaying, which its
 * AudioFileDecoder calls for each decoded frame it hands out. Calls arrive off the main thread.
 */
public interface AudioMixingListener {
    void onPreparing();

    /**
     * @param errorCode 22001 when the decoded format cannot be converted to the record format,
     *                  22003 when the file cannot be read
     */
    void onError(int errorCode);

    /** The file played to its end and no loops remain. */
    void onCompleted();

    /** The mix was stopped before its end. */
    void onStopped();

    void onPaused();

    void onResumed();

    /**
     * @param currentPos position of the frame being mixed, in microseconds
     * @param progress   that position as a percentage (0 to 100) of the duration; 0 when the
     *                   duration is unknown
     */
    void onPlaying(long currentPos, long progress);
}
