// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.interf;

import android.view.View;
import android.view.ViewGroup;

import com.ptg.adsdk.lib.model.AdBidLossReason;

import standin.Switchboard;

public class PtgSplashAd {

    /** The project listens for none of the splash events. */
    public interface AdInteractionListener {
    }

    private final String slotId;
    private AdInteractionListener listener;
    private PtgAppDownloadListener downloadListener;
    private boolean shown;

    public PtgSplashAd(String slotId) {
        this.slotId = slotId;
    }

    public boolean isReady() {
        return !shown;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(PtgAppDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void showAd(ViewGroup container) {
        if (shown) {
            return;
        }
        shown = true;
        if (container != null) {
            container.addView(new View(container.getContext()));
        }
    }

    public void notifyBidWin(String ecpm, double secondPrice) {
        Switchboard.record("mep", "win " + slotId + " ecpm=" + ecpm + " price=" + secondPrice);
    }

    public void notifyBidLoss(AdBidLossReason reason) {
        Switchboard.record("mep", "loss " + slotId + " " + reason);
    }
}
