/*
 * Thin wrappers over android.util.Log that send debug, error and exception-with-stack-trace
 * messages under the caller's tag.
 */
package com.ralnobex.public_transport.lib.utils;

import android.util.Log;

public class LogUtils {

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable ex) {
        Log.e(tag, message, ex);
    }
}
