/*
 * Parses a transit stop from JSON into an id, a name, an optional location point, and lists of
 * Departure and VehicleRoute objects built from the departures and routes arrays. getColorResource
 * picks an Android color resource depending on whether any departures exist.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class Stop {
    private List<Departure> departures;

    private String stopId;
    private String name;
    /**
     * Null unless position holds a two-entry coordinates array; the array's index 1 is passed to
     * Point first.
     */
    private Point location;
    private List<VehicleRoute> routes;

    public Stop(JsonObject json) {
        this.stopId = JsonUtils.optStringOrEmpty(json, "stopId");
        this.name = JsonUtils.optStringOrEmpty(json, "name");
        JsonUtils.optStringOrEmpty(json, "locationType");

        JsonObject position = json.getAsJsonObject("position");
        if (position != null) {
            JsonArray coordinates = position.getAsJsonArray("coordinates");

            if ((coordinates != null) && (coordinates.size() == 2)) {
                this.location = new Point(coordinates.get(1).getAsDouble(), coordinates.get(0).getAsDouble());
            }
        }

        JsonUtils.optStringOrEmpty(json, "zone");

        this.departures = new ArrayList<>();

        // Each array element must be a JSON object, because getAsJsonObject is called on it
        // without a check.
        JsonArray departures = JsonUtils.getJsonArray(json, "departures");
        for (JsonElement element : departures) {
            this.departures.add(new Departure(element.getAsJsonObject()));
        }

        this.routes = new ArrayList<>();

        JsonArray routes = JsonUtils.getJsonArray(json, "routes");
        for (JsonElement element : routes) {
            this.routes.add(new VehicleRoute(element.getAsJsonObject()));
        }
    }

    public List<Departure> getDepartures() {
        return departures;
    }

    public int getColorResource() {
        // Returns colorAppBlack when at least one departure was parsed and colorAppWhite when the
        // list is empty.
        return ((this.departures != null) && (!this.departures.isEmpty())) ? R.color.colorAppBlack : R.color.colorAppWhite;
    }

    public String getStopId() {
        return stopId;
    }

    public String getName() {
        return name;
    }

    public Point getLocation() {
        return location;
    }

    public List<VehicleRoute> getRoutes() {
        return routes;
    }
}
