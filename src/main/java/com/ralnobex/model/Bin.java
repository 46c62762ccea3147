/*
 * Models one waste bin parsed from a JSON object: its type text, volume, fill level and a list of
 * past readings. The type string is the key for four lookups that turn it into a title, a history
 * title, an icon and a color resource id. Each lookup matches exact, case-sensitive text and falls
 * back to a default for anything else. isValid lets callers drop bins whose level or volume holds
 * Integer.MIN_VALUE.
 */
package com.ralnobex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class Bin {

    /* Values:
        Plastic,
        Glass,
        WhiteGlass,
        ColorGlass,
        Cardboard,
        Paper,
        Organic,
        Residual,
        Electronic,
        Metal
     */
    private String type;
    private int volume;
    private List<BinHistory> history;
    private int level;

    /**
     * Reads level, type and volume through JsonUtils, then builds one BinHistory for each element
     * of the history array.
     */
    public Bin(JsonObject bin) {
        level = JsonUtils.optInt(bin, "level");
        type = JsonUtils.optStringOrEmpty(bin, "type");
        volume = JsonUtils.optInt(bin, "volume");

        // The list is created before the loop, so after construction it is never null, only
        // possibly empty.
        history = new ArrayList<>();
        JsonArray historyJsonArray = JsonUtils.getJsonArray(bin, "history");
        // Each array element must be a JSON object; getAsJsonObject throws IllegalStateException
        // for any other element, which fails construction of the whole bin.
        for (JsonElement element : historyJsonArray) {
            BinHistory binHistory = new BinHistory(element.getAsJsonObject());
            history.add(binHistory);
        }
    }

    public String getType() {
        return type;
    }

    public int getVolume() {
        return volume;
    }


    public int getLevel() {
        return level;
    }

    public boolean hasHistory() {
        return history != null && !history.isEmpty();
    }

    /**
     * Integer.MIN_VALUE in either field marks the bin invalid; any other value, including 0 or a
     * negative number, passes.
     */
    public boolean isValid() {
        return level != Integer.MIN_VALUE && volume != Integer.MIN_VALUE;
    }

    public int getNameRes() {
        int nameResId;
        // Matching is exact, so "plastic" or " Plastic" falls to the unknown title; a new type
        // needs a case here and in the other three switches.
        switch (type) {
            case "Plastic":
                nameResId = R.string.smart_bin_plastic_title;
                break;
            case "Glass":
                nameResId = R.string.smart_bin_glass_title;
                break;
            case "WhiteGlass":
                nameResId = R.string.smart_bin_white_glass_title;
                break;
            case "ColorGlass":
                nameResId = R.string.smart_bin_color_glass_title;
                break;
            case "Cardboard":
                nameResId = R.string.smart_bin_carboard_title;
                break;
            case "Paper":
                nameResId = R.string.smart_bin_paper_title;
                break;
            case "Organic":
                nameResId = R.string.smart_bin_organic_title;
                break;
            case "Residual":
                nameResId = R.string.smart_bin_residual_title;
                break;
            case "Electronic":
                nameResId = R.string.smart_bin_electronic_title;
                break;
            case "Metal":
                nameResId = R.string.smart_bin_metal_title;
                break;
            default:
                nameResId = R.string.smart_bin_unknown_title;
                break;
        }
        return nameResId;
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter this bin's history.
     */
    public List<BinHistory> getHistory() {
        return history;
    }

    /**
     * Mirrors getNameRes case for case, returning history titles instead.
     */
    public int getHistoryTitleRes() {
        int nameResId;
        switch (type) {
            case "Plastic":
                nameResId = R.string.smart_bin_history_plastic_title;
                break;
            case "Glass":
                nameResId = R.string.smart_bin_history_glass_title;
                break;
            case "WhiteGlass":
                nameResId = R.string.smart_bin_history_white_glass_title;
                break;
            case "ColorGlass":
                nameResId = R.string.smart_bin_history_color_glass_title;
                break;
            case "Cardboard":
                nameResId = R.string.smart_bin_history_carboard_title;
                break;
            case "Paper":
                nameResId = R.string.smart_bin_history_paper_title;
                break;
            case "Organic":
                nameResId = R.string.smart_bin_history_organic_title;
                break;
            case "Residual":
                nameResId = R.string.smart_bin_history_residual_title;
                break;
            case "Electronic":
                nameResId = R.string.smart_bin_history_electronic_title;
                break;
            case "Metal":
                nameResId = R.string.smart_bin_history_metal_title;
                break;
            default:
                nameResId = R.string.smart_bin_history_unknown_title;
                break;
        }
        return nameResId;
    }

    public int getIconRes() {
        int nameResId;
        // Glass and WhiteGlass share one icon, and unknown types reuse the residual icon rather
        // than an unknown one.
        switch (type) {
            case "Plastic":
                nameResId = R.drawable.ic_bin_plastic;
                break;
            case "Glass":
            case "WhiteGlass":
                nameResId = R.drawable.ic_bin_glas_white;
                break;
            case "ColorGlass":
                nameResId = R.drawable.ic_bin_glas_color;
                break;
            case "Cardboard":
                nameResId = R.drawable.ic_bin_cardboard;
                break;
            case "Paper":
                nameResId = R.drawable.ic_bin_paper;
                break;
            case "Organic":
                nameResId = R.drawable.ic_bin_organic;
                break;
            case "Residual":
                nameResId = R.drawable.ic_bin_residual;
                break;
            case "Electronic":
                nameResId = R.drawable.ic_bin_electronic;
                break;
            case "Metal":
                nameResId = R.drawable.ic_bin_metal;
                break;
            default:
                nameResId = R.drawable.ic_bin_residual;
                break;
        }
        return nameResId;
    }

    public int getColorRes() {
        int nameResId;
        // Unknown types get the app's black color; the returned values are color resource ids, not
        // resolved colors.
        switch (type) {
            case "Plastic":
                nameResId = R.color.colorWastePlastic;
                break;
            case "Glass":
                nameResId = R.color.colorWasteGlass;
                break;
            case "WhiteGlass":
                nameResId = R.color.colorWasteWhiteGlass;
                break;
            case "ColorGlass":
                nameResId = R.color.colorWasteColorGlass;
                break;
            case "Cardboard":
                nameResId = R.color.colorWasteCardboard;
                break;
            case "Paper":
                nameResId = R.color.colorWastePaper;
                break;
            case "Organic":
                nameResId = R.color.colorWasteOrganic;
                break;
            case "Residual":
                nameResId = R.color.colorWasteResidual;
                break;
            case "Electronic":
                nameResId = R.color.colorWasteElectronic;
                break;
            case "Metal":
                nameResId = R.color.colorWasteMetal;
                break;
            default:
                nameResId = R.color.colorAppBlack;
                break;
        }
        return nameResId;
    }

}
