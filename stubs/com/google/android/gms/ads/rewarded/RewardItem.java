/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem: what a rewarded ad grants.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
