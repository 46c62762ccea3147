/*
 * Holds three read-only flags telling whether a parking lot takes cash, card or app payment. Each
 * stays false unless set from outside.
 */
package com.ralnobex.model;

public class ParkingLotPayment {
    private boolean cashAccepted;
    private boolean cardAccepted;
    private boolean appAccepted;

    public boolean isAppAccepted() {
        return appAccepted;
    }

    public boolean isCardAccepted() {
        return cardAccepted;
    }

    public boolean isCashAccepted() {
        return cashAccepted;
    }
}
