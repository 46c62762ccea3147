/*
 * Holds nine air, light and noise readings as doubles, each read in the constructor from a JSON
 * key of the same name. There are no setters, so an instance does not change after parsing.
 */
package com.ralnobex.model;

import com.google.gson.JsonObject;
import com.ralnobex.utils.JsonUtils;

public class EnvironmentData {
    private double airTemperature;
    private double airHumidity;
    private double airCo2;
    private double airPressure;
    private double lightIntensity;
    private double noiseLevel;
    private double airPm1;
    private double airPm10;
    private double airPm25;

    /**
     * Each field comes from JsonUtils.optDouble with the key spelled exactly as the field name;
     * for example, "airPm25" fills airPm25. Renaming a JSON key means changing the matching string
     * here.
     */
    public EnvironmentData(JsonObject jsonObject) {
        airTemperature = JsonUtils.optDouble(jsonObject, "airTemperature");
        airHumidity = JsonUtils.optDouble(jsonObject, "airHumidity");
        airCo2 = JsonUtils.optDouble(jsonObject, "airCo2");
        airPressure = JsonUtils.optDouble(jsonObject, "airPressure");
        lightIntensity = JsonUtils.optDouble(jsonObject, "lightIntensity");
        noiseLevel = JsonUtils.optDouble(jsonObject, "noiseLevel");
        airPm1 = JsonUtils.optDouble(jsonObject, "airPm1");
        airPm10 = JsonUtils.optDouble(jsonObject, "airPm10");
        airPm25 = JsonUtils.optDouble(jsonObject, "airPm25");
    }

    public double getAirCo2() {
        return airCo2;
    }

    public double getAirHumidity() {
        return airHumidity;
    }

    public double getAirPm1() {
        return airPm1;
    }

    public double getAirPm10() {
        return airPm10;
    }

    public double getAirPm25() {
        return airPm25;
    }

    public double getAirPressure() {
        return airPressure;
    }

    public double getAirTemperature() {
        return airTemperature;
    }

    public double getLightIntensity() {
        return lightIntensity;
    }

    public double getNoiseLevel() {
        return noiseLevel;
    }
}
