/*
 * Tests the interstitial wrapper against the AdServer test double, whose creativeMetadata,
 * lastRequest and noFill fields shape and record each request. setUp clears the recorded native
 * calls, resets AdServer and builds a fresh activity and interstitial. load and show post their
 * callbacks to the main looper, so each is followed by idle() before Natives.calls is checked.
 * Errors use code 8889 with the ad id, or 0 when nothing was loaded.
 */
package com.king.gma.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.king.AppTestRunner;
import com.king.Natives;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.InterstitialNatives.class)
public class GMAInterstitialImplV19Test {
    /**
     * Adapter class name that the loaded and metadata callbacks report as the ad's network.
     */
    private static final String ADMOB = "com.google.ads.mediation.admob.AdMobAdapter";
    private GMAInterstitialImplV19 interstitial;

    @Before
    public void setUp() {
        Natives.calls.clear();
        AdServer.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        interstitial = new GMAInterstitialImplV19("gma", activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadShowRewardAndClose() {
        AdServer.creativeMetadata.putString("AdTitle", "Spring sale");
        // The targeting array is read as key/value pairs: "level" with "|3|4" becomes the list
        // ["3", "4"], "mode" gives "hard", and the unpaired last "odd" is dropped, so the bundle
        // holds 2 keys. The fourth argument false yields npa "1" in the extras.
        interstitial.load(7, "unit-ri", new String[] {"level", "|3|4", "mode", "hard", "odd"}, false, false, "");
        idle();
        assertEquals(List.of("onAdLoadedCb(7, " + ADMOB + ", Spring sale)",
                "onAdMetaReceivedCb(7, " + ADMOB + ", Spring sale)"), Natives.calls);
        Bundle targeting = AdServer.lastRequest.getCustomTargeting();
        assertEquals(List.of("3", "4"), targeting.getStringArrayList("level"));
        assertEquals("hard", targeting.getString("mode"));
        assertEquals(2, targeting.size());
        assertEquals("1", AdServer.lastRequest.getNetworkExtrasBundle(MediationExtrasReceiver.class).getString("npa"));

        Natives.calls.clear();
        interstitial.show();
        idle();
        assertEquals(List.of("onPlayCompletedCb(7)", "onClosedCb(7, true)"), Natives.calls);
    }

    @Test
    public void loadAndShowErrors() {
        interstitial.show();
        idle();
        // Showing before any load reports a show error against id 0 rather than throwing.
        assertTrue(Natives.calls.get(0), Natives.calls.get(0).startsWith("onShowErrorCb(0, 8889, error showing interstitial ads"));

        Natives.calls.clear();
        interstitial.load(7, "", new String[0], true, false, "");
        idle();
        // An empty ad unit id fails the load through onErrorCb with the SDK's message.
        assertEquals(List.of("onErrorCb(7, 8889, AdError 1: Invalid request: the ad unit id is empty.)"), Natives.calls);

        Natives.calls.clear();
        interstitial.load(8, "unit-ri", new String[0], true, false, "");
        idle();
        interstitial.show();
        idle();
        // A second show of the same ad gets the "already been shown" error; the first show gave
        // play-completed then closed.
        interstitial.show();
        idle();
        assertEquals(List.of("onAdLoadedCb(8, " + ADMOB + ", null)", "onPlayCompletedCb(8)", "onClosedCb(8, true)",
                "onShowErrorCb(8, 8889, AdError 1: The ad has already been shown.)"), Natives.calls);
    }
}
