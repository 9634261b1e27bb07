// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config.micro;

import android.app.Activity;
import android.os.Bundle;

import com.wbl.ad.yzz.config.AdInitialize;
import com.wbl.ad.yzz.config.IYzzAdInfo;

import java.util.Collections;

import standin.Switchboard;

public class MicroRewardFeedAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onFeedComplete();

        void openFeedError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraBundle);

        void onAdClose();
    }

    private final String codeId;
    private Integer coin;
    boolean cached;
    private boolean shown;
    private RewardAdInteractionListener listener;

    MicroRewardFeedAd(String codeId, int coin) {
        this.codeId = codeId;
        this.coin = coin;
    }

    public boolean isReady() {
        return cached && !shown;
    }

    public void setCoin(Integer coin) {
        this.coin = coin;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Showing does nothing until the ad is cached, and works only once; the posted task reports
     * one made-up ad's material, then click, completion and a valid reward of type 0 per the "wbl"
     * flags, then close.
     */
    public void showRewardFeedAd(Activity activity) {
        if (!isReady()) {
            return;
        }
        shown = true;
        Switchboard.record("wbl", "show " + codeId + " coin=" + coin);
        final Switchboard.Net net = Switchboard.get("wbl");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onAdShow();
                // The feed's ads on screen, whose material goes to the app's info listener.
                AdInitialize.getInstance().tellAdInfo(Collections.<IYzzAdInfo>singletonList(new IYzzAdInfo() {
                    @Override
                    public String getTitle() {
                        return "wbl " + codeId;
                    }

                    @Override
                    public String getDescription() {
                        return "wbl " + codeId + " feed";
                    }

                    @Override
                    public String getLinkUrl() {
                        return "https://wbl.invalid/" + codeId;
                    }
                }));
                if (net.click) {
                    listener.onAdClick();
                }
                if (net.complete) {
                    listener.onFeedComplete();
                }
                if (net.reward) {
                    listener.onRewardArrived(true, 0, new Bundle());
                }
                listener.onAdClose();
            }
        });
    }
}
