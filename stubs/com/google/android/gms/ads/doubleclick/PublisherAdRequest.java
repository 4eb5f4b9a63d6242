/*
 * Stand-in for the Google Mobile Ads SDK's PublisherAdRequest: network extras per adapter class
 * and custom targeting, a single value or a list per key.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only network extras and custom targeting are kept; this stub has no way to set the SDK builder's
 * other options, such as keywords or test devices.
 */
public class PublisherAdRequest {
    private final Map<Class<?>, Bundle> mNetworkExtras;
    private final Bundle mCustomTargeting;

    private PublisherAdRequest(Builder builder) {
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
        mCustomTargeting = new Bundle(builder.mCustomTargeting);
    }

    public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public Bundle getCustomTargeting() {
        return mCustomTargeting;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();
        private final Bundle mCustomTargeting = new Bundle();

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras) {
            mNetworkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            mCustomTargeting.putStringArrayList(key, new ArrayList<>(values));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
