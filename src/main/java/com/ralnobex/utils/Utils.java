/*
 * Collects stateless helpers for device state (network, location, Play services), screen size, app
 * version, Joda-Time parsing and formatting, and intents that hand work to other apps. Each method
 * takes the Context it needs and keeps nothing between calls.
 */
package com.ralnobex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralnobex.trnava.R;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Whether the user has location turned on (GPS or network). */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS and network providers are checked; either one being on is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * False for NaN, out of range, 0 and JsonUtils.optDouble's missing value (Double.MIN_VALUE)
     * in either coordinate.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        // Examples: (48.4, 17.6) passes; (0, 17.6), (91, 17.6) and (48.4, NaN) fail, since any
        // comparison with NaN is false.
        return Math.abs(latitude) > Double.MIN_VALUE && Math.abs(latitude) <= 90
                && Math.abs(longitude) > Double.MIN_VALUE && Math.abs(longitude) <= 180;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Returns null when the package manager reports the name as not found; the version getters
     * turn that into "" and 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** An ISO 8601 date and time as the backend sends it, in the device's zone; null if it is not one. */
    public static DateTime parseDateTime(String text) {
        try {
            return new DateTime(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String formatTime(ReadableInstant instant, String pattern) {
        // Builds a new formatter from the pattern on each call; Joda throws
        // IllegalArgumentException for an invalid pattern.
        return DateTimeFormat.forPattern(pattern).print(instant);
    }

    public static String formatDate(ReadableInstant date, Context context) {
        // Day and month are printed without leading zeros, followed by a four-digit year.
        return formatTime(date, "d. M. yyyy");
    }

    public static String formatDuration(Context context, long timeInSeconds) {
        String durationFormatted;
        // Rounded to the nearest minute: 89 s gives 1, 90 s gives 2, and 3750 s gives 63, shown as
        // "1 h 3 min".
        int minutes = Math.round(timeInSeconds / 60f);
        if (minutes < 60) {
            durationFormatted = minutes + " " + context.getString(R.string.minute_abbrev);
        } else if ((minutes % 60) == 0) {
            durationFormatted = minutes / 60 + " " + context.getString(R.string.hour_abbrev);
        } else {
            durationFormatted = minutes / 60 + " " + context.getString(R.string.hour_abbrev) + " " + minutes % 60 + " " + context.getString(R.string.minute_abbrev);
        }
        return durationFormatted;
    }

    public static void dialPhone(Context context, String phoneNumber) {
        // fromParts encodes the number, so characters such as # survive; ACTION_DIAL only fills in
        // the dialer and places no call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    public static void sendEmail(Context context, String email, String subject, String text, String chooserTitle) {
        // SENDTO with a mailto URI limits the choice to apps that handle mail; subject and text
        // are added only when they are given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The chooser lists every matching app each time instead of using a default.
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /** Opens a web, geo: or navigation URI in the app that handles it. */
    public static void openUrl(Context context, String url) {
        // Like the other intent helpers here, this lets ActivityNotFoundException from
        // startActivity reach the caller when no app handles the URI.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
