/*
 * Static accessors that read a key from an org.json object. They fall back to null or a default
 * when the object is null, the key is missing or the value is JSON null. The require methods turn
 * those same cases into a JSONException.
 */
package de.renvofen.commons;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-tolerant access to org.json objects. A key that is missing or JSON null counts as absent.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    private static boolean absent(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL, so both count as absent.
        // A null object returns before any lookup.
        return o == null || o.isNull(key);
    }

    public static String getStringOrNull(JSONObject o, String key) {
        return getStringOrDefault(o, key, null);
    }

    public static String getStringOrDefault(JSONObject o, String key, String defaultValue) {
        // The stored value is turned into text with toString, so a number 5 comes back as "5"
        // rather than failing as a non-string.
        return absent(o, key) ? defaultValue : o.get(key).toString();
    }

    public static Integer getIntOrNull(JSONObject o, String key) {
        // Only absence is tolerated here. A present value that is not numeric still makes getInt
        // throw a JSONException.
        return absent(o, key) ? null : o.getInt(key);
    }

    public static int getIntOrDefault(JSONObject o, String key, int defaultValue) {
        return absent(o, key) ? defaultValue : o.getInt(key);
    }

    public static boolean getBooleanOrDefault(JSONObject o, String key, boolean defaultValue) {
        return absent(o, key) ? defaultValue : o.getBoolean(key);
    }

    public static JSONObject getJSONObjectOrNull(JSONObject o, String key) {
        return absent(o, key) ? null : o.getJSONObject(key);
    }

    public static JSONArray getJSONArrayOrNull(JSONObject o, String key) {
        return absent(o, key) ? null : o.getJSONArray(key);
    }

    /** Puts the value, or JSON null for a null value, so the key is always present. */
    public static void putValueOrNull(JSONObject o, String key, Object value) {
        // org.json's put with a null value removes the key, so the NULL sentinel is needed to keep
        // the key present.
        o.put(key, value != null ? value : JSONObject.NULL);
    }

    public static JSONObject requireJSONObjectNonNull(JSONObject o, String key) throws JSONException {
        requireParameterNonNull(o, key);
        return o.getJSONObject(key);
    }

    public static void requireParameterNonNull(JSONObject o, String key) throws JSONException {
        // The default message names the key: key "id" gives "Der Parameter 'id' fehlt".
        requireParameterNonNull(o, key, "Der Parameter '" + key + "' fehlt");
    }

    public static void requireParameterNonNull(JSONObject o, String key, String message) throws JSONException {
        if (absent(o, key)) {
            throw new JSONException(message);
        }
    }

    public static void requireParametersNonNull(JSONObject o, String... keys) throws JSONException {
        for (String key : keys) {
            // Stops at the first absent key, so the exception reports only that one.
            requireParameterNonNull(o, key);
        }
    }
}
