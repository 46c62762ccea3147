/*
 * Picks the freshest cached fix among the enabled location providers, without asking for a new
 * one, and wraps it with its accuracy in a LocPointEx.
 */
package com.ralnobex.public_transport.lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Gives the device's newest known position. */
public class GetLocationFragment {

    /** The newest last-known fix of the enabled providers; invalid without one or without permission. */
    public static LocPointEx getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix wins by time, not by accuracy: a GPS fix at time 1000 loses to a
                // network fix at 2000 even if the network one is coarser.
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            best = null;
        }
        return best == null ? new LocPointEx(LocPoint.INVALID, 0)
                : new LocPointEx(new LocPoint(best.getLatitude(), best.getLongitude()), best.getAccuracy());
    }
}
