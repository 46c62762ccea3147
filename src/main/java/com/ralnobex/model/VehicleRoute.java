/*
 * Reads a route's long and short display names from a JSON object and exposes them through
 * getters; Stop and Vehicle build one for each route they parse.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

public class VehicleRoute {
    private String longName;
    private String shortName;

    public VehicleRoute(JsonObject json) {
        this.longName = JsonUtils.optStringOrEmpty(json, "longName");
        JsonUtils.optStringOrEmpty(json, "routeId");
        this.shortName = JsonUtils.optStringOrEmpty(json, "shortName");
    }

    public String getLongName() {
        return this.longName;
    }

    public String getShortName() {
        return this.shortName;
    }
}
