/*
 * Puts a single Parcelable result into the result intent under a key derived from this class's
 * name, and reads it back from the intent the caller receives. Both sides must use these helpers
 * so that the key matches.
 */
package com.ralnobex.public_transport.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

/** Carries an activity's result as one Parcelable extra. */
public class ActivityUtils {
    private static final String EXTRA_RESULT = ActivityUtils.class.getName() + ".result";

    public static Parcelable getResultParcelable(Intent intent) {
        return intent.getParcelableExtra(EXTRA_RESULT);
    }

    public static void setResultParcelable(Activity activity, int resultCode, Parcelable result) {
        activity.setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, result));
    }
}
