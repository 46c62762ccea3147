/*
 * Carries a stop id as the only field of a request body, set once at construction.
 */
package com.ralnobex.model;

/**
 * Request body of a stop detail, sent as {"stopId": id}.
 */
public class StopDetailRequest {
    private String stopId;

    public StopDetailRequest(String stopId) {
        this.stopId = stopId;
    }
}
