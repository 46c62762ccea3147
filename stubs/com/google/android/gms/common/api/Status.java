// Stand-in for Google Play services: Status, a result code with the activity intent that can resolve it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Starts the resolution for a result with requestCode; without one, nothing starts. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            // This stub starts an Intent with startActivityForResult, unlike Play services, whose
            // Status holds a PendingIntent started through startIntentSenderForResult.
            activity.startActivityForResult(resolution, requestCode);
        }
    }
}
