/*
 * Parses one environment sensor location from JSON into an id, a name, coordinates and a nested
 * EnvironmentData built from the "data" object.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

public class Environment {
    private String id;
    private String name;
    private double lat;
    private double lng;
    private EnvironmentData data;

    public Environment(JsonObject jsonObject) {
        id = JsonUtils.optStringOrEmpty(jsonObject, "id");
        name = JsonUtils.optStringOrEmpty(jsonObject, "name");
        JsonUtils.optString(jsonObject, "address");
        JsonUtils.optString(jsonObject, "note");
        lat = JsonUtils.optDouble(jsonObject, "lat");
        lng = JsonUtils.optDouble(jsonObject, "lng");
        // A new EnvironmentData is created on every parse, whatever optJsonObject returns for
        // "data", so this constructor never leaves data null.
        data = new EnvironmentData(JsonUtils.optJsonObject(jsonObject, "data"));
    }

    public EnvironmentData getData() {
        return data;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
