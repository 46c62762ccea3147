/*
 * Null-tolerant readers for Gson JsonObject fields. Each method swallows any exception, whether
 * from a null jsonObject, a value of the wrong type or an unparsable number, and returns a fixed
 * fallback instead. The fallbacks are null for optJsonObject and optString, false,
 * Double.MIN_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE, "" for optStringOrEmpty, and a new empty
 * array or object for getJsonArray and getJsonObjectOrEmpty. Callers detect a missing value by
 * comparing the result with these markers.
 */
package com.ralnobex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class JsonUtils {

    public static JsonObject optJsonObject(JsonObject jsonObject, String key) {
        JsonObject result = null;
        try {
            if (jsonObject.get(key) != null && !jsonObject.get(key).isJsonNull()) {
                result = jsonObject.get(key).getAsJsonObject();
            }
        } catch (Exception e) {
            // exception ignored
        }

        return result;
    }

    public static String optString(JsonObject jsonObject, String key) {
        String stringValue = null;
        try {
            // A key holding JSON null passes this check, but getAsString then throws on it, and
            // the catch leaves the result null.
            if (!jsonObject.isJsonNull() && jsonObject.get(key) != null) {
                stringValue = jsonObject.get(key).getAsString();
            }
        } catch (Exception e) {
            // exception ignored
        }

        return stringValue;
    }

    public static boolean optBoolean(JsonObject jsonObject, String key) {
        boolean result = false;
        try {
            // Only a value that reads as true gives true. A missing key, false, JSON null, a
            // string such as "yes" or an object all end as false.
            if (!jsonObject.isJsonNull() && jsonObject.get(key) != null && jsonObject.get(key).getAsBoolean()) {
                result = true;
            }
        } catch (Exception e) {
            // exception ignored
        }

        return result;
    }

    public static double optDouble(JsonObject jsonObject, String key) {
        // Double.MIN_VALUE is the smallest positive double, about 4.9E-324, not a negative number,
        // so a missing value sits just above zero rather than below it.
        double doubleValue = Double.MIN_VALUE;
        try {
            if (!jsonObject.isJsonNull() && jsonObject.get(key) != null) {
                doubleValue = jsonObject.get(key).getAsDouble();
            }
        } catch (Exception e) {
            // exception ignored
        }

        return doubleValue;
    }

    public static int optInt(JsonObject jsonObject, String key) {
        int intValue = Integer.MIN_VALUE;
        try {
            // Numeric strings are also accepted: a string value "12" yields 12, while "abc" throws
            // and leaves Integer.MIN_VALUE.
            if (!jsonObject.isJsonNull() && jsonObject.get(key) != null) {
                intValue = jsonObject.get(key).getAsInt();
            }
        } catch (Exception e) {
            // exception ignored
        }

        return intValue;
    }

    public static JsonArray getJsonArray(JsonObject jsonObject, String key) {
        JsonArray result;
        try {
            if (jsonObject.get(key) == null) {
                result = new JsonArray();
            } else {
                // A value that is not an array, JSON null included, makes getAsJsonArray throw,
                // and the catch turns that into an empty array.
                result = jsonObject.get(key).getAsJsonArray();
            }
            if (result == null) {
                result = new JsonArray();
            }
        } catch (Exception e) {
            result = new JsonArray();
        }

        return result;
    }

    public static JsonObject getJsonObjectOrEmpty(JsonObject jsonObject, String key) {
        JsonObject result;
        try {
            if (jsonObject.get(key) == null || jsonObject.get(key).isJsonNull()) {
                // The new empty object is not stored under key in jsonObject, so changes made to
                // it do not reach the parent.
                result = new JsonObject();
            } else {
                result = jsonObject.get(key).getAsJsonObject();
            }
            if (result == null) {
                result = new JsonObject();
            }
        } catch (Exception e) {
            result = new JsonObject();
        }

        return result;
    }

    public static long optLong(JsonObject jsonObject, String key) {
        long value = Long.MIN_VALUE;
        try {
            if (!jsonObject.isJsonNull() && jsonObject.get(key) != null) {
                value = jsonObject.get(key).getAsLong();
            }
        } catch (Exception e) {
            // exception ignored
        }

        return value;
    }

    public static String optStringOrEmpty(JsonObject jsonObject, String key) {
        String stringValue = "";
        try {
            if (!jsonObject.isJsonNull() && jsonObject.get(key) != null) {
                stringValue = jsonObject.get(key).getAsString();
            }
        } catch (Exception e) {
            // exception ignored
        }

        return stringValue;
    }

}
