/*
 * Connects a native ad provider, identified by a long address, to the Google Mobile Ads
 * rewarded-video API. load stores that address and sends Unity consent by reflection on a new
 * thread. It then posts a publisher request with consent, test and custom-targeting extras through
 * AdRunnable and loads the ad. SDK callbacks for load, failure, reward, close and metadata change
 * go to instance methods, which collect name/value pairs and, under the object's lock, pass them
 * with the stored address to the static native callbacks. The completed flag carries the reward
 * result from onUserEarnedReward to the close callback.
 */
package com.king.googlerv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.OnAdMetadataChangedListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.king.amp.AdProviderNameValuePairs;
import com.king.amp.AdRunnable;
import com.king.amp.Logging;
import com.king.gma.GMAInitializeHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * For the Google Mobile Ads SDK
 */
@Keep
public class AdProviderGMAAndroidV19 implements OnAdMetadataChangedListener {
    /**
     * Built from the provider name so each provider instance logs under its own tag.
     */
    private final String LOG_TAG;

    /**
     * Address passed to every native callback; load sets it and resetPointerToAdProviderGMAAndroid
     * zeroes it, both while holding the object's lock.
     */
    private long mAdProviderAddress;
    /**
     * Set when the user earns the reward, reported to native when the ad closes, then cleared;
     * load also clears it so each new ad starts unrewarded.
     */
    private boolean mPlayCompleted = false;
    /**
     * Replaced on every load and set to null after a failed load or an earned reward, so show does
     * nothing until the next successful load.
     */
    private RewardedAd mRewardedAd;
    private Activity mActivity;

    /**
     * Filled by onMetadataReceived only while empty; load swaps in an empty set so metadata for
     * the next ad can be collected.
     */
    private AdProviderNameValuePairs mMetadata = new AdProviderNameValuePairs();

    public AdProviderGMAAndroidV19(String providerName, Activity activity) {
        LOG_TAG = "ads_provider_" + providerName;

        mActivity = activity;

        Logging.logBreadcrumb("External", "GMA RV - MobileAds.initialize");
        // The SDK is initialized with the application context when the provider is built, before
        // any load call.
        GMAInitializeHelper.initialize(mActivity.getApplicationContext());
    }

    /**
     * Reads the seconds value stored by addDurationToMetadata, e.g. 15000 ms is stored as 15.0;
     * returns 0 while no duration has been collected for the current ad.
     */
    public float getDuration() {
        synchronized (this) {
            Object adDurationObject = mMetadata.getValue("adDuration");
            return adDurationObject == null ? 0 : (Float) adDurationObject;
        }
    }

    /**
     * Once zeroed, any later callback still forwards to native but with address 0.
     */
    public void resetPointerToAdProviderGMAAndroid() {
        synchronized (this) {
            Logging.logBreadcrumb(LOG_TAG, "reset address");
            mAdProviderAddress = 0;
        }
    }

    /**
     * customParams is read as alternating key/value entries, and gmaFtCreativeType must be
     * non-null because isEmpty is called on it.
     */
    public void load(long address, final String adUnitId, final String[] customParams, final boolean adsPersonalized, final boolean unityAdsPersonalized, final String gmaFtCreativeType) {
        synchronized (this) {
            mAdProviderAddress = address;
            mPlayCompleted = false;
        }
        // A fresh empty set lets the first metadata change for the new ad pass the emptiness check
        // in onMetadataReceived.
        mMetadata = new AdProviderNameValuePairs();
        final AdProviderGMAAndroidV19 instance = this;

        // The reflective Unity lookup runs on its own thread; the ad request itself is posted
        // afterwards through AdRunnable.postOnMainThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //If Unity is present, pass the personalized ads consent to its player metadata.
                    //We use reflection to accomplish this.
                    Class<?> metaClass = Class.forName("com.unity3d.ads.metadata.MetaData");
                    // If the Unity class, one of these members, or an invocation fails, the
                    // exception is caught below and only logged, so the ad request still goes
                    // ahead without Unity consent.
                    Method set = metaClass.getMethod("set", String.class, Object.class);
                    Method commit = metaClass.getMethod("commit");
                    Constructor<?> constructor = metaClass.getDeclaredConstructor(Context.class);
                    Object meta = constructor.newInstance(mActivity);
                    // The consent flag is written as a boolean under "privacy.consent", and commit
                    // is called only after the value is set.
                    if (unityAdsPersonalized) {
                        set.invoke(meta, "privacy.consent", true);
                    } else {
                        set.invoke(meta, "privacy.consent", false);
                    }
                    Log.d(LOG_TAG, "AdProviderGMAAndroid:unity ads personalized status : " + unityAdsPersonalized);
                    commit.invoke(meta);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "AdProviderGMAAndroid:Unity is not enabled : " + e);
                }

                new AdRunnable(LOG_TAG) {
                    public void wrappedCode() {
                        Logging.logBreadcrumb(LOG_TAG, "no mRewardedAd, creating now");
                        // A new RewardedAd is made on every load, dropping any earlier one, and
                        // this instance is registered so metadata changes reach
                        // onMetadataReceived.
                        mRewardedAd = new RewardedAd(mActivity, adUnitId);
                        mRewardedAd.setOnAdMetadataChangedListener(instance);
                        // Create ad request.

                        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
                        Bundle extras = new Bundle();

                        // Non-personalized requests carry "npa" = "1" in the AdMob network extras.
                        if (!adsPersonalized) {
                            extras.putString("npa", "1");
                        } else {
                            //adsPersonalized is true
                            //We need to remove older setting that might be lingering
                            if (mActivity != null) {
                                // getPreferences opens the activity's own private preferences, and
                                // apply writes the removal without blocking this thread.
                                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("gad_rdp");
                                editor.apply();
                            }
                        }

                        // Forced creative type marks the request as a test request
                        if (!gmaFtCreativeType.isEmpty()) {
                            extras.putString("ft_ctype", gmaFtCreativeType);
                            extras.putString("is_test_request", "true");
                        }

                        // Extras are attached only when some key was set, so a personalized,
                        // non-test request sends no AdMob extras bundle.
                        if (!extras.isEmpty())
                            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

                        if(customParams.length > 0) {
                            Logging.logBreadcrumb("google", "add custom targeting ");
                            // Steps two entries at a time and stops when no value follows a key,
                            // so with {"a","1","b"} only a=1 is added and "b" is ignored.
                            for(int i=0; (i+1) < customParams.length; i+=2)
                            {
                                // A value starting with '|' becomes a list: "|x|y" drops the first
                                // bar and splits to ["x","y"]; an empty value or any other value
                                // is sent as a single string.
                                if (customParams[i + 1].length() > 0 && customParams[i + 1].charAt(0) == '|') {
                                    adRequestBuilder.addCustomTargeting(customParams[i], Arrays.asList(customParams[i + 1].substring(1).split("\\|")));
                                } else {
                                    adRequestBuilder.addCustomTargeting(customParams[i], customParams[i + 1]);
                                }
                            }
                        }

                        PublisherAdRequest adRequest = adRequestBuilder.build();

                        Logging.logBreadcrumb("External", "GMA RV - loadAd");
                        // Load results come back through this callback, which forwards them to
                        // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
                        mRewardedAd.loadAd(adRequest, new RewardedAdLoadCallback() {
                            @Override
                            public void onRewardedAdLoaded() {
                                Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdLoaded");
                                instance.onRewardedVideoAdLoaded();
                            }

                            @Override
                            public void onRewardedAdFailedToLoad(int errorCode) {
                                Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdFailedToLoad | Error code:" + errorCode);
                                instance.onRewardedVideoAdFailedToLoad(errorCode);
                            }
                        });
                    }
                }.postOnMainThread();
            }
        }).start();
    }

    public void show() {
        final AdProviderGMAAndroidV19 instance = this;
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                // When no ad is loaded, show does nothing and no native callback fires.
                if (mRewardedAd != null && mRewardedAd.isLoaded()) {
                    RewardedAdCallback callBack = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdOpened");
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdClosed");
                            // Closing reports through onRewardedVideoAdClosed, which passes the
                            // completed flag set earlier by a reward.
                            instance.onRewardedVideoAdClosed();
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            Log.d(LOG_TAG, "AdProviderGMAAndroid:onUserEarnedReward");
                            // Reward arrives before close, so onRewardedVideoCompleted sets
                            // mPlayCompleted in time for the close report.
                            instance.onRewardedVideoCompleted();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // A failed show is only logged; the native side receives no callback
                            // for it.
                            Log.d(LOG_TAG, "AdProviderGMAAndroid:onRewardedAdFailedToShow");
                        }
                    };

                    Logging.logBreadcrumb("Internal", "GMA RV - show");
                    mRewardedAd.show(mActivity, callBack);
                }
            }
        }.postOnMainThread();
    }

    /**
     * Builds a new name/value set from the response info, if any, and reports it with onAdLoaded;
     * any Throwable here is turned into onError with the fixed code 8888.
     */
    public void onRewardedVideoAdLoaded() {
        Logging.logBreadcrumb(LOG_TAG, "onRewardedVideoAdLoaded");
        try {
            synchronized (this) {
                ResponseInfo response = mRewardedAd.getResponseInfo();

                AdProviderNameValuePairs metaData = new AdProviderNameValuePairs();

                if (response != null) {
                    Logging.logDebug("Internal", "GMA RV - onAdLoaded - " + response.getResponseId()+ " - " +response.getMediationAdapterClassName());
                    Logging.logBreadcrumb("Internal", "GMA RV - onAdLoaded - " + response.getResponseId()+ " - " +response.getMediationAdapterClassName());

                    addResponseInfo(response, metaData);
                }

                onAdLoaded(mAdProviderAddress, metaData);
            }
        } catch (Throwable ex) {
            Logging.logError(LOG_TAG, "error in onRewardedVideoAdLoaded");
            Logging.logBreadcrumb("Internal", "GMA RV - onError");
            onError(mAdProviderAddress, 8888, "error loading video");
        }
    }

    /**
     * Maps the SDK's AdRequest error codes to messages; any other code, such as 42, yields
     * "Unknown Android error (42)".
     */
    private static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "Internal error. Something happened internally; for instance, an invalid response was received from the ad server.";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "Invalid request. The ad request was invalid; for instance, the ad unit ID was incorrect.";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "Network error. The ad request was unsuccessful due to network connectivity.";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "No fill. The ad request was successful, but no ad was returned due to lack of ad inventory.";
            default:
                return "Unknown Android error (" + errorCode + ")";
        }
    }

    /**
     * The mapped message is sent with the original code, and the ad reference is dropped even when
     * the native call throws, because the assignment sits outside the try.
     */
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        try {
            synchronized (this) {
                String message = errorCodeToString(errorCode);
                Logging.logBreadcrumb("Internal", "GMA RV - onError");
                onError(mAdProviderAddress, errorCode, message);
            }
        } catch (Throwable ex) {
            Logging.logBreadcrumb(LOG_TAG, "failed to load failed: " + ex.getMessage());
        }
        mRewardedAd = null;
    }

    /**
     * Marks the play as completed, notifies native, then drops the ad reference; the flag stays
     * set so the later close report can pass true.
     */
    public void onRewardedVideoCompleted() {
        try {
            synchronized (this) {
                mPlayCompleted = true;
                Logging.logBreadcrumb("Internal", "GMA RV - onPlayCompleted");
                onPlayCompleted(mAdProviderAddress);
            }
        } catch (Throwable ex) {
            Logging.logBreadcrumb(LOG_TAG, "play completed failed: " + ex.getMessage());
        }
        mRewardedAd = null;
    }

    public void onRewardedVideoAdClosed() {
        try {
            synchronized (this) {
                Logging.logBreadcrumb("Internal", "GMA RV - onClosed");
                // The completed flag is reported first and only then reset, so the next ad starts
                // unrewarded.
                onClosed(mAdProviderAddress, mPlayCompleted);
                mPlayCompleted = false;
            }
        } catch (Throwable ex) {
            Logging.logBreadcrumb(LOG_TAG, "video ad closed failed: " + ex.getMessage());
        }
    }

    /**
     * Metadata is reported once per load: after a non-empty collection, later change notices
     * return early, but if nothing was collected a later notice tries again; any Throwable is
     * reported as onError with code 9999.
     */
    private void onMetadataReceived() {
        Logging.logBreadcrumb(LOG_TAG, "onMetadataReceived");

        try {
            synchronized (this) {
                if (!mMetadata.isEmpty()) {
                    // Return immediately if we've already received some metadata.
                    return;
                }

                // Each bundle key is copied under its own name/value key, and only non-empty
                // strings are kept.
                Bundle metadata = mRewardedAd.getAdMetadata();
                addMetadataAsStringIfValueIsValid(metadata, "adId", "AdId");
                addMetadataAsStringIfValueIsValid(metadata, "adCreativeName", "AdTitle");
                addMetadataAsStringIfValueIsValid(metadata, "dealId", "DealId");
                addMetadataAsStringIfValueIsValid(metadata, "adTagUrid", "adtagurid");
                addDurationToMetadata(metadata);
                addMetadataAsStringIfValueIsValid(metadata, "vastAdSystem", "AdSystem");
                addMetadataAsStringIfValueIsValid(metadata, "vastCreativeId", "CreativeId");
                addMetadataAsStringIfValueIsValid(metadata, "mainAssetURL", "MediaUrl");
                addMetadataWrappersIfPresent(metadata);

                // Response info is added to the same set, so the native side gets bundle metadata
                // and response details in a single report.
                ResponseInfo response = mRewardedAd.getResponseInfo();
                if (response != null) {
                    addResponseInfo(response, mMetadata);
                }

                Logging.logBreadcrumb("Internal", "GMA RV - onAdMetaReceived");

                onAdMetaReceived(mAdProviderAddress, mMetadata);
            }
        } catch (Throwable ex) {
            Logging.logError(LOG_TAG, "error in onMetadataReceived");
            Logging.logBreadcrumb("Internal", "GMA RV - onError");
            onError(mAdProviderAddress, 9999, "error receiving metadata");
        }
    }

    /**
     * Copies a string from the bundle under a new name; a missing or empty string is skipped.
     */
    private void addMetadataAsStringIfValueIsValid(Bundle metadata, String nameValuePairKey, String bundleKey) {
        String value = metadata.getString(bundleKey);
        if (value != null && value.length() >= 1) {
            mMetadata.add(nameValuePairKey, value);
        }
    }

    /**
     * Example: wrappers with AdId "a" and "b", and an AdSystem "s" only on the first, give
     * wrapperAdIds "a,b" and wrapperAdSystems "s". Both keys are added for any non-empty array,
     * even as empty strings, and entries that are not Bundles are logged and skipped.
     */
    private void addMetadataWrappersIfPresent(Bundle metadata) {
        // For wrapped-ads: collect the ad ids and ad systems of the wrappers as comma-separated lists.
        Parcelable[] wrapperBundles = metadata.getParcelableArray("Wrappers");
        if (wrapperBundles != null && wrapperBundles.length >= 1) {
            StringBuilder wrapperAdIds = new StringBuilder();
            StringBuilder wrapperAdSystems = new StringBuilder();
            for (Parcelable parcelable : wrapperBundles) {
                Bundle wrapperBundle = parcelable instanceof Bundle ? (Bundle) parcelable : null;
                if (wrapperBundle == null) {
                    Logging.logWarning(LOG_TAG, "Metadata wrapper is not of type Bundle");
                } else {
                    String wrapperAdId = wrapperBundle.getString("AdId");
                    if (wrapperAdId != null && wrapperAdId.length() > 0) {
                        wrapperAdIds.append(wrapperAdId).append(",");
                    }

                    String wrapperAdSystem = wrapperBundle.getString("AdSystem");
                    if (wrapperAdSystem != null && wrapperAdSystem.length() > 0) {
                        wrapperAdSystems.append(wrapperAdSystem).append(",");
                    }
                }
            }
            // Remove the trailing , in the StringBuilder:
            if (wrapperAdIds.length() > 0) {
                // Each appended value ends with a comma, so removing the last character leaves
                // commas only between values.
                wrapperAdIds.setLength(wrapperAdIds.length() - 1);
            }
            if (wrapperAdSystems.length() > 0) {
                wrapperAdSystems.setLength(wrapperAdSystems.length() - 1);
            }
            mMetadata.add("wrapperAdIds", wrapperAdIds.toString());
            mMetadata.add("wrapperAdSystems", wrapperAdSystems.toString());
        }
    }

    private void addDurationToMetadata(Bundle metadata) {
        // Bundle.getInt returns 0 for a missing key, so an absent duration is stored as 0.0.
        Integer durationInMilliseconds = metadata.getInt("CreativeDurationMs");
        if (durationInMilliseconds == null) {
            return;
        }

        // Milliseconds become float seconds, e.g. 30500 becomes 30.5.
        mMetadata.add("adDuration", new Float(durationInMilliseconds / 1000.0));
    }

    /**
     * Adds the adapter class name and response id when they are non-null. When the Unity adapter
     * served the ad, every adapter response whose credentials hold a non-empty zoneId adds it as
     * adMediationPlacement.
     */
    private void addResponseInfo(ResponseInfo response, AdProviderNameValuePairs metaData) {
        String adNetwork = response.getMediationAdapterClassName();
        if (adNetwork != null) {
            metaData.add("adNetworkClassName", adNetwork);
        }

        String responseId = response.getResponseId();
        if (responseId != null) {
            metaData.add("adResponseId", responseId);
        }

        if ("com.google.ads.mediation.unity.UnityAdapter".equals(adNetwork)) {
            List<AdapterResponseInfo> adapterResponses = response.getAdapterResponses();
            if(adapterResponses != null) {
                for(AdapterResponseInfo adapterResponse : adapterResponses) {
                    Bundle credentials = adapterResponse.getCredentials();
                    if(credentials != null) {
                        String zoneId = credentials.getString("zoneId");
                        if(zoneId != null && zoneId.length() > 0){
                            metaData.add("adMediationPlacement", zoneId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAdMetadataChanged() {
        // The SDK listener entry point; all work happens in onMetadataReceived.
        Log.d(LOG_TAG, "AdProviderGMAAndroid:onAdMetadataChanged");
        onMetadataReceived();
    }

    /**
     * Native callbacks; each receives the stored address so the native side can locate its
     * provider, which is 0 after a reset.
     */
    static public native void onAdLoaded(long addr, AdProviderNameValuePairs metaData);
    static public native void onAdMetaReceived(long addr, AdProviderNameValuePairs metaData);
    static public native void onPlayCompleted(long addr);
    static public native void onClosed(long addr, boolean completed);
    static public native void onError(long addr, int code, String message);
}
