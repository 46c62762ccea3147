/*
 * Parses a live vehicle from JSON into an id, a type, a position, a bearing, a schedule deviation
 * and a route. updateFrom lets a newer snapshot replace the position and bearing in place.
 * getMarkerIcon maps a vehicle type string to a drawable resource id for its map marker.
 */
package com.ralnobex.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;

public class Vehicle {
    private int deviation;
    /**
     * Heading value; -1 means none was given.
     */
    private int bearing;
    private String vehicleId;
    private String vehicleType;
    /**
     * Null unless position holds a two-entry coordinates array, which is passed to Point with
     * index 1 first.
     */
    private Point position;
    private VehicleRoute route;

    public Vehicle(JsonObject json) {
        this.vehicleId = JsonUtils.optStringOrEmpty(json, "vehicleId");
        this.vehicleType = JsonUtils.optStringOrEmpty(json, "vehicleType");

        JsonObject position = json.getAsJsonObject("position");
        if (position != null) {
            JsonArray coordinates = position.getAsJsonArray("coordinates");

            if ((coordinates != null) && (coordinates.size() == 2)) {
                this.position = new Point(coordinates.get(1).getAsDouble(), coordinates.get(0).getAsDouble());
            }
        }
        JsonUtils.optInt(json, "occupancy");
        this.deviation = JsonUtils.optInt(json, "deviation");
        JsonUtils.optStringOrEmpty(json, "tripId");

        this.bearing = JsonUtils.optInt(json, "bearing");
        JsonUtils.optStringOrEmpty(json, "direction");

        // A missing bearing is stored as -1.
        if (this.bearing == Integer.MIN_VALUE) {
            this.bearing = -1;
        }

        String timestamp = JsonUtils.optStringOrEmpty(json, "timestamp");
        if (!timestamp.equals("")) {
            Utils.parseDateTime(timestamp);
        }

        // A VehicleRoute is always created, from whatever getAsJsonObject returns for route.
        this.route = new VehicleRoute(json.getAsJsonObject("route"));
    }

    public int getBearing() {
        return this.bearing;
    }

    public int getDeviation() {
        return this.deviation;
    }

    public String getVehicleId() {
        return this.vehicleId;
    }

    public Point getPosition() {
        return this.position;
    }

    public VehicleRoute getRoute() {
        return this.route;
    }

    public String getVehicleType() {
        return this.vehicleType;
    }

    /**
     * Copies only the position and bearing from the newer snapshot; id, type, deviation and route
     * keep this object's values.
     */
    public void updateFrom(Vehicle updatedVehicle) {
        this.position = updatedVehicle.getPosition();

        this.bearing = updatedVehicle.getBearing();
        // Applies the same missing-bearing rule as the constructor.
        if (this.bearing == Integer.MIN_VALUE) {
            this.bearing = -1;
        }
    }

    public static int getMarkerIcon(String vehicleType) {
        int id;

        // TextUtils.isEmpty also covers null, which the string switch would otherwise reject with
        // a NullPointerException.
        if (TextUtils.isEmpty(vehicleType)) {
            id = -1;
        } else {
            switch (vehicleType) {
                case "Tram":
                    id = R.drawable.marker_tram;
                    break;
                case "Bus":
                    id = R.drawable.marker_bus;
                    break;
                // CableCar and Ferry share one drawable.
                case "CableCar":
                case "Ferry":
                    id = R.drawable.marker_trolley;
                    break;
                case "Rail":
                    id = R.drawable.marker_rail;
                    break;
                case "Subway":
                    id = R.drawable.marker_subway;
                    break;
                case "Gondola":
                    id = R.drawable.marker_ferry;
                    break;
                case "Funicular":
                    id = R.drawable.marker_restriction;
                    break;
                // Unknown types return -1, so callers must check for it before using the result as
                // a resource id.
                default:
                    id = -1;
            }
        }

        return id;
    }
}
