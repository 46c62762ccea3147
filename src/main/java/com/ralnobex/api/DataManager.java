/*
 * Fetches each kind of city data from the backend REST adapters and turns the JSON into model
 * objects for the fetch hooks declared by BaseDataManager. Every method builds a Retrofit service
 * from BackendApi and calls it synchronously. It then either maps a JsonArray element by element
 * through a model constructor or hands the whole tree to one shared Gson instance. Exceptions
 * raised inside the try blocks are logged through ErrorLogger, and the method falls back to null
 * or to a wrapper whose parts are null. The class is a lazily created singleton whose only fields
 * are static, so the order in which the fetch methods are called does not matter.
 */
package com.ralnobex.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.model.Bus;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.model.Camera;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.DAIObject;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.DashboardResponse;
import com.ralnobex.model.Environment;
import com.ralnobex.model.EnvironmentObject;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.LevelOfServiceTimeObject;
import com.ralnobex.model.ParkingLot;
import com.ralnobex.model.ParkingObject;
import com.ralnobex.model.PedestrianZoneObject;
import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.model.Pharmacy;
import com.ralnobex.model.PharmacyObject;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.model.SmartBin;
import com.ralnobex.model.SmartBinsObject;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.TrafficEvent;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.TrafficInformation;
import com.ralnobex.model.TrafficInformationObject;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.model.WeatherObject;
import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.crws.CrwsTrains;

import com.ralnobex.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;

public class DataManager extends BaseDataManager {

    /**
     * Created on the first getInstance call; the constructor is private, so this is the only
     * instance the class creates.
     */
    private static DataManager ourInstance;
    /**
     * One Gson shared by every fetch that maps a whole JSON tree onto a model class.
     */
    private static final Gson GSON = new Gson();

    private DataManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DataManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new DataManager();
        }
        return ourInstance;
    }

    /**
     * Loads every vehicle from the public transport service and keeps those on busLine. An
     * unparsable element, or a bus whose line name is null, throws out of the loop, so the whole
     * result becomes null rather than a partial list.
     */
    @Override
    protected List<Bus> fetchBuses(final BusLine busLine) {
        // The line's buses are the backend vehicles whose route short name is the line's name.
        try {
            JsonArray vehicles = BackendApi.getMainAdapter(null).create(BackendApi.GetPublicTransport.class).getVehicles();
            if (vehicles != null) {
                List<Bus> buses = new ArrayList<>();
                for (JsonElement vehicle : vehicles) {
                    Bus bus = new Bus(vehicle.getAsJsonObject());
                    if (bus.getLineName().equals(busLine.getName())) {
                        buses.add(bus);
                    }
                }
                // An empty list means the call worked but no vehicle matched; null means the
                // response was null or something threw.
                return buses;
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected BusLinesObject fetchBusLines() {
        try {
            JsonArray busLines = BackendApi.getBusAdapter(null, Long.MIN_VALUE, null, null).create(BackendApi.GetBuses.class).getBusLines();
            if (busLines != null) {
                // Arrays.asList wraps the Gson array directly, so the resulting list is fixed-size
                // and rejects add or remove.
                return new BusLinesObject(Arrays.asList(GSON.fromJson(busLines, BusLine[].class)));
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected CamerasObject fetchCameras() {
        CamerasObject camerasObject = null;
        try {
            JsonElement cameras = BackendApi.getMainAdapter(null).create(BackendApi.GetCameras.class).getCameras();
            ArrayList<Camera> camerasList = new ArrayList<>();
            // A null response leaves camerasObject null, while an empty array gives a
            // CamerasObject holding an empty list.
            if (cameras != null) {
                for (JsonElement camera : cameras.getAsJsonArray()) {
                    camerasList.add(new Camera(camera.getAsJsonObject()));
                }
                camerasObject = new CamerasObject(0, camerasList);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return camerasObject;
    }

    @Override
    protected ClosuresRoadworksObject fetchClosuresRoadworks() {
        // Both parts start null and are set together only after the whole array is parsed, so a
        // failure midway never yields one filled part and one missing part.
        ClosuresObject closuresObject = null;
        RoadworksObject roadworksObject = null;
        try {
            JsonElement trafficEvents = BackendApi.getMainAdapter(null).create(BackendApi.GetTrafficEvents.class).getTrafficEventsList();
            if (trafficEvents != null) {
                List<Closure> closures = new ArrayList<>();
                List<Roadwork> roadworks = new ArrayList<>();
                for (JsonElement trafficEvent : trafficEvents.getAsJsonArray()) {
                    TrafficEvent trafficEventObject = new TrafficEvent(trafficEvent.getAsJsonObject());
                    // The emptiness check guards the switch, which throws NullPointerException on
                    // a null string; any type other than the two cases below is dropped.
                    if (!TextUtils.isEmpty(trafficEventObject.getType())) {
                        switch (trafficEventObject.getType()) {
                            case "Closure":
                                closures.add(Closure.fromTrafficEvent(trafficEventObject));
                                break;
                            case "Roadworks":
                                roadworks.add(Roadwork.fromTrafficEvent(trafficEventObject));
                                break;
                        }
                    }
                }
                closuresObject = new ClosuresObject(0, closures);
                roadworksObject = new RoadworksObject(0, roadworks);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        // The wrapper is returned even on failure, so callers must check its parts for null rather
        // than the wrapper itself.
        return new ClosuresRoadworksObject(closuresObject, roadworksObject);
    }

    @Override
    protected DAIObject fetchDai() {
        try {
            JsonObject dai = BackendApi.getMainAdapter(null).create(BackendApi.GetDai.class).getDai();
            if (dai != null) {
                // The whole object is mapped by Gson, so the JSON field names must match
                // DAIObject's fields.
                return GSON.fromJson(dai, DAIObject.class);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    /**
     * Reports success separately from data. Success is true whenever the call returns without
     * throwing, even when the tile is null and the dashboard in the response is null; it is false
     * only after an exception.
     */
    @Override
    protected DashboardResponse fetchDashboard() {
        boolean success;
        Dashboard dashboard = new Dashboard();
        Dashboard result = null;
        // The adapter is built before the try, so an exception while building it is not caught by
        // this method.
        RestAdapter adapter = BackendApi.getMainAdapter(null);
        try {
            JsonObject levelOfServicesTile = adapter.create(BackendApi.GetLevelOfServices.class).getLevelOfServicesTile();
            if (levelOfServicesTile != null) {
                dashboard.setLevelOfService(new LevelOfServiceObject(levelOfServicesTile));
                result = dashboard;
            }
            success = true;
        } catch (final Exception e) {
            ErrorLogger.logException(e);
            success = false;
        }
        return new DashboardResponse(result, success);
    }

    @Override
    protected EnvironmentObject fetchEnvironment() {
        EnvironmentObject environmentObject = null;
        try {
            JsonElement environments = BackendApi.getMainAdapter(null).create(BackendApi.GetEnvironment.class).getEnvironments();
            ArrayList<Environment> environmentList = new ArrayList<>();
            // A null response leaves the result null; an empty array yields an EnvironmentObject
            // with an empty list.
            if (environments != null) {
                for (JsonElement environment : environments.getAsJsonArray()) {
                    environmentList.add(new Environment(environment.getAsJsonObject()));
                }
                environmentObject = new EnvironmentObject(environmentList);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return environmentObject;
    }

    @Override
    protected LevelOfServiceObject fetchLevelOfService() {
        LevelOfServiceObject levelOfServiceObject = null;
        try {
            // Reads the list endpoint of the same service whose single tile fetchDashboard uses.
            JsonElement levelOfServices = BackendApi.getMainAdapter(null).create(BackendApi.GetLevelOfServices.class).getLevelOfServicesList();
            ArrayList<LevelOfServiceTimeObject> levelOfServiceTimes = new ArrayList<>();
            if (levelOfServices != null) {
                for (JsonElement levelOfService : levelOfServices.getAsJsonArray()) {
                    levelOfServiceTimes.add(new LevelOfServiceTimeObject(levelOfService.getAsJsonObject()));
                }
                levelOfServiceObject = new LevelOfServiceObject(0, levelOfServiceTimes);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return levelOfServiceObject;
    }

    @Override
    protected ParkingObject fetchParking() {
        try {
            // Parking, pedestrian zones and pharmacies are all mapped straight from JSON by Gson
            // into fixed-size lists, and any exception gives null.
            JsonArray items = BackendApi.getMainAdapter(null).create(BackendApi.GetParking.class).getParking();
            if (items != null) {
                return new ParkingObject(Arrays.asList(GSON.fromJson(items, ParkingLot[].class)));
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected PedestrianZoneObject fetchPedestrianZone() {
        try {
            JsonArray items = BackendApi.getMainAdapter(null).create(BackendApi.GetPedestrianZone.class).getPedestrianZone();
            if (items != null) {
                return new PedestrianZoneObject(Arrays.asList(GSON.fromJson(items, PedestrianZoneZone[].class)));
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected PharmacyObject fetchPharmacies() {
        try {
            JsonArray items = BackendApi.getMainAdapter(null).create(BackendApi.GetPharmacies.class).getPharmacies();
            if (items != null) {
                return new PharmacyObject(Arrays.asList(GSON.fromJson(items, Pharmacy[].class)));
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected PublicTransportObject fetchPublicTransport() {
        List<Vehicle> vehicles = null;
        List<Stop> stops = null;
        // One adapter serves both calls below. Each call has its own try, so a failed vehicle
        // request still lets stops load; each list is null when its own request failed or returned
        // null.
        RestAdapter adapter = BackendApi.getMainAdapter(null);
        try {
            JsonArray vehiclesArray = adapter.create(BackendApi.GetPublicTransport.class).getVehicles();
            if (vehiclesArray != null) {
                vehicles = new ArrayList<>();
                for (JsonElement vehicle : vehiclesArray) {
                    vehicles.add(new Vehicle(vehicle.getAsJsonObject()));
                }
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }

        try {
            JsonArray stopsArray = adapter.create(BackendApi.GetPublicTransport.class).getStops();
            if (stopsArray != null) {
                stops = new ArrayList<>();
                for (JsonElement stop : stopsArray) {
                    stops.add(new Stop(stop.getAsJsonObject()));
                }
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }

        // The wrapper is always created, possibly with one or both lists null.
        return new PublicTransportObject(vehicles, stops);
    }

    @Override
    protected SmartBinsObject fetchSmartBins() {
        SmartBinsObject smartBinObject = null;
        try {
            final JsonElement smartBins = BackendApi.getMainAdapter(null).create(BackendApi.GetSmartBins.class).getSmartBins();
            ArrayList<SmartBin> smartBinList = new ArrayList<>();
            // As with cameras, a null response gives null and an empty array gives a wrapper with
            // an empty list.
            if (smartBins != null) {
                for (JsonElement smartBin : smartBins.getAsJsonArray()) {
                    smartBinList.add(new SmartBin(smartBin.getAsJsonObject()));
                }
                smartBinObject = new SmartBinsObject(smartBinList);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return smartBinObject;
    }

    @Override
    protected TrafficEventsObject fetchTrafficEvents() {
        // Same shape as fetchClosuresRoadworks, with accidents also collected as traffic
        // information. All three parts stay null on a null response or any exception.
        TrafficInformationObject trafficInformationObject = null;
        ClosuresObject closuresObject = null;
        RoadworksObject roadworksObject = null;
        try {
            JsonElement trafficEvents = BackendApi.getMainAdapter(null).create(BackendApi.GetTrafficEvents.class).getTrafficEventsList();
            if (trafficEvents != null) {
                List<TrafficInformation> trafficInformation = new ArrayList<>();
                List<Closure> closures = new ArrayList<>();
                List<Roadwork> roadworks = new ArrayList<>();
                for (JsonElement trafficEvent : trafficEvents.getAsJsonArray()) {
                    TrafficEvent trafficEventObject = new TrafficEvent(trafficEvent.getAsJsonObject());
                    if (!TextUtils.isEmpty(trafficEventObject.getType())) {
                        switch (trafficEventObject.getType()) {
                            // Accidents go to traffic information; closures and roadworks are
                            // sorted exactly as in fetchClosuresRoadworks, and other types are
                            // dropped.
                            case "Accident":
                                trafficInformation.add(TrafficInformation.fromEvent(trafficEventObject));
                                break;
                            case "Closure":
                                closures.add(Closure.fromTrafficEvent(trafficEventObject));
                                break;
                            case "Roadworks":
                                roadworks.add(Roadwork.fromTrafficEvent(trafficEventObject));
                                break;
                        }
                    }
                }
                trafficInformationObject = new TrafficInformationObject(0, trafficInformation);
                closuresObject = new ClosuresObject(0, closures);
                roadworksObject = new RoadworksObject(0, roadworks);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return new TrafficEventsObject(trafficInformationObject, closuresObject, roadworksObject);
    }

    @Override
    protected WeatherObject fetchWeather() {
        try {
            JsonObject weather = BackendApi.getMainAdapter(null).create(BackendApi.GetWeather.class).getWeather();
            if (weather != null) {
                // Gson maps the whole response, so its field names must match WeatherObject.
                return GSON.fromJson(weather, WeatherObject.class);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    /**
     * Requests the route data of one train on busLine through the bus adapter and converts each
     * element of the response's data array into CrwsTrainDataInfo. It returns null on a null
     * response, on a missing or JSON-null data field, when an exceptionCode field is present, or
     * on any exception.
     */
    @Override
    protected ArrayList<CrwsTrains.CrwsTrainDataInfo> fetchCrwsRoute(final BusLine busLine, final long ttDetails, final String maxCount, final String trainId) {
        try {
            JsonObject response = BackendApi.getBusAdapter(busLine.getName(), ttDetails, CrwsBase.ICrwsParam.userId, maxCount).create(BackendApi.GetBuses.class).getBusesRoute(trainId);
            if (response != null) {
                ArrayList<CrwsTrains.CrwsTrainDataInfo> allTrains = new ArrayList<>();
                JsonElement data = response.get("data");
                // a response carrying an exception code is treated as a failure
                if (!(data == null || data.isJsonNull() || response.get("exceptionCode") != null)) {
                    // getAsJsonArray throws if data is not an array, which lands in the outer
                    // catch and returns null.
                    for (JsonElement route : response.getAsJsonArray("data")) {
                        try {
                            // Each Gson element is serialised and reparsed as an org.json
                            // JSONObject because that is what CrwsTrainDataInfo takes;
                            // IdentityCallback keeps every route unfiltered.
                            allTrains.add(new CrwsTrains.CrwsTrainDataInfo(new JSONObject(route.toString()),
                                    IdentityCallback.INSTANCE, false, -1, -1));
                        } catch (JSONException e) {
                            // A bad route is logged and reported but skipped, so the loop
                            // continues and the list holds only the parsed routes; reportException
                            // can run once per bad route.
                            ErrorLogger.logException(e);
                            reportException(response);
                        }
                    }
                    return allTrains;
                }
                // Reached only when data is missing or null or exceptionCode is present; a null
                // response skips this report.
                reportException(response);
            }
        } catch (final Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    @Override
    protected Vehicle fetchVehicleDetail(final VehicleDetailRequest request) {
        Vehicle vehicle = null;
        // A null request skips the backend call and the method returns null.
        if (request != null) {
            try {
                JsonArray vehicles = BackendApi.getMainAdapter(null).create(BackendApi.GetPublicTransport.class).getVehicleDetail(request);
                if (vehicles != null) {
                    // Only the first element is used; an empty array throws inside the try and the
                    // method returns null.
                    return new Vehicle(vehicles.get(0).getAsJsonObject());
                }
            } catch (final Exception e) {
                ErrorLogger.logException(e);
            }
        }
        return vehicle;
    }

    @Override
    protected Stop fetchStopDetail(final StopDetailRequest request) {
        Stop stop = null;
        if (request != null) {
            try {
                JsonArray stops = BackendApi.getMainAdapter(null).create(BackendApi.GetPublicTransport.class).getStopDetail(request);
                if (stops != null) {
                    // Same rule as for vehicles: only the first stop is used, and an empty array
                    // ends in the catch with a null result.
                    stop = new Stop(stops.get(0).getAsJsonObject());
                }
            } catch (final Exception e) {
                ErrorLogger.logException(e);
            }
        }
        return stop;
    }
}
