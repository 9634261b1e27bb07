// Stand-in for the TopOn (AnyThink) ad SDK (only what the project calls); answers from standin.Switchboard ("tpo").
package com.anythink.rewardvideo.api;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;

import standin.Switchboard;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private ATAdInfo adInfo;
    private boolean shown;

    public ATRewardVideoAd(Activity activity, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    /**
     * No request is made: fill, eCPM and error come from the "tpo" switchboard entry read when
     * load is called.
     */
    public void load() {
        final Switchboard.Net net = Switchboard.get("tpo");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    adInfo = new ATAdInfo(placementId, net.ecpm);
                    shown = false;
                    if (listener != null) {
                        listener.onRewardedVideoAdLoaded();
                    }
                } else if (listener != null) {
                    listener.onRewardedVideoAdFailed(new AdError(String.valueOf(net.errorCode), net.errorMessage));
                }
            }
        });
    }

    public boolean isAdReady() {
        return adInfo != null && !shown;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(adInfo);
    }

    public void show(Activity activity) {
        if (!isAdReady()) {
            return;
        }
        shown = true;
        final ATAdInfo info = adInfo;
        final Switchboard.Net net = Switchboard.get("tpo");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // A fixed run of callbacks stands in for playback; onRewardedVideoAdPlayFailed is
                // never fired, though the SDK uses it when playback fails.
                listener.onRewardedVideoAdPlayStart(info);
                if (net.click) {
                    listener.onRewardedVideoAdPlayClicked(info);
                }
                if (net.complete) {
                    listener.onRewardedVideoAdPlayEnd(info);
                }
                if (net.reward) {
                    listener.onReward(info);
                }
                listener.onRewardedVideoAdClosed(info);
            }
        });
    }
}
