/*
 * Tests the media-view ad provider: onEnterLoading requests a 300x250 ad and puts a
 * PublisherAdView inside a box view in the activity's window, updateDimensions places and reveals
 * that box, and the show, click, popup-close and show-completed steps drive the native callbacks
 * and finally remove the ad view. The box stays INVISIBLE until a rectangle is given and again
 * after the popup closes. Loads post work to the main looper, so idle() runs before each check.
 */
package com.king.googlemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.king.AppTestRunner;
import com.king.Natives;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.king", shadows = Natives.MediaViewNatives.class)
public class AdProviderGoogleMediaViewV19Test {
    private Activity activity;
    private AdProviderGoogleMediaViewV19 provider;

    @Before
    public void setUp() {
        Natives.calls.clear();
        AdServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider = new AdProviderGoogleMediaViewV19("mv", activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first PublisherAdView found, or null
     * when there is none; tests use it both to reach the attached ad and to prove it was removed.
     */
    public static PublisherAdView findAdView(View view) {
        if (view instanceof PublisherAdView) {
            return (PublisherAdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PublisherAdView found = findAdView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loadShowClickAndClose() {
        // A good load reports the ad's size in order before success; the "|puzzle|match3" value
        // becomes a two-item targeting list.
        provider.onEnterLoading(9, "unit-mv", false, new String[] {"genre", "|puzzle|match3"}, true, "");
        idle();
        assertEquals(List.of("onSizeUpdated(9, 300.0, 250.0)", "onRequestSuccess(9)"), Natives.calls);
        assertEquals(List.of("puzzle", "match3"), AdServer.lastRequest.getCustomTargeting().getStringArrayList("genre"));

        PublisherAdView adView = findAdView(activity.getWindow().getDecorView());
        View box = (View) adView.getParent();
        assertEquals(View.INVISIBLE, box.getVisibility());
        // The first array is the reference size and the second a left, top, right, bottom
        // rectangle in it; the box turns visible only once this arrives.
        provider.updateDimensions(new int[] {1000, 2000}, new float[] {250, 500, 750, 1000});
        idle();
        assertEquals(View.VISIBLE, box.getVisibility());

        Natives.calls.clear();
        // Only after onEnterAboutToShow does a click reach the native side; closing the popup then
        // reports show-completed and hides the box again.
        provider.onEnterAboutToShow();
        adView.performClick();
        provider.onPopupClosed();
        idle();
        assertEquals(List.of("onNativeAdClicked(9)", "onShowCompleted(9)"), Natives.calls);
        assertEquals(View.INVISIBLE, box.getVisibility());

        // Show-completed takes the ad view out of the window, so the search finds nothing.
        provider.onEnterShowCompleted();
        idle();
        assertNull(findAdView(activity.getWindow().getDecorView()));

        // The next ad takes the rectangle already given.
        provider.onEnterLoading(9, "unit-mv", false, new String[0], true, "");
        idle();
        assertEquals(View.VISIBLE, box.getVisibility());
    }

    @Test
    public void placementFollowsUpdateDimensions() {
        provider.onEnterLoading(9, "unit-mv", false, new String[0], true, "");
        idle();
        View root = activity.getWindow().getDecorView();
        View box = (View) findAdView(root).getParent();
        provider.updateDimensions(new int[] {1000, 2000}, new float[] {250, 500, 750, 1000});
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
        // On the 320x470 root the playable area is x=80, y=117, 160x117; the 300x250 ad is wider
        // and taller, so the box takes the ad's size and is centred on the playable area.
        assertEquals("320x470", root.getWidth() + "x" + root.getHeight());
        assertEquals(300, params.width);
        assertEquals(250, params.height);
        assertEquals(117, params.topMargin);
        // Horizontally the box is centred: 80 + (160 - 300) / 2 = 10; the top margin stays at the
        // playable area's top of 117.
        assertEquals(10, params.leftMargin);
    }

    @Test
    public void failedLoadAndClickBeforeShow() {
        provider.onEnterLoading(9, "unit-mv", false, new String[0], true, "");
        idle();
        Natives.calls.clear();
        // A click before onEnterAboutToShow is ignored and records no call.
        findAdView(activity.getWindow().getDecorView()).performClick();
        assertEquals(List.of(), Natives.calls);

        AdServer.noFill = true;
        // With AdServer.noFill set the load fails with code 3 and the message "no fill".
        provider.onEnterLoading(9, "unit-mv", false, new String[0], false, "");
        idle();
        assertEquals(List.of("onError(9, 3, no fill)"), Natives.calls);
    }
}
