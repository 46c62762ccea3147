/*
 * Pairs the closures and roadworks results of one fetch and reports through isValid whether both
 * are present, so a reader can test one flag before using either part.
 */
package com.ralnobex.model;

public class ClosuresRoadworksObject {
    private ClosuresObject closuresObject;
    private RoadworksObject roadworksObject;

    public ClosuresRoadworksObject(ClosuresObject closuresObject, RoadworksObject roadworksObject) {
        this.closuresObject = closuresObject;
        this.roadworksObject = roadworksObject;
    }

    /**
     * The parts are set together, so both are null after a failed download.
     */
    public boolean isValid() {
        // Either part being null makes the pair invalid, so a half-filled object is never reported
        // valid.
        return closuresObject != null && roadworksObject != null;
    }

    public ClosuresObject getClosuresObject() {
        return closuresObject;
    }

    public RoadworksObject getRoadworksObject() {
        return roadworksObject;
    }
}
