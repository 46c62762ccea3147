/*
 * Exposes one station's readings through getters. Sentinel defaults mark missing numbers, and
 * precipitation counts as present whenever its text is present.
 */
package com.ralnobex.model;

import android.text.TextUtils;

/**
 * One weather station. A missing temperature or wind speed is Float.MIN_VALUE; speed is in m/s,
 * direction in degrees.
 */
public class MeteoObject {
    private double lat;
    private double lng;
    private float temperature = Float.MIN_VALUE;
    private float windSpeed = Float.MIN_VALUE;
    /**
     * windDirection has no sentinel, so an absent direction reads as 0 degrees.
     */
    private int windDirection;
    private boolean fog;
    private String precipitation;

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getWindSpeed() {
        return windSpeed;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public boolean hasFog() {
        return fog;
    }

    /**
     * Null or empty text counts as no precipitation; any other text, even a single space, counts
     * as precipitation.
     */
    public boolean hasPrecipitation() {
        return !TextUtils.isEmpty(precipitation);
    }

    public String getPrecipitation() {
        return precipitation;
    }
}
