/*
 * Drives one Google publisher medium-rectangle banner for native code, which is identified by a
 * long address. onEnterLoading stores the address and posts a main-thread task that builds the
 * request and the view and hands the view to the view controller. The ad SDK then reports back
 * through GoogleMediaViewAdListenerV19 into onAdLoaded, onAdFailedToLoad and onAdClicked. These
 * move a small BannerState machine and forward results to the static native methods, each call
 * holding this object's lock so that resetPointerToAdProviderAddress can clear the address between
 * calls. The view controller exists only after onEnterLoading's task has run, so updateDimensions,
 * onPopupClosed and onEnterShowCompleted depend on that order.
 */
package com.king.googlemv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.king.amp.AdRunnable;
import com.king.amp.Logging;
import com.king.gma.GMAInitializeHelper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class AdProviderGoogleMediaViewV19 {

    private final String LOG_TAG;
    /**
     * Ad size in pixels: written inside onAdLoaded's posted task, read outside it, and reset to 0
     * on each new load and on each failure.
     */
    private final AtomicInteger mAdWidth = new AtomicInteger();
    private final AtomicInteger mAdHeight = new AtomicInteger();
    private AdProviderGoogleMediaViewControllerV19 mViewController;
    private Activity mActivity;
    private static final String TestPlacementAdId = "/6499/example/APIDemo/AdSizes";
    private PublisherAdView mAdView;
    private BannerState mBannerState = BannerState.BANNER_STATE_DEFAULT;
    /**
     * Handle passed back to every native callback; after resetPointerToAdProviderAddress,
     * callbacks pass 0.
     */
    private long mAdProviderAddress;

    public AdProviderGoogleMediaViewV19(String providerName, Activity activity) {
        LOG_TAG = "ads_provider_" + providerName;
        mActivity = activity;

        GMAInitializeHelper.initialize(activity.getApplicationContext());
    }

    public void resetPointerToAdProviderAddress() {
        synchronized (this) {
            mAdProviderAddress = 0;
        }
    }

    /**
     * Only DISPLAYING lets a click through, and COMPLETED blocks a second onShowCompleted. LOADED
     * and CLICKED are recorded but never checked.
     */
    private enum BannerState {
        BANNER_STATE_DEFAULT, BANNER_STATE_LOADING, BANNER_STATE_LOADED, BANNER_STATE_DISPLAYING, BANNER_STATE_CLICKED, BANNER_STATE_COMPLETED,
    }

    public void onEnterLoading(long address, String placement_id, boolean is_coppa, String[] custom_targeting, boolean is_ads_personalized, String mock_ft_creative_type) {
        this.mAdProviderAddress = address;
        mBannerState = BannerState.BANNER_STATE_LOADING;

        final AdProviderGoogleMediaViewV19 provider = this;
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                if (mViewController == null) {
                    mViewController = new AdProviderGoogleMediaViewControllerV19(provider, mActivity);
                }
                // Destroys any previous ad view before creating the next one, and refreshLayout
                // detaches it from the box, so the box holds at most one ad view.
                if (mAdView != null) {
                    mAdView.destroy();
                    mAdView = null;
                }
                mViewController.refreshLayout();
                mAdView = new PublisherAdView(mViewController.getContext());
                mAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                mAdView.setAdUnitId(placement_id);
                AdListener listener = new GoogleMediaViewAdListenerV19(provider);
                mAdView.setAdListener(listener);
                // Clears the previous ad's size until onAdLoaded measures the new one.
                mAdWidth.set(0);
                mAdHeight.set(0);

                try {
                    PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

                    Bundle networkExtras = new Bundle();

					if (is_ads_personalized) {
						// Clear cached consent (if present)
						if (null != mActivity) {
							SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.remove("gad_rdp");
							editor.apply();
						}
					} else {
						// Set consent to "no personalization"
						networkExtras.putString("npa", "1");
					}

                    // If mock the FT creative type
                    if (!mock_ft_creative_type.isEmpty()) {
                        networkExtras.putString("ft_ctype", mock_ft_creative_type);
                        networkExtras.putString("is_test_request", "true");
                    }

                    // The extras bundle is attached only when the consent or mock branches added a
                    // key.
                    if (!networkExtras.isEmpty()) {
                        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
                    }

                    // Entries come as key/value pairs. A value starting with '|' becomes a list:
                    // for example, "genre", "|puzzle|match3" adds genre with the list [puzzle,
                    // match3].
                    if (custom_targeting.length > 0) {
                        Logging.logBreadcrumb("google", "add custom targeting ");
                        // Steps through two entries at a time; with an odd length, the last key
                        // has no value and is skipped.
                        for (int i = 0; i + 1 < custom_targeting.length; i = i + 2) {
                            // The length check keeps an empty value away from charAt; an empty
                            // value is added as a single value.
                            if (custom_targeting[i + 1].length() > 0 && custom_targeting[i + 1].charAt(0) == '|') {
                                adRequestBuilder.addCustomTargeting(custom_targeting[i], Arrays.asList(custom_targeting[i + 1].substring(1).split("\\|")));
                            } else {
                                adRequestBuilder.addCustomTargeting(custom_targeting[i], custom_targeting[i + 1]);
                            }
                        }
                    }
                    PublisherAdRequest adRequest = adRequestBuilder.build();
                    mAdView.loadAd(adRequest);
                    // Registered right away; the box stays hidden until updateDimensions has
                    // supplied a rectangle, now or earlier.
                    mViewController.registerView(mAdView);

                } catch (Exception e ) {
                    // Reports to native code and then rethrows the exception to AdRunnable.
                    AdProviderGoogleMediaViewV19.this.onError(5006, "loadAd threw exception");
                    throw e;
                }

            }
        }.postOnMainThread();

    }

    public void onEnterAboutToShow() {
        mBannerState = BannerState.BANNER_STATE_DISPLAYING;
    }

    public void onPopupClosed() {
        // Notifies native code at once (at most once per load), while the hide is posted to the
        // main thread.
        ShowCompleted();
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                mViewController.hideViews();
            }
        }.postOnMainThread();
    }

    public void onEnterShowCompleted() {
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                // Detaches the view through the controller and then destroys it.
                mViewController.showCompleted();
                if (mAdView != null) {
                    mAdView.destroy();
                    mAdView = null;
                }
            }
        }.postOnMainThread();
    }

    public void updateDimensions(int[] screenSize, float[] imageCoords) {
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                mViewController.updateDimensions(screenSize, imageCoords);
            }
        }.postOnMainThread();
    }

    public void onAdLoaded() {
        mBannerState = BannerState.BANNER_STATE_LOADED;
        new AdRunnable(LOG_TAG) {
            public void wrappedCode() {
                // Skips measuring when the view was destroyed, its size is unknown or there is no
                // controller, which leaves the stored values unchanged.
                if (null != mAdView && null != mAdView.getAdSize() && null != mViewController) {
                    mAdWidth.set(mAdView.getAdSize().getWidthInPixels(mViewController.getContext()));
                    mAdHeight.set(mAdView.getAdSize().getHeightInPixels(mViewController.getContext()));
                }
            }
        }.postOnMainThread();
        try {
            synchronized (this) {
                // Reports whatever mAdWidth and mAdHeight hold when this line runs, then a success
                // with empty strings in every descriptor field.
                onSizeUpdated(mAdProviderAddress, mAdWidth.get(), mAdHeight.get());
                onRequestSuccess(mAdProviderAddress, "", "", "", "", "", "", "");
            }
        } catch (Exception e) {
            Logging.logException(LOG_TAG + " exception in onAdLoaded ", e);
        }
    }

    public void onAdClicked() {
        // Clicks count only while the ad is displaying. The state then goes to CLICKED, and
        // ShowCompleted sets COMPLETED, so later click callbacks from the same interaction are
        // ignored.
        if(mBannerState != BannerState.BANNER_STATE_DISPLAYING){
            return;
        }
        mBannerState = BannerState.BANNER_STATE_CLICKED;
        try {
            synchronized (this) {
                onNativeAdClicked(mAdProviderAddress);
            }
        } catch (Exception e) {
            Logging.logException(LOG_TAG + " exception in onAdClicked ", e);
        }
        ShowCompleted();
    }

    public void onAdFailedToLoad(int errorCode) {
        // A failed load leaves no stale size for the next report.
        mAdWidth.set(0);
        mAdHeight.set(0);
        try {
            onError(errorCode, errorCodeToString(errorCode));
        } catch (Exception e) {
            Logging.logException(LOG_TAG + " exception in onAdFailedToLoad ", e);
        }
    }

    /**
     * Used for SDK load errors, for the 5006 failures raised here and in the controller, and wraps
     * the native overload with the current address under the lock.
     */
    public void onError(int errorCode, String message) {
        synchronized (this) {
            onError(mAdProviderAddress, errorCode, message);
        }
    }

    /* public native methods */
    public static native void onRequestSuccess(long address, String adtype, String adSessionManagerProvider, String adService, String tagId, String tagParams, String creativeTypeId, String ft_urls);

    public static native void onSizeUpdated(long address, float width, float height);

    public static native void onError(long address, int errorCode, String message);

    public static native void onNativeAdClicked(long address);

    public static native void onShowCompleted(long address);

    /* end of public native methods */
    private void ShowCompleted() {
        // Sends onShowCompleted once, until onEnterLoading starts a new cycle; both onAdClicked
        // and onPopupClosed can reach this method.
        if(mBannerState != BannerState.BANNER_STATE_COMPLETED) {
            mBannerState = BannerState.BANNER_STATE_COMPLETED;
            synchronized (this) {
                onShowCompleted(mAdProviderAddress);
            }
        }
    }

    /**
     * Maps the SDK's load error codes to messages; any other code gives "Unknown error".
     */
    private static String errorCodeToString(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "internal error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "network error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "no fill";
            default:
                return "Unknown error";
        }
    }
}
