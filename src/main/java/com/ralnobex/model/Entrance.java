/*
 * Holds a named entrance point with its latitude and longitude, exposed through getters only.
 */
package com.ralnobex.model;

public class Entrance {
    private String name;
    private double lat;
    private double lng;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }
}
