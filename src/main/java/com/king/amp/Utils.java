/*
 * Helpers for the ad providers: log lines by level, and parseMetaData, which copies each entry of
 * an ad's metadata bundle into the name/value pairs for the native engine.
 */
package com.king.amp;

import android.os.Bundle;
import android.util.Log;

public class Utils {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void parseMetaData(Bundle metadata, AdProviderNameValuePairs pairs) {
        if (metadata == null) {
            return;
        }
        for (String key : metadata.keySet()) {
            pairs.add(key, metadata.get(key));
        }
    }
}
