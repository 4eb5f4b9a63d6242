/*
 * Interface that an ad provider implements: three queries for video duration, OS version and the
 * video view, one reset method, and a set of onEnter callbacks, each named after a playback state.
 */
package com.king.adprovider;

import android.view.View;

public interface AdProviderWrapper {

    double getVideoDuration();

    float getOSVersion();

    View getVideoView();

    void resetAdProviderStateMachineAddress();

    void onEnterInit(long initDelayInMilliSeconds);

    void onEnterReadyToLoad();

    void onEnterAboutToPlay();

    void onEnterPlayingPaused();

    void onEnterLoadingAd();

    /**
     * The final modifiers here do not bind implementing classes, which may declare these
     * parameters non-final.
     */
    void onEnterLoading(final String prerollAdUrl, final int timeoutMilliseconds,
                        final boolean showMuteButton,
                        final String cmsId);

    void onEnterPlayingResumed();

    void onEnterLoadFailed();

    void onEnterPlayFailed();

    void onEnterAdSessionCompleted();

    void onEnterDisplayingCompanionAd();
}
