/*
 * Helpers for the ad providers: log lines by level (through Logging), and parseMetaData, which
 * copies each entry of an ad's metadata bundle into the name/value pairs for the native engine.
 */
package com.king.amp;

import android.os.Bundle;

public class Utils {
    public static void log(String tag, String message) {
        Logging.logDebug(tag, message);
    }

    public static void warning(String tag, String message) {
        Logging.logWarning(tag, message);
    }

    public static void error(String tag, String message) {
        Logging.logError(tag, message);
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
