/*
 * Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAdLoadCallback.
 */
package com.google.android.gms.ads.rewardedinterstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedInterstitialAdLoadCallback {
    public abstract void onRewardedInterstitialAdLoaded(RewardedInterstitialAd ad);

    public abstract void onRewardedInterstitialAdFailedToLoad(LoadAdError error);
}
