/*
 * Stand-in for the Google Mobile Ads SDK's AdListener, the banner view's events.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public abstract void onAdLoaded();

    public abstract void onAdFailedToLoad(int errorCode);

    public abstract void onAdOpened();

    public abstract void onAdClicked();

    public abstract void onAdLeftApplication();

    public abstract void onAdClosed();
}
