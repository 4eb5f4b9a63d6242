/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds: initialization keeps the application context.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static Context sApplicationContext;

    public static void initialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }
}
