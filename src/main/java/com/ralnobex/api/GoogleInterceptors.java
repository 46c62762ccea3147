/*
 * Holds an immutable snapshot of Google query values and exposes a Retrofit RequestInterceptor
 * that adds them to each request. Every request gets a JSON Accept header and the key parameter.
 * Each other value is added only when it is set, meaning non-null for strings and non-zero for
 * numbers.
 */
package com.ralnobex.api;

import com.ralnobex.utils.SecretsManager;

import retrofit.RequestInterceptor;

public class GoogleInterceptors {
    private final double latitude;
    private final double longitude;
    private final String input;
    private final int radius;
    private final String origin;
    private final String destination;
    private final String alternatives;
    private final String region;
    private final String mode;
    private final String departureTime;
    private final String trafficModel;
    /**
     * The anonymous interceptor reads the final fields through GoogleInterceptors.this, so it sees
     * exactly the values given to the constructor.
     */
    RequestInterceptor interceptor = new RequestInterceptor() {
        @Override
        public void intercept(final RequestFacade requestFacade) {

            requestFacade.addHeader("Accept", "application/json");
            // The key is read from SecretsManager on every request, not when the interceptor is
            // built.
            requestFacade.addQueryParam("key", SecretsManager.getInstance().getSecondSecret());
            // Location is sent only when both coordinates are non-zero, so a point with either
            // coordinate exactly 0 gets no location. Example: 10.5 and 20.25 produce
            // location=10.5,20.25 through Java's default double-to-string conversion.
            if (GoogleInterceptors.this.latitude != 0 && GoogleInterceptors.this.longitude != 0) {
                requestFacade.addQueryParam("location", GoogleInterceptors.this.latitude + "," + GoogleInterceptors.this.longitude);
            }
            // Strings are checked only for null, so an empty string is still sent as an empty
            // parameter.
            if (GoogleInterceptors.this.input != null) {
                requestFacade.addQueryParam("input", GoogleInterceptors.this.input);
            }
            // A radius of 0 counts as not set and is omitted.
            if (GoogleInterceptors.this.radius != 0) {
                requestFacade.addQueryParam("radius", String.valueOf(GoogleInterceptors.this.radius));
            }
            if (GoogleInterceptors.this.origin != null) {
                requestFacade.addQueryParam("origin", GoogleInterceptors.this.origin);
            }
            if (GoogleInterceptors.this.destination != null) {
                requestFacade.addQueryParam("destination", GoogleInterceptors.this.destination);
            }
            if (GoogleInterceptors.this.alternatives != null) {
                requestFacade.addQueryParam("alternatives", GoogleInterceptors.this.alternatives);
            }
            if (GoogleInterceptors.this.region != null) {
                requestFacade.addQueryParam("region", GoogleInterceptors.this.region);
            }
            if (GoogleInterceptors.this.mode != null) {
                requestFacade.addQueryParam("mode", GoogleInterceptors.this.mode);
            }
            if (GoogleInterceptors.this.departureTime != null) {
                requestFacade.addQueryParam("departure_time", GoogleInterceptors.this.departureTime);
            }
            if (GoogleInterceptors.this.trafficModel != null) {
                requestFacade.addQueryParam("traffic_model", GoogleInterceptors.this.trafficModel);
            }
        }
    };

    /**
     * Arguments are stored unchanged; the interceptor applies the omission rules on each request.
     */
    public GoogleInterceptors(final double lat, final double lon, final String in, final int rad, final String origin, final String destination,
                              final String alternatives, final String region, final String mode, final String departure, final String trafficModel) {
        this.latitude = lat;
        this.longitude = lon;
        this.input = in;
        this.radius = rad;
        this.origin = origin;
        this.destination = destination;
        this.alternatives = alternatives;
        this.region = region;
        this.mode = mode;
        this.departureTime = departure;
        this.trafficModel = trafficModel;
    }

    public RequestInterceptor getInterceptor() {
        return this.interceptor;
    }
}
