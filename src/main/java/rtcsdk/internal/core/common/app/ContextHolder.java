package rtcsdk.internal.core.common.app;

import android.content.Context;

/**
 * Holds the application context that SDK init sets, for code that has no context of its own.
 */
public final class ContextHolder {
    private static volatile Context sContext;

    private ContextHolder() {
    }

    /**
     * Keeps the application context of the one given, so no activity is held.
     */
    public static void setContext(Context context) {
        sContext = context != null ? context.getApplicationContext() : null;
    }

    /**
     * The application context, or null before it is set.
     */
    public static Context getContext() {
        return sContext;
    }
}
