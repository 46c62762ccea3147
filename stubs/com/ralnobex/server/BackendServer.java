// Replacement of the city backend and the transit API (test and start support): /query?name=<Dataset> answers <dir>/<Dataset>.json (a POST body such as {"stopId":"S1"} keeps only the records with those values), /v1/... serves <dir>/v1/..., and under /api/city_two /trains/{id} and /workspaces/public-transport/lines come from <dir>/transit/.
package com.ralnobex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;

final class BackendServer implements HttpHandler {
    static final String TRANSIT = "/api/city_two";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        if (path.equals("/query")) {
            JsonElement data = Http.read(query.get("name") + ".json", JsonElement.class);
            String body = Http.body(exchange);
            if (data != null && data.isJsonArray() && !body.isBlank()) {
                data = matching(data.getAsJsonArray(), JsonParser.parseString(body).getAsJsonObject());
            }
            answer(exchange, data);
        } else if (path.startsWith("/v1/")) {
            File file = new File(Servers.dataDir(), path.substring(1));
            if (file.isFile()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                Http.send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                Http.notFound(exchange);
            }
        } else if (path.equals(TRANSIT + "/workspaces/public-transport/lines")) {
            answer(exchange, Http.read("transit/lines.json", JsonElement.class));
        } else if (path.startsWith(TRANSIT + "/trains/")) {
            JsonObject trains = Http.read("transit/trains/" + path.substring(TRANSIT.length() + 8) + ".json", JsonObject.class);
            if (trains != null && trains.has("data")) {
                trains.add("data", selected(trains.getAsJsonArray("data"), query.get("mask"), query.get("maxCount")));
            }
            answer(exchange, trains);
        } else {
            Http.notFound(exchange);
        }
    }

    private static void answer(HttpExchange exchange, JsonElement data) throws IOException {
        if (data == null) {
            Http.notFound(exchange);
        } else {
            Http.json(exchange, 200, data);
        }
    }

    /** The records whose fields equal every field of the request. */
    private static JsonArray matching(JsonArray records, JsonObject request) {
        JsonArray result = new JsonArray();
        for (JsonElement record : records) {
            boolean matches = record.isJsonObject();
            for (Map.Entry<String, JsonElement> field : request.entrySet()) {
                JsonElement value = matches ? record.getAsJsonObject().get(field.getKey()) : null;
                matches = value != null && (value.equals(field.getValue())
                        || value.isJsonPrimitive() && field.getValue().isJsonPrimitive() && value.getAsString().equals(field.getValue().getAsString()));
            }
            if (matches) {
                result.add(record);
            }
        }
        return result;
    }

    /** The trains of the line named by mask (info.num1, any case; all without a mask), at most maxCount of them. */
    private static JsonArray selected(JsonArray trains, String mask, String maxCount) {
        int max = maxCount != null && maxCount.matches("\\d+") ? Integer.parseInt(maxCount) : Integer.MAX_VALUE;
        JsonArray result = new JsonArray();
        for (JsonElement train : trains) {
            JsonElement line = train.getAsJsonObject().getAsJsonObject("info").get("num1");
            if (result.size() < max && (mask == null || mask.isEmpty() || line != null && line.getAsString().equalsIgnoreCase(mask))) {
                result.add(train);
            }
        }
        return result;
    }
}
