package app.rtc.sdk.core.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Puts one value; a value JSONObject refuses (such as NaN) leaves the object unchanged.
     */
    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Logger.warn("JsonUtils", "put " + key + " failed: " + e.getMessage());
        }
    }
}
