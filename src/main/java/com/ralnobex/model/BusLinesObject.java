/*
 * Wraps the list of bus lines handed to its constructor and returns that same list reference.
 */
package com.ralnobex.model;

import java.util.List;

public class BusLinesObject {
    private List<BusLine> busLines;

    public BusLinesObject(List<BusLine> busLines) {
        this.busLines = busLines;
    }

    public List<BusLine> getBusLines() {
        return busLines;
    }
}
