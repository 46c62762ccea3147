/*
 * Turns one vehicle JSON record into a read-only bus: the constructor pulls each value through
 * JsonUtils helpers, which give empty strings, empty objects and sentinel numbers for absent keys,
 * so construction does not depend on every key being present. The getters only hand the stored
 * values back.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

/**
 * A bus of a line, read from a public transport vehicle record. Missing numbers are
 * Integer.MIN_VALUE (bearing -1), missing coordinates Double.MIN_VALUE.
 */
public class Bus {
    private String id;
    private String tripId;
    private String lineName;
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private int delaySeconds;
    private int occupancy;
    private int bearing;

    public Bus(JsonObject json) {
        id = JsonUtils.optStringOrEmpty(json, "vehicleId");
        tripId = JsonUtils.optStringOrEmpty(json, "tripId");
        lineName = JsonUtils.optStringOrEmpty(JsonUtils.getJsonObjectOrEmpty(json, "route"), "shortName");
        JsonArray coordinates = JsonUtils.getJsonArray(JsonUtils.getJsonObjectOrEmpty(json, "position"), "coordinates");
        // The coordinates array holds longitude first and latitude second; any length other than
        // two leaves both at Double.MIN_VALUE.
        if (coordinates.size() == 2) {
            latitude = coordinates.get(1).getAsDouble();
            longitude = coordinates.get(0).getAsDouble();
        }
        delaySeconds = JsonUtils.optInt(json, "deviation");
        occupancy = JsonUtils.optInt(json, "occupancy");
        bearing = JsonUtils.optInt(json, "bearing");
        // Only bearing has its missing value turned into -1; delay and occupancy keep
        // Integer.MIN_VALUE when absent.
        if (bearing == Integer.MIN_VALUE) {
            bearing = -1;
        }
    }

    public String getId() {
        return id;
    }

    public String getTripId() {
        return tripId;
    }

    public String getLineName() {
        return lineName;
    }

    /**
     * Returns the vehicle id, the same value as getId.
     */
    public String getBusName() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public int getBearing() {
        return bearing;
    }
}
