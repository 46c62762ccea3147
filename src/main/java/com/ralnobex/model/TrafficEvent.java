/*
 * Builds a traffic event from JSON. It first passes the whole object to
 * ClosureRoadworkTrafficInfo, then reads the event type and an extras object that holds two end
 * labels, a position geometry and detour routes. The geometry becomes a list of points from a
 * single Point or a Polyline of coordinate pairs, and each entry of extras.routes becomes a
 * Detour.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class TrafficEvent extends ClosureRoadworkTrafficInfo {
    /**
     * The event's own type, separate from the geometry type that is read into a local variable
     * below.
     */
    private String type;
    private String endOne;
    private String endTwo;
    private List<Point> points;
    private List<Detour> detours;

    public TrafficEvent(JsonObject json) {
        super(json);

        this.type = JsonUtils.optStringOrEmpty(json, "type");

        // extras must be present: it is dereferenced to read position below, so a missing object
        // ends in a NullPointerException.
        JsonObject extras = json.getAsJsonObject("extras");

        this.endOne = JsonUtils.optStringOrEmpty(extras, "end1");
        this.endTwo = JsonUtils.optStringOrEmpty(extras, "end2");

        JsonObject position = extras.getAsJsonObject("position");
        if (position != null) {
            // Created only when position exists, so getPoints can return null; an unmatched
            // geometry type leaves the list empty.
            this.points = new ArrayList<>();

            String type = JsonUtils.optStringOrEmpty(position, "type");

            JsonArray coordinates = position.getAsJsonArray("coordinates");
            if (coordinates != null) {
                if (type.equalsIgnoreCase("Point") && (coordinates.size() == 2)) {
                    this.points.add(new Point(coordinates.get(1).getAsDouble(), coordinates.get(0).getAsDouble()));

                } else if (type.equalsIgnoreCase("Polyline")) {
                    for (int i = 0; i < coordinates.size(); i++) {
                        JsonArray coordinate = coordinates.get(i).getAsJsonArray();

                        if ((coordinate != null) && (coordinate.size() == 2)) {
                            this.points.add(new Point(coordinate.get(1).getAsDouble(), coordinate.get(0).getAsDouble()));
                        }
                    }
                }
            }
        }

        this.detours = new ArrayList<>();

        JsonArray detours = JsonUtils.getJsonArray(extras, "routes");

        for (int i = 0; i < detours.size(); i++) {
            this.detours.add(new Detour(detours.get(i).getAsJsonObject()));
        }
    }

    public String getEndOne() {
        return endOne;
    }

    public String getEndTwo() {
        return endTwo;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Detour> getDetours() {
        return detours;
    }

    public String getType() {
        return type;
    }
}
