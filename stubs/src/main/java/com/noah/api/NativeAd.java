// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.Switchboard;

public class NativeAd {

    public interface AdListener {
        void onAdLoaded(List<NativeAd> ads);

        void onAdError(AdError error);

        void onAdShown(NativeAd ad);

        void onAdClicked(NativeAd ad);

        void onAdClosed(NativeAd ad);

        void onAdEvent(NativeAd ad, int event, Object data);

        void onDownloadStatusChanged(NativeAd ad, int status);
    }

    private final String slotKey;
    private final int price;
    private final AdListener listener;
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Nothing sets this field in this stub, so getDownloadApkInfo always gives null, even where
     * the real SDK would give app details for a download ad.
     */
    private DownloadApkInfo downloadApkInfo;

    private NativeAd(String slotKey, int price, AdListener listener) {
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
                    List<NativeAd> ads = new ArrayList<>();
                    ads.add(new NativeAd(slotKey, net.ecpm, listener));
                    listener.onAdLoaded(ads);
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

    public void sendWinNotification(int secondPrice) {
        Switchboard.record("noah", "win " + slotKey + " price=" + secondPrice);
    }

    public void sendLossNotification(int winPrice, int reason) {
        Switchboard.record("noah", "loss " + slotKey + " price=" + winPrice + " reason=" + reason);
    }

    /** Draws the template ad into the container; it shows once the container is on screen. */
    public void show(ViewGroup container) {
        // This stub adds an empty frame with none of the ad content the real SDK draws. It reports
        // the show on the container's next attach to a window.
        container.addView(new FrameLayout(container.getContext()));
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                Switchboard.post(() -> listener.onAdShown(NativeAd.this));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
