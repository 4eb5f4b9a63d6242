/*
 * Stand-in for the OneTrust publishers SDK (a consent service, not rebuilt and not served by any
 * registry). All state is in the app's SharedPreferences, so every new instance sees it: init keeps
 * the domain URL and app id; a download runs on the main looper and succeeds only after init,
 * stamping LAST_DOWNLOADED_TIMESTAMP; the banner and preference center are plain views with Accept
 * All and Reject All buttons that store the user's choice (with the device's country as the place
 * of consent) and close. Consent status, for a group or an SDK id, is that choice: 1 given, 0
 * refused, -1 before any choice. The CCPA string is written by initializeCCPA and by each choice.
 */
package com.onetrust.otpublisherssdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class OTPublishersSDK {
    private static final String INTERNAL = "com.onetrust.otpublisherssdk.Internal.preference";

    public interface OneTrustDataDownloadListener {
        void onDownloadComplete(DownloadCompleteStatus status);
    }

    /** Told when the banner or preference center closes, with the choice made in it. */
    public interface OTUIListener {
        void onClosed(Intent result);
    }

    private final SharedPreferences internal;
    private final SharedPreferences shared;

    public OTPublishersSDK(Context context) {
        internal = context.getSharedPreferences(INTERNAL, Context.MODE_PRIVATE);
        shared = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void initializeOneTrustPublishersSDK(String domainUrl, String appId) {
        internal.edit().putString("DOMAIN_URL", domainUrl).putString("APP_ID", appId).commit();
    }

    public void downloadOneTrustData(FrameLayout container, final OneTrustDataDownloadListener listener) {
        internal.edit().putBoolean("DOWNLOAD_IN_PROGRESS", true).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String appId = internal.getString("APP_ID", "");
                SharedPreferences.Editor editor = internal.edit().putBoolean("DOWNLOAD_IN_PROGRESS", false);
                DownloadCompleteStatus status;
                if (appId.isEmpty()) {
                    status = new DownloadCompleteStatus(0, "SDK is not initialized");
                } else {
                    editor.putLong("LAST_DOWNLOADED_TIMESTAMP", System.currentTimeMillis());
                    status = new DownloadCompleteStatus(1, "Data downloaded for " + appId);
                }
                editor.commit();
                listener.onDownloadComplete(status);
            }
        });
    }

    public boolean isOneTrustDataDownloadInProgress() {
        return internal.getBoolean("DOWNLOAD_IN_PROGRESS", false);
    }

    public int getConsentStatusForGroupId(String groupId) {
        return internal.getInt("CONSENT", -1);
    }

    public int getConsentStatusForSDKId(String sdkId) {
        return internal.getInt("CONSENT", -1);
    }

    /** 1 when data is downloaded and the user has made no choice yet. */
    public int shouldShowBanner() {
        return internal.contains("LAST_DOWNLOADED_TIMESTAMP") && !internal.contains("CONSENT") ? 1 : 0;
    }

    public boolean overrideDataSubjectIdentifier(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        return internal.edit().putString("DATA_SUBJECT_ID", identifier).commit();
    }

    /** Notice given, sale not opted out, until the user refuses. */
    public void initializeCCPA(String[] categoryIds, String languageCode, boolean promptConfirmation,
            boolean honorDoNotTrack) {
        internal.edit().putString("CCPA_CATEGORIES", String.join(",", categoryIds))
                .putString("CCPA_LANGUAGE", languageCode).commit();
        shared.edit().putString("IABUSPrivacy_String", internal.getInt("CONSENT", 1) == 0 ? "1YYN" : "1YNN").commit();
    }

    public void showBannerUI(FrameLayout container, OTUIListener listener) {
        show(container, "We use cookies", listener);
    }

    public void showPreferenceCenterUI(FrameLayout container, OTUIListener listener) {
        show(container, "Privacy preferences", listener);
    }

    private void show(FrameLayout container, String title, final OTUIListener listener) {
        Context context = container.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(title);
        view.addView(text);
        view.addView(button(context, "Accept All", 1, listener));
        view.addView(button(context, "Reject All", 0, listener));
        container.addView(view);
    }

    private Button button(Context context, String label, final int consent, final OTUIListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String country = Locale.getDefault().getCountry();
                internal.edit().putInt("CONSENT", consent).commit();
                SharedPreferences.Editor editor = shared.edit()
                        .putString("OTuserConsentGivenLocation", "{\"country\":\"" + country + "\",\"state\":\"\"}");
                if (internal.contains("CCPA_CATEGORIES")) {
                    editor.putString("IABUSPrivacy_String", consent == 1 ? "1YNN" : "1YYN");
                }
                editor.commit();
                listener.onClosed(new Intent().putExtra("consent", consent));
            }
        });
        return button;
    }
}
