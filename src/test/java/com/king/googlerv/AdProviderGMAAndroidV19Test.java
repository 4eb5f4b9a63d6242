/*
 * Tests the rewarded-video provider against the AdServer double. load sends its request from its
 * own thread, so tests poll with idleUntil instead of one idle. Creative metadata set on AdServer
 * comes back through onAdMetaReceived as ad id, duration in seconds and the wrapper ids, and
 * getDuration returns the same duration. A failed load reports an error, and a later show then
 * adds no call.
 */
package com.king.googlerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdServer;
import com.king.AppTestRunner;
import com.king.Natives;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.RewardedVideoNatives.class)
public class AdProviderGMAAndroidV19Test {
    private static final String ADMOB = "com.google.ads.mediation.admob.AdMobAdapter";
    private AdProviderGMAAndroidV19 provider;

    @Before
    public void setUp() {
        Natives.calls.clear();
        AdServer.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider = new AdProviderGMAAndroidV19("gma", activity);
    }

    /** load hands its request to the main looper from its own thread. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5 s of wall-clock time, idling the main looper on each pass and sleeping
        // 10 ms so the load thread can post its work; it fails rather than hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Builds one entry in the shape the metadata's "Wrappers" array holds; adSystem may be null,
     * as for "w2".
     */
    private static Bundle wrapper(String adId, String adSystem) {
        Bundle wrapper = new Bundle();
        wrapper.putString("AdId", adId);
        wrapper.putString("AdSystem", adSystem);
        return wrapper;
    }

    @Test
    public void loadShowRewardAndClose() throws Exception {
        AdServer.creativeMetadata.putString("AdId", "ad-1");
        AdServer.creativeMetadata.putInt("CreativeDurationMs", 15500);
        AdServer.creativeMetadata.putParcelableArray("Wrappers", new Parcelable[] {wrapper("w1", "s1"), wrapper("w2", null)});
        // 15500 ms is reported as 15.5 s, and the wrapper ids are joined in order as "w1,w2", the
        // null AdSystem of the second not stopping its id. The fourth argument true leaves npa out
        // of the AdMob extras, and "video" becomes ft_ctype.
        provider.load(5, "unit-rv", new String[] {"k", "v"}, true, false, "video");
        // Waits for both the loaded and the metadata callbacks, which arrive in that order.
        idleUntil(() -> Natives.calls.size() == 2);
        assertEquals(List.of("onAdLoaded(5, " + ADMOB + ")", "onAdMetaReceived(5, ad-1, 15.5, w1,w2)"), Natives.calls);
        assertEquals(15.5f, provider.getDuration(), 0);
        Bundle extras = AdServer.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("video", extras.getString("ft_ctype"));
        assertFalse(extras.containsKey("npa"));
        assertEquals("v", AdServer.lastRequest.getCustomTargeting().getString("k"));

        Natives.calls.clear();
        provider.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onPlayCompleted(5)", "onClosed(5, true)"), Natives.calls);
    }

    @Test
    public void failedLoadReportsErrorAndShowDoesNothing() throws Exception {
        AdServer.noFill = true;
        provider.load(5, "unit-rv", new String[0], false, false, "");
        idleUntil(() -> Natives.calls.size() == 1);
        assertEquals(List.of("onError(5, 3, No fill. The ad request was successful, but no ad was returned due to lack of ad inventory.)"), Natives.calls);
        assertEquals("1", AdServer.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // After a failed load, show records nothing, so the list keeps its single error.
        provider.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Natives.calls.size());
    }
}
