// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

import android.content.Context;

import java.util.UUID;

import standin.Switchboard;

public class RewardedVideoAd {

    public interface AdListener {
        void onAdLoaded(RewardedVideoAd ad);

        void onAdError(AdError error);

        void onAdShown(RewardedVideoAd ad);

        void onVideoStart(RewardedVideoAd ad);

        void onAdClicked(RewardedVideoAd ad);

        void onVideoEnd(RewardedVideoAd ad);

        void onRewarded(RewardedVideoAd ad);

        void onAdClosed(RewardedVideoAd ad);
    }

    private final String slotKey;
    private final int price;
    private final AdListener listener;
    private final String sessionId = UUID.randomUUID().toString();
    private DownloadApkInfo downloadApkInfo;
    private boolean shown;

    private RewardedVideoAd(String slotKey, int price, AdListener listener) {
        this.slotKey = slotKey;
        this.price = price;
        this.listener = listener;
    }

    public static void getAd(Context context, final String slotKey, final AdListener listener) {
        final Switchboard.Net net = Switchboard.get("noah");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (net.fill) {
                    listener.onAdLoaded(new RewardedVideoAd(slotKey, net.ecpm, listener));
                } else {
                    listener.onAdError(new AdError(net.errorCode, net.errorMessage));
                }
            }
        });
    }

    /** Price in fen. */
    public double getPrice() {
        return price;
    }

    public String getSessionId() {
        return sessionId;
    }

    public DownloadApkInfo getDownloadApkInfo() {
        return downloadApkInfo;
    }

    public boolean isValid() {
        return !shown;
    }

    /**
     * This stub opens no video page. It posts the whole run of listener calls at once, with click,
     * end and reward decided by the "noah" switchboard entry as read here at show time, not at
     * load time.
     */
    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("noah");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown(RewardedVideoAd.this);
                listener.onVideoStart(RewardedVideoAd.this);
                if (net.click) {
                    listener.onAdClicked(RewardedVideoAd.this);
                }
                if (net.complete) {
                    listener.onVideoEnd(RewardedVideoAd.this);
                }
                if (net.reward) {
                    listener.onRewarded(RewardedVideoAd.this);
                }
                listener.onAdClosed(RewardedVideoAd.this);
            }
        });
    }

    public void sendNotification(boolean win, int price, int reason, BiddingInfoList infos) {
        Switchboard.record("noah", (win ? "win " : "loss ") + slotKey + " price=" + price + " reason=" + reason + " " + infos);
    }
}
