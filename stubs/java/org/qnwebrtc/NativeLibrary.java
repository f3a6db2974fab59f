// Stand-in for the media engine's Java layer (native library loading). Under Robolectric the
// library is absent: loading fails, and that is recorded, not thrown.
package org.qnwebrtc;

import android.util.Log;

/** Loads the engine's native library once and remembers the outcome. */
public class NativeLibrary {

    private static final String TAG = "NativeLibrary";
    private static final Object lock = new Object();
    private static boolean libraryLoaded;
    private static String libraryName;

    /** Loads with {@link System#loadLibrary} for a bare name, {@link System#load} for a path. */
    public static class DefaultLoader implements NativeLibraryLoader {
        @Override
        public boolean load(String name) {
            try {
                if (name.contains("/")) {
                    System.load(name);
                } else {
                    System.loadLibrary(name);
                }
                return true;
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Failed to load native library: " + name, e);
                return false;
            }
        }
    }

    private NativeLibrary() {
    }

    /**
     * Asks the loader to load {@code name} and records the name and the outcome. Once a load has
     * succeeded, later calls do nothing.
     */
    public static void initialize(NativeLibraryLoader loader, String name) {
        synchronized (lock) {
            if (libraryLoaded) {
                return;
            }
            libraryName = name;
            libraryLoaded = loader.load(name);
        }
    }

    /** The name last handed to the loader, or null before the first {@link #initialize}. */
    public static String getLibraryName() {
        synchronized (lock) {
            return libraryName;
        }
    }
}
