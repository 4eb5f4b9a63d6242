/*
 * Starts the Mobile Ads SDK once per process, whichever ad provider is created first.
 */
package com.king.gma;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class GMAInitializeHelper {
    private static boolean sInitialized = false;

    public static synchronized void initialize(Context context) {
        if (!sInitialized) {
            sInitialized = true;
            MobileAds.initialize(context);
        }
    }
}
