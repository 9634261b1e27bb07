// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.app.Activity;

import com.kwad.sdk.api.model.KSAdInfoData;

import java.util.HashMap;
import java.util.Map;

import standin.Switchboard;

public class KsRewardVideoAd extends StandInAd {
    private RewardAdInteractionListener listener;
    private KSAdRewardRetryTaskListener retryTaskListener;

    KsRewardVideoAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardVerify(Map<String, Object> extraInfo);

        void onRewardStepVerify(int taskType, int currentTaskStatus);

        void onExtraRewardVerify(int extraRewardType);
    }

    public interface KSAdRewardRetryTaskListener {
        void onAdRewardRetryTaskNotify(KSAdInfoData data);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** A click that leaves the ad offers a second-chance reward task for it, told to this listener. */
    public void setRewardAdRetryTaskCallback(KSAdRewardRetryTaskListener listener) {
        this.retryTaskListener = listener;
    }

    /** Valid until shown. */
    public boolean isAdEnable() {
        return !shown;
    }

    /**
     * The activity and config are ignored in this stub. It opens no video page, as the real SDK
     * does, and instead posts the listener calls as one run. If no listener is set, the ad is
     * still marked shown.
     */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        showOnce(() -> {
            if (listener == null) {
                return;
            }
            listener.onVideoPlayStart();
            if (net.click) {
                listener.onAdClicked();
                if (retryTaskListener != null) {
                    retryTaskListener.onAdRewardRetryTaskNotify(KSAdInfoData.obtain().setLlisd(String.valueOf(llsid))
                            .setProductName(text()).setAdDescription(text()).setAppIconUrl(url("icon"))
                            .setInteractionType(getInteractionType()));
                }
            }
            if (net.complete) {
                listener.onVideoPlayEnd();
            } else {
                listener.onVideoSkipToEnd(0);
            }
            if (net.reward) {
                listener.onRewardVerify();
                listener.onRewardVerify(new HashMap<>());
            }
            listener.onPageDismiss();
        });
    }
}
