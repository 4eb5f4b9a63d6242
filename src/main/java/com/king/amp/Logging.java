/*
 * Log output for the ad providers; breadcrumbs mark each step of an ad's life.
 */
package com.king.amp;

import android.util.Log;

public class Logging {
    public static void logBreadcrumb(String tag, String message) {
        Log.i(tag, "breadcrumb: " + message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String message, Throwable t) {
        Log.e("ads", message, t);
    }
}
