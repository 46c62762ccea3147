/*
 * Parses one smart-bin site from JSON into an id, a name, a list of Bin objects and a list of map
 * points, and serves them through getters. The position geometry is either a single Point or a
 * Polyline of coordinate pairs, and each pair is passed to Point with its two entries swapped.
 * Latitude and longitude come from the first point. getSortedBins builds a waste-type ordering of
 * the bins once and returns that same list on later calls.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SmartBin {
    /**
     * Filled by getSortedBins; it is null until the first call, then reused so later calls return
     * the same list.
     */
    private List<Bin> sortedBins;

    private String smartBinId;
    private String smartBinName;

    private List<Bin> bins;
    /**
     * Stays null when the JSON has no position object, and is an empty list when the geometry type
     * or pair size matches neither branch below.
     */
    private List<Point> points;

    public SmartBin(JsonObject json) {
        smartBinId = JsonUtils.optStringOrEmpty(json, "id");
        smartBinName = JsonUtils.optStringOrEmpty(json, "name");
        JsonUtils.optString(json, "address");

        bins = new ArrayList<>();

        // This local shadows the field, so the loop must add through this.bins.
        JsonArray bins = JsonUtils.getJsonArray(json, "bins");
        for (JsonElement element : bins) {
            this.bins.add(new Bin(element.getAsJsonObject()));
        }

        JsonObject position = json.getAsJsonObject("position");
        if (position != null) {
            points = new ArrayList<>();

            String type = JsonUtils.optStringOrEmpty(position, "type");

            JsonArray coordinates = position.getAsJsonArray("coordinates");
            if (coordinates != null) {
                // A Point needs exactly two numbers; for example coordinates [17.58, 48.37] become
                // new Point(48.37, 17.58), index 1 first.
                if (type.equalsIgnoreCase("Point") && (coordinates.size() == 2)) {
                    points.add(new Point(coordinates.get(1).getAsDouble(), coordinates.get(0).getAsDouble()));

                } else if (type.equalsIgnoreCase("Polyline")) {
                    for (int i = 0; i < coordinates.size(); i++) {
                        JsonArray coordinate = coordinates.get(i).getAsJsonArray();

                        // Pairs whose size is not two are skipped, so one malformed vertex drops
                        // out without failing the whole bin.
                        if ((coordinate != null) && (coordinate.size() == 2)) {
                            points.add(new Point(coordinate.get(1).getAsDouble(), coordinate.get(0).getAsDouble()));
                        }
                    }
                }
            }
        }
    }

    public String getSmartBinId() {
        return smartBinId;
    }

    public double getLatitude() {
        if ((this.points != null) && (!this.points.isEmpty())) {
            return this.points.get(0).getLatitude();

        } else {
            // Double.MIN_VALUE marks a missing position; it is the smallest positive double, not a
            // negative number, so callers must compare for equality.
            return Double.MIN_VALUE;
        }
    }

    public double getLongitude() {
        if ((this.points != null) && (!this.points.isEmpty())) {
            return this.points.get(0).getLongitude();

        } else {
            return Double.MIN_VALUE;
        }
    }

    public String getSmartBinName() {
        return smartBinName;
    }

    public List<Bin> getSortedBins() {
        // The list is built only on the first call because sortedBins stays non-null afterwards;
        // bins is non-null after the constructor.
        if ((this.bins != null) && (this.sortedBins == null)) {
            this.sortedBins = new ArrayList<>();

            // Order bins by a fixed waste type order. Bins of an unknown type
            // are appended at the end.
            List<Bin> endBins = new ArrayList<>();
            TreeMap<Integer, List<Bin>> binsByRank = new TreeMap<>();

            for (Bin bin : this.bins) {
                int rank;

                switch (bin.getType()) {
                    case "Residual":
                        rank = 0;
                        break;
                    case "Plastic":
                        rank = 1;
                        break;
                    case "Paper":
                        rank = 2;
                        break;
                    case "Glass":
                        rank = 3;
                        break;
                    case "ColorGlass":
                        rank = 4;
                        break;
                    case "WhiteGlass":
                        rank = 5;
                        break;
                    case "Electronic":
                        rank = 6;
                        break;
                    case "Metal":
                        rank = 7;
                        break;
                    case "Organic":
                        rank = 8;
                        break;
                    default:
                        rank = -1;
                }

                // Bins with equal rank keep their input order, since each is appended to its
                // rank's list.
                if (rank != -1) {
                    List<Bin> values = binsByRank.get(rank);
                    if ((values == null)) {
                        values = new ArrayList<>();
                    }

                    values.add(bin);

                    binsByRank.put(rank, values);
                } else {
                    endBins.add(bin);
                }
            }

            // TreeMap iterates keys in ascending order, so bins typed Glass, Compost, Residual,
            // Plastic come out as Residual, Plastic, Glass, then Compost from endBins.
            for (Integer rank : binsByRank.keySet()) {
                List<Bin> values = binsByRank.get(rank);

                if (values != null) {
                    this.sortedBins.addAll(values);
                }
            }

            this.sortedBins.addAll(endBins);
        }

        return this.sortedBins;
    }
}
