/*
 * Where GMAInterstitialImplV19 reports a rewarded interstitial's outcomes, each with the native
 * address that load recorded.
 */
package com.king.gma.interstitial;

import com.king.amp.AdProviderNameValuePairs;

public interface GMAInterstitialCallbacksNative {
    void onErrorCb(long adProviderAddress, int code, String message);

    void onShowErrorCb(long adProviderAddress, int code, String message);

    void onClosedCb(long adProviderAddress, boolean playerEarnedReward);

    void onAdMetaReceivedCb(long adProviderAddress, AdProviderNameValuePairs metaData);

    void onAdLoadedCb(long adProviderAddress, AdProviderNameValuePairs metaData);

    void onPlayCompletedCb(long adProviderAddress);
}
