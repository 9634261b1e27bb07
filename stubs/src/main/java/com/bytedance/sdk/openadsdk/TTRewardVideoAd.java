// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import standin.Switchboard;

public class TTRewardVideoAd extends StandInAd {
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot, Switchboard.Net net, Context context) {
        super(slot, net, context);
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return mediation;
    }

    /**
     * The activity is ignored; the stub reports the flag-chosen event sequence instead of playing
     * a video, and it never calls onVideoError.
     */
    public void showRewardVideoAd(Activity activity) {
        showOnce(() -> {
            if (listener == null) {
                return;
            }
            listener.onAdShow();
            if (net.click) {
                listener.onAdVideoBarClick();
            }
            if (net.complete) {
                listener.onVideoComplete();
            } else {
                listener.onSkippedVideo();
            }
            if (net.reward) {
                // No reward name or amount is configured for a stand-in ad; reward type 0 is the basic reward.
                listener.onRewardVerify(true, 0, "", 0, "");
                listener.onRewardArrived(true, 0, new Bundle());
            }
            listener.onAdClose();
        });
    }
}
