/*
 * Loads and shows a rewarded interstitial through the Google Mobile Ads SDK and reports each
 * outcome to a GMAInterstitialCallbacksNative, passing the native address recorded by load. load
 * saves the address and clears the reward flag, then posts work that sets consent on an optional
 * class found by reflection, builds a request with consent extras and custom targeting, and starts
 * the load. Its callback keeps the ad in mRIAd and attaches show and metadata listeners. show
 * posts a display of mRIAd, so it needs a finished load first. A reward sets mPlayerEarnedReward,
 * which is handed to the close callback and then cleared.
 */
package com.king.gma.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.king.amp.AdProviderNameValuePairs;
import com.king.amp.AdRunnable;
import com.king.amp.Logging;
import com.king.amp.Utils;
import com.king.gma.GMAInitializeHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@Keep
public class GMAInterstitialImplV19 {
    private final String LOG_TAG;
    /**
     * Address passed to every native callback. load sets it and resetPointer zeroes it; after
     * that, callbacks still fire but carry 0.
     */
    private long mAdProviderAddress;
    private Activity mActivity;
    /**
     * Ad handed over by the last successful load; it is null until then, and show relies on it.
     */
    private RewardedInterstitialAd mRIAd;
    /**
     * True once the user earns a reward during a show; load and each dismissal reset it to false.
     */
    private boolean mPlayerEarnedReward = false;

    /**
     * Used when the first constructor is used, or when the second constructor gets null callbacks.
     */
    private GMAInterstitialCallbacksNative mNativeImpl = new DefaultGMAInterstitialCallbacks();

    /**
     * Keeps the activity for loading, showing and the consent preferences, and starts SDK
     * initialization with the application context.
     */
    public GMAInterstitialImplV19(String providerName, Activity activity) {
        LOG_TAG = "ads_provider_" + providerName;
        mActivity = activity;
        Logging.logBreadcrumb("External", "GMA RI - MobileAds.initialize");
        GMAInitializeHelper.initialize(mActivity.getApplicationContext());
    }

    /**
     * Swaps in the given callbacks but sets no activity and starts no SDK initialization, so
     * mActivity stays null with this constructor.
     */
    public GMAInterstitialImplV19(String providerName, GMAInterstitialCallbacksNative callbacks) {
        LOG_TAG = "ads_provider_" + providerName;
        if (callbacks != null) {
            mNativeImpl = callbacks;
        }
    }

    /**
     * Reports a load failure to onErrorCb with the fixed code 8889. Any throwable from the
     * callback is only logged, so callers already inside catch blocks are not thrown out of again.
     */
    private void onError(String error) {
        try {
            synchronized(this) {
                mNativeImpl.onErrorCb(mAdProviderAddress, 8889, error);
            }
        } catch(Throwable t) {
            Utils.error(LOG_TAG, "error in interstitial onError: " + t.getMessage());
        }
    }

    /**
     * Same pattern as onError, but routes to onShowErrorCb for failures while displaying the ad.
     */
    private void onShowError(String error) {
        try {
            synchronized(this) {
                mNativeImpl.onShowErrorCb(mAdProviderAddress, 8889, error);
            }
        } catch(Throwable t) {
            Utils.error(LOG_TAG, "error in interstitial onShowError: " + t.getMessage());
        }
    }

    /**
     * Zeroes the native address under the same lock that onError and onShowError take, so those
     * calls see either the old value or the cleared one.
     */
    public void resetPointer() {
        synchronized(this) {
            Logging.logBreadcrumb(LOG_TAG, "RI - reset address");
            mAdProviderAddress = 0;
        }
    }

    /**
     * Both load and show route their work through here, so their SDK calls run in
     * AdRunnable.wrappedCode after postOnMainThread.
     */
    public void run(final Runnable runnable) {
        (new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                runnable.run();
            }
        }).postOnMainThread();
    }

    /**
     * Copies the adapter class name and response id into metaData, skipping nulls. Only for the
     * mediation adapter named below does it also scan each adapter response, adding one
     * adMediationPlacement entry per non-empty zoneId credential.
     */
    private void addResponseInfo(ResponseInfo responseInfo, AdProviderNameValuePairs metaData) {
        String className = responseInfo.getMediationAdapterClassName();
        if (className != null) {
            metaData.add("adNetworkClassName", className);
        }
        String responseId = responseInfo.getResponseId();
        if (responseId != null) {
            metaData.add("adResponseId", responseId);
        }
        if ("com.google.ads.mediation.unity.UnityAdapter".equals(className)) {
            List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();
            if (adapterResponses != null) {
                for (AdapterResponseInfo adapterResponse : adapterResponses) {
                    Bundle credentials = adapterResponse.getCredentials();
                    if (credentials != null) {
                        String zoneId = credentials.getString("zoneId");
                        if (zoneId != null && zoneId.length() > 0) {
                            metaData.add("adMediationPlacement", zoneId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the native address synchronously, before any posted work, so callbacks from this
     * load report to it. The reward flag is cleared so a reward from an earlier show does not
     * reach this load's close callback.
     */
    public void load(final long adProviderPtr,
                     final String unitId,
                     final String[] params,
                     final boolean gmaConsent,
                     final boolean unityConsent,
                     final String gmaTestCreativeType) {
        synchronized(this) {
            mAdProviderAddress = adProviderPtr;
            mPlayerEarnedReward = false;
        }

        run(new Runnable() {
            @Override
            public void run() {
                Logging.logBreadcrumb(LOG_TAG, "creating interstitial ads");

                try {
                    //Only do this if Unity ads is enabled in the build
                    final String UNITY_ADS_METADATA_MANAGER = "com.unity3d.ads.metadata.MetaData";
                    final String UNITY_ADS_METADATA_MANAGER_SET_METHOD = "set";
                    final String UNITY_ADS_METADATA_MANAGER_COMMIT = "commit";
                    final String UNITY_ADS_METADATA = "privacy.consent";

                    try {
                        // Any failure here, such as the class being absent from the build, is
                        // caught just below and logged, and the load continues without it.
                        Class<?> metaDataManager = Class.forName(UNITY_ADS_METADATA_MANAGER);
                        Method setMethod = metaDataManager.getMethod(UNITY_ADS_METADATA_MANAGER_SET_METHOD, String.class, Object.class);
                        Method commitMethod = metaDataManager.getMethod(UNITY_ADS_METADATA_MANAGER_COMMIT);
                        // Built with mActivity as its Context; unityConsent becomes the
                        // privacy.consent value, and commit is invoked after set.
                        Object manager = metaDataManager.getDeclaredConstructor(Context.class).newInstance(mActivity);

                        if (unityConsent) {
                            setMethod.invoke(manager, UNITY_ADS_METADATA, Boolean.TRUE);
                        } else {
                            setMethod.invoke(manager, UNITY_ADS_METADATA, Boolean.FALSE);
                        }
                        Utils.log(LOG_TAG, "AdProviderGMAAndroid:unity ads personalized status : " + unityConsent);
                        commitMethod.invoke(manager);
                    } catch (Exception e) {
                        Utils.log(LOG_TAG, "AdProviderGMAAndroid:Unity is not enabled : " + e);
                        //This means that unity isn't being used.
                    }

                    PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
                    Bundle extras = new Bundle();

                    // With consent, the activity's stored gad_rdp preference is removed; without
                    // consent, the extras carry npa=1 instead.
                    if (gmaConsent) {
                        if (mActivity != null) {
                            SharedPreferences.Editor edit = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                            edit.remove("gad_rdp");
                            edit.apply();
                        }
                    }
                    else {
                        extras.putString("npa", "1");
                    }

                    // A null gmaTestCreativeType throws here and is reported through the outer
                    // catch as an onError.
                    if(!gmaTestCreativeType.isEmpty()) {
                        extras.putString("ft_ctype", gmaTestCreativeType);
                        extras.putString("is_test_request", "true");
                    }

                    // Extras are attached only when consent or test settings added something, so a
                    // consented non-test request carries none.
                    if (!extras.isEmpty()) {
                        requestBuilder.addNetworkExtrasBundle(MediationExtrasReceiver.class, extras);
                    }

                    // params holds key/value pairs. {"k", "|a|b"} targets k with the list [a, b]
                    // after dropping the leading bar, while {"k", "v"} targets k with v. With an
                    // odd length, the final key is skipped by the i + 1 bound.
                    if (params.length > 0) {
                        Logging.logBreadcrumb("google", "add custom targeting");

                        for (int i = 0; i + 1 < params.length; i += 2) {
                            // An empty value fails the length check and is added as a single empty
                            // target.
                            if (params[i + 1].length() > 0 && params[i + 1].charAt(0) == '|') {
                                requestBuilder.addCustomTargeting(params[i], Arrays.asList(params[i + 1].substring(1).split("\\|")));
                            } else {
                                requestBuilder.addCustomTargeting(params[i], params[i + 1]);
                            }
                        }
                    }

                    Logging.logBreadcrumb("External", "GMA RI - load");

                    // Completion arrives later through one of the two callbacks below, which end
                    // in onAdLoadedCb or onErrorCb.
                    RewardedInterstitialAd.load(mActivity, unitId, requestBuilder.build(), new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onRewardedInterstitialAdLoaded(@NonNull RewardedInterstitialAd ad) {
                            // Stored before the listeners are attached, so a later show finds this
                            // ad even if the reporting below fails.
                            mRIAd = ad;
                            Logging.logBreadcrumb("Internal", "GMA RI - onAdLoaded");
                            try {
                                // Set the full-screen content callback.
                                mRIAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError e) {
                                        Utils.log(LOG_TAG, "onAdFailedToShowFullScreenContent");
                                        Logging.logBreadcrumb(LOG_TAG, "GMA RI - onAdFailedToShowFullScreenContent");
                                        onShowError(e.toString());
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when ad is shown.
                                        Utils.log(LOG_TAG, "onAdShowedFullScreenContent");
                                        Logging.logBreadcrumb(LOG_TAG, "GMA RI - onAdShowedFullScreenContent");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when ad is dismissed.
                                        Utils.log(LOG_TAG, "onAdDismissedFullScreenContent");
                                        Logging.logBreadcrumb(LOG_TAG, "GMA RI - onAdDismissedFullScreenContent");
                                        try {
                                            synchronized(GMAInterstitialImplV19.this) {
                                                // Reports whether a reward was earned during this
                                                // display, then clears the flag for the next show.
                                                mNativeImpl.onClosedCb(mAdProviderAddress, mPlayerEarnedReward);
                                                mPlayerEarnedReward = false;
                                            }
                                        } catch(Throwable t) {
                                            Logging.logBreadcrumb(LOG_TAG, "failed when closing interstitial ad session: " + t.getMessage());
                                        }
                                    }
                                });

                                mRIAd.setOnAdMetadataChangedListener(new OnAdMetadataChangedListener() {
                                    @Override
                                    public void onAdMetadataChanged() {
                                        // Rebuilds the metadata on each change, parsing the ad's
                                        // metadata bundle before adding response info, and sends
                                        // it to onAdMetaReceivedCb; failures are only logged.
                                        Logging.logBreadcrumb("Internal", "onAdMetadataChanged");
                                        try {
                                            synchronized(GMAInterstitialImplV19.this) {
                                                Bundle adMetadata = mRIAd.getAdMetadata();
                                                AdProviderNameValuePairs metaData = new AdProviderNameValuePairs();
                                                ResponseInfo responseInfo = mRIAd.getResponseInfo();
                                                Utils.parseMetaData(adMetadata, metaData);
                                                if (responseInfo != null) {
                                                    addResponseInfo(responseInfo, metaData);
                                                }

                                                mNativeImpl.onAdMetaReceivedCb(mAdProviderAddress, metaData);
                                            }
                                        }  catch(Throwable t) {
                                            Logging.logBreadcrumb(LOG_TAG, "on meta received failed: " + t.getMessage());
                                        }
                                    }
                                });

                                // Initial metadata for onAdLoadedCb: response info entries come
                                // first, then the parsed ad metadata bundle.
                                synchronized(GMAInterstitialImplV19.this) {
                                    ResponseInfo responseInfo = mRIAd.getResponseInfo();
                                    AdProviderNameValuePairs metaData = new AdProviderNameValuePairs();
                                    if (responseInfo != null) {
                                        Logging.logDebug("Internal", "GMA RI - onAdLoaded - " + responseInfo.getResponseId() + " - " + responseInfo.getMediationAdapterClassName());
                                        Logging.logBreadcrumb("Internal", "GMA RI - onAdLoaded - " + responseInfo.getResponseId() + " - " + responseInfo.getMediationAdapterClassName());
                                        addResponseInfo(responseInfo, metaData);
                                    }

                                    Utils.parseMetaData(mRIAd.getAdMetadata(), metaData);
                                    mNativeImpl.onAdLoadedCb(mAdProviderAddress, metaData);
                                }
                            } catch (Throwable e) {
                                Utils.error(LOG_TAG, "error in onAdLoaded: " + e.getMessage());
                                onError("error loading video");
                            }
                        }

                        @Override
                        public void onRewardedInterstitialAdFailedToLoad(@NonNull LoadAdError error) {
                            try {
                                synchronized(this) {
                                    // The SDK's error text becomes the onErrorCb message.
                                    onError(error.toString());
                                }
                            } catch(Throwable t) {
                                Utils.error(LOG_TAG, "error in interstitial onError: " + t.getMessage());
                            }
                        }
                    });
                } catch (Throwable t) {
                    onError("error loading interstitial ads: " + t.getMessage());
                    Utils.warning(LOG_TAG, "failed to load interstitial ads: "  + t.getMessage());
                }
            }
        });
    }

    /**
     * Displays the ad from the last load on the main thread. If none has loaded, mRIAd is null,
     * the call throws, and the catch reports it through onShowError.
     */
    public void show() {
        run(new Runnable() {
            @Override
            public void run() {
                Utils.log(LOG_TAG, "will show interstitial ads");
                try {
                    Logging.logBreadcrumb("External", "GMA RI - show");

                    mRIAd.show(mActivity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            // Handle the reward.
                            Logging.logBreadcrumb("Internal", "GMA RI - show, reward earned");
                            synchronized(this) {
                                try {
                                    synchronized(GMAInterstitialImplV19.this) {
                                        Logging.logBreadcrumb(LOG_TAG, "GMA RI - onPlayCompleted");
                                        // Sets the flag that onAdDismissedFullScreenContent reads
                                        // and tells native code the play completed; a failing
                                        // callback is only logged.
                                        mPlayerEarnedReward = true;
                                        mNativeImpl.onPlayCompletedCb(mAdProviderAddress);
                                    }
                                } catch (Throwable t) {
                                    Logging.logBreadcrumb(LOG_TAG, "GMA RI - onPlayCompleted failed");
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    onShowError("error showing interstitial ads: " + t.getMessage());
                    Utils.warning(LOG_TAG, "failed to show interstitial ads: "  + t.getMessage());
                    Logging.logBreadcrumb(LOG_TAG, "GMA RI - show failed");
                }
            }
        });
    }
}
