/*
 * Flags whether a parking lot has camera surveillance and a roof, each false unless set.
 */
package com.ralnobex.model;

public class ParkingLotAccessories {
    private boolean cctv;
    private boolean covered;

    public boolean isCctv() {
        return cctv;
    }

    public boolean isCovered() {
        return covered;
    }
}
