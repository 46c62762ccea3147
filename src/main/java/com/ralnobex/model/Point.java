/*
 * Holds a fixed latitude and longitude built either from two numbers or from a JSON object; the
 * JSON constructor delegates to the numeric one.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

public class Point {
    private double latitude;
    private double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads {"lat": .., "lng": ..}; a missing value is Double.MIN_VALUE.
     */
    public Point(JsonObject json) {
        // Both keys are read before delegating, e.g. {"lat": 48.3} gives latitude 48.3 and
        // longitude Double.MIN_VALUE.
        this(JsonUtils.optDouble(json, "lat"), JsonUtils.optDouble(json, "lng"));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
