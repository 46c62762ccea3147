/*
 * Keeps one integer per weekday and returns it unchanged; an unset day stays 0, the same as a day
 * with no occupancy.
 */
package com.ralnobex.model;

/**
 * Usual occupancy of each weekday, in percent.
 */
public class ParkingLotStatistics {
    /**
     * Values are stored as given; nothing here keeps them within 0 to 100.
     */
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;
    private int sunday;

    public int getMonday() {
        return monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public int getFriday() {
        return friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public int getSunday() {
        return sunday;
    }
}
