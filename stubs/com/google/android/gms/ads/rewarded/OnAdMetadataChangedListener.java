/*
 * Stand-in for the Google Mobile Ads SDK's OnAdMetadataChangedListener.
 */
package com.google.android.gms.ads.rewarded;

public interface OnAdMetadataChangedListener {
    void onAdMetadataChanged();
}
