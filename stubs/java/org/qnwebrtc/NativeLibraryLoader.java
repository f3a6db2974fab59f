// Stand-in for the media engine's Java layer (native library loader interface).
package org.qnwebrtc;

/** Loads a native library. */
public interface NativeLibraryLoader {
    /** @return whether the library was loaded */
    boolean load(String name);
}
