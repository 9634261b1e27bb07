// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

public class SplashAD {
    private final SplashADListener listener;
    private Switchboard.Net net;
    private String requestId;
    private boolean shown;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAdOnly() {
        final Switchboard.Net answer = Switchboard.get("gdt");
        Switchboard.post(() -> {
            if (answer.fill) {
                net = answer;
                requestId = UUID.randomUUID().toString();
                shown = false;
                // The stand-in's ads do not expire.
                listener.onADLoaded(Long.MAX_VALUE);
            } else {
                listener.onNoAD(new AdError(answer.errorCode, answer.errorMessage));
            }
        });
    }

    public void fetchFullScreenAdOnly() {
        fetchAdOnly();
    }

    /** Puts the splash into the container; it shows, runs its time and is dismissed. */
    public void showAd(ViewGroup container) {
        if (!isValid()) {
            return;
        }
        shown = true;
        container.addView(new FrameLayout(container.getContext()));
        final Switchboard.Net showing = net;
        Switchboard.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
            if (showing.click) {
                listener.onADClicked();
            }
            listener.onADTick(0);
            listener.onADDismissed();
        });
    }

    public void showFullScreenAd(ViewGroup container) {
        showAd(container);
    }

    /** Loaded and not shown yet. */
    public boolean isValid() {
        return net != null && !shown;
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

    public void sendWinNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "win " + info);
    }

    public void sendLossNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "loss " + info);
    }
}
