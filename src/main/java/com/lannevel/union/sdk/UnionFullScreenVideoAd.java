package com.lannevel.union.sdk;

import android.app.Activity;

import com.lannevel.union.sdk.feed.UnionAdInfo;

/**
 * A loaded full-screen ad: a full-screen video, an interstitial, or a feed or splash ad shown
 * full screen.
 */
public interface UnionFullScreenVideoAd {

    UnionAdInfo getAdInfo();

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String getCpm();

    String getWfSort();

    boolean isValid();

    String source();

    void setUnionFullScreenAdInteractionListener(UnionFullScreenAdInteractionListener listener);

    UnionFullScreenAdInteractionListener getAdInteractionListener();

    void showFullScreenVideoAd(Activity activity);

    interface UnionFullScreenVideoAdListener {
        void onError(int code, String message);

        void onLoad(UnionFullScreenVideoAd ad);
    }

    interface UnionFullScreenAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onWatchAgain();

        void onSkippedVideo();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }
}
