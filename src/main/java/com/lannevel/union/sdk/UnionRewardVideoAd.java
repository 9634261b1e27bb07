package com.lannevel.union.sdk;

import android.app.Activity;

import com.lannevel.union.sdk.feed.UnionAdInfo;

/**
 * A loaded reward video ad of any network, or the feed-list reward page that stands in for one.
 */
public interface UnionRewardVideoAd {

    UnionAdInfo getAdInfo();

    void setAdInfo(UnionAdInfo adInfo);

    /** The unit id the ad was loaded for. */
    String getId();

    boolean isApp();

    boolean isClose();

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String getWfSort();

    boolean isValid();

    int getProType();

    String getCpm();

    String getPkgName();

    String getAppName();

    String getAct();

    void setUnionRewardAdInteractionListener(UnionRewardAdInteractionListener listener);

    UnionRewardAdInteractionListener getAdInteractionListener();

    void showRewardVideoAd(Activity activity);

    String source();

    int getAdIndex();

    interface UnionRewardVideoAdListener {
        void onError(int code, String message);

        void onLoad(UnionRewardVideoAd ad);
    }

    interface UnionRewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onSkippedVideo();

        /** The user chose to watch another ad from the again-dialog. */
        void onWatchAgain();

        /**
         * @param rewardVerify whether the reward was granted
         * @param step         reward step (ad index) the grant belongs to
         * @param rewardAmount amount the network reported
         * @param rewardName   name the network reported
         */
        void onRewardVerify(boolean rewardVerify, int step, int rewardAmount, String rewardName);
    }
}
