/*
 * Groups the traffic information, closures and roadworks of one fetch and exposes them read-only;
 * isValid tells whether all three parts are there.
 */
package com.ralnobex.model;

public class TrafficEventsObject {
    private TrafficInformationObject trafficInformationObject;
    private ClosuresObject closuresObject;
    private RoadworksObject roadworksObject;

    public TrafficEventsObject(TrafficInformationObject trafficInformationObject, ClosuresObject closuresObject, RoadworksObject roadworksObject) {
        this.trafficInformationObject = trafficInformationObject;
        this.closuresObject = closuresObject;
        this.roadworksObject = roadworksObject;
    }

    /**
     * The parts are set together, so all three are null after a failed download.
     */
    public boolean isValid() {
        // Any single null part makes the whole object invalid, so a reader that checks isValid
        // first can use all three getters without further null checks.
        return trafficInformationObject != null && closuresObject != null && roadworksObject != null;
    }

    public TrafficInformationObject getTrafficInformationObject() {
        return trafficInformationObject;
    }

    public ClosuresObject getClosuresObject() {
        return closuresObject;
    }

    public RoadworksObject getRoadworksObject() {
        return roadworksObject;
    }
}
