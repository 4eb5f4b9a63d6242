/*
 * Stand-in for the Google Mobile Ads SDK's ResponseInfo: which adapter served an ad, and the
 * response's id.
 */
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final String mAdapterClassName;
    private final String mResponseId;
    private final List<AdapterResponseInfo> mAdapterResponses;

    public ResponseInfo(String adapterClassName, String responseId, List<AdapterResponseInfo> adapterResponses) {
        mAdapterClassName = adapterClassName;
        mResponseId = responseId;
        mAdapterResponses = adapterResponses;
    }

    public String getMediationAdapterClassName() {
        return mAdapterClassName;
    }

    public String getResponseId() {
        return mResponseId;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return mAdapterResponses;
    }
}
