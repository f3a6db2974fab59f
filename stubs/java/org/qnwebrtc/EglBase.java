// Stand-in for the media engine's Java layer (EGL context holder). There is no EGL display under
// Robolectric; this only hands out a context object that views and renderers pass around.
package org.qnwebrtc;

/**
 * Holds the shared rendering context. {@link #getEglBaseContext()} keeps answering the same
 * context object until {@link #release()}.
 */
public class EglBase {

    /** A rendering context that renderers share. */
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    /** Returns the context, or null after {@link #release()}. */
    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
