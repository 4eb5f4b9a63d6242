/*
 * Stand-in for the Google Mobile Ads SDK's PublisherAdView, a banner view. loadAd asks AdServer and
 * reports to the AdListener on the main looper; a loaded view measures to its ad size, and a click
 * on it reports a click and an opened ad. destroy ends all reports.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class PublisherAdView extends View {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded = false;

    public PublisherAdView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (mLoaded && mAdListener != null) {
                    mAdListener.onAdClicked();
                    mAdListener.onAdOpened();
                }
            }
        });
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSize = adSizes[0];
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        final LoadAdError error = AdServer.request(mAdUnitId, request);
        AdServer.later(new Runnable() {
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                if (error != null) {
                    mAdListener.onAdFailedToLoad(error.getCode());
                    return;
                }
                mLoaded = true;
                requestLayout();
                mAdListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        mAdListener = null;
        mLoaded = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mLoaded) {
            setMeasuredDimension(mAdSize.getWidthInPixels(getContext()), mAdSize.getHeightInPixels(getContext()));
        } else {
            setMeasuredDimension(0, 0);
        }
    }
}
