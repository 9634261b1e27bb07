// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

import standin.Switchboard;

public class TTFullScreenVideoAd extends StandInAd {
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(AdSlot slot, Switchboard.Net net, Context context) {
        super(slot, net, context);
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity, scene and custom scene are ignored; instead of playing a video, this stub
     * reports the event sequence chosen by the switchboard flags.
     */
    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scene, String customScene) {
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
            listener.onAdClose();
        });
    }
}
