/*
 * Holds the starting point of a level-of-service travel-time entry: a name and coordinates read
 * from JSON. It is Serializable so it can travel inside LevelOfServiceTimeObject when that list is
 * parceled. The no-argument constructor leaves name null and the coordinates at 0.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.io.Serializable;

public class LevelOfServiceFromObject implements Serializable {
    private String name;
    private double lat;
    private double lng;

    public LevelOfServiceFromObject() {}

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public LevelOfServiceFromObject(JsonObject jsonObject) {
        name = JsonUtils.optStringOrEmpty(jsonObject, "name");
        lat = JsonUtils.optDouble(jsonObject, "lat");
        lng = JsonUtils.optDouble(jsonObject, "lng");
    }
}
