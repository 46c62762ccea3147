/*
 * Holds one corner of a zone polygon as a latitude and longitude, exposed read-only.
 */
package com.ralnobex.model;

/**
 * One corner of a pedestrian zone's polygon.
 */
public class Area {
    private double lat;
    private double lng;

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }
}
