/*
 * Carries a vehicle id as the only field of a request body, fixed at construction.
 */
package com.ralnobex.model;

/**
 * Request body of a vehicle detail, sent as {"vehicleId": id}.
 */
public class VehicleDetailRequest {
    private String vehicleId;

    public VehicleDetailRequest(String vehicleId) {
        this.vehicleId = vehicleId;
    }
}
