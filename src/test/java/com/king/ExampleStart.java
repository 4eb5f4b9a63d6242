/*
 * Drives the app's Java side end to end under Robolectric, one section at a time: thread
 * container, crash reporting, push, Kakao, Facebook, consent and three ad formats. Each native
 * callback lands in Natives.calls through the shadows named in @Config. The list is cleared before
 * most sections, so each printed line shows only that section's calls. The activity built for
 * Facebook also hosts the consent dialog and the ads. The main looper is paused, so work posted to
 * it runs only when the method idles it.
 */
package com.king;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdServer;
import com.king.amp.ThreadContainer;
import com.king.gma.interstitial.GMAInterstitialImplV19;
import com.king.googlemv.AdProviderGoogleMediaViewV19;
import com.king.googlemv.AdProviderGoogleMediaViewV19Test;
import com.king.googlerv.AdProviderGMAAndroidV19;
import com.king.googlerv.AdProviderGMAAndroidV19Test;
import com.king.adscmp.AdsOnetrust;
import com.king.adscmp.AdsOnetrustTest;
import com.king.kakao.KakaoLib;
import com.king.kakao.KakaoLibTest;
import com.king.libsocial.FacebookLib;
import com.king.libsocial.FacebookLibTest;
import com.king.petrescuesaga.AcraApp;
import com.king.petrescuesaga.GCMIntentService;
import com.king.petrescuesaga.PushTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.Config;

/**
 * The example start: plays the native engine's part under Robolectric and prints what happened.
 * Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = {Natives.ThreadContainerNatives.class,
        Natives.KakaoNatives.class, Natives.FacebookNatives.class, Natives.OnetrustNatives.class,
        Natives.InterstitialNatives.class, Natives.RewardedVideoNatives.class, Natives.MediaViewNatives.class})
public class ExampleStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application started: " + app.getClass().getName());

        // Idling the paused main looper for 100 ms lets the queued work reach the shadowed execute
        // before the list is printed.
        new ThreadContainer(7).invokeOnMainThread(100, "example");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("ThreadContainer.execute called: " + Natives.calls);

        // crash reporting: a local server takes the report of a native crash
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which is read back below for the URL; backlog 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Runs on the server's thread; the queue hands the request body over to the test thread
        // waiting in poll.
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The URL is set only after start, so the server is already listening when a report is
        // sent.
        System.setProperty("crashreport.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("storage", 0), "_ls_coreuserid"))) {
            out.write(new byte[] {(byte) ('1' ^ 0xCD), (byte) ('2' ^ 0xCD), (byte) ('3' ^ 0xCD)});
        }
        AcraApp.onNativeCrashed();
        // Waits up to 30 s; a null result on timeout is printed as nothing, and a report is cut to
        // its first 600 characters.
        String report = received.poll(30, TimeUnit.SECONDS);
        System.out.println("Crash report server received:\n" + (report == null ? "nothing" : report.substring(0, Math.min(600, report.length())) + "..."));
        // Stop waits at most 1 s for open exchanges before closing.
        server.stop(1);

        // push: one registration and two messages through the manifest's receiver
        PushTest.deliver(app, "com.google.android.c2dm.intent.REGISTRATION", "registration_id", "example-reg");
        // Delivery goes through the manifest's receiver, so the test polls until regId is set
        // instead of reading it at once.
        PushTest.await(() -> GCMIntentService.regId != null);
        System.out.println("Push registration id: " + GCMIntentService.regId);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        PushTest.deliver(app, "com.google.android.c2dm.intent.RECEIVE", "msg", "Your lives are full");
        // The second message raises the count to 2 because Notifier gives each post a new id
        // instead of reusing one.
        PushTest.await(() -> shadowOf(manager).size() == 1);
        PushTest.deliver(app, "com.google.android.c2dm.intent.RECEIVE", "msg", "A new level is open");
        PushTest.await(() -> shadowOf(manager).size() == 2);
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // Notifier sets the app name as the title and the push message as the text, so each
            // line prints both.
            System.out.println("Notification posted: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // Kakao: login (local user and friends), then a message to an app friend
        Natives.calls.clear();
        KakaoLibTest.setUpAccount();
        KakaoLib kakao = KakaoLibTest.loggedIn();
        kakao.sendTextMessage("Help me!", "200", "game://help");
        System.out.println("Kakao callbacks: " + Natives.calls);

        // Facebook: sign in through the login activity, then an app request to two friends
        Natives.calls.clear();
        // A plain activity is enough as host; it is reused below by consent and ads.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookLib facebook = new FacebookLib(1);
        facebook.setActivity(activity);
        facebook.startSession("example-app");
        facebook.signIn(new String[] {"public_profile"});
        FacebookLibTest.answerLogin(activity, facebook, true);
        // Friend ids go as one comma-separated string.
        facebook.sendRequest("11,22", "Lives", "Send me a life", "life");
        FacebookLibTest.pressDialogButton(facebook, DialogInterface.BUTTON_POSITIVE);
        System.out.println("Facebook callbacks: " + Natives.calls + ", token " + facebook.getAccessToken());

        // consent: init, download, banner with Accept All
        Natives.calls.clear();
        AdsOnetrust consent = AdsOnetrustTest.initAndLoad(activity);
        // After the completed download the banner is allowed; pressing child 1 in the dialog
        // closes it, and the consent test expects this to give C0002 a status of 1.
        consent.ShowConsentBanner(3);
        AdsOnetrustTest.pressInDialog(activity, 1);
        System.out.println("Consent callbacks: " + Natives.calls + ", status for group C0002: "
                + consent.GetConsentStatusForGroup("C0002"));
    
        // ads: a rewarded interstitial, a rewarded video and a medium-rectangle media view, each
        // loaded and shown against the ad server stand-in
        AdServer.creativeMetadata.putString("AdTitle", "Spring sale");
        // Set before load so the loaded ad carries this metadata; the interstitial shadow prints
        // AdTitle.
        AdServer.creativeMetadata.putString("AdId", "ad-1");
        AdServer.creativeMetadata.putInt("CreativeDurationMs", 15000);
        Natives.calls.clear();
        GMAInterstitialImplV19 interstitial = new GMAInterstitialImplV19("gma", activity);
        interstitial.load(7, "unit-ri", new String[] {"level", "|3|4"}, true, false, "");
        // Each idle runs the provider's queued main-thread work, so load finishes before show and
        // show's callbacks land before printing.
        shadowOf(Looper.getMainLooper()).idle();
        interstitial.show();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Rewarded interstitial callbacks: " + Natives.calls);

        Natives.calls.clear();
        AdProviderGMAAndroidV19 video = new AdProviderGMAAndroidV19("gma", activity);
        video.load(5, "unit-rv", new String[0], false, false, "");
        // A single idle can come before the load answers, so the looper is run until two callbacks
        // are recorded.
        AdProviderGMAAndroidV19Test.idleUntil(() -> Natives.calls.size() == 2);
        video.show();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Rewarded video callbacks: " + Natives.calls + ", duration " + video.getDuration() + " s");

        Natives.calls.clear();
        AdProviderGoogleMediaViewV19 mediaView = new AdProviderGoogleMediaViewV19("mv", activity);
        mediaView.onEnterLoading(9, "unit-mv", false, new String[0], true, "");
        shadowOf(Looper.getMainLooper()).idle();
        mediaView.updateDimensions(new int[] {1000, 2000}, new float[] {250, 500, 750, 1000});
        mediaView.onEnterAboutToShow();
        shadowOf(Looper.getMainLooper()).idle();
        // The click goes to the ad view placed in the activity's window; the media-view shadow
        // records clicks as onNativeAdClicked.
        AdProviderGoogleMediaViewV19Test.findAdView(activity.getWindow().getDecorView()).performClick();
        mediaView.onEnterShowCompleted();
        // Idled after onEnterShowCompleted so its queued work has run before the list is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Media view callbacks: " + Natives.calls);
    }
}
