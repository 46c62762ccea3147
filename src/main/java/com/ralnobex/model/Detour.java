/*
 * Builds a detour as an ordered list of Points taken from the JSON array under "path", keeping the
 * array order.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;

public class Detour {
    private ArrayList<Point> path;

    public Detour(JsonObject jsonObject) {
        JsonUtils.optStringOrEmpty(jsonObject, "title");

        ArrayList<Point> path = new ArrayList<>();
        JsonArray arr = JsonUtils.getJsonArray(jsonObject, "path");
        for (int i = 0; i < arr.size(); i++) {
            // Each array element must be a JSON object, because Gson's getAsJsonObject throws
            // IllegalStateException for any other element type.
            path.add(new Point(arr.get(i).getAsJsonObject()));
        }
        this.path = path;
    }

    public ArrayList<Point> getPath() {
        return path;
    }
}
