/*
 * Turns a traffic event into a roadwork, adding one map coordinate to the fields shared through
 * ClosureRoadworkTrafficInfo.
 */
package com.ralnobex.model;

import java.util.List;

import org.joda.time.DateTime;

public class Roadwork extends ClosureRoadworkTrafficInfo {
    private double lat;
    private double lng;

    public Roadwork (String id, DateTime from, DateTime to, String title, String description, double lat, double lng) {
        super(id, from, to, title, description);
        this.lat = lat;
        this.lng = lng;
    }

    public static Roadwork fromTrafficEvent(TrafficEvent event) {
        // Coordinates are copied only when the event has exactly one point. With a null list, no
        // points or several points, lat and lng stay at Double.MIN_VALUE, which is the smallest
        // positive double and not zero.
        double lat  = Double.MIN_VALUE;
        double lng = Double.MIN_VALUE;
        List<Point> points = event.getPoints();
        if (points != null && points.size() == 1) {
            lat = points.get(0).getLatitude();
            lng = points.get(0).getLongitude();
        }
        return new Roadwork(event.getId(), event.getFrom(), event.getTo(),
                event.getTitle(), event.getDescription(), lat,  lng);
    }

    public double getLat() {
        return lat;
    }
    public double getLng() {
        return lng;
    }
}
