/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAd (the API where the ad is made first and
 * then loaded). loadAd asks AdServer and answers on the main looper; a served ad with metadata
 * then tells its metadata listener. show plays an ad once: opened, reward, closed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Nothing is drawn and the activity passed to show is ignored; each successful show grants the
 * reward at once, whereas the SDK grants it only after the user has watched the ad.
 */
public class RewardedAd {
    public static final int ERROR_CODE_AD_REUSED = 1;

    private final String mAdUnitId;
    private OnAdMetadataChangedListener mMetadataListener;
    private ResponseInfo mResponseInfo;
    private Bundle mMetadata = new Bundle();
    private boolean mLoaded = false;
    private boolean mShown = false;

    public RewardedAd(Context context, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setOnAdMetadataChangedListener(OnAdMetadataChangedListener listener) {
        mMetadataListener = listener;
    }

    public void loadAd(PublisherAdRequest request, final RewardedAdLoadCallback callback) {
        final LoadAdError error = AdServer.request(mAdUnitId, request);
        final Bundle metadata = new Bundle(AdServer.creativeMetadata);
        AdServer.later(new Runnable() {
            public void run() {
                if (error != null) {
                    callback.onRewardedAdFailedToLoad(error.getCode());
                    return;
                }
                mResponseInfo = AdServer.respond(mAdUnitId);
                mMetadata = metadata;
                mLoaded = true;
                callback.onRewardedAdLoaded();
                if (!mMetadata.isEmpty() && mMetadataListener != null) {
                    mMetadataListener.onAdMetadataChanged();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded && !mShown;
    }

    /**
     * Showing an ad that is not loaded fails here with the reused code, the same as a second show;
     * the SDK reports that case with its own not-ready code.
     */
    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!isLoaded()) {
            AdServer.later(new Runnable() {
                public void run() {
                    callback.onRewardedAdFailedToShow(ERROR_CODE_AD_REUSED);
                }
            });
            return;
        }
        mShown = true;
        final RewardItem reward = AdServer.reward();
        callback.onRewardedAdOpened();
        AdServer.later(new Runnable() {
            public void run() {
                callback.onUserEarnedReward(reward);
                callback.onRewardedAdClosed();
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public Bundle getAdMetadata() {
        return mMetadata;
    }
}
