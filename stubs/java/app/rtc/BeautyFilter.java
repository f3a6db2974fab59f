// Stand-in for the built-in beauty GL filter. A renderer: it keeps its settings and levels and
// draws nothing.
package app.rtc;

import android.content.Context;

/** Smooths, whitens and reddens a camera texture into an output texture. */
public class BeautyFilter {

    private String argument;
    private boolean optionEnabled;
    private int width;
    private int height;
    private float whiten;
    private float redden;
    private float smoothLevel;

    /** Clears the size and levels set so far. */
    public void reset() {
        width = 0;
        height = 0;
        whiten = 0;
        redden = 0;
        smoothLevel = 0;
    }

    /**
     * @param argument the filter argument read from the app's metadata
     * @param flags    filter flags; callers pass 0
     */
    public void init(Context context, String argument, int flags) {
        this.argument = argument;
    }

    public void setOption(boolean enabled) {
        this.optionEnabled = enabled;
    }

    public void updateSize(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Would draw {@code inTexture} filtered into {@code outTexture}; returns {@code outTexture}. */
    public int process(int inTexture, int width, int height, int outTexture) {
        return outTexture;
    }

    public void setWhiten(float whiten) {
        this.whiten = whiten;
    }

    public void setRedden(float redden) {
        this.redden = redden;
    }

    public void setSmoothLevel(float smoothLevel) {
        this.smoothLevel = smoothLevel;
    }

    public float getWhiten() {
        return whiten;
    }

    public float getRedden() {
        return redden;
    }

    public float getSmoothLevel() {
        return smoothLevel;
    }
}
