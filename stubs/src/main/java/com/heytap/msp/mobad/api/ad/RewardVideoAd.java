// Stand-in for the OPPO (heytap) ad SDK (only what the project calls); answers from standin.Switchboard ("op").
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

import standin.Switchboard;

public class RewardVideoAd {
    private final String posId;
    private final IRewardVideoAdListener listener;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    public RewardVideoAd(Activity activity, String posId, IRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The params are ignored; a failure uses only the one-argument onAdFailed, never the one with
     * a code.
     */
    public void loadAd(RewardVideoAdParams params) {
        final Switchboard.Net net = Switchboard.get("op");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    ecpm = net.ecpm;
                    loaded = true;
                    if (listener != null) {
                        listener.onAdSuccess();
                    }
                } else if (listener != null) {
                    listener.onAdFailed(net.errorMessage);
                }
            }
        });
    }

    public boolean isReady() {
        return loaded && !shown;
    }

    public int getECPM() {
        return ecpm;
    }

    public void showAd() {
        if (!isReady()) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("op");
        final long start = System.currentTimeMillis();
        // The stub replays the flag-chosen events instead of playing a video; onVideoPlayError and
        // the landing-page callbacks are never called.
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onVideoPlayStart();
                if (net.click) {
                    listener.onAdClick(System.currentTimeMillis() - start);
                }
                if (net.complete) {
                    listener.onVideoPlayComplete();
                }
                if (net.reward) {
                    listener.onReward();
                }
                listener.onVideoPlayClose(System.currentTimeMillis() - start);
            }
        });
    }

    /**
     * Win and loss notices are only recorded here.
     */
    public void notifyRankWin(int price) {
        Switchboard.record("op", "win " + posId + " price=" + price);
    }

    public void notifyRankLoss(int reason, String winBidder, int winPrice) {
        Switchboard.record("op", "loss " + posId + " reason=" + reason + " bidder=" + winBidder + " price=" + winPrice);
    }
}
