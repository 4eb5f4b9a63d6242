/*
 * Positions a Google publisher banner view over a rectangle of the screen that the caller gives in
 * its own coordinates. The constructor finds or creates a root FrameLayout and adds a full-size
 * RelativeLayout box to hold the ad view. registerView puts an ad into the box, and cleanup takes
 * it out again. updateDimensions stores the caller's screen size and rectangle, then
 * syncDimensions maps them to layout pixels, resizes and moves the box, and shows it once an ad is
 * registered. Every method touches views, so callers must run them on the main thread.
 */
package com.king.googlemv;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

class AdProviderGoogleMediaViewControllerV19 {

    private final AdProviderGoogleMediaViewV19 mProviderImpl;
    private final FrameLayout mFrameLayout;
    private final RelativeLayout mTargetBox;
    private final Activity mActivity;
    private PublisherAdView mPublisherAdView;
    private float mScreenSizeX;
    private float mScreenSizeY;
    /**
     * Rectangle in the caller's units; getScreenCoords scales it against mScreenSizeX and
     * mScreenSizeY to get pixels.
     */
    private AABB mImageAABB = new AABB();

    public AdProviderGoogleMediaViewControllerV19(AdProviderGoogleMediaViewV19 implParam,
            Activity activity) {
        mProviderImpl = implParam;
        try {
            mActivity = activity;
            mFrameLayout = addRootLayout(activity.getWindow().getDecorView().getRootView());
            mTargetBox = new RelativeLayout(activity);
            mFrameLayout.addView(mTargetBox, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // The box starts hidden and first becomes visible in syncDimensions, once an ad is
            // registered and a rectangle has arrived.
            hideViews();

        } catch (Exception e) {
            // Reports the failure through the provider and then rethrows, so construction still
            // fails.
            mProviderImpl.onError(5006, "views cannot be created");
            throw e;
        }
    }

    /**
     * Reuses the window's root view when it is already a FrameLayout. Otherwise a new FrameLayout
     * becomes the content view and the old root goes in at index 0, so the box added later draws
     * above it.
     */
    private FrameLayout addRootLayout(View root) {
        if (root instanceof FrameLayout) {
            return (FrameLayout) root;
        } else {
            FrameLayout frameLayout = new FrameLayout(mActivity);
            mActivity.setContentView(frameLayout);
            frameLayout.addView(root, 0,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }
    }

    public void refreshLayout() {
        cleanup();
    }

    public void registerView(PublisherAdView view) {
        if (null != view) {
            mPublisherAdView = view;
            final RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ruleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            ruleParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
            mTargetBox.addView(mPublisherAdView, ruleParams);
            // Dimensions delivered before this ad place and show it at once.
            if (mScreenSizeX != 0) {
                syncDimensions();
            }
        }
    }

    public void showCompleted() {
        hideViews();
        cleanup();
    }

    public void showViews() {
        mTargetBox.bringToFront();
        mTargetBox.setVisibility(View.VISIBLE);
    }

    public void hideViews() {
        mTargetBox.setVisibility(View.INVISIBLE);
    }

    public Activity getContext() {
        return mActivity;
    }

    /**
     * screenSize[0] and screenSize[1] are width and height in the same units as imageCoords; the
     * four coordinates go to the AABB in the order given.
     */
    public void updateDimensions(int[] screenSize, float[] imageCoords) {
        this.mScreenSizeX = screenSize[0];
        this.mScreenSizeY = screenSize[1];
        mImageAABB.setAABB(imageCoords[0], imageCoords[1], imageCoords[2], imageCoords[3]);
        syncDimensions();
    }

    /**
     * Only detaches the ad view from the box; the provider destroys the view separately.
     */
    private void cleanup() {
        if (mPublisherAdView != null) {
            mTargetBox.removeView(mPublisherAdView);
            mPublisherAdView = null;
        }
    }

    private void syncDimensions() {
        if (mPublisherAdView != null) {
            updateTargetBox(mImageAABB, mTargetBox);
            // showViews also brings the box to the front, so it is called only when the box is not
            // yet visible rather than on every update.
            if (View.VISIBLE != mTargetBox.getVisibility()) {
                showViews();
            }
        }
    }

    /**
     * The box was added to a FrameLayout, which converts its params to FrameLayout.LayoutParams,
     * so the cast holds. The box becomes at least as large as both the ad and the playable
     * rectangle.
     */
    private void updateTargetBox(AABB aabb, View view) {
        if (view != null) {
            Coords coords = getScreenCoords(aabb);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
                    .getLayoutParams();
            //what is the ad size
            int adWidth = mPublisherAdView.getWidth();
            int adHeight = mPublisherAdView.getHeight();
            //get playable size
            int playableWidth = coords.width;
            int playableHeight = coords.height;
            //layout size needs to be max of ad and playable
            layoutParams.width = Math.max(adWidth, playableWidth);
            layoutParams.height = Math.max(adHeight, playableHeight);
            layoutParams.topMargin = coords.y;
            // Centres the box horizontally on the playable area. For example, with x=270, a
            // playable width of 540 and an ad width of 600, the box is 600 wide with a left margin
            // of 240, so its centre sits at 540, the same as the playable area's.
            layoutParams.leftMargin = coords.x - (int) ((adWidth - playableWidth) * 0.5);
            
            view.requestLayout();
        }
    }

    /**
     * Example: with a screen size of 1000x2000, an AABB from (250,500) to (750,1000) and a
     * 1080x2160 layout, the result is x=270, y=540, width=540 and height=540.
     */
    private Coords getScreenCoords(AABB aabb) {
        Rect displayRectangle = new Rect();
        mFrameLayout.getWindowVisibleDisplayFrame(displayRectangle);
        float layoutWidth = displayRectangle.width();
        float layoutHeight = displayRectangle.height();
        // When the visible display frame is larger than the root layout in either direction,
        // scaling uses the layout's own size instead.
        if (layoutWidth > mFrameLayout.getWidth() || layoutHeight > mFrameLayout.getHeight()) {
            layoutWidth = mFrameLayout.getWidth();
            layoutHeight = mFrameLayout.getHeight();
        }

        float x = aabb.minX / mScreenSizeX * layoutWidth;
        float y = aabb.minY / mScreenSizeY * layoutHeight;
        float width = (aabb.maxX - aabb.minX) / mScreenSizeX * layoutWidth;
        float height = (aabb.maxY - aabb.minY) / mScreenSizeY * layoutHeight;
        return new Coords(x, y, width, height);
    }
}
