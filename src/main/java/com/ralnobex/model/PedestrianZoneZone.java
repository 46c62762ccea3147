/*
 * Describes one pedestrian zone by its name, open state, weekly hours, entrances and polygon
 * corners, all read through getters.
 */
package com.ralnobex.model;

import java.util.List;

/**
 * opened is null when the state is unknown.
 */
public class PedestrianZoneZone {
    private String name;
    /**
     * A boxed Boolean can hold the unknown state as null, which a primitive could not, so readers
     * must check for null before unboxing.
     */
    private Boolean opened;
    private OpeningHours openingHours;
    private List<Entrance> entrances;
    private List<Area> areas;

    public String getName() {
        return name;
    }

    public Boolean getOpened() {
        return opened;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public List<Entrance> getEntrances() {
        return entrances;
    }

    public List<Area> getAreas() {
        return areas;
    }
}
