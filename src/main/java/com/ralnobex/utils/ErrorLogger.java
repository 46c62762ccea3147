/*
 * Logs errors and exceptions under one fixed tag; String.valueOf turns a null message into the
 * text "null" instead of passing null to Log.
 */
package com.ralnobex.utils;

import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logMessage(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
