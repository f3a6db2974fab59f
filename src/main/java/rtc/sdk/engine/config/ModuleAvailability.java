/*
 * Exposes the module feature switch as a constant read once at class load.
 */
package rtc.sdk.engine.config;

import rtc.sdk.engine.media.util.FeatureSwitch;

public class ModuleAvailability {
    public static final boolean available = FeatureSwitch.getInstance().isModuleEnabled();
}
