/*
 * Holds four read-only space counts, used for either all spaces or disabled spaces. Nothing here
 * keeps free plus occupied equal to total.
 */
package com.ralnobex.model;

public class ParkingLotOccupancyTotalOrDisabled {
    private int total;
    private int disabled;
    private int free;
    private int occupied;

    public int getDisabled() {
        return disabled;
    }

    public int getTotal() {
        return total;
    }

    public int getFree() {
        return free;
    }

    public int getOccupied() {
        return occupied;
    }
}
