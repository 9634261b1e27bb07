// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.HashMap;
import java.util.Map;

import standin.Switchboard;

/** What every stand-in CSJ ad shares: the load it answers, its price and the notices it records. */
abstract class StandInAd {
    private static int loaded;

    final String network;
    final AdSlot slot;
    final Switchboard.Net net;
    final Context context;
    /** Names this ad: network, code id and a running number. */
    final String id;
    /** GroMore's view of the load; null for a CSJ ("tt") ad. */
    final MediationNativeManager mediation;
    boolean shown;
    /** The ad's material as the SDK keeps it inside; it has no getter, apps read it by reflection. */
    private final Material material;

    /** Title and button text of an ad. */
    static final class Material {
        private final String title;
        private final String buttonText;

        Material(String title, String buttonText) {
            this.title = title;
            this.buttonText = buttonText;
        }
    }

    StandInAd(AdSlot slot, Switchboard.Net net, Context context) {
        this.network = slot.network();
        this.slot = slot;
        this.net = net;
        this.context = context;
        this.id = network + "-" + slot.getCodeId() + "-" + (++loaded);
        this.material = new Material(network + " " + slot.getCodeId(), "open");
        // reqBiddingType 1: the mediation reports the load as a client bidding with the eCPM set.
        this.mediation = "gm".equals(network)
                ? new MediationNativeManager(new MediationAdEcpmInfo("pangle", slot.getCodeId(), String.valueOf(net.ecpm), id, 1), () -> !shown)
                : null;
    }

    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("price", net.ecpm);
        extra.put("request_id", id);
        return extra;
    }

    /** 3, a landing-page ad; the stand-in serves no download ads (TTAdConstant.INTERACTION_TYPE_DOWNLOAD). */
    public int getInteractionType() {
        return 3;
    }

    /** The stand-in downloads nothing, so the listener is never called. */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void win(double price) {
        Switchboard.record(network, "win " + price);
    }

    public void loss(double price, String reason, String winBidder) {
        Switchboard.record(network, "loss " + price + " " + reason + " " + winBidder);
    }

    public void setPrice(double price) {
        Switchboard.record(network, "price " + price);
    }

    String url(String name) {
        return "https://" + network + ".invalid/" + id + "/" + name;
    }

    /** Runs the show on the main looper, once per ad. */
    void showOnce(Runnable show) {
        if (!shown) {
            shown = true;
            Switchboard.post(show);
        }
    }

    /** A plain view that shows the ad when it is first attached to a window. */
    View showingView(final Runnable show) {
        return new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                showOnce(show);
            }
        };
    }
}
