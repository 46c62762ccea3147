/*
 * Adds a closure's reason, area, route points and detours to the id, time range, title and
 * description kept by ClosureRoadworkTrafficInfo.
 */
package com.ralnobex.model;

import java.util.List;

import org.joda.time.DateTime;

public class Closure extends ClosureRoadworkTrafficInfo {

    private String reason;
    private String area;
    private List<Point> points;
    private List<Detour> detours;

    public Closure(String id, DateTime from, DateTime to,
                   String title, String description,
                   String reason, String area,
                   List<Point> points, List<Detour> detours) {
        super(id, from, to, title, description);
        this.reason = reason;
        this.area = area;
        this.points = points;
        this.detours = detours;
    }

    /**
     * Converts a TrafficEvent field by field: its getEndOne value becomes the reason and getEndTwo
     * the area, so swapping those two arguments mislabels both.
     */
    public static Closure fromTrafficEvent(TrafficEvent trafficEvent) {
        return new Closure(
                trafficEvent.getId(),
                trafficEvent.getFrom(),
                trafficEvent.getTo(),
                trafficEvent.getTitle(),
                trafficEvent.getDescription(),
                trafficEvent.getEndOne(),
                trafficEvent.getEndTwo(),
                trafficEvent.getPoints(),
                trafficEvent.getDetours()
        );
    }

    public String getReason() {
        return reason;
    }

    public String getArea() {
        return area;
    }

    /**
     * Returns the list that was passed in, not a copy.
     */
    public List<Point> getPoints() {
        return points;
    }

    public List<Detour> getDetours() {
        return detours;
    }
}
