/*
 * Wraps the list of pedestrian zones given at construction and hands the same list back to
 * readers.
 */
package com.ralnobex.model;

import java.util.List;

public class PedestrianZoneObject {
    private List<PedestrianZoneZone> zones;

    public PedestrianZoneObject(List<PedestrianZoneZone> zones) {
        this.zones = zones;
    }

    public List<PedestrianZoneZone> getZones() {
        return zones;
    }
}
