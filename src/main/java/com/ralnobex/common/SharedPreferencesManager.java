/*
 * Reads and writes the app's saved search and dashboard settings in the default SharedPreferences,
 * storing objects and the vehicle set as Gson JSON strings and primitives directly. Each getter
 * and setter pair shares one key string, so renaming a key on only one side loses the stored
 * value. A single instance is kept through getInstance, while the Gson and SharedPreferences
 * objects are static and created on first use.
 */
package com.ralnobex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ralnobex.model.LevelOfServiceFromObject;
import com.ralnobex.public_transport.crws.CrwsPlaces;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SharedPreferencesManager {

    /**
     * Set on the first getInstance call; contexts passed on later calls are ignored.
     */
    private static SharedPreferencesManager instance;
    private static Gson gson;
    /**
     * Static, so whichever instance first calls getPreferences fixes the context for all
     * instances, including ones made with the public constructor.
     */
    private static SharedPreferences preferences;
    private Context context;

    public SharedPreferencesManager(Context context) {
        this.context = context;
    }

    public static SharedPreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
        return instance;
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    public long getTransportSearchTimeInMillis() {
        return getPreferences().getLong("transport_search_time_in_millis", 0);
    }

    public CrwsPlaces.CrwsObjectName getTransportFrom() {
        String jsonString = getPreferences().getString("transport_from", "");
        // A missing key yields an empty string, which Gson turns into null, so callers get null
        // until setTransportFrom has run; getTransportTo behaves the same way.
        return getGson().fromJson(jsonString, CrwsPlaces.CrwsObjectName.class);
    }

    public CrwsPlaces.CrwsObjectName getTransportTo() {
        String jsonString = getPreferences().getString("transport_to", "");
        return getGson().fromJson(jsonString, CrwsPlaces.CrwsObjectName.class);
    }

    public boolean getTransportIsDeparture() {
        return getPreferences().getBoolean("transport_is_departure", true);
    }

    public boolean getTransportOnlyDirectConn() {
        return getPreferences().getBoolean("transport_only_direct_conn", false);
    }

    /**
     * The default "[]" gives an empty set, and a stored list such as [1,3,3] becomes a set of 1
     * and 3; the set is returned raw-typed.
     */
    public HashSet getTransportVehicles() {
        String selectedVehicles = getPreferences().getString("transport_vehicles", "[]");
        Integer[] array = getGson().fromJson(selectedVehicles, Integer[].class);
        List<Integer> vehiclesList = Arrays.asList(array);
        return new HashSet<>(vehiclesList);
    }

    public int getTransportMinTimeForTransfer() {
        // Returns -1 when no value was ever saved.
        return getPreferences().getInt("transport_min_time_for_transfer", -1);
    }

    public String getLastSelectedBusLine() {
        // Defaults to null, unlike the JSON-backed string keys above, which default to empty text.
        return getPreferences().getString("last_selected_bus_line", null);
    }
    public LevelOfServiceFromObject getLevelOfServiceFrom() {
        String jsonString = getPreferences().getString("level_of_service", "");
        // Unlike the transport getters, empty text is checked here, so null is returned without
        // calling Gson.
        if (!jsonString.isEmpty()) {
            return getGson().fromJson(jsonString, LevelOfServiceFromObject.class);
        }
        return null;
    }

    public long getLastDashboardDataTime() {
        return getPreferences().getLong("last_dashboard_data_time", 0);
    }

    public int getSearchBy() {
        return getPreferences().getInt("search_by", 0);
    }

    public void setTransportFrom(CrwsPlaces.CrwsObjectName transportFrom) {
        // Gson writes a null argument as the text null, which getTransportFrom reads back as null.
        String jsonString = getGson().toJson(transportFrom);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("transport_from", jsonString);
        editor.apply();
    }

    public void setTransportTo(CrwsPlaces.CrwsObjectName transportTo) {
        String jsonString = getGson().toJson(transportTo);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("transport_to", jsonString);
        editor.apply();
    }

    public void setTransportSearchTimeInMillis(long searchTimeInMillis) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("transport_search_time_in_millis", searchTimeInMillis);
        editor.apply();
    }

    public void setTransportIsDeparture(boolean transportIsDeparture) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("transport_is_departure", transportIsDeparture);
        editor.apply();
    }

    public void setTransportOnlyDirectConn(boolean transportOnlyDirectConn) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("transport_only_direct_conn", transportOnlyDirectConn);
        editor.apply();
    }

    public void setTransportVehicles(HashSet<Integer> transportVehicles) {
        // Stored as a JSON array such as [2,5] in the set's iteration order, which
        // getTransportVehicles parses back into a set.
        String jsonString = getGson().toJson(transportVehicles);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("transport_vehicles", jsonString);
        editor.apply();
    }

    public void setTransportMinTimeForTransfer(int transportMinTimeForTransfer) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("transport_min_time_for_transfer", transportMinTimeForTransfer);
        editor.apply();
    }

    public void setLevelOfServiceFrom(LevelOfServiceFromObject levelOfService) {
        String jsonString = getGson().toJson(levelOfService);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("level_of_service", jsonString);
        editor.apply();
    }

    public void setLastDashboardDataTime(long lastDashboardDataTime) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("last_dashboard_data_time", lastDashboardDataTime);
        editor.apply();
    }

    public void setLastSelectedBusLine(String busLine) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("last_selected_bus_line", busLine);
        // commit writes synchronously and returns a result that is ignored here, while every other
        // setter uses apply, which writes in the background.
        editor.commit();
    }

    public void setSearchBy(int searchBy) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("search_by", searchBy);
        editor.apply();
    }
}
