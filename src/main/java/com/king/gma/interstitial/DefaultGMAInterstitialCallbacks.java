/*
 * The callbacks that GMAInterstitialImplV19 uses unless it is given others: each goes straight to
 * the native engine.
 */
package com.king.gma.interstitial;

import androidx.annotation.Keep;

import com.king.amp.AdProviderNameValuePairs;

@Keep
public class DefaultGMAInterstitialCallbacks implements GMAInterstitialCallbacksNative {
    public native void onErrorCb(long adProviderAddress, int code, String message);

    public native void onShowErrorCb(long adProviderAddress, int code, String message);

    public native void onClosedCb(long adProviderAddress, boolean playerEarnedReward);

    public native void onAdMetaReceivedCb(long adProviderAddress, AdProviderNameValuePairs metaData);

    public native void onAdLoadedCb(long adProviderAddress, AdProviderNameValuePairs metaData);

    public native void onPlayCompletedCb(long adProviderAddress);
}
