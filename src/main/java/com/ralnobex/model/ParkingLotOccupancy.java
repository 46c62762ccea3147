/*
 * Groups two occupancy records for a parking lot, one for all spaces and one for disabled spaces.
 * Both share one type and either may be null.
 */
package com.ralnobex.model;

public class ParkingLotOccupancy {
    private ParkingLotOccupancyTotalOrDisabled total;
    private ParkingLotOccupancyTotalOrDisabled disabled;

    public ParkingLotOccupancyTotalOrDisabled getTotal() {
        return total;
    }

    public ParkingLotOccupancyTotalOrDisabled getDisabled() {
        return disabled;
    }
}
