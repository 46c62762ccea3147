// Stand-in of the CRWS journey planner (test and start support): stops by name, the stop nearest a point, direct connections between two stops with paging, a connection, a trip's route and delays, computed from <dir>/timetable.json in the JSON shapes the app's Crws* parsers read.
package com.ralnobex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CrwsServer implements HttpHandler {
    private static final String BASE = "/api/TR_Izmir/";
    /** Metres within which a point finds its nearest stop. */
    private static final double RADIUS = 500;
    private static final String[] TYPE_NAMES = {"", "Train", "Bus", "Tram", "", "Metro", "Ship"};
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d+(?:\\.\\d+)?)[\\s,;]+(-?\\d+(?:\\.\\d+)?)\\s*$");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    static class Stop {
        int id;
        String name;
        double lat;
        double lng;
    }

    /** A daily trip: stop ids with their times ("HH:mm", past 24:00 for the next day), line, vehicle type (1 train, 2 bus, 3 tram, 5 metro, 6 ship), colour 0xTTBBGGRR, delay in minutes. */
    static class Trip {
        String id;
        String line;
        int type;
        int color;
        int delay;
        int[] stops;
        String[] times;
        /** Optional, answered as they are: the CRWS remarks object ({remarks:[{type, text}], legend}) and prices array. */
        JsonObject remarks;
        JsonArray prices;
    }

    static class Timetable {
        List<Stop> stops = new ArrayList<>();
        List<Trip> trips = new ArrayList<>();
    }

    private static class Search {
        Stop from;
        Stop to;
        Set<Integer> types = new LinkedHashSet<>();
        LocalDateTime time;
    }

    /** A trip on one day from the search's first stop (at stop index from) to its second (at stop index to). */
    private static class Run {
        int trip;
        LocalDate day;
        int from;
        int to;
        LocalDateTime departure;
        LocalDateTime arrival;

        int id() {
            return (int) day.toEpochDay() * 1000 + trip;
        }
    }

    private final Map<Integer, Search> searches = new ConcurrentHashMap<>();
    private final AtomicInteger handles = new AtomicInteger();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        Timetable timetable = Http.read("timetable.json", Timetable.class);
        if (timetable == null) {
            timetable = new Timetable();
        }
        String[] segments = path.startsWith(BASE) ? path.substring(BASE.length()).split("/") : new String[] {""};
        JsonObject answer = null;
        if (segments[0].equals("timetableObjects")) {
            answer = stops(timetable, query);
        } else if (segments[0].equals("pointToGlobalListItem")) {
            Stop stop = nearest(timetable, Double.parseDouble(query.get("coorX")), Double.parseDouble(query.get("coorY")));
            answer = stop == null ? new JsonObject() : Http.object("data", item(stop));
        } else if (segments[0].equals("delays")) {
            answer = delays(timetable, query.get("delayQuery"));
        } else if (segments[0].equals("connections") && segments.length == 1) {
            answer = search(timetable, query);
        } else if (segments[0].equals("connections") && segments.length <= 4) {
            Search search = searches.get(Integer.parseInt(segments[1]));
            Run run = search == null || segments.length == 2 ? null : run(timetable, search, Integer.parseInt(segments[2]));
            if (search != null && segments.length == 2) {
                answer = page(timetable, search, query);
            } else if (run != null) {
                answer = segments.length == 3 ? connection(timetable, run) : Http.object("data", Http.array(leg(timetable, run)));
            }
        }
        if (answer == null) {
            Http.json(exchange, 500, Http.object("exceptionCode", "404", "exceptionMessage", "Nothing found for " + path));
        } else {
            Http.json(exchange, 200, answer);
        }
    }

    /** The stops whose name starts with the mask (same name first); a mask that is a position gives that position. */
    private JsonObject stops(Timetable timetable, Map<String, String> query) {
        String mask = Http.fold(query.get("mask"));
        List<Stop> found = new ArrayList<>();
        for (Stop stop : timetable.stops) {
            if (Http.fold(stop.name).startsWith(mask)) {
                found.add(stop);
            }
        }
        found.sort(Comparator.comparing((Stop stop) -> !Http.fold(stop.name).equals(mask)).thenComparing(stop -> Http.fold(stop.name)));
        Matcher coordinates = COORDINATES.matcher(query.getOrDefault("mask", ""));
        if (found.isEmpty() && coordinates.find()) {
            Stop position = new Stop();
            position.name = query.get("mask");
            position.lat = Double.parseDouble(coordinates.group(1));
            position.lng = Double.parseDouble(coordinates.group(2));
            found.add(position);
        }
        JsonArray data = new JsonArray();
        for (int i = 0; i < found.size() && i < count(query.get("maxCount"), 10); i++) {
            data.add(timetableObject(timetable, found.get(i)));
        }
        return Http.object("data", data);
    }

    private JsonObject search(Timetable timetable, Map<String, String> query) {
        List<Stop> from = places(timetable, query.get("from"));
        List<Stop> to = places(timetable, query.get("to"));
        int fromFlags = from.isEmpty() ? 0x20 : from.size() > 1 ? 0x40 : 0;
        int toFlags = to.isEmpty() ? 0x400 : to.size() > 1 ? 0x800 : 0;
        int result = fromFlags | toFlags;
        int handle = 0;
        JsonObject connInfo = page(timetable, new ArrayList<>(), 0, 0);
        if (result == 0 && from.get(0) == to.get(0)) {
            result = 0x10;
        } else if (result == 0) {
            Search search = new Search();
            search.from = from.get(0);
            search.to = to.get(0);
            for (String type : query.getOrDefault("trTypeId", "").split(",")) {
                if (!type.isEmpty()) {
                    search.types.add(Integer.parseInt(type));
                }
            }
            search.time = query.containsKey("dateTime") ? LocalDateTime.parse(query.get("dateTime"), QUERY_TIME) : LocalDateTime.now();
            boolean departure = !"false".equals(query.get("isDep"));
            List<Run> runs = runs(timetable, search);
            int i = 0;
            while (i < runs.size() && (departure ? runs.get(i).departure.isBefore(search.time) : !runs.get(i).arrival.isAfter(search.time))) {
                i++;
            }
            int count = count(query.get("maxCount"), 5);
            connInfo = departure ? page(timetable, runs, i, i + count) : page(timetable, runs, i - count, i);
            if (connInfo.getAsJsonArray("connections").size() == 0) {
                result = 1;
            } else {
                handle = handles.incrementAndGet();
                searches.put(handle, search);
            }
        }
        return Http.object("combId", "", "result", result, "handle", handle, "fromObjects", Http.array(objects(timetable, from, fromFlags)),
                "toObjects", Http.array(objects(timetable, to, toFlags)), "viaObjects", new JsonArray(), "connInfo", connInfo);
    }

    /** The page before (prevConn=true), after (false) or from (neither) the connection connId. */
    private JsonObject page(Timetable timetable, Search search, Map<String, String> query) {
        List<Run> runs = runs(timetable, search);
        int at = 0;
        while (at < runs.size() && runs.get(at).id() != Integer.parseInt(query.get("connId"))) {
            at++;
        }
        if (at == runs.size()) {
            return page(timetable, new ArrayList<>(), 0, 0);
        }
        int count = count(query.get("maxCount"), 6);
        String prev = query.getOrDefault("prevConn", "");
        return prev.equals("true") ? page(timetable, runs, at - count, at) : prev.equals("false") ? page(timetable, runs, at + 1, at + 1 + count) : page(timetable, runs, at, at + count);
    }

    private JsonObject page(Timetable timetable, List<Run> runs, int from, int to) {
        from = Math.max(0, from);
        to = Math.min(runs.size(), to);
        JsonArray connections = new JsonArray();
        for (int i = from; i < to; i++) {
            connections.add(connection(timetable, runs.get(i)));
        }
        return Http.object("allowPrev", from > 0, "allowNext", to < runs.size(), "destCity", "", "connections", connections, "legend", new JsonArray());
    }

    /** The runs of the search from the day before its time to two days after, by departure. */
    private List<Run> runs(Timetable timetable, Search search) {
        List<Run> runs = new ArrayList<>();
        for (int day = -1; day <= 2; day++) {
            for (int trip = 0; trip < timetable.trips.size(); trip++) {
                Run run = run(timetable, search, search.time.toLocalDate().plusDays(day), trip);
                if (run != null) {
                    runs.add(run);
                }
            }
        }
        runs.sort(Comparator.comparing((Run run) -> run.departure));
        return runs;
    }

    private Run run(Timetable timetable, Search search, int id) {
        return id % 1000 < timetable.trips.size() ? run(timetable, search, LocalDate.ofEpochDay(id / 1000), id % 1000) : null;
    }

    private Run run(Timetable timetable, Search search, LocalDate day, int index) {
        Trip trip = timetable.trips.get(index);
        Run run = new Run();
        run.from = indexOf(trip.stops, search.from.id, 0);
        run.to = run.from < 0 ? -1 : indexOf(trip.stops, search.to.id, run.from + 1);
        if (run.to < 0 || !search.types.isEmpty() && !search.types.contains(trip.type)) {
            return null;
        }
        run.trip = index;
        run.day = day;
        run.departure = day.atStartOfDay().plusMinutes(minutes(trip.times[run.from]));
        run.arrival = day.atStartOfDay().plusMinutes(minutes(trip.times[run.to]));
        return run;
    }

    private JsonObject connection(Timetable timetable, Run run) {
        JsonObject leg = leg(timetable, run);
        Trip trip = timetable.trips.get(run.trip);
        return Http.object("combId", "", "id", run.id(), "distance", leg.get("distance"), "timeLength", leg.get("timeLength"), "price", "",
                "prices", trip.prices != null ? trip.prices : new JsonArray(), "remarks", remarks(trip), "trains", Http.array(leg));
    }

    private JsonObject leg(Timetable timetable, Run run) {
        Trip trip = timetable.trips.get(run.trip);
        double metres = 0;
        for (int i = run.from; i < run.to; i++) {
            metres += distance(stop(timetable, trip.stops[i]), stop(timetable, trip.stops[i + 1]));
        }
        long length = Duration.between(run.departure, run.arrival).toMinutes();
        return Http.object("from", run.from, "to", run.to, "dateTime1", run.departure.format(DATE_TIME), "dateTime2", run.arrival.format(DATE_TIME),
                "linkDist", 0, "distance", String.format(Locale.ROOT, "%.1f km", metres / 1000),
                "timeLength", length < 60 ? length + " min" : length / 60 + " h " + length % 60 + " min",
                "delay", trip.delay, "delayText", "", "fromTable", false, "delayQuery", trip.id, "hasPreReservation", false,
                "trainData", trainData(timetable, run.trip));
    }

    /** The trip's header (its id is the vehicle type) and its whole route; each stop carries the path to the next one. */
    private JsonObject trainData(Timetable timetable, int index) {
        Trip trip = timetable.trips.get(index);
        String type = trip.type < TYPE_NAMES.length ? TYPE_NAMES[trip.type] : "";
        JsonArray route = new JsonArray();
        double metres = 0;
        for (int i = 0; i < trip.stops.length; i++) {
            Stop stop = stop(timetable, trip.stops[i]);
            Stop next = i + 1 < trip.stops.length ? stop(timetable, trip.stops[i + 1]) : stop;
            int minutes = minutes(trip.times[i]);
            String time = String.format(Locale.ROOT, "%02d:%02d", minutes / 60 % 24, minutes % 60);
            JsonObject station = Http.object("station", stop.id, "name", stop.name, "fixedCodes", new JsonArray(), "key", stop.id, "reservKey", 0,
                    "infoFile", "", "coorX", stop.lat, "coorY", stop.lng, "trTypeId", Http.array(trip.type));
            route.add(Http.object("station", station, "fixedCodes", new JsonArray(), "arrTime", i > 0 ? time : "",
                    "depTime", i + 1 < trip.stops.length ? time : "", "arrCycle", minutes / 1440, "depCycle", minutes / 1440, "flags", 0,
                    "dist", String.format(Locale.ROOT, "%.1f", metres / 1000), "coorX", Http.array(stop.lat, next.lat), "coorY", Http.array(stop.lng, next.lng)));
            metres += distance(stop, next);
        }
        JsonObject info = Http.object("ttIndex", index, "train", index, "num1", trip.line, "num2", "", "type", type, "typeName", type,
                "flags", 0, "color", trip.color, "id", trip.type, "fixedCodes", new JsonArray(), "info", "");
        return Http.object("info", info, "remarks", remarks(trip), "route", route);
    }

    /** Where today's run of the trip named by the query is now: the last stop it left (with its delay), its delay. */
    private JsonObject delays(Timetable timetable, String query) {
        LocalDateTime now = LocalDateTime.now();
        JsonArray info = new JsonArray();
        for (Trip trip : timetable.trips) {
            if (trip.id.equals(query)) {
                Stop last = stop(timetable, trip.stops[trip.stops.length - 1]);
                int passed = -1;
                while (passed + 1 < trip.stops.length && !now.toLocalDate().atStartOfDay().plusMinutes(minutes(trip.times[passed + 1]) + trip.delay).isAfter(now)) {
                    passed++;
                }
                Stop position = passed < 0 ? null : stop(timetable, trip.stops[passed]);
                String regular = passed < 0 ? "" : trip.times[passed];
                String actual = passed < 0 ? "" : now.toLocalDate().atStartOfDay().plusMinutes(minutes(regular) + trip.delay).toLocalTime().toString();
                info.add(Http.object("requested", query, "number", trip.line, "category", TYPE_NAMES[trip.type], "name", trip.line,
                        "diversion", false, "nad", false, "extra", false, "direction", last.name, "directionKey", last.id,
                        "position", position == null ? "" : position.name, "positionKey", position == null ? 0 : position.id,
                        "regularArr", regular, "actualArr", actual, "regularDep", regular, "actualDep", actual,
                        "delay", String.valueOf(trip.delay), "confirmedDelay", String.valueOf(trip.delay), "comment", "",
                        "coorX", position == null ? 0 : position.lat, "coorY", position == null ? 0 : position.lng, "desc", ""));
            }
        }
        return Http.object("state", 0, "actualDateTime", now.format(SECONDS), "requested", query, "info", info);
    }

    /** The stops a place name means: same name, else names starting with it, else the stop nearest the coordinates it ends with. */
    private static List<Stop> places(Timetable timetable, String name) {
        String text = name == null ? "" : name.replaceFirst("^[!#]+", "");
        String folded = Http.fold(text);
        List<Stop> exact = new ArrayList<>();
        List<Stop> prefix = new ArrayList<>();
        for (Stop stop : timetable.stops) {
            if (Http.fold(stop.name).equals(folded)) {
                exact.add(stop);
            } else if (!folded.isEmpty() && Http.fold(stop.name).startsWith(folded)) {
                prefix.add(stop);
            }
        }
        Matcher coordinates = COORDINATES.matcher(text);
        if (exact.isEmpty() && prefix.isEmpty() && coordinates.find()) {
            Stop stop = nearest(timetable, Double.parseDouble(coordinates.group(1)), Double.parseDouble(coordinates.group(2)));
            if (stop != null) {
                exact.add(stop);
            }
        }
        return exact.isEmpty() ? prefix : exact;
    }

    private static JsonObject objects(Timetable timetable, List<Stop> stops, int status) {
        JsonArray masks = new JsonArray();
        for (Stop stop : stops) {
            masks.add(item(stop));
        }
        return Http.object("masks", masks, "timetableObject", stops.size() == 1 ? timetableObject(timetable, stops.get(0)) : new JsonObject(), "status", status);
    }

    private static JsonObject timetableObject(Timetable timetable, Stop stop) {
        Set<String> lines = new LinkedHashSet<>();
        Set<Integer> types = new LinkedHashSet<>();
        for (Trip trip : timetable.trips) {
            if (indexOf(trip.stops, stop.id, 0) >= 0) {
                lines.add(trip.line);
                types.add(trip.type);
            }
        }
        return Http.object("item", item(stop), "lines", String.join(", ", lines), "trTypeId", types, "stCount", 1, "coorX", stop.lat,
                "coorY", stop.lng, "state", "", "region", "", "regionNeeded", false, "type", "", "trCategory", "");
    }

    private static JsonObject item(Stop stop) {
        return Http.object("listId", 1, "item", stop.id, "name", stop.name, "coorX", stop.lat, "coorY", stop.lng);
    }

    private static JsonObject remarks(Trip trip) {
        return trip.remarks != null ? trip.remarks : Http.object("remarks", new JsonArray(), "legend", new JsonArray());
    }

    private static Stop nearest(Timetable timetable, double lat, double lng) {
        Stop nearest = null;
        for (Stop stop : timetable.stops) {
            double metres = Http.metres(lat, lng, stop.lat, stop.lng);
            if (metres <= RADIUS && (nearest == null || metres < Http.metres(lat, lng, nearest.lat, nearest.lng))) {
                nearest = stop;
            }
        }
        return nearest;
    }

    private static Stop stop(Timetable timetable, int id) {
        for (Stop stop : timetable.stops) {
            if (stop.id == id) {
                return stop;
            }
        }
        throw new IllegalArgumentException("timetable names no stop " + id);
    }

    private static double distance(Stop a, Stop b) {
        return Http.metres(a.lat, a.lng, b.lat, b.lng);
    }

    private static int indexOf(int[] stops, int id, int from) {
        for (int i = from; i < stops.length; i++) {
            if (stops[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static int count(String value, int fallback) {
        return value != null && value.matches("[1-9]\\d*") ? Integer.parseInt(value) : fallback;
    }
}
