/*
 * Carries the vehicles and the stops of one fetch side by side; isValid lets a reader require both
 * lists before using either.
 */
package com.ralnobex.model;

import java.util.List;

public class PublicTransportObject {
    private List<Vehicle> vehicles;
    private List<Stop> stops;

    public PublicTransportObject(List<Vehicle> vehicles, List<Stop> stops) {
        this.vehicles = vehicles;
        this.stops = stops;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public List<Stop> getStops() {
        return stops;
    }

    /**
     * True when both lists arrived.
     */
    public boolean isValid() {
        // An empty list still counts as present; only null fails the check.
        return vehicles != null && stops != null;
    }
}
