/*
 * Stand-in for the ad server behind the Google Mobile Ads SDK (an ad service, not rebuilt); no
 * such class is in the SDK. Every non-empty ad unit fills with an AdMob ad unless noFill is set;
 * the served creative's metadata and reward are what a run or test puts here, and lastRequest is
 * the request that the last load sent.
 */
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;

public class AdServer {
    public static boolean noFill = false;
    public static Bundle creativeMetadata = new Bundle();
    public static String rewardType = "coins";
    public static int rewardAmount = 1;
    public static PublisherAdRequest lastRequest;
    private static int sServed = 0;

    public static void reset() {
        noFill = false;
        creativeMetadata = new Bundle();
        rewardType = "coins";
        rewardAmount = 1;
        lastRequest = null;
    }

    /** The error that a load of this unit gets, or null when an ad is served. */
    public static LoadAdError request(String unitId, PublisherAdRequest request) {
        lastRequest = request;
        if (unitId == null || unitId.isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is empty.");
        }
        if (noFill) {
            return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + unitId + ".");
        }
        return null;
    }

    public static ResponseInfo respond(String unitId) {
        sServed++;
        return new ResponseInfo(AdMobAdapter.class.getName(), unitId + "/" + sServed, new ArrayList<AdapterResponseInfo>());
    }

    public static RewardItem reward() {
        final String type = rewardType;
        final int amount = rewardAmount;
        return new RewardItem() {
            public String getType() {
                return type;
            }

            public int getAmount() {
                return amount;
            }
        };
    }

    public static void later(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
