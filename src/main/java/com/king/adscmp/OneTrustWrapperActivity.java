/*
 * Shows the OneTrust banner (force_load false) or preference center (force_load true) that
 * AdsOnetrust asks for, and reports its close to AdsOnetrust.onDialogClosed with the dialog type:
 * 1 for the preference center, 2 for the banner. Back closes it as cancelled.
 */
package com.king.adscmp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.onetrust.otpublisherssdk.OTPublishersSDK;

public class OneTrustWrapperActivity extends Activity {
    private int dialogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean forceLoad = getIntent().getBooleanExtra("force_load", false);
        dialogType = forceLoad ? 1 : 2;
        Log.i(getIntent().getStringExtra("logtag"), "Showing consent dialog " + dialogType);
        setContentView(R.layout.onetrust_wrapper);
        FrameLayout container = findViewById(R.id.OT_view_container);
        OTPublishersSDK.OTUIListener listener = new OTPublishersSDK.OTUIListener() {
            @Override
            public void onClosed(Intent result) {
                close(RESULT_OK, result);
            }
        };
        OTPublishersSDK sdk = new OTPublishersSDK(this);
        if (forceLoad) {
            sdk.showPreferenceCenterUI(container, listener);
        } else {
            sdk.showBannerUI(container, listener);
        }
    }

    @Override
    public void onBackPressed() {
        close(RESULT_CANCELED, null);
    }

    private void close(int resultCode, Intent data) {
        AdsOnetrust.onDialogClosed(dialogType, resultCode, data);
        setResult(resultCode, data);
        finish();
        overridePendingTransition(0, 0);
    }
}
