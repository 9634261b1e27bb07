// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.HashMap;
import java.util.Map;

import standin.Switchboard;

/** What every stand-in Kuaishou ad shares: the load it answers, its price and the notices it records. */
abstract class StandInAd {
    private static long loaded;

    final KsScene scene;
    final Switchboard.Net net;
    /** The request's log id, a running number. */
    final long llsid;
    boolean shown;

    StandInAd(KsScene scene, Switchboard.Net net) {
        this.scene = scene;
        this.net = net;
        this.llsid = ++loaded;
    }

    /** In fen. */
    public int getECPM() {
        return net.ecpm;
    }

    /** 2, a landing-page ad; the stand-in serves no download ads (1). */
    public int getInteractionType() {
        return 2;
    }

    public Map<String, Object> getMediaExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("llsid", llsid);
        return extra;
    }

    /** The win notice: this ad's price and the highest losing price. */
    public void setBidEcpm(int bidEcpm, long highestLossPrice) {
        Switchboard.record("ks", "win " + bidEcpm + " " + highestLossPrice);
    }

    /** The loss notice. */
    public void reportAdExposureFailed(int status, AdExposureFailedReason reason) {
        Switchboard.record("ks", "loss " + status + " " + (reason != null ? reason.winEcpm : 0));
    }

    String text() {
        return "ks " + scene.getPosId() + " #" + llsid;
    }

    String url(String name) {
        return "https://ks.invalid/" + scene.getPosId() + "/" + llsid + "/" + name;
    }

    void showOnce(Runnable show) {
        if (!shown) {
            shown = true;
            Switchboard.post(show);
        }
    }

    /** A plain view, made with the given context or else the SDK's, that shows the ad when first attached. */
    View showingView(Context context, final Runnable show) {
        return new FrameLayout(context != null ? context : KsAdSDK.context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                showOnce(show);
            }
        };
    }
}
