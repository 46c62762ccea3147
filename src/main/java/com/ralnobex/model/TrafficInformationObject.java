/*
 * Holds a list of TrafficInformation records, with a static helper that checks whether any are
 * present.
 */
package com.ralnobex.model;

import java.util.List;

public class TrafficInformationObject {
    private List<TrafficInformation> trafficInformations = null;

    public TrafficInformationObject() {}

    public TrafficInformationObject(int count, List<TrafficInformation> trafficInformations) {
        this.trafficInformations = trafficInformations;
    }

    /**
     * Null-safe: returns false for a null holder, a null list or an empty list, and true for one
     * entry or more.
     */
    public static boolean hasTrafficInformation(TrafficInformationObject tio) {
        return ((tio != null) && (tio.getTrafficInformations() != null) &&
                (tio.getTrafficInformations().size() > 0));
    }

    public List<TrafficInformation> getTrafficInformations() {
        return this.trafficInformations;
    }
}
