// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

import standin.Switchboard;

public class SplashAd {

    public interface AdListener {
        void onAdLoaded(SplashAd ad);

        void onAdError(AdError error);

        void onAdShown(SplashAd ad);

        void onAdClicked(SplashAd ad);

        void onAdSkip(SplashAd ad);

        void onAdTimeOver(SplashAd ad);
    }

    private final String slotKey;
    private final int price;
    private final AdListener listener;
    private final String adId = UUID.randomUUID().toString();
    private final String sessionId = UUID.randomUUID().toString();
    private DownloadApkInfo downloadApkInfo;
    private boolean shown;

    private SplashAd(String slotKey, int price, AdListener listener) {
        this.slotKey = slotKey;
        this.price = price;
        this.listener = listener;
    }

    public static void getAd(Context context, Activity activity, final String slotKey, final AdListener listener) {
        final Switchboard.Net net = Switchboard.get("noah");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (net.fill) {
                    listener.onAdLoaded(new SplashAd(slotKey, net.ecpm, listener));
                } else {
                    listener.onAdError(new AdError(net.errorCode, net.errorMessage));
                }
            }
        });
    }

    public String getAdId() {
        return adId;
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

    public void showSplashAd(ViewGroup container) {
        if (shown) {
            return;
        }
        shown = true;
        if (container != null) {
            container.addView(new View(container.getContext()));
        }
        final Switchboard.Net net = Switchboard.get("noah");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown(SplashAd.this);
                if (net.click) {
                    listener.onAdClicked(SplashAd.this);
                }
                if (net.complete) {
                    listener.onAdTimeOver(SplashAd.this);
                } else {
                    listener.onAdSkip(SplashAd.this);
                }
            }
        });
    }

    public void sendNotification(boolean win, int price, int reason, BiddingInfoList infos) {
        Switchboard.record("noah", (win ? "win " : "loss ") + slotKey + " price=" + price + " reason=" + reason + " " + infos);
    }
}
