// Stand-in for the Baidu ad SDK (only what the project calls); answers from standin.Switchboard ("ssp").
package com.baidu.mobads.sdk.api;

import android.app.Activity;

import java.util.LinkedHashMap;

import standin.Switchboard;

public class ExpressInterstitialAd {
    private final String unitId;
    private ExpressInterstitialListener listener;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    public ExpressInterstitialAd(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is fetched; the "ssp" switchboard entry decides fill and eCPM, and onAdFailed and
     * onAdCacheFailed are never called.
     */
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
                    listener.onNoAd(net.errorCode, net.errorMessage);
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

    public void show(Activity activity) {
        if (!isReady()) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // No ad is displayed: exposure, an optional click and close follow at once, and
                // onADExposureFailed never fires.
                listener.onADExposed();
                if (net.click) {
                    listener.onAdClick();
                }
                listener.onAdClose();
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
