package rtc.sdk.engine.media.util;

/**
 * The SDK's feature switches. All are on and nothing turns them off; callers read them (some
 * during class initialisation) to decide whether a part is built in.
 */
public final class FeatureSwitch {
    private static final FeatureSwitch INSTANCE = new FeatureSwitch();

    private final boolean audioMixEnabled = true;
    private final boolean moduleEnabled = true;
    private final boolean beautyFilterEnabled = true;

    private FeatureSwitch() {
    }

    public static FeatureSwitch getInstance() {
        return INSTANCE;
    }

    /**
     * Whether audio-file mixing is available.
     */
    public boolean isAudioMixEnabled() {
        return audioMixEnabled;
    }

    /**
     * Whether the optional engine modules are available.
     */
    public boolean isModuleEnabled() {
        return moduleEnabled;
    }

    /**
     * Whether camera frames go through the built-in beauty filter.
     */
    public boolean isBeautyFilterEnabled() {
        return beautyFilterEnabled;
    }
}
