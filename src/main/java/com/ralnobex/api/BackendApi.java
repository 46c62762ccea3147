/*
 * Keeps one cached Retrofit RestAdapter for each of two backends and declares the endpoints called
 * through them. Callers get an adapter from getMainAdapter or getBusAdapter and create one of the
 * nested interfaces with it. Each adapter's endpoint comes from a system property with a built-in
 * default. Its interceptor is built from the key (line or mask) and other values passed at build
 * time. Both adapters and their keys are static, so every caller shares them, and a call with a
 * different key replaces the adapter for all callers.
 */
package com.ralnobex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class BackendApi {

    /**
     * Each is null until its getter first runs; after that it is replaced only when the getter
     * sees a new key.
     */
    private static RestAdapter mainAdapter;
    private static RestAdapter busAdapter;

    /**
     * The last key passed to each getter; both start as null.
     */
    private static String mainLine;
    private static String busMask;

    /**
     * Only the most recent line is remembered: calls with "A", "A", "B", "A" build an adapter on
     * the first, reuse it on the second, and rebuild on the third and fourth.
     */
    public static RestAdapter getMainAdapter(String line) {
        // The adapter is rebuilt only when the line changes
        boolean lineChanged = !EqualsUtils.equalsNullSafe(mainLine, line);
        // The comparison above must read the old line before this overwrite, and the interceptor
        // below reads the field, so a new adapter always carries the new line.
        mainLine = line;

        // The null check covers a first call with a null line, which matches the initial null key
        // and so is not a change.
        if(mainAdapter == null || lineChanged) {
            mainAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("trnava.backend.url", "https://api.city-one.example"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(new Interceptors(mainLine).getInterceptor())
                    .build();
        }
        return mainAdapter;
    }

    /**
     * Works like getMainAdapter but is keyed on the mask, and its interceptor also carries the
     * three extra arguments.
     */
    public static RestAdapter getBusAdapter(String mask, long ttDetails, String userId, String maxCount) {
        // The adapter is rebuilt only when the mask changes
        boolean maskChanged = !EqualsUtils.equalsNullSafe(busMask, mask);
        busMask = mask;

        // An existing adapter keeps the ttDetails, userId and maxCount it was built with; new
        // values for them take effect only together with a different mask.
        if(busAdapter == null || maskChanged) {
            busAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("trnava.transit.url", "https://transit-api.city-two.example/api/city_two"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(new Interceptors(busMask, ttDetails, userId, maxCount).getInterceptor())
                    .build();
        }
        return busAdapter;
    }

    /**
     * Reads the same property and default as the main adapter, so an adapter already built keeps
     * its old endpoint if the property is changed later.
     */
    public static String getEndpoint(){
        return System.getProperty("trnava.backend.url", "https://api.city-one.example");
    }

    public static String getServerUrl() {
        return System.getProperty("trnava.backend.url", "https://api.city-one.example");
    }

    /**
     * The stop-detail and vehicle-detail calls use the same query names as the stop and vehicle
     * list calls and differ only in the request body they send.
     */
    public interface GetPublicTransport {
        @POST("/query?name=MobileApps.PublicTransport.Routes.List")
        JsonObject getRoute();
        @POST("/query?name=MobileApps.PublicTransport.Stops.List")
        JsonArray getStops();
        @POST("/query?name=MobileApps.PublicTransport.Vehicles.List")
        JsonArray getVehicles();
        @POST("/query?name=MobileApps.PublicTransport.Stops.List")
        JsonArray getStopDetail(@Body StopDetailRequest sdr);
        @POST("/query?name=MobileApps.PublicTransport.Vehicles.List")
        JsonArray getVehicleDetail(@Body VehicleDetailRequest vdr);
    }

    public interface GetEnvironment {
        @POST("/query?name=MobileApps.Environment.List")
        JsonArray getEnvironments();
    }

    public interface GetSmartBins {
        @POST("/query?name=MobileApps.SmartBins.List")
        JsonArray getSmartBins();
    }

    public interface GetCameras {
        @POST("/query?name=MobileApps.Cameras.List")
        JsonArray getCameras();
    }

    public interface GetTrafficEvents {
        @POST("/query?name=MobileApps.TrafficEvents.List")
        JsonArray getTrafficEventsList();

        @POST("/query?name=MobileApps.TrafficEvents.Tile")
        JsonObject getTrafficEventsTile();
    }

    /**
     * These list calls use GET, unlike the POST queries above; this method issues the Accidents
     * list query.
     */
    public interface GetRoadworks {
        @GET("/query?name=MobileApps.Accidents.List")
        JsonArray getRoadworks();
    }

    public interface GetClosures {
        @GET("/query?name=MobileApps.Closures.List")
        JsonArray getClosures();
    }

    public interface GetLevelOfServices {
        @POST("/query?name=MobileApps.TravelTime.List")
        JsonArray getLevelOfServicesList();

        @POST("/query?name=MobileApps.TravelTime.Tile")
        JsonObject getLevelOfServicesTile();
    }

    /**
     * Retrofit puts ttIndex into the {TTINDEX} path segment; these paths do not use the query-name
     * form.
     */
    public interface GetBuses {
        @GET("/trains/{TTINDEX}")
        JsonObject getBusesRoute(@Path("TTINDEX") String ttIndex);

        @GET("/workspaces/public-transport/lines")
        JsonArray getBusLines();
    }

    public interface GetWeather {
        @POST("/query?name=MobileApps.Weather.Tile")
        JsonObject getWeather();
    }

    public interface GetParking {
        @GET("/query?name=MobileApps.Parking.List")
        JsonArray getParking();
    }

    public interface GetPedestrianZone {
        @GET("/query?name=MobileApps.PedestrianZones.List")
        JsonArray getPedestrianZone();
    }

    public interface GetPharmacies {
        @GET("/query?name=MobileApps.Pharmacies.List")
        JsonArray getPharmacies();
    }

    /**
     * Unlike the other List queries, this one returns a single JSON object.
     */
    public interface GetDai {
        @GET("/query?name=MobileApps.DAI.List")
        JsonObject getDai();
    }


}
