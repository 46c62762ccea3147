/*
 * Holds one past reading of a bin: its level and, when the timestamp text is not empty, the parsed
 * time; empty text leaves the timestamp null, which callers of getTimestamp must allow for.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

public class BinHistory {

    private int level;
    private DateTime timestamp;

    public BinHistory(JsonObject binHistory) {
        level = JsonUtils.optInt(binHistory, "level");

        String timestampString = JsonUtils.optStringOrEmpty(binHistory, "timestamp");
        timestamp = !timestampString.equals("")
                ? Utils.parseDateTime(timestampString)
                : null;
    }

    public int getLevel() {
        return level;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }
}
