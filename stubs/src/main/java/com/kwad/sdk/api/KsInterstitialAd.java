// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.app.Activity;

import standin.Switchboard;

public class KsInterstitialAd extends StandInAd {
    private AdInteractionListener listener;

    KsInterstitialAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedAd();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity and play config are ignored; the stub reports the flag-chosen event sequence
     * rather than playing a video.
     */
    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        showOnce(() -> {
            if (listener == null) {
                return;
            }
            listener.onAdShow();
            listener.onVideoPlayStart();
            if (net.click) {
                listener.onAdClicked();
            }
            if (net.complete) {
                listener.onVideoPlayEnd();
            } else {
                listener.onSkippedAd();
            }
            listener.onAdClosed();
            listener.onPageDismiss();
        });
    }
}
