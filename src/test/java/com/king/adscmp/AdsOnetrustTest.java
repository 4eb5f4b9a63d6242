/*
 * Tests AdsOnetrust through the order and text of its native callbacks, as recorded by the
 * OnetrustNatives shadow. The main looper is paused, so the tests idle it after each call whose
 * work is posted. Where a step must stay pending, they run one task or none. initAndLoad and
 * pressInDialog are also used by the example start to take consent up to a shown dialog.
 */
package com.king.adscmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.king.AppTestRunner;
import com.king.Natives;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.OnetrustNatives.class)
public class AdsOnetrustTest {
    private Activity game;
    private AdsOnetrust ads;

    /**
     * Runs the tasks due on the paused main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the engine starts it: init, then a download that completes. */
    public static AdsOnetrust initAndLoad(Activity game) {
        AdsOnetrust ads = new AdsOnetrust("OT", game);
        // The 1 and 2 come back as the first argument of onConsentInitDone and
        // onOneTrustDownloadCompleted.
        ads.InitOnetrustSDK(1, "cdn.example", "app-1");
        idle();
        ads.LoadOnetrustData(2);
        idle();
        return ads;
    }

    /** Opens the wrapper activity that AdsOnetrust started and presses one of its buttons. */
    public static OneTrustWrapperActivity pressInDialog(Activity game, int button) {
        OneTrustWrapperActivity dialog = Robolectric
                .buildActivity(OneTrustWrapperActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        FrameLayout container = dialog.findViewById(R.id.OT_view_container);
        ((LinearLayout) container.getChildAt(0)).getChildAt(button).performClick();
        return dialog;
    }

    @Before
    public void setUp() {
        // calls is static, so entries from earlier tests are dropped first.
        Natives.calls.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bannerAcceptGivesConsent() {
        ads = initAndLoad(game);
        assertTrue(ads.ShouldShowBanner());
        ads.ShowConsentBanner(3);
        OneTrustWrapperActivity dialog = pressInDialog(game, 1);

        assertTrue(dialog.isFinishing());
        // In the close entry, 2 is the banner type that the wrapper sets when force_load is false,
        // and -1 is RESULT_OK.
        assertEquals(List.of("onConsentInitDone(1)", "onOneTrustDownloadCompleted(2, 1, Data downloaded for app-1)",
                "onConsentDialogClosed(3, 2, -1, Intent { (has extras) })"), Natives.calls);
        assertEquals(1, ads.GetConsentStatusForGroup("C0002"));
        assertFalse(ads.ShouldShowBanner());
        assertEquals("US", ads.GetUserConsentLocation_country());
    }

    @Test
    public void dialogsAreRefusedUntilDownloadedAndBackCancels() {
        ads = new AdsOnetrust("OT", game);
        ads.InitOnetrustSDK(1, "cdn.example", "app-1");
        idle();
        ads.ShowConsentBanner(3);
        ads.LoadOnetrustData(2);
        // Runs only the first queued task, so the preference-center request below finds a download
        // in progress.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the download starts; its answer is pending
        ads.ShowConsentPreferenceCenter(4);
        idle();
        ads.ShowConsentPreferenceCenter(5);
        OneTrustWrapperActivity dialog = Robolectric
                .buildActivity(OneTrustWrapperActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Back closes with RESULT_CANCELED, which records as 0 for type 1, the preference center.
        dialog.onBackPressed();

        assertEquals(List.of("onConsentInitDone(1)",
                "onConsentDialogClosed(3, 2, -1, Tried to show banner when consent is not downloaded)",
                "onConsentDialogClosed(4, 1, -1, Tried to show preference center when consent is downloading)",
                "onOneTrustDownloadCompleted(4, 1, Data downloaded for app-1)",
                "onConsentDialogClosed(5, 1, 0, )"), Natives.calls);
        assertEquals(-1, ads.GetConsentStatus("sdk-1"));
    }

    /**
     * The timeout bounds the two wait loops, which would otherwise spin forever if an entry never
     * appeared.
     */
    @Test(timeout = 20000)
    public void unfinishedDownloadTimesOutAndRetries() throws Exception {
        ads = new AdsOnetrust("OT", game);
        ads.InitOnetrustSDK(1, "cdn.example", "app-1");
        idle();
        ads.LoadOnetrustData(2);
        // the download's answer waits on the paused main looper, so the 6 s timeout fires
        String timeout = "onOneTrustDownloadCompleted(2, -1, Onetrust data Download time out.)";
        // The loop sleeps without idling, so the timeout entry can only come from work off the
        // main looper.
        while (!Natives.calls.contains(timeout)) {
            Thread.sleep(50);
        }
        // the timer starts another download; both downloads then complete
        String done = "onOneTrustDownloadCompleted(2, 1, Data downloaded for app-1)";
        while (Natives.calls.stream().filter(done::equals).count() < 2) {
            // Idling now lets the queued answers of both downloads run.
            idle();
            Thread.sleep(50);
        }
        assertEquals(List.of("onConsentInitDone(1)", timeout, done, done), Natives.calls);
    }

    @Test
    public void ccpaStringIsCorrectedOutsideUs() {
        ads = new AdsOnetrust("OT", game);
        ads.InitOnetrustSDK(1, "cdn.example", "app-1");
        idle();
        ads.InitializeCCPAWithCategoryIDs("C0004", "en", true, false);
        // The string is read before any download and again after one, and the two values differ.
        assertEquals("1YNN", ads.GetCCPAConsentString());

        ads.LoadOnetrustData(2);
        idle();
        assertEquals("1---", ads.GetCCPAConsentString());
    }
}
