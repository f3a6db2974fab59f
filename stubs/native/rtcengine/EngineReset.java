/*
 * Clears the in-process Engine before each test, as a fresh process would start the native
 * library: Robolectric runs the @Resetter only of the shadows it generates itself, not of the
 * shadows named in robolectric.properties. Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package rtcengine;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class EngineReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Engine.reset();
        CapturedAudio.frames.clear();
    }
}
