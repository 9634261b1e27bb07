// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.interf;

import android.app.Activity;

import com.ptg.adsdk.lib.model.AdBidLossReason;

import java.util.UUID;

import standin.Switchboard;

public class PtgInteractionAd {
    private final String slotId;
    private final String adId = UUID.randomUUID().toString();
    private boolean shown;

    public PtgInteractionAd(String slotId) {
        this.slotId = slotId;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isReady() {
        return !shown;
    }

    public void showInteractionAd(Activity activity) {
        shown = true;
    }

    public void notifyBidWin(String ecpm, double secondPrice) {
        Switchboard.record("mep", "win " + slotId + " ecpm=" + ecpm + " price=" + secondPrice);
    }

    public void notifyBidLoss(AdBidLossReason reason) {
        Switchboard.record("mep", "loss " + slotId + " " + reason);
    }
}
