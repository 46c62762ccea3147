/*
 * Holds four flags, one per kind of transport, each read through its own getter; a flag that was
 * never set is false.
 */
package com.ralnobex.model;

/**
 * Which kinds of public transport stop nearby.
 */
public class Poi {
    private boolean bus;
    private boolean metro;
    private boolean train;
    private boolean tram;

    public boolean isBus() {
        return bus;
    }

    public boolean isMetro() {
        return metro;
    }

    public boolean isTrain() {
        return train;
    }

    public boolean isTram() {
        return tram;
    }
}
