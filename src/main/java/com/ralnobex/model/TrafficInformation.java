/*
 * Flattens a traffic event into a record with a title, a subtitle, a time range and one coordinate
 * pair for placing it on a map.
 */
package com.ralnobex.model;

import java.util.List;

import org.joda.time.DateTime;

public class TrafficInformation extends ClosureRoadworkTrafficInfo {
    private double latitude;
    private double longitude;

    public TrafficInformation(String id, DateTime from, DateTime to, String title, String subtitle,
                              double latitude, double longitude) {
        super(id, from, to, title, subtitle);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static TrafficInformation fromEvent(TrafficEvent e) {
        double latitude;
        double longitude;
        List<Point> points = e.getPoints();

        // Only a one-point geometry yields a location; a three-vertex polyline, or no position at
        // all, gives Double.MIN_VALUE for both values.
        if ((points != null) && (points.size() == 1)) {
            latitude = points.get(0).getLatitude();
            longitude = points.get(0).getLongitude();

        } else {
            latitude = Double.MIN_VALUE;
            longitude = Double.MIN_VALUE;
        }

        // The event's description becomes the subtitle.
        return new TrafficInformation(e.getId(), e.getFrom(), e.getTo(), e.getTitle(), e.getDescription(), latitude, longitude);
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
