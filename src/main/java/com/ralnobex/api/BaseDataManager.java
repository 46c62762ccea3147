/*
 * Runs each kind of city data download on an Android AsyncTask and hands the result back through
 * OnDataDownloadedListener. Subclasses supply the blocking fetch methods. Each load method builds
 * a private task, stores it in that kind's field and executes it, so the fetch runs in
 * doInBackground and the listener is called from onPostExecute on the main thread. The stored
 * field is what the matching cancel and is...Running methods act on, and isIdle reads it so that a
 * new load is refused while the previous one is still pending or running. Vehicle and stop detail
 * loads instead cancel a busy task and always start a new one.
 */
package com.ralnobex.api;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.model.Bus;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.DAIObject;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.DashboardResponse;
import com.ralnobex.model.EnvironmentObject;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.ParkingObject;
import com.ralnobex.model.PedestrianZoneObject;
import com.ralnobex.model.PharmacyObject;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.SmartBinsObject;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.model.WeatherObject;
import com.ralnobex.public_transport.crws.CrwsTrains;

import java.util.ArrayList;
import java.util.List;

import com.ralnobex.utils.ErrorLogger;

/**
 * Subclasses implement only the fetch methods and may use reportNotImplemented and
 * reportException. Task creation, duplicate suppression and callback delivery all stay in this
 * class.
 */
public abstract class BaseDataManager {

    /**
     * Each of these fields holds the last task started for one data kind. Only its load method
     * sets it, and only its cancel method clears it (cancelDashboardOnly leaves dashboardTask
     * set). Nothing clears a field when its task finishes. The fields are not synchronized, so
     * they rely on load and cancel being called from the main thread, where AsyncTask.execute must
     * be called anyway.
     */
    private DashboardTask dashboardTask;
    private CamerasTask camerasTask;
    private LevelOfServiceTask levelOfServiceTask;
    private ParkingTask parkingTask;
    private WeatherTask weatherTask;
    private PharmaciesTask pharmaciesTask;
    private PedestrianZoneTask pedestrianZoneTask;
    private DAITask daiTask;
    private BusesTask busesTask;
    private BusLinesTask busLinesTask;
    private CrwsRouteTask crwsRouteTask;
    private TrafficEventsTask trafficEventsTask;
    private ClosuresRoadworksTask closuresRoadworksTask;
    private PublicTransportTask publicTransportTask;
    private VehicleDetailTask vehicleDetailTask;
    private StopDetailTask stopDetailTask;
    private EnvironmentTask environmentTask;
    private SmartBinsTask smartBinsTask;

    /**
     * cancel(true) lets AsyncTask interrupt the background thread, and a cancelled task skips
     * onPostExecute, so this load's listener is never called. Nulling the field makes the next
     * loadBuses start at once. Without it, isIdle would keep seeing RUNNING until the old fetch
     * returned.
     */
    public void cancelBuses() {
        if (busesTask != null) {
            busesTask.cancel(true);
            busesTask = null;
        }
    }

    public void cancelCameras() {
        if (camerasTask != null) {
            camerasTask.cancel(true);
            camerasTask = null;
        }
    }

    public void cancelClosuresRoadworks() {
        if (closuresRoadworksTask != null) {
            closuresRoadworksTask.cancel(true);
            closuresRoadworksTask = null;
        }
    }

    public void cancelCrwsRoute() {
        if (crwsRouteTask != null) {
            crwsRouteTask.cancel(true);
            crwsRouteTask = null;
        }
    }

    public void cancelDai() {
        if (daiTask != null) {
            daiTask.cancel(true);
            daiTask = null;
        }
    }

    public void cancelDashboard() {
        if (dashboardTask != null) {
            dashboardTask.cancel(true);
            dashboardTask = null;
        }
    }

    public void cancelEnvironment() {
        if (environmentTask != null) {
            environmentTask.cancel(true);
            environmentTask = null;
        }
    }

    public void cancelLevelOfService() {
        if (levelOfServiceTask != null) {
            levelOfServiceTask.cancel(true);
            levelOfServiceTask = null;
        }
    }

    public void cancelParking() {
        if (parkingTask != null) {
            parkingTask.cancel(true);
            parkingTask = null;
        }
    }

    public void cancelPedestrianZone() {
        if (pedestrianZoneTask != null) {
            pedestrianZoneTask.cancel(true);
            pedestrianZoneTask = null;
        }
    }

    public void cancelPharmacies() {
        if (pharmaciesTask != null) {
            pharmaciesTask.cancel(true);
            pharmaciesTask = null;
        }
    }

    public void cancelPublicTransport() {
        if (publicTransportTask != null) {
            publicTransportTask.cancel(true);
            publicTransportTask = null;
        }
    }

    public void cancelSmartBins() {
        if (smartBinsTask != null) {
            smartBinsTask.cancel(true);
            smartBinsTask = null;
        }
    }

    public void cancelStopDetail() {
        if (stopDetailTask != null) {
            stopDetailTask.cancel(true);
            stopDetailTask = null;
        }
    }

    public void cancelTrafficEvents() {
        if (trafficEventsTask != null) {
            trafficEventsTask.cancel(true);
            trafficEventsTask = null;
        }
    }

    public void cancelVehicleDetail() {
        if (vehicleDetailTask != null) {
            vehicleDetailTask.cancel(true);
            vehicleDetailTask = null;
        }
    }

    public void cancelWeather() {
        if (weatherTask != null) {
            weatherTask.cancel(true);
            weatherTask = null;
        }
    }

    /**
     * Reports whether a task reference is held, not the AsyncTask status. It returns true from the
     * first loadTrafficEvents until cancelTrafficEvents, including after the task has delivered
     * its result. The other is...Running methods behave the same way.
     */
    public boolean isTrafficEventsRunning() {
        return trafficEventsTask != null;
    }

    public boolean isWeatherRunning() {
        return weatherTask != null;
    }

    /**
     * Every fetch method is called from doInBackground on a worker thread, so it may block on the
     * network. Whatever it returns, null included, reaches the listener unchanged, except in the
     * bus and dashboard tasks.
     */
    protected abstract Stop fetchStopDetail(StopDetailRequest stopDetailRequest);

    protected abstract Vehicle fetchVehicleDetail(VehicleDetailRequest vehicleDetailRequest);

    /**
     * Like the other no-argument fetches, this one receives no refresh flag. Each call performs a
     * fresh fetch whether or not the caller asked for a refresh.
     */
    protected abstract WeatherObject fetchWeather();

    protected abstract TrafficEventsObject fetchTrafficEvents();

    /**
     * Called only with a non-null busLine. ttDetails, maxCount and trainId are the values given to
     * loadCrwsRoute.
     */
    protected abstract ArrayList<CrwsTrains.CrwsTrainDataInfo> fetchCrwsRoute(BusLine busLine, long ttDetails, String maxCount, String trainId);

    /**
     * The result goes to the listener as returned. BusLinesTask does no further processing.
     */
    protected abstract BusLinesObject fetchBusLines();

    protected abstract DAIObject fetchDai();

    protected abstract PedestrianZoneObject fetchPedestrianZone();

    protected abstract PharmacyObject fetchPharmacies();

    protected abstract LevelOfServiceObject fetchLevelOfService();

    protected abstract ParkingObject fetchParking();

    protected abstract EnvironmentObject fetchEnvironment();

    protected abstract SmartBinsObject fetchSmartBins();

    protected abstract PublicTransportObject fetchPublicTransport();

    protected abstract ClosuresRoadworksObject fetchClosuresRoadworks();

    /**
     * Only CamerasTask calls this, and it never carries a refresh flag.
     */
    protected abstract CamerasObject fetchCameras();

    /**
     * A null return means the listener gets null instead of the line. A non-null list is stored
     * into the given BusLine, which is then handed back.
     */
    protected abstract List<Bus> fetchBuses(BusLine busLine);

    /**
     * The response is a wrapper: DashboardTask passes on its Dashboard and its cached flag, not
     * the wrapper itself.
     */
    protected abstract DashboardResponse fetchDashboard();

    /**
     * Unlike the other list loads, this one has no refresh parameter. The listener's refreshed
     * value is always false.
     */
    public void loadCameras(OnDataDownloadedListener<CamerasObject> onDataDownloadedListener) {
        if (isIdle(camerasTask)) {
            camerasTask = new CamerasTask(onDataDownloadedListener);
            camerasTask.execute();
        }
    }

    /**
     * Typical guarded load. If the previous task is still pending or running, the call does
     * nothing and this listener is never called back. The refresh value is boxed into the execute
     * arguments and only echoed back to the listener as refreshed.
     */
    public void loadClosuresRoadworks(boolean refresh, OnDataDownloadedListener<ClosuresRoadworksObject> onDataDownloadedListener) {
        if (isIdle(closuresRoadworksTask)) {
            closuresRoadworksTask = new ClosuresRoadworksTask(onDataDownloadedListener);
            closuresRoadworksTask.execute(refresh);
        }
    }

    public boolean isClosuresRoadworksRunning() {
        return closuresRoadworksTask != null;
    }

    public boolean isDaiRunning() {
        return daiTask != null;
    }

    public boolean isDashboardRunning() {
        return dashboardTask != null;
    }

    public void loadEnvironment(boolean refresh, OnDataDownloadedListener<EnvironmentObject> onDataDownloadedListener) {
        if (isIdle(environmentTask)) {
            environmentTask = new EnvironmentTask(onDataDownloadedListener);
            environmentTask.execute(refresh);
        }
    }

    public void loadLevelOfService(boolean refresh, OnDataDownloadedListener<LevelOfServiceObject> onDataDownloadedListener) {
        if (isIdle(levelOfServiceTask)) {
            levelOfServiceTask = new LevelOfServiceTask(onDataDownloadedListener);
            levelOfServiceTask.execute(refresh);
        }
    }

    public void loadParking(boolean refresh, OnDataDownloadedListener<ParkingObject> onDataDownloadedListener) {
        if (isIdle(parkingTask)) {
            parkingTask = new ParkingTask(onDataDownloadedListener);
            parkingTask.execute(refresh);
        }
    }

    public void loadPedestrianZone(boolean refresh, OnDataDownloadedListener<PedestrianZoneObject> onDataDownloadedListener) {
        if (isIdle(pedestrianZoneTask)) {
            pedestrianZoneTask = new PedestrianZoneTask(onDataDownloadedListener);
            pedestrianZoneTask.execute(refresh);
        }
    }

    public void loadPharmacies(boolean refresh, OnDataDownloadedListener<PharmacyObject> onDataDownloadedListener) {
        if (isIdle(pharmaciesTask)) {
            pharmaciesTask = new PharmaciesTask(onDataDownloadedListener);
            pharmaciesTask.execute(refresh);
        }
    }

    public void loadPublicTransport(boolean refresh, OnDataDownloadedListener<PublicTransportObject> onDataDownloadedListener) {
        if (isIdle(publicTransportTask)) {
            publicTransportTask = new PublicTransportTask(onDataDownloadedListener);
            publicTransportTask.execute(refresh);
        }
    }

    public void loadSmartBins(boolean refresh, OnDataDownloadedListener<SmartBinsObject> onDataDownloadedListener) {
        if (isIdle(smartBinsTask)) {
            smartBinsTask = new SmartBinsTask(onDataDownloadedListener);
            smartBinsTask.execute(refresh);
        }
    }

    public void loadTrafficEvents(boolean refresh, OnDataDownloadedListener<TrafficEventsObject> onDataDownloadedListener) {
        if (isIdle(trafficEventsTask)) {
            trafficEventsTask = new TrafficEventsTask(onDataDownloadedListener);
            trafficEventsTask.execute(refresh);
        }
    }

    public void loadWeather(boolean refresh, OnDataDownloadedListener<WeatherObject> onDataDownloadedListener) {
        if (isIdle(weatherTask)) {
            weatherTask = new WeatherTask(onDataDownloadedListener);
            weatherTask.execute(refresh);
        }
    }

    public boolean isEnvironmentRunning() {
        return environmentTask != null;
    }

    public boolean isLevelOfServiceRunning() {
        return levelOfServiceTask != null;
    }

    public boolean isParkingRunning() {
        return parkingTask != null;
    }

    // Cancels the dashboard task but keeps its reference.
    public void cancelDashboardOnly() {
        // Because the reference stays, isDashboardRunning keeps returning true. loadDashboard
        // keeps refusing until the cancelled task's background call returns and AsyncTask marks it
        // FINISHED.
        if (dashboardTask != null) {
            dashboardTask.cancel(true);
        }
    }

    public boolean isPedestrianZoneRunning() {
        return pedestrianZoneTask != null;
    }

    public boolean isPharmaciesRunning() {
        return pharmaciesTask != null;
    }

    public boolean isPublicTransportRunning() {
        return publicTransportTask != null;
    }

    public boolean isSmartBinsRunning() {
        return smartBinsTask != null;
    }

    public void cancelBusLines() {
        if (busLinesTask != null) {
            busLinesTask.cancel(true);
            busLinesTask = null;
        }
    }

    // A task is idle when it does not exist or is neither pending nor running.
    private <A extends AsyncTask> boolean isIdle(A asyncTask) {
        // For example, a task cancelled through cancelDashboardOnly whose fetch is still blocking
        // reports RUNNING, so it counts as busy. A task that has delivered its result reports
        // FINISHED and counts as idle.
        return asyncTask == null || !(asyncTask.getStatus() == AsyncTask.Status.PENDING || asyncTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    public void loadDai(boolean refresh, OnDataDownloadedListener<DAIObject> onDataDownloadedListener) {
        if (isIdle(daiTask)) {
            daiTask = new DAITask(onDataDownloadedListener);
            daiTask.execute(refresh);
        }
    }

    public void loadDashboard(boolean refresh, OnDataDownloadedListener<Dashboard> onDataDownloadedListener) {
        if (isIdle(dashboardTask)) {
            dashboardTask = new DashboardTask(onDataDownloadedListener);
            dashboardTask.execute(refresh);
        }
    }

    /**
     * The BusLine is captured by the task constructor and refresh is sent through execute. A null
     * busLine is accepted and yields a null result without fetching.
     */
    public void loadBuses(boolean refresh, BusLine busLine, OnDataDownloadedListener<BusLine> onDataDownloadedListener) {
        if (isIdle(busesTask)) {
            busesTask = new BusesTask(busLine, onDataDownloadedListener);
            busesTask.execute(refresh);
        }
    }

    public boolean isBusLinesRunning() {
        return busLinesTask != null;
    }

    public void loadBusLines(boolean refresh, OnDataDownloadedListener<BusLinesObject> onDataDownloadedListener) {
        if (isIdle(busLinesTask)) {
            busLinesTask = new BusLinesTask(onDataDownloadedListener);
            busLinesTask.execute(refresh);
        }
    }

    /**
     * Here the BusLine goes through execute while the other three values go through the
     * constructor. There is no refresh flag, so the listener always sees refreshed false.
     */
    public void loadCrwsRoute(BusLine busLine, long ttDetails, String maxCount, String trainId, OnDataDownloadedListener<ArrayList<CrwsTrains.CrwsTrainDataInfo>> onDataDownloadedListener) {
        if (isIdle(crwsRouteTask)) {
            crwsRouteTask = new CrwsRouteTask(ttDetails, maxCount, trainId, onDataDownloadedListener);
            crwsRouteTask.execute(busLine);
        }
    }

    /**
     * Newest request wins. A pending or running task is cancelled, silencing its listener, and a
     * new task is always started, so only the last request's listener is called.
     */
    public void loadVehicleDetail(VehicleDetailRequest vehicleDetailRequest, OnDataDownloadedListener<Vehicle> onDataDownloadedListener) {
        if (!isIdle(vehicleDetailTask)) {
            cancelVehicleDetail();
        }
        vehicleDetailTask = new VehicleDetailTask(vehicleDetailRequest, onDataDownloadedListener);
        // The empty Boolean array only satisfies the varargs execute. VehicleDetailTask never
        // reads its params.
        vehicleDetailTask.execute(new Boolean[0]);
    }

    /**
     * Same replace-latest behaviour as loadVehicleDetail, for stop details.
     */
    public void loadStopDetail(StopDetailRequest stopDetailRequest, OnDataDownloadedListener<Stop> onDataDownloadedListener) {
        if (!isIdle(stopDetailTask)) {
            cancelStopDetail();
        }
        stopDetailTask = new StopDetailTask(stopDetailRequest, onDataDownloadedListener);
        stopDetailTask.execute(new Boolean[0]);
    }

    /**
     * t may be null whenever the fetch returned null. refreshed echoes the refresh flag given to
     * load, or false for loads without one. returnedCached is false for every task except
     * DashboardTask.
     */
    public interface OnDataDownloadedListener<T> {
        void onDataDownloaded(T t, boolean refreshed, boolean returnedCached);
    }

    /**
     * Fills the given BusLine with its buses off the main thread and returns that same object, so
     * the caller's BusLine is changed in place.
     */
    private class BusesTask extends AsyncTask<Boolean, Void, BusLine> {

        private boolean refresh;
        private BusLine busLine;
        private OnDataDownloadedListener<BusLine> onDataDownloadedListener;

        BusesTask(BusLine busLine, OnDataDownloadedListener<BusLine> onDataDownloadedListener) {
            refresh = false;
            this.busLine = busLine;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected BusLine doInBackground(Boolean... params) {
            // Every guarded load passes exactly one boxed boolean, so params[0] is always present
            // and non-null.
            refresh = params[0];
            // With a null line the fetch is skipped and null is returned, because busLine itself
            // is null.
            if (busLine != null) {
                List<Bus> buses = fetchBuses(busLine);
                // On a failed fetch the line is not returned at all. This keeps the listener from
                // receiving a line whose buses were never set.
                if (buses == null) {
                    return null;
                }
                busLine.setBuses(buses);
            }
            return busLine;
        }

        /**
         * Runs on the main thread, and only when the task was not cancelled. Result is null for a
         * null line or a null fetch.
         */
        protected void onPostExecute(BusLine result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Every refresh-aware task has this shape. doInBackground copies the flag from the execute
     * arguments and runs one fetch method. onPostExecute reports the result with that flag and
     * returnedCached false.
     */
    private class DAITask extends AsyncTask<Boolean, Void, DAIObject> {

        private boolean refresh;
        private OnDataDownloadedListener<DAIObject> onDataDownloadedListener;

        DAITask(OnDataDownloadedListener<DAIObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        /**
         * The flag is written here on the worker thread and read in onPostExecute on the main
         * thread. AsyncTask runs these two steps in that order.
         */
        protected DAIObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchDai();
        }

        protected void onPostExecute(DAIObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchClosuresRoadworks, with the same flag handling as DAITask.
     */
    private class ClosuresRoadworksTask extends AsyncTask<Boolean, Void, ClosuresRoadworksObject> {

        private boolean refresh;
        private OnDataDownloadedListener<ClosuresRoadworksObject> onDataDownloadedListener;

        ClosuresRoadworksTask(OnDataDownloadedListener<ClosuresRoadworksObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected ClosuresRoadworksObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchClosuresRoadworks();
        }

        protected void onPostExecute(ClosuresRoadworksObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Takes no execute arguments, since loadCameras calls execute with none. For that reason it
     * keeps no refresh field.
     */
    private class CamerasTask extends AsyncTask<Void, Void, CamerasObject> {
        private OnDataDownloadedListener<CamerasObject> onDataDownloadedListener;

        CamerasTask(OnDataDownloadedListener<CamerasObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected CamerasObject doInBackground(Void... params) {
            return fetchCameras();
        }

        protected void onPostExecute(CamerasObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, false, false);
            }
        }
    }

    /**
     * Unlike the other tasks, its input is the execute argument and its extra query values are
     * kept in fields.
     */
    private class CrwsRouteTask extends AsyncTask<BusLine, Void, ArrayList<CrwsTrains.CrwsTrainDataInfo>> {
        private long ttDetails;
        private String maxCount;
        private String trainId;
        private OnDataDownloadedListener<ArrayList<CrwsTrains.CrwsTrainDataInfo>> onDataDownloadedListener;

        CrwsRouteTask(long aTtDetails, String aMaxCount, String aTrainId, OnDataDownloadedListener<ArrayList<CrwsTrains.CrwsTrainDataInfo>> onDataDownloadedListener) {
            ttDetails = aTtDetails;
            maxCount = aMaxCount;
            trainId = aTrainId;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected ArrayList<CrwsTrains.CrwsTrainDataInfo> doInBackground(BusLine... busLine) {
            // A null line gives a null result without calling fetchCrwsRoute. This is how that
            // method's contract of a non-null busLine is kept.
            return busLine[0] != null
                    ? fetchCrwsRoute(busLine[0], ttDetails, maxCount, trainId)
                    : null;
        }

        @Override
        protected void onPostExecute(ArrayList<CrwsTrains.CrwsTrainDataInfo> result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, false, false);
            }
        }
    }

    private class BusLinesTask extends AsyncTask<Boolean, Void, BusLinesObject> {

        private boolean refresh;
        private OnDataDownloadedListener<BusLinesObject> onDataDownloadedListener;

        BusLinesTask(OnDataDownloadedListener<BusLinesObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected BusLinesObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchBusLines();
        }

        protected void onPostExecute(BusLinesObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Its background result type, DashboardResponse, differs from the listener's type, Dashboard.
     * The conversion happens in onPostExecute.
     */
    private class DashboardTask extends AsyncTask<Boolean, Void, DashboardResponse> {

        private boolean refresh;
        private OnDataDownloadedListener<Dashboard> onDataDownloadedListener;

        DashboardTask(OnDataDownloadedListener<Dashboard> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        /**
         * Besides the guarded load, the only other way to stop this task is cancelDashboard or
         * cancelDashboardOnly.
         */
        protected DashboardResponse doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchDashboard();
        }

        protected void onPostExecute(DashboardResponse result) {
            if (onDataDownloadedListener != null) {
                // The listener gets the unwrapped Dashboard, or null for a null response. Its
                // returnedCached value comes from the response, and this is the only task that can
                // report true there.
                onDataDownloadedListener.onDataDownloaded(result != null ? result.getDashboard() : null, refresh, result != null && result.isCached());
            }
        }
    }

    /**
     * Backed by fetchEnvironment, with the same flag handling as DAITask.
     */
    private class EnvironmentTask extends AsyncTask<Boolean, Void, EnvironmentObject> {

        private boolean refresh;
        private OnDataDownloadedListener<EnvironmentObject> onDataDownloadedListener;

        public EnvironmentTask(OnDataDownloadedListener<EnvironmentObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected EnvironmentObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchEnvironment();
        }

        protected void onPostExecute(EnvironmentObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchLevelOfService, with the same flag handling as DAITask.
     */
    private class LevelOfServiceTask extends AsyncTask<Boolean, Void, LevelOfServiceObject> {

        private boolean refresh;
        private OnDataDownloadedListener<LevelOfServiceObject> onDataDownloadedListener;

        LevelOfServiceTask(OnDataDownloadedListener<LevelOfServiceObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected LevelOfServiceObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchLevelOfService();
        }

        protected void onPostExecute(LevelOfServiceObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchParking, with the same flag handling as DAITask.
     */
    private class ParkingTask extends AsyncTask<Boolean, Void, ParkingObject> {

        private boolean refresh;
        private OnDataDownloadedListener<ParkingObject> onDataDownloadedListener;

        ParkingTask(OnDataDownloadedListener<ParkingObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected ParkingObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchParking();
        }

        protected void onPostExecute(ParkingObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchWeather. Its reference stays set after completion, which is what
     * isWeatherRunning reports.
     */
    private class WeatherTask extends AsyncTask<Boolean, Void, WeatherObject> {

        private boolean refresh;
        private OnDataDownloadedListener<WeatherObject> onDataDownloadedListener;

        WeatherTask(OnDataDownloadedListener<WeatherObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected WeatherObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchWeather();
        }

        protected void onPostExecute(WeatherObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchTrafficEvents, with the same flag handling as DAITask.
     */
    private class TrafficEventsTask extends AsyncTask<Boolean, Void, TrafficEventsObject> {

        private boolean refresh;
        private OnDataDownloadedListener<TrafficEventsObject> onDataDownloadedListener;

        TrafficEventsTask(OnDataDownloadedListener<TrafficEventsObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected TrafficEventsObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchTrafficEvents();
        }

        protected void onPostExecute(TrafficEventsObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchPedestrianZone, with the same flag handling as DAITask.
     */
    private class PedestrianZoneTask extends AsyncTask<Boolean, Void, PedestrianZoneObject> {

        private boolean refresh;
        private OnDataDownloadedListener<PedestrianZoneObject> onDataDownloadedListener;

        PedestrianZoneTask(OnDataDownloadedListener<PedestrianZoneObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected PedestrianZoneObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchPedestrianZone();
        }

        protected void onPostExecute(PedestrianZoneObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchPharmacies, with the same flag handling as DAITask.
     */
    private class PharmaciesTask extends AsyncTask<Boolean, Void, PharmacyObject> {

        private boolean refresh;
        private OnDataDownloadedListener<PharmacyObject> onDataDownloadedListener;

        PharmaciesTask(OnDataDownloadedListener<PharmacyObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected PharmacyObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchPharmacies();
        }

        protected void onPostExecute(PharmacyObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchPublicTransport, with the same flag handling as DAITask.
     */
    private class PublicTransportTask extends AsyncTask<Boolean, Void, PublicTransportObject> {

        private boolean refresh;
        private OnDataDownloadedListener<PublicTransportObject> onDataDownloadedListener;

        PublicTransportTask(OnDataDownloadedListener<PublicTransportObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected PublicTransportObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchPublicTransport();
        }

        protected void onPostExecute(PublicTransportObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * Backed by fetchSmartBins, with the same flag handling as DAITask.
     */
    private class SmartBinsTask extends AsyncTask<Boolean, Void, SmartBinsObject> {

        private boolean refresh;
        private OnDataDownloadedListener<SmartBinsObject> onDataDownloadedListener;

        public SmartBinsTask(OnDataDownloadedListener<SmartBinsObject> onDataDownloadedListener) {
            refresh = false;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected SmartBinsObject doInBackground(Boolean... params) {
            refresh = params[0];
            return fetchSmartBins();
        }

        protected void onPostExecute(SmartBinsObject result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, refresh, false);
            }
        }
    }

    /**
     * The request is fixed when the task is built, so each new request needs a new task.
     * loadVehicleDetail always creates one.
     */
    private class VehicleDetailTask extends AsyncTask<Boolean, Void, Vehicle> {

        private VehicleDetailRequest vehicleDetailRequest;
        private OnDataDownloadedListener<Vehicle> onDataDownloadedListener;

        VehicleDetailTask(VehicleDetailRequest vehicleDetailRequest, OnDataDownloadedListener<Vehicle> onDataDownloadedListener) {
            this.vehicleDetailRequest = vehicleDetailRequest;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected Vehicle doInBackground(Boolean... params) {
            return fetchVehicleDetail(vehicleDetailRequest);
        }

        protected void onPostExecute(Vehicle result) {
            if (onDataDownloadedListener != null) {
                // Detail results carry no refresh or cache state, so both flags are false.
                onDataDownloadedListener.onDataDownloaded(result, false, false);
            }
        }
    }

    /**
     * Mirrors VehicleDetailTask for stops. Its listener is silenced if a newer loadStopDetail
     * cancels it first.
     */
    private class StopDetailTask extends AsyncTask<Boolean, Void, Stop> {

        private StopDetailRequest stopDetailRequest;
        private OnDataDownloadedListener<Stop> onDataDownloadedListener;

        StopDetailTask(StopDetailRequest stopDetailRequest, OnDataDownloadedListener<Stop> onDataDownloadedListener) {
            this.stopDetailRequest = stopDetailRequest;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        protected Stop doInBackground(Boolean... params) {
            return fetchStopDetail(stopDetailRequest);
        }

        protected void onPostExecute(Stop result) {
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, false, false);
            }
        }
    }

    /**
     * Logs without throwing, so a subclass can call this from a fetch method and then return null.
     * For example, "fetchCameras" is logged as "fetchCameras not implemented!!!".
     */
    protected void reportNotImplemented(String method) {
        ErrorLogger.logException(new Exception(method + " not implemented!!!"));
    }

    /**
     * Logs only when the object has an exceptionMessage member. Without one, nothing is logged.
     * The member's value is converted with Gson's getAsString before logging.
     */
    protected void reportException(JsonObject jsonObject) {
        JsonElement exceptionMessage = jsonObject.get("exceptionMessage");
        if (exceptionMessage != null) {
            ErrorLogger.logMessage(exceptionMessage.getAsString());
        }
    }
}
