/*
 * Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAd. load asks AdServer and answers
 * on the main looper with the served ad or a LoadAdError; a served ad with metadata then tells its
 * metadata listener. show plays the ad once: shown, reward, dismissed; a second show fails.
 */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * No ad is drawn and the activity passed to show is ignored; the first show grants the reward
 * without the user watching anything, whereas the SDK grants it only after the ad has been
 * watched.
 */
public class RewardedInterstitialAd {
    private final ResponseInfo mResponseInfo;
    private final Bundle mMetadata;
    private FullScreenContentCallback mFullScreenContentCallback;
    private OnAdMetadataChangedListener mMetadataListener;
    private boolean mShown = false;

    private RewardedInterstitialAd(ResponseInfo responseInfo, Bundle metadata) {
        mResponseInfo = responseInfo;
        mMetadata = metadata;
    }

    public static void load(Context context, final String adUnitId, PublisherAdRequest request,
                            final RewardedInterstitialAdLoadCallback callback) {
        final LoadAdError error = AdServer.request(adUnitId, request);
        final Bundle metadata = new Bundle(AdServer.creativeMetadata);
        AdServer.later(new Runnable() {
            public void run() {
                if (error != null) {
                    callback.onRewardedInterstitialAdFailedToLoad(error);
                    return;
                }
                final RewardedInterstitialAd ad = new RewardedInterstitialAd(AdServer.respond(adUnitId), metadata);
                callback.onRewardedInterstitialAdLoaded(ad);
                if (!metadata.isEmpty()) {
                    AdServer.later(new Runnable() {
                        public void run() {
                            if (ad.mMetadataListener != null) {
                                ad.mMetadataListener.onAdMetadataChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mFullScreenContentCallback = callback;
    }

    public void setOnAdMetadataChangedListener(OnAdMetadataChangedListener listener) {
        mMetadataListener = listener;
    }

    public Bundle getAdMetadata() {
        return mMetadata;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final FullScreenContentCallback callback = mFullScreenContentCallback;
        if (mShown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            }
            return;
        }
        mShown = true;
        final RewardItem reward = AdServer.reward();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        AdServer.later(new Runnable() {
            public void run() {
                listener.onUserEarnedReward(reward);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
