// Stand-in for the Baidu ad SDK (only what the project calls); answers from standin.Switchboard ("ssp").
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import standin.Switchboard;

public class SplashAd {
    private final String unitId;
    private final SplashInteractionListener listener;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    /**
     * The activity and parameters are ignored here, while the SDK uses them for the request and
     * the display.
     */
    public SplashAd(Activity activity, String unitId, RequestParameters parameters, SplashInteractionListener listener) {
        this.unitId = unitId;
        this.listener = listener;
    }

    public void load() {
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    ecpm = net.ecpm;
                    loaded = true;
                    if (listener != null) {
                        listener.onADLoaded();
                        listener.onAdCacheSuccess();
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

    public String getECPMLevel() {
        return String.valueOf(ecpm);
    }

    public void show(final ViewGroup container) {
        if (!isReady()) {
            return;
        }
        shown = true;
        if (container != null) {
            // A blank view takes the splash's place, where the SDK renders its creative into the
            // container.
            container.addView(new View(container.getContext()));
        }
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onAdPresent();
                listener.onAdExposed();
                if (net.click) {
                    listener.onAdClick();
                }
                if (net.complete) {
                    listener.onAdDismissed();
                } else {
                    listener.onAdSkip();
                }
            }
        });
    }

    public void biddingSuccess(LinkedHashMap<String, Object> info, BiddingListener biddingListener) {
        Bidding.notice("win", unitId, info, biddingListener);
    }

    public void biddingFail(LinkedHashMap<String, Object> info, BiddingListener biddingListener) {
        Bidding.notice("loss", unitId, info, biddingListener);
    }
}
