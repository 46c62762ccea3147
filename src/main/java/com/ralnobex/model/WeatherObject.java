/*
 * Holds four station slots in a fixed order, first to fourth, each returned as stored, so readers
 * must check every slot for null.
 */
package com.ralnobex.model;

/**
 * Up to four weather stations; a missing one is null.
 */
public class WeatherObject {
    private MeteoObject first;
    private MeteoObject second;
    private MeteoObject third;
    private MeteoObject fourth;

    public MeteoObject getFirstMeteoObject() {
        return first;
    }

    public MeteoObject getSecondMeteoObject() {
        return second;
    }

    public MeteoObject getThirdMeteoObject() {
        return third;
    }

    public MeteoObject getFourthMeteoObject() {
        return fourth;
    }
}
