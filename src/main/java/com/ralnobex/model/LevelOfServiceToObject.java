/*
 * Holds one destination of a level-of-service travel-time entry: its name, a long time value and
 * an integer level, parsed from JSON. It is Serializable so it can be parceled as part of
 * LevelOfServiceObject.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.io.Serializable;

public class LevelOfServiceToObject implements Serializable {
    private String name;
    private long time;
    private int level;

    public LevelOfServiceToObject() {}

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public LevelOfServiceToObject(JsonObject jsonObject) {
        name = JsonUtils.optStringOrEmpty(jsonObject, "name");
        JsonUtils.optDouble(jsonObject, "lat");
        JsonUtils.optDouble(jsonObject, "lng");
        // time is read as a long and level as an int, each from the key of the same name.
        time = JsonUtils.optLong(jsonObject, "time");
        JsonUtils.optLong(jsonObject, "delay");
        level = JsonUtils.optInt(jsonObject, "level");
    }
}
