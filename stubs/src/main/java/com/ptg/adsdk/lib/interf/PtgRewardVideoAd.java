// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.interf;

import android.app.Activity;
import android.os.Bundle;

import com.ptg.adsdk.lib.model.AdBidLossReason;

import java.util.UUID;

import standin.Switchboard;

public class PtgRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardType, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private final String slotId;
    private final String adId = UUID.randomUUID().toString();
    private RewardAdInteractionListener listener;
    private PtgAppDownloadListener downloadListener;
    private boolean shown;

    public PtgRewardVideoAd(String slotId) {
        this.slotId = slotId;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isReady() {
        return !shown;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(PtgAppDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void showRewardVideoAd(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("mep");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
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
                    listener.onRewardVerify(true, 0, "", 0, "");
                    listener.onRewardArrived(true, 0, new Bundle());
                }
                listener.onAdClose();
            }
        });
    }

    public void notifyBidWin(String ecpm, double secondPrice) {
        Switchboard.record("mep", "win " + slotId + " ecpm=" + ecpm + " price=" + secondPrice);
    }

    public void notifyBidLoss(AdBidLossReason reason) {
        Switchboard.record("mep", "loss " + slotId + " " + reason);
    }
}
