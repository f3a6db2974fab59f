package rtc.sdk.engine.media.mixing;

/**
 * Common base of the SDK's audio mixing engines; the file-mixing AudioMixingManager extends it.
 */
public class AudioMixingBase {
}
