/*
 * Keeps one Retrofit adapter for Google Maps web requests and rebuilds it only when the query
 * values change. The values live in static fields. getAdapter compares the new values with the
 * stored ones and stores the new ones; when any differs, it builds a fresh adapter whose
 * GoogleInterceptors snapshot carries them. The two service interfaces take no arguments, so every
 * query value must be set through getAdapter before create is called.
 */
package com.ralnobex.api;

import com.google.gson.JsonObject;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;

import retrofit.RestAdapter;
import retrofit.http.GET;

public class GoogleApi {

    /**
     * Last built adapter; its interceptor holds the values the fields below had when it was built.
     */
    private static RestAdapter adapter;
    private static double latitude;
    private static double longitude;
    private static String input;
    private static int radius;
    private static String origin;
    private static String destination;
    private static String alternatives;
    private static String region;
    private static String mode;
    private static String departureTime;
    private static String trafficModel;

    /**
     * The change flags are computed before the fields are overwritten, so they compare against the
     * previous call. Doubles are compared with !=, so a NaN coordinate never equals the stored one
     * and forces a rebuild on every call. Example: two calls with identical origin, destination
     * and mode reuse the adapter, while changing only mode rebuilds it.
     */
    public static RestAdapter getAdapter(final double lat, final double lon, final String in, final int rad, final String origin, final String destination, final String alternatives, final String region, final String mode, final String departure, final String trafficModel) {
        final boolean latitudeChanged = GoogleApi.latitude != lat;
        final boolean longitudeChanged = GoogleApi.longitude != lon;
        final boolean inputChanged = !EqualsUtils.equalsNullSafe(GoogleApi.input, in);
        final boolean radiusChanged = GoogleApi.radius != rad;
        final boolean originChanged = !EqualsUtils.equalsNullSafe(GoogleApi.origin, origin);
        final boolean destinationChanged = !EqualsUtils.equalsNullSafe(GoogleApi.destination, destination);
        final boolean alternativesChanged = !EqualsUtils.equalsNullSafe(GoogleApi.alternatives, alternatives);
        final boolean regionChanged = !EqualsUtils.equalsNullSafe(GoogleApi.region, region);
        final boolean modeChanged = !EqualsUtils.equalsNullSafe(GoogleApi.mode, mode);
        final boolean departureTimeChanged = !EqualsUtils.equalsNullSafe(GoogleApi.departureTime, departure);
        final boolean trafficModelChanged = !EqualsUtils.equalsNullSafe(GoogleApi.trafficModel, trafficModel);
        GoogleApi.latitude = lat;
        GoogleApi.longitude = lon;
        GoogleApi.input = in;
        GoogleApi.radius = rad;
        GoogleApi.origin = origin;
        GoogleApi.destination = destination;
        GoogleApi.alternatives = alternatives;
        GoogleApi.region = region;
        GoogleApi.mode = mode;
        GoogleApi.departureTime = departure;
        GoogleApi.trafficModel = trafficModel;
        // the interceptor holds the query parameters, so the adapter is rebuilt whenever one of them changes
        if (GoogleApi.adapter == null || latitudeChanged || longitudeChanged || inputChanged || radiusChanged || originChanged || destinationChanged || alternativesChanged || regionChanged || modeChanged || departureTimeChanged || trafficModelChanged) {
            GoogleApi.adapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("trnava.google.url", "https://maps.googleapis.com/maps/api"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(new GoogleInterceptors(GoogleApi.latitude, GoogleApi.longitude, GoogleApi.input, GoogleApi.radius, GoogleApi.origin, GoogleApi.destination, GoogleApi.alternatives, GoogleApi.region, GoogleApi.mode, GoogleApi.departureTime, GoogleApi.trafficModel).getInterceptor())
                    .build();
        }
        // All callers share this static adapter; an adapter a caller already holds keeps its own
        // interceptor values after a later rebuild.
        return GoogleApi.adapter;
    }

    public interface GetRoute {
        /**
         * The route request has no parameters of its own; origin, destination and the other
         * options come only from the interceptor.
         */
        @GET("/directions/json")
        JsonObject getRoute();
    }

    public interface GetNearbyObjects {
        /**
         * Autocomplete query whose input, location and radius come only from the interceptor.
         */
        @GET("/place/queryautocomplete/json")
        JsonObject getNearbyObjects();
    }
}
