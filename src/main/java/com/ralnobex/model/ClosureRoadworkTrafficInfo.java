/*
 * Shared base of Closure: holds an id, a from–to time range, a title and a description, filled
 * either directly or from a JSON object.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.utils.Utils;

import org.joda.time.DateTime;

public class ClosureRoadworkTrafficInfo {

    private String id;
    private DateTime from;
    private DateTime to;
    private String title;
    private String description;

    /**
     * Stores every argument as given, with no null checks, so from and to may be null here too.
     */
    public ClosureRoadworkTrafficInfo(String id, DateTime from, DateTime to, String title, String description) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public DateTime getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public DateTime getTo() {
        return to;
    }

    /**
     * Parses from and to only when their text is non-empty and leaves either one null otherwise,
     * so getFrom and getTo may return null.
     */
    public ClosureRoadworkTrafficInfo(JsonObject closure) {
        id = JsonUtils.optStringOrEmpty(closure, "id");
        String dateString = JsonUtils.optStringOrEmpty(closure, "date");
        if (!dateString.equals("")) {
            Utils.parseDateTime(dateString);
        }
        String fromString = JsonUtils.optStringOrEmpty(closure, "from");
        from = !fromString.equals("")
                ? Utils.parseDateTime(fromString)
                : null;
        String toString = JsonUtils.optStringOrEmpty(closure, "to");
        to = !toString.equals("")
                ? Utils.parseDateTime(toString)
                : null;
        JsonUtils.optBoolean(closure, "isReadonly");
        title = JsonUtils.optStringOrEmpty(closure, "title");
        description = JsonUtils.optStringOrEmpty(closure, "description");
    }
}
