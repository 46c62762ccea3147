/*
 * Wraps a list of SmartBin objects and returns that same reference from its getter.
 */
package com.ralnobex.model;

import java.util.List;

public class SmartBinsObject {
    private List<SmartBin> smartBins = null;

    public SmartBinsObject(List<SmartBin> smartBins) {
        this.smartBins = smartBins;
    }

    public List<SmartBin> getSmartBins() {
        return  this.smartBins;
    }
}
