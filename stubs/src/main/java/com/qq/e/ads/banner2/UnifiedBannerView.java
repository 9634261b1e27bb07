// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import standin.Switchboard;

/** The banner is its own view; once loaded it shows when attached to a window. */
public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;
    private Switchboard.Net net;
    private boolean shown;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        final Switchboard.Net answer = Switchboard.get("gdt");
        Switchboard.post(() -> {
            if (answer.fill) {
                net = answer;
                shown = false;
                listener.onADReceive();
                if (isAttachedToWindow()) {
                    show();
                }
            } else {
                listener.onNoAD(new AdError(answer.errorCode, answer.errorMessage));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (net != null) {
            Switchboard.post(this::show);
        }
    }

    private void show() {
        if (shown) {
            return;
        }
        shown = true;
        listener.onADExposure();
        if (net.click) {
            listener.onADClicked();
        }
    }

    /** The stand-in banner does not refresh itself. */
    public void setRefresh(int seconds) {
    }

    /** In fen; -1 before a fill. */
    public int getECPM() {
        return net != null ? net.ecpm : -1;
    }

    /** The stand-in has no price levels. */
    public String getECPMLevel() {
        return "";
    }

    public void sendWinNotification(int price) {
        Switchboard.record("gdt", "win " + price);
    }

    public void sendLossNotification(int price, int reason, String adnId) {
        Switchboard.record("gdt", "loss " + price + " " + reason + " " + adnId);
    }
}
