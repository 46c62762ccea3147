/*
 * Parses one transit departure from a Gson JsonObject into a schedule time, route short name,
 * direction and integer deviation, which are exposed read-only through getters.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

public class Departure {
    private DateTime scheduleTime;
    private String routeShortName;
    private String direction;
    private int deviation;

    public Departure(JsonObject jsonObject) {
        String scheduleTime = JsonUtils.optStringOrEmpty(jsonObject, "scheduleTime");
        // An empty string is treated as having no schedule time and leaves the field null, so
        // callers of getScheduleTime must handle null. A non-empty value goes to
        // Utils.parseDateTime.
        this.scheduleTime = !scheduleTime.equals("") ? Utils.parseDateTime(scheduleTime) : null;

        JsonUtils.optStringOrEmpty(jsonObject, "vehicleType");
        routeShortName = JsonUtils.optStringOrEmpty(jsonObject, "routeShortName");
        direction = JsonUtils.optStringOrEmpty(jsonObject, "direction");

        deviation = JsonUtils.optInt(jsonObject, "deviation");
    }

    public int getDeviation() {
        return deviation;
    }

    public String getDirection() {
        return direction;
    }

    public String getRouteShortName() {
        return routeShortName;
    }

    public DateTime getScheduleTime() {
        return scheduleTime;
    }
}
