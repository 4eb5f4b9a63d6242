/*
 * Records every native callback of the app's Java classes as text in one shared list, so tests and
 * the example start can compare or print the order in which the Java side called into the engine.
 * Each nested class shadows one class in com.king and matches its native methods by signature.
 * Static natives get static shadows, and instance natives get instance shadows. Every shadow
 * funnels into record, which turns the arguments into a single string. Tests clear calls before a
 * run, since the list is static and outlives each test.
 */
package com.king;

import com.king.adscmp.AdsOnetrust;
import com.king.amp.AdProviderNameValuePairs;
import com.king.amp.ThreadContainer;
import com.king.gma.interstitial.DefaultGMAInterstitialCallbacks;
import com.king.googlemv.AdProviderGoogleMediaViewV19;
import com.king.googlerv.AdProviderGMAAndroidV19;
import com.king.kakao.KakaoLib;
import com.king.libsocial.FacebookLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the native engine's side of the `native` callbacks: Robolectric cannot bind them, so
 * these shadows (used with instrumentedPackages = "com.king") record each call as
 * "method(arg, ...)".
 */
public class Natives {
    /**
     * Synchronized because callbacks can arrive from other threads while the test thread reads the
     * list, as in the OneTrust timeout test, which sleeps while a timer records.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String method, Object... args) {
        // deepToString gives "[a, b]" with nested arrays and lists spelled out, and the substring
        // drops the outer brackets: record("onError", 5L, 3, "x") yields "onError(5, 3, x)", and
        // no arguments yield "logoutOnComplete()". Null arguments print as null.
        String text = Arrays.deepToString(args);
        calls.add(method + "(" + text.substring(1, text.length() - 1) + ")");
    }

    @Implements(ThreadContainer.class)
    public static class ThreadContainerNatives {
        /**
         * Static, like the native execute it replaces; the container address and chain id are
         * recorded as given.
         */
        @Implementation
        protected static void execute(long containerAddr, String chainId) {
            record("execute", containerAddr, chainId);
        }
    }

    @Implements(KakaoLib.class)
    public static class KakaoNatives {
        @Implementation
        protected void loginOnComplete(String accessToken, KakaoLib.KakaoUser localUser, ArrayList<KakaoLib.KakaoUser> friends) {
            // Friends are reduced to their nicknames, with " (not in app)" added when isAppFriend
            // is false: an app friend A and another friend B record as [A, B (not in app)].
            List<String> names = new ArrayList<>();
            for (KakaoLib.KakaoUser friend : friends) {
                names.add(friend.nickname + (friend.isAppFriend ? "" : " (not in app)"));
            }
            // Only whether a token arrived is recorded, so the output holds true or false and
            // never the token itself.
            record("loginOnComplete", accessToken != null, localUser.nickname, names);
        }

        @Implementation
        protected void loginOnError(int kakaoStatus) {
            record("loginOnError", kakaoStatus);
        }

        @Implementation
        protected void logoutOnComplete() {
            record("logoutOnComplete");
        }

        @Implementation
        protected void logoutOnError(int kakaoStatus) {
            record("logoutOnError", kakaoStatus);
        }

        @Implementation
        protected void unregisterOnComplete() {
            record("unregisterOnComplete");
        }

        @Implementation
        protected void unregisterOnError(int kakaoStatus) {
            record("unregisterOnError", kakaoStatus);
        }

        @Implementation
        protected void sendMessageOnComplete() {
            record("sendMessageOnComplete");
        }

        @Implementation
        protected void sendMessageOnError(int kakaoStatus) {
            record("sendMessageOnError", kakaoStatus);
        }
    }

    @Implements(FacebookLib.class)
    public static class FacebookNatives {
        @Implementation
        protected void signInOnComplete(long id, String name, String firstName, String lastName, String link, String username) {
            // All six profile fields are kept in order; the id prints as a plain number.
            record("signInOnComplete", id, name, firstName, lastName, link, username);
        }

        @Implementation
        protected void signInOnError(String message) {
            record("signInOnError", message);
        }

        @Implementation
        protected void signInOnCancel() {
            record("signInOnCancel");
        }

        @Implementation
        protected void sendRequestOnComplete(int dialogId, String friendIds) {
            record("sendRequestOnComplete", dialogId, friendIds);
        }

        @Implementation
        protected void sendRequestOnFacebookError(int dialogId, int errorCode, String errorType) {
            record("sendRequestOnFacebookError", dialogId, errorCode, errorType);
        }

        @Implementation
        protected void sendRequestOnCancel(int dialogId) {
            record("sendRequestOnCancel", dialogId);
        }
    }

    @Implements(AdsOnetrust.class)
    public static class OnetrustNatives {
        /**
         * These shadows are static because the AdsOnetrust callbacks are; wAddr is the address
         * passed with the request, e.g. 2 for the download started by LoadOnetrustData(2) in the
         * consent tests.
         */
        @Implementation
        protected static void onOneTrustDownloadCompleted(long wAddr, int downloadCompleteStatus, String msg) {
            record("onOneTrustDownloadCompleted", wAddr, downloadCompleteStatus, msg);
        }

        @Implementation
        protected static void onPrefetchRetry(long wAddr) {
            record("onPrefetchRetry", wAddr);
        }

        @Implementation
        protected static void onConsentDialogClosed(long wAddr, int bannerOrPreference, int resultCode, String msg) {
            // bannerOrPreference is 2 for the banner and 1 for the preference center, as
            // OneTrustWrapperActivity sets it; resultCode -1 is RESULT_OK and 0 is
            // RESULT_CANCELED.
            record("onConsentDialogClosed", wAddr, bannerOrPreference, resultCode, msg);
        }

        @Implementation
        protected static void onConsentInitDone(long wAddr) {
            record("onConsentInitDone", wAddr);
        }
    }

    /**
     * Instance shadow: DefaultGMAInterstitialCallbacks declares its natives as instance methods.
     */
    @Implements(DefaultGMAInterstitialCallbacks.class)
    public static class InterstitialNatives {
        @Implementation
        protected void onErrorCb(long adProviderAddress, int code, String message) {
            record("onErrorCb", adProviderAddress, code, message);
        }

        @Implementation
        protected void onShowErrorCb(long adProviderAddress, int code, String message) {
            record("onShowErrorCb", adProviderAddress, code, message);
        }

        @Implementation
        protected void onClosedCb(long adProviderAddress, boolean playerEarnedReward) {
            record("onClosedCb", adProviderAddress, playerEarnedReward);
        }

        @Implementation
        protected void onAdMetaReceivedCb(long adProviderAddress, AdProviderNameValuePairs metaData) {
            // Only adNetworkClassName and AdTitle are pulled from the pairs; a name that was never
            // added gives null, which prints as null.
            record("onAdMetaReceivedCb", adProviderAddress, metaData.getValue("adNetworkClassName"), metaData.getValue("AdTitle"));
        }

        @Implementation
        protected void onAdLoadedCb(long adProviderAddress, AdProviderNameValuePairs metaData) {
            record("onAdLoadedCb", adProviderAddress, metaData.getValue("adNetworkClassName"), metaData.getValue("AdTitle"));
        }

        @Implementation
        protected void onPlayCompletedCb(long adProviderAddress) {
            record("onPlayCompletedCb", adProviderAddress);
        }
    }

    @Implements(AdProviderGMAAndroidV19.class)
    public static class RewardedVideoNatives {
        @Implementation
        protected static void onAdLoaded(long addr, AdProviderNameValuePairs metaData) {
            // Same lookup rule: a missing adNetworkClassName records as null.
            record("onAdLoaded", addr, metaData.getValue("adNetworkClassName"));
        }

        @Implementation
        protected static void onAdMetaReceived(long addr, AdProviderNameValuePairs metaData) {
            // Three names from the video's metadata; any that the provider did not add print as
            // null.
            record("onAdMetaReceived", addr, metaData.getValue("adId"), metaData.getValue("adDuration"), metaData.getValue("wrapperAdIds"));
        }

        @Implementation
        protected static void onPlayCompleted(long addr) {
            record("onPlayCompleted", addr);
        }

        @Implementation
        protected static void onClosed(long addr, boolean completed) {
            record("onClosed", addr, completed);
        }

        @Implementation
        protected static void onError(long addr, int code, String message) {
            record("onError", addr, code, message);
        }
    }

    @Implements(AdProviderGoogleMediaViewV19.class)
    public static class MediaViewNatives {
        @Implementation
        protected static void onRequestSuccess(long address, String adtype, String adSessionManagerProvider, String adService, String tagId, String tagParams, String creativeTypeId, String ft_urls) {
            // Only the address is recorded; the seven strings passed with it do not appear in the
            // list.
            record("onRequestSuccess", address);
        }

        @Implementation
        protected static void onSizeUpdated(long address, float width, float height) {
            // Floats print with a decimal part, e.g. 250.0 for a width of 250.
            record("onSizeUpdated", address, width, height);
        }

        @Implementation
        protected static void onError(long address, int errorCode, String message) {
            record("onError", address, errorCode, message);
        }

        @Implementation
        protected static void onNativeAdClicked(long address) {
            record("onNativeAdClicked", address);
        }

        @Implementation
        protected static void onShowCompleted(long address) {
            record("onShowCompleted", address);
        }
    }
}
