/*
 * Wraps a list of roadworks and offers an emptiness test that accepts null.
 */
package com.ralnobex.model;

import java.util.List;

public class RoadworksObject {
    private List<Roadwork> roadworks = null;

    public RoadworksObject() {}

    public List<Roadwork> getRoadworks() {
        return roadworks;
    }

    public RoadworksObject(int count, List<Roadwork> roadworks) {
        this.roadworks = roadworks;
    }

    public static boolean hasRoadworks(RoadworksObject roadworksObject) {
        // Returns true only when the wrapper and its list are both non-null and the list has at
        // least one entry. A null argument returns false instead of throwing.
        return roadworksObject != null && roadworksObject.getRoadworks() != null && roadworksObject.getRoadworks().size() > 0;
    }
}
