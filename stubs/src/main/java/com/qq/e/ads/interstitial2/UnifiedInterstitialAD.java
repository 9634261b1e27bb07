// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

public class UnifiedInterstitialAD {
    /** The stand-in's ads are videos (pattern type 2). */
    private static final int VIDEO = 2;

    private final UnifiedInterstitialADListener listener;
    private Switchboard.Net net;
    private String requestId;
    private boolean shown;

    /**
     * The posId is dropped, so every load answers from the shared gdt entry, while the real SDK
     * requests ads for that placement.
     */
    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here; the real SDK applies these options to the ad's video playback.
     */
    public void setVideoOption(VideoOption option) {
    }

    public void loadAD() {
        final Switchboard.Net answer = Switchboard.get("gdt");
        Switchboard.post(() -> {
            if (answer.fill) {
                net = answer;
                requestId = UUID.randomUUID().toString();
                shown = false;
                listener.onADReceive();
                listener.onVideoCached();
                listener.onRenderSuccess();
            } else {
                listener.onNoAD(new AdError(answer.errorCode, answer.errorMessage));
            }
        });
    }

    public void loadFullScreenAD() {
        loadAD();
    }

    public void show(Activity activity) {
        if (!isValid()) {
            return;
        }
        shown = true;
        final Switchboard.Net showing = net;
        Switchboard.post(() -> {
            listener.onADOpened();
            listener.onADExposure();
            if (showing.click) {
                listener.onADClicked();
            }
            listener.onADClosed();
        });
    }

    public void showFullScreenAD(Activity activity) {
        show(activity);
    }

    /** Loaded and not shown yet. */
    public boolean isValid() {
        return net != null && !shown;
    }

    /**
     * Does nothing here; the real close() takes a showing interstitial off the screen.
     */
    public void close() {
    }

    public void destroy() {
    }

    public int getAdPatternType() {
        return VIDEO;
    }

    /** In fen; -1 before a fill. */
    public int getECPM() {
        return net != null ? net.ecpm : -1;
    }

    /** The stand-in has no price levels. */
    public String getECPMLevel() {
        return "";
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("request_id", requestId);
        return extra;
    }

    public void sendWinNotification(int price) {
        Switchboard.record("gdt", "win " + price);
    }

    public void sendLossNotification(int price, int reason, String adnId) {
        Switchboard.record("gdt", "loss " + price + " " + reason + " " + adnId);
    }

    public void sendLossNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "loss " + info);
    }
}
