// Stand-in of Google's directions web service (test and start support): /directions/json gives a straight route between two places named in <dir>/places.json or <dir>/timetable.json, or given as "lat,lng", with its length, a time for the mode, bounds and an encoded polyline.
package com.ralnobex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GoogleServer implements HttpHandler {
    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
    /** Metres a second on foot and by car. */
    private static final double WALKING = 1.4;
    private static final double DRIVING = 8.3;

    static class Place {
        String name;
        String address;
        double lat;
        double lng;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The real service refuses a request without a valid key, answering REQUEST_DENIED; this
        // handler reads no key at all.
        if (!exchange.getRequestURI().getPath().endsWith("/directions/json")) {
            Http.notFound(exchange);
            return;
        }
        Map<String, String> query = Http.query(exchange);
        Place from = place(query.get("origin"));
        Place to = place(query.get("destination"));
        // Google answers NOT_FOUND when an origin or destination cannot be geocoded, and keeps
        // ZERO_RESULTS for places with no route between them; here both cases give ZERO_RESULTS.
        if (from == null || to == null) {
            Http.json(exchange, 200, Http.object("status", "ZERO_RESULTS", "routes", new JsonArray()));
            return;
        }
        double metres = Http.metres(from.lat, from.lng, to.lat, to.lng);
        // Any mode but walking, bicycling and transit included, is timed at driving speed along
        // the straight line; the real service follows roads or transit lines and times that route.
        long seconds = Math.round(metres / ("walking".equals(query.get("mode")) ? WALKING : DRIVING));
        JsonObject leg = Http.object("start_address", from.address, "end_address", to.address, "start_location", latLng(from.lat, from.lng),
                "end_location", latLng(to.lat, to.lng),
                "distance", Http.object("text", String.format(Locale.ROOT, "%.1f km", metres / 1000), "value", Math.round(metres)),
                "duration", Http.object("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds));
        JsonObject bounds = Http.object("northeast", latLng(Math.max(from.lat, to.lat), Math.max(from.lng, to.lng)),
                "southwest", latLng(Math.min(from.lat, to.lat), Math.min(from.lng, to.lng)));
        JsonObject route = Http.object("summary", from.name + " - " + to.name, "bounds", bounds,
                "overview_polyline", Http.object("points", polyline(from.lat, from.lng, to.lat, to.lng)), "legs", Http.array(leg));
        Http.json(exchange, 200, Http.object("status", "OK", "routes", Http.array(route)));
    }

    /** "lat,lng", else the place or stop of that name, else the first whose name starts with it; null when none. */
    private static Place place(String text) throws IOException {
        if (text == null || text.isBlank()) {
            return null;
        }
        Matcher latLng = LAT_LNG.matcher(text);
        if (latLng.matches()) {
            Place place = new Place();
            place.name = place.address = text.trim();
            place.lat = Double.parseDouble(latLng.group(1));
            place.lng = Double.parseDouble(latLng.group(2));
            return place;
        }
        List<Place> places = new ArrayList<>();
        Place[] listed = Http.read("places.json", Place[].class);
        places.addAll(Arrays.asList(listed != null ? listed : new Place[0]));
        CrwsServer.Timetable timetable = Http.read("timetable.json", CrwsServer.Timetable.class);
        for (CrwsServer.Stop stop : timetable != null ? timetable.stops : new ArrayList<CrwsServer.Stop>()) {
            Place place = new Place();
            place.name = stop.name;
            place.lat = stop.lat;
            place.lng = stop.lng;
            places.add(place);
        }
        Place found = null;
        for (Place place : places) {
            String name = Http.fold(place.name);
            if (name.equals(Http.fold(text)) || found == null && name.startsWith(Http.fold(text))) {
                found = place;
            }
        }
        if (found != null && found.address == null) {
            found.address = found.name;
        }
        return found;
    }

    private static JsonObject latLng(double lat, double lng) {
        return Http.object("lat", lat, "lng", lng);
    }

    /** Google's encoded polyline of lat/lng pairs. */
    static String polyline(double... latLngs) {
        StringBuilder encoded = new StringBuilder();
        long[] previous = {0, 0};
        for (int i = 0; i < latLngs.length; i++) {
            long value = Math.round(latLngs[i] * 1e5);
            long delta = value - previous[i % 2];
            previous[i % 2] = value;
            delta = delta < 0 ? ~(delta << 1) : delta << 1;
            while (delta >= 0x20) {
                encoded.append((char) ((0x20 | (delta & 0x1f)) + 63));
                delta >>= 5;
            }
            encoded.append((char) (delta + 63));
        }
        return encoded.toString();
    }
}
