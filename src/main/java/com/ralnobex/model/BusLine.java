/*
 * Holds a line's number, name and buses; only the bus list can be replaced, since number and name
 * lack setters.
 */
package com.ralnobex.model;

import java.util.List;

public class BusLine {
    private List<Bus> buses;
    private int lineNumber;

    private String name;

    public List<Bus> getBuses() {
        return buses;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getName() {
        return name;
    }

    public void setBuses(List<Bus> buses) {
        this.buses = buses;
    }
}
