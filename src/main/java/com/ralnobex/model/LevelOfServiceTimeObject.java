/*
 * Pairs one origin with its list of destinations for a level-of-service reading. The data comes
 * from the "from" object and the "to" array of a JSON entry. The class is Serializable so it can
 * be parceled inside LevelOfServiceObject.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LevelOfServiceTimeObject implements Serializable {
    private LevelOfServiceFromObject from;
    private List<LevelOfServiceToObject> tos = null;

    public LevelOfServiceTimeObject() {}

    public LevelOfServiceFromObject getFrom() {
        return from;
    }

    public List<LevelOfServiceToObject> getTos() {
        return tos;
    }

    public LevelOfServiceTimeObject(JsonObject jsonObject) {
        JsonUtils.optStringOrEmpty(jsonObject, "from");
        // The "from" object comes from getJsonObjectOrEmpty, and this constructor always assigns
        // from a new LevelOfServiceFromObject.
        from = new LevelOfServiceFromObject(JsonUtils.getJsonObjectOrEmpty(jsonObject, "from"));

        List<LevelOfServiceToObject> tos = new ArrayList<>();
        // Each "to" element must be a JSON object and becomes one LevelOfServiceToObject, in array
        // order.
        JsonArray arr = JsonUtils.getJsonArray(jsonObject, "to");
        for (int i = 0; i < arr.size(); i++) {
            tos.add(new LevelOfServiceToObject(arr.get(i).getAsJsonObject()));
        }
        this.tos = tos;
    }
}
