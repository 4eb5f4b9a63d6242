/*
 * Connects native code to the OTPublishersSDK consent library: it initializes the library,
 * downloads its consent data, shows the banner or preference center, and reads stored consent
 * strings back from shared preferences. Native code passes a callback address into most entry
 * points. That address is kept in one static field, so each native callback goes to the most
 * recently supplied address. LoadOnetrustData starts a download and arms a timer,
 * onDownloadComplete rearms the timer, and each timer firing starts another download, so once
 * begun the load/timer cycle keeps repeating. The constructor must run before getInstance or any
 * download, because the download listener is the singleton.
 */
package com.king.adscmp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.util.Log;
import android.widget.FrameLayout;

import com.onetrust.otpublisherssdk.DownloadCompleteStatus;
import com.onetrust.otpublisherssdk.OTPublishersSDK;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Keep
public final class AdsOnetrust implements OTPublishersSDK.OneTrustDataDownloadListener {

  private static String LOG_TAG = "AdsOnetrust";
  /**
   * Wait before the first retry after a failed download, one minute; it grows by half after each
   * further failure.
   */
  public static final int RETRY_INTERVAL_IN_MILLISECONDS =
          1000 * 60;
  /**
   * First wait, 6,000 ms, for a download to finish before it is treated as timed out.
   */
  public static final int DOWNLOAD_TIMEOUT_IN_MILLISECONDS =
          1000 * 6;
  /**
   * Four hours (14,400,000 ms): how long data stays fresh after its stored download timestamp, and
   * also the cap on the failure retry interval.
   */
  public static final int EXPIRED_PERIOD_IN_MILLISECONDS =
          1000 * 60 * 60 * 4;

  /**
   * Current timeout wait; it grows by half on each unfinished download (6 s, 9 s, 13.5 s) and goes
   * back to 6 s on init and on each completed download.
   */
  private int timeoutRetryInterval;
  /**
   * Current wait after a failed or expired download; only InitOnetrustSDK sets it back to one
   * minute.
   */
  private int failureRetryInterval;

  /**
   * False from the start of each LoadOnetrustData until onDownloadComplete; the timer uses it to
   * tell a timeout from a scheduled refresh.
   */
  private boolean isLoadComplete;
  private boolean isLoadSuccess;
  /**
   * Makes sure the timeout callback is sent once per run of unfinished downloads; cleared on init
   * and on completion.
   */
  private boolean isLoadFailCallbackSent;


  private Activity mActivity;
  private FrameLayout mOTContainer;
  private Timer mTimer;

  /**
   * Static so the static onDialogClosed can reach it; it is 0 after construction and after
   * ResetCallbackAddress.
   */
  private static long mCallBackAddress;

  private static AdsOnetrust m_Instance;

  /**
   * Also registers this object as the singleton returned by getInstance, replacing any earlier
   * one.
   */
  public AdsOnetrust(String logTag, Activity activity) {
    LOG_TAG = logTag;
    mCallBackAddress = 0;
    this.isLoadSuccess = false;
    this.mActivity = activity;
    m_Instance = this;
  }

  /**
   * Throws rather than creating an instance, since construction needs an Activity.
   */
  public static synchronized AdsOnetrust getInstance() {
    if (m_Instance == null) {
      throw new ExceptionInInitializerError("Must construct AdsOnetrust first.");
    } else {
      return m_Instance;
    }
  }

  public void ResetCallbackAddress(){
    Log.i(LOG_TAG, "Resetting callback address.");
    mCallBackAddress = 0;
  }

  /**
   * Resets both retry intervals and the timeout flag, then creates and initializes the library on
   * the main thread. onConsentInitDone fires there after initialization returns, using the address
   * passed in here.
   */
  public void InitOnetrustSDK(long initCallBack, final String url, final String app_id) {
    Log.i(LOG_TAG, "InitOnetrustSDK url : " + url + " and app id : " + app_id);
    mCallBackAddress = initCallBack;
    this.isLoadFailCallbackSent = false;
    this.timeoutRetryInterval = DOWNLOAD_TIMEOUT_IN_MILLISECONDS;
    this.failureRetryInterval = RETRY_INTERVAL_IN_MILLISECONDS;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        OTPublishersSDK otSdk = new OTPublishersSDK(mActivity);
        otSdk.initializeOneTrustPublishersSDK(url, app_id);
        synchronized (this) {
          onConsentInitDone(initCallBack);
        }
      }
    });
  }
  /**
   * Marks the load incomplete, finds the container view, and posts the download to the main thread
   * with the singleton as listener.
   */
  public synchronized void LoadOnetrustData(long prefetchCallback) {
    Log.i(LOG_TAG, "Start to download OT data.");

    mCallBackAddress = prefetchCallback;
    this.isLoadComplete = false;
    mOTContainer = mActivity.findViewById(R.id.OT_view_container);

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        OTPublishersSDK oneTrustInitInstance = new OTPublishersSDK(mActivity);
        oneTrustInitInstance.downloadOneTrustData(mOTContainer,
                AdsOnetrust.getInstance());
      }
    });
    // Arms the timer before the download finishes; with isLoadComplete false this is the timeout,
    // not a refresh.
    ScheduleRefreshOrRetry();
  }

  @Override
  public void onDownloadComplete(DownloadCompleteStatus downloadCompleteStatus) {
    Log.i(LOG_TAG, "Download completed status. status  " + downloadCompleteStatus.getDownloadCompleteStatus()+ " msg = " + downloadCompleteStatus.getMessage());

    // Only status 1 counts as success. Any other value leaves isLoadSuccess false, which makes
    // ShowConsentBanner and ShowConsentPreferenceCenter refuse.
    isLoadComplete = true;
    isLoadSuccess = downloadCompleteStatus.getDownloadCompleteStatus() == 1;
    if (isLoadSuccess) {
      // Runs before the native callback so native code reads the corrected CCPA string.
      CorrectCCPAString();
    }
    synchronized (this) {
      onOneTrustDownloadCompleted(mCallBackAddress, downloadCompleteStatus
              .getDownloadCompleteStatus(), downloadCompleteStatus
                      .getMessage());
    }
    isLoadFailCallbackSent = false;
    timeoutRetryInterval = DOWNLOAD_TIMEOUT_IN_MILLISECONDS;
    // With isLoadComplete now true, this replaces the pending timeout timer with either a refresh
    // at expiry or a failure retry.
    ScheduleRefreshOrRetry();
  }

  /**
   * Milliseconds until the stored download timestamp is four hours old. With no stored timestamp
   * it returns the full four hours. For example, data downloaded one hour ago gives 10,800,000 ms,
   * and data downloaded five hours ago gives a negative value.
   */
  private long GetTimeToExpired() {
    SharedPreferences prefMgr = mActivity.getSharedPreferences(
            "com.onetrust.otpublisherssdk.Internal.preference", 0);
    long currentTime = System.currentTimeMillis();
    long targetTime = prefMgr.getLong("LAST_DOWNLOADED_TIMESTAMP", currentTime);
    targetTime += EXPIRED_PERIOD_IN_MILLISECONDS;
    return targetTime - currentTime;
  }

  private synchronized void ScheduleRefreshOrRetry() {
    long timerDuration = 0;
    // Cancelling first means each call replaces the previous timer, so only one task is pending.
    if (mTimer != null) {
      mTimer.cancel();
    }
    mTimer = new Timer();
    // If download is not done, time out after the timeout interval (growing by half
    // each time) and retry downloading.
    // If download is done, but failed, retry downloading after 1min with exponential
    // retry interval
    // If download is done, and success, retry downloading after expire time.
    timerDuration = GetTimeToExpired();
    if (!isLoadComplete) {
      timerDuration = timeoutRetryInterval;
      // Example: 6000 becomes 9000, then 13500.
      this.timeoutRetryInterval += (this.timeoutRetryInterval / 2);
      Log.i(LOG_TAG, "Set timer, if timeout in " + timerDuration / 1000 + " seconds, " +
              "will retry downloading.");
    } else {
      // A success whose data has already expired (duration zero or less) falls to the failure
      // branch and retries after failureRetryInterval.
      if (this.isLoadSuccess && timerDuration > 0) {
        // After a successful fresh load, the next failure waits four hours before its first retry,
        // until InitOnetrustSDK resets the interval.
        this.failureRetryInterval = EXPIRED_PERIOD_IN_MILLISECONDS;
        Log.i(LOG_TAG, "Schedule data expiring time, retry downloading data after "
                + timerDuration / 1000 + " seconds");
      } else {
        timerDuration = failureRetryInterval;
        // Grows by half while below four hours (60 s, 90 s, 135 s); once the interval has reached
        // or passed four hours, the next value is exactly four hours.
        this.failureRetryInterval = (this.failureRetryInterval < EXPIRED_PERIOD_IN_MILLISECONDS)?
                this.failureRetryInterval + this.failureRetryInterval / 2 : EXPIRED_PERIOD_IN_MILLISECONDS;
        Log.i(LOG_TAG, "Load failed, retry downloading data after " + timerDuration / 1000
                + " seconds");
      }
    }

    TimerTask retryTask = new TimerTask() {
      @Override
      public void run() {
        Log.i(LOG_TAG, "Load failed before or data expired, retry downloading it now");
        // On a refresh or failure retry, native code is told through onPrefetchRetry. On a timeout
        // it gets status -1 instead, at most once until a download completes.
        if (isLoadComplete) {
          synchronized (this) {
            onPrefetchRetry(mCallBackAddress);
          }
        } else { // Not completed yet, send load failed call back and retry downloading.
          if (!isLoadFailCallbackSent) {
            synchronized (this) {
              onOneTrustDownloadCompleted(mCallBackAddress,
                      -1, "Onetrust data Download time out.");
            }
            isLoadFailCallbackSent = true;
          }
        }
        // Runs on the timer's thread; this restarts the cycle and rearms the timer.
        LoadOnetrustData(mCallBackAddress);
      }
    };
    mTimer.schedule(retryTask, timerDuration);
  }

  /**
   * Creates a fresh library instance for each call and returns its status unchanged.
   */
  public int GetConsentStatus(String providerID) {
    OTPublishersSDK otSdk = new OTPublishersSDK(mActivity);
    int status = otSdk.getConsentStatusForSDKId(providerID);
    Log.i(LOG_TAG, "Consent given for provider " + providerID + " is " + status);
    return status;
  }

  public int GetConsentStatusForGroup(String groupID) {
    OTPublishersSDK otSdk = new OTPublishersSDK(mActivity);
    int status = otSdk.getConsentStatusForGroupId(groupID);
    Log.i(LOG_TAG, "Consent given for group " + groupID + " is " + status);
    return status;
  }

  public void ShowConsentBanner(long callBackAddr) {
    mCallBackAddress = callBackAddr;
    OTPublishersSDK instance = new OTPublishersSDK(mActivity);
    // Both refusals report bannerOrPreference 2 with result -1 through the native callback instead
    // of opening anything.
    if (instance.isOneTrustDataDownloadInProgress()) {
      synchronized (this) {
        onConsentDialogClosed(mCallBackAddress, 2,
                -1,
                "Tried to show banner when consent is downloading");
      }
    } else {
      if (isLoadSuccess) {
        // false marks the banner; the preference center passes true.
        ShowConsentDialog(false);
      } else {
        synchronized (this) {
          onConsentDialogClosed(mCallBackAddress, 2,
                  -1, "Tried to show banner when consent is not downloaded");
        }
      }
    }
  }

  public void ShowConsentPreferenceCenter(long callBackAddr) {
    mCallBackAddress = callBackAddr;
    OTPublishersSDK instance = new OTPublishersSDK(mActivity);
    // Same checks as ShowConsentBanner, but it reports bannerOrPreference 1.
    if (instance.isOneTrustDataDownloadInProgress()) {
      synchronized (this) {
        onConsentDialogClosed(mCallBackAddress, 1,
                -1,
                "Tried to show preference center when consent is downloading");
      }
    } else {
      if (isLoadSuccess) {
        ShowConsentDialog(true);
      } else {
        synchronized (this) {
          onConsentDialogClosed(mCallBackAddress, 1,
                  -1,
                  "Tried to show preference center when consent is not downloaded");
        }
      }
    }
  }

  private void ShowConsentDialog(boolean forceLoad) {
    Log.i(LOG_TAG, "Start to show consent dialog: " + forceLoad);
    Intent intent = new Intent(mActivity, OneTrustWrapperActivity.class);
    // The wrapper activity receives the log tag and the force_load flag as extras; together with
    // overridePendingTransition(0, 0) no open animation is shown.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra("logtag", LOG_TAG);
    intent.putExtra("force_load", forceLoad);
    mActivity.startActivity(intent);
    mActivity.overridePendingTransition(0, 0);
  }

  /**
   * Static so the wrapper activity can report back. The message is the Intent's text when data is
   * present and empty for a cancel without data. Otherwise it is a failure message chosen by type,
   * where 1 means preference center and any other value means banner.
   */
  public static synchronized void onDialogClosed(int BannerOrPreference, int resultCode,
                                                 Intent data) {
    String msg = "";
    if (data != null) {
      msg = data.toString();
    } else {
      if (resultCode != Activity.RESULT_CANCELED) {
        if (BannerOrPreference == 1) {
          msg = "Show preference center failed";
        } else {
          msg = "Show Banner failed";
        }
      }
    }
    onConsentDialogClosed(mCallBackAddress, BannerOrPreference, resultCode,
            msg);
  }

  public boolean ShouldShowBanner() {
    OTPublishersSDK instance = new OTPublishersSDK(mActivity);
    // True only when the library returns exactly 1.
    if (instance.shouldShowBanner() == 1) {
      return true;
    } else {
      return false;
    }
  }

  public String GetUserConsentLocation_state() {
    // Always empty; the state is not read
    return "";
  }

  /**
   * Reads a JSON object stored under OTuserConsentGivenLocation and returns its "country". It
   * returns empty when the key is missing, the JSON cannot be parsed or the field is absent.
   */
  public String GetUserConsentLocation_country() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    String country = "";
    String data = sharedPrefs.getString("OTuserConsentGivenLocation", "");
    if (!data.equals("")) {
      try {
        // parsing json object
        country = new JSONObject(data).getString("country");
      } catch (Exception e) {
        System.out.println("=====Exception=====" + e.toString());
      }
    }
    Log.i(LOG_TAG, "Geolocation: " + country);
    return country;
  }

  public boolean SetDataSubjectIdentifier(String userID) {
    OTPublishersSDK otSdk = new OTPublishersSDK(mActivity);
    boolean result = otSdk.overrideDataSubjectIdentifier(userID);
    Log.i(LOG_TAG, "Set custom user id as: " + userID + " : " + result);
    return result;
  }

  public String GetCCPAConsentString() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    // Returns "-1" when the key is absent; the other consent getters below use the same default.
    return sharedPrefs.getString("IABUSPrivacy_String", "-1");
  }

  public String GetGDPRConsentString() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    return sharedPrefs.getString("IABTCF_TCString", "-1");
  }

  public String GetGDPRPurposeConsentString() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    return sharedPrefs.getString("IABTCF_PurposeConsents", "-1");
  }

  public String GetGDPRVendorConsentString() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    return sharedPrefs.getString("IABTCF_VendorConsents", "-1");
  }

  public void InitializeCCPAWithCategoryIDs(String categoryIDs, String languageCode,
                                            boolean shouldPromptConfirmationDialog,
                                            boolean shouldHonorDNTHeader){
      OTPublishersSDK instance = new OTPublishersSDK(mActivity);
      // The argument becomes a single array element; it is not split.
      String[] ccpaCategories = { categoryIDs };
      instance.initializeCCPA(ccpaCategories, languageCode,
              shouldPromptConfirmationDialog, shouldHonorDNTHeader);
  }

  /**
   * Applies only outside "US" and "USA", which includes an empty country when no location is
   * stored. A stored CCPA string other than "1---" is then overwritten with "1---", and commit
   * writes it synchronously.
   */
  private void CorrectCCPAString() {
    // If not valid CCPA string out of US, fix it.
    if (!this.GetUserConsentLocation_country().equals("US") &&
            !this.GetUserConsentLocation_country().equals("USA")) {
      if (!this.GetCCPAConsentString().equals("-1") && !this.GetCCPAConsentString().equals(
              "1---")) {
        Log.i(LOG_TAG, "Not valid CCPA string out of US, correct the CCPA string.");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("IABUSPrivacy_String", "1---");
        editor.commit();
      }
    }
  }

  // native methods
  // Call when download completed
  public static native void onOneTrustDownloadCompleted(long wAddr, int
          downloadCompleteStatus, String msg);

  // Call when retry download
  public static native void onPrefetchRetry(long wAddr);

  // Call when onConsentDialogClosed
  public static native void onConsentDialogClosed(long wAddr, int bannerOrPreference,
                                                  int resultCode, String msg);

  //Call when onConsentInitDone
  public static native void onConsentInitDone(long wAddr);
}
