/*
 * Reads JSON fields with defaults instead of exceptions; the empty containers are new on each call
 * and not linked to the source object.
 */
package com.ralnobex.public_transport.lib.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lenient readers: a missing or null value gives "", an empty array or an empty object. */
public class JSONUtils {

    public static String getStringOrEmpty(JSONObject json, String key) {
        // Non-string values come back as their text: 5 gives "5" and true gives "true".
        Object value = json.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public static JSONArray getJSONArrayOrEmpty(JSONObject json, String key) {
        // optJSONArray also returns null when the value is not an array, so a string there yields
        // an empty array as well.
        JSONArray array = json.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    public static JSONObject getJSONObjectOrEmpty(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        return object != null ? object : new JSONObject();
    }
}
