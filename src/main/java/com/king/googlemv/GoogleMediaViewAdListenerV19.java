/*
 * Forwards Google ad SDK events to an AdProviderGoogleMediaViewV19 and logs each one. Opened,
 * clicked and left-application events all become onAdClicked, and the provider acts only on the
 * first of these while the ad is displaying. Close events are only logged.
 */
package com.king.googlemv;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class GoogleMediaViewAdListenerV19 extends AdListener {

    AdProviderGoogleMediaViewV19 mProvider;

    GoogleMediaViewAdListenerV19(AdProviderGoogleMediaViewV19 provider) {
        this.mProvider = provider;
    }

    public void onAdLoaded() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdLoaded");
        mProvider.onAdLoaded();
    }

    /**
     * Passes the code on unchanged; the provider turns it into a message.
     */
    public void onAdFailedToLoad(int errorCode) {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdFailedToLoad | Error code: " + errorCode);
        mProvider.onAdFailedToLoad(errorCode);
    }

    public void onAdOpened() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdOpened");
        mProvider.onAdClicked();
    }

    public void onAdClicked() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdClicked");
        mProvider.onAdClicked();
    }

    public void onAdLeftApplication() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdLeftApplication");
        mProvider.onAdClicked();
    }

    public void onAdClosed() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdClosed");
    }
}
