/*
 * Wraps the list of parking lots given to its constructor and returns that same list.
 */
package com.ralnobex.model;

import java.util.List;

public class ParkingObject {
    private List<ParkingLot> lots;

    public ParkingObject(List<ParkingLot> lots) {
        this.lots = lots;
    }

    public List<ParkingLot> getLots() {
        return lots;
    }
}
