/*
 * Represents a level-of-service result: an integer level plus a list of travel-time entries, each
 * holding one origin and its destinations. An instance can be built from JSON, from explicit
 * values, or from a Parcel. The Parcel constructor reads level first and then the list, mirroring
 * writeToParcel.
 */
package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class LevelOfServiceObject implements Parcelable {
    private int level;
    private List<LevelOfServiceTimeObject> travelTimes = null;

    public LevelOfServiceObject() {}

    public int getLevel() {
        return level;
    }

    public List<LevelOfServiceTimeObject> getTravelTimes() {
        return travelTimes;
    }

    public LevelOfServiceObject(int level, List<LevelOfServiceTimeObject> travelTimes) {
        this.level = level;
        this.travelTimes = travelTimes;
    }

    public LevelOfServiceObject(JsonObject jsonObject) {
        level = JsonUtils.optInt(jsonObject, "level");

        List<LevelOfServiceTimeObject> travelTimes = new ArrayList<>();
        // Each element of "travelTimes" must be a JSON object and becomes one
        // LevelOfServiceTimeObject, in array order.
        JsonArray arr = JsonUtils.getJsonArray(jsonObject, "travelTimes");
        for (int i = 0; i < arr.size(); i++) {
            travelTimes.add(new LevelOfServiceTimeObject(arr.get(i).getAsJsonObject()));
        }

        this.travelTimes = travelTimes;
    }

    public static final Creator<LevelOfServiceObject> CREATOR = new Creator<LevelOfServiceObject>() {
        @Override
        public LevelOfServiceObject createFromParcel(Parcel source) {
            return new LevelOfServiceObject(source);
        }

        @Override
        public LevelOfServiceObject[] newArray(int size) {
            return new LevelOfServiceObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.level);
        // writeList writes each element through Parcel.writeValue, which uses Java serialization
        // for these Serializable entries. Every class in the from/to graph must therefore stay
        // Serializable.
        dest.writeList(this.travelTimes);
    }

    protected LevelOfServiceObject(Parcel in) {
        this.level = in.readInt();
        // readList appends into an existing list, so a fresh ArrayList is created first. The class
        // loader lets the serialized entries be resolved.
        this.travelTimes = new ArrayList<LevelOfServiceTimeObject>();
        in.readList(this.travelTimes, LevelOfServiceTimeObject.class.getClassLoader());
    }
}
