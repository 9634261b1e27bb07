// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad.natives;

import com.sigmob.windad.WindAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Switchboard;

public class WindNativeUnifiedAd {

    public interface WindNativeAdLoadListener {
        void onAdLoad(List<WindNativeAdData> list, String placementId);

        void onAdError(WindAdError error, String placementId);
    }

    private final String placementId;
    private WindNativeAdLoadListener listener;
    private boolean destroyed;

    public WindNativeUnifiedAd(WindNativeAdRequest request) {
        this.placementId = request == null ? null : request.placementId;
    }

    public void setNativeAdLoadListener(WindNativeAdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * In this stub a fill gives exactly one ad, built from the Switchboard's "smb" answer with
     * only an eCPM and no material fetched over the network as in the SDK.
     */
    public void loadAd() {
        final Switchboard.Net net = Switchboard.get("smb");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed) {
                    return;
                }
                if (net.fill) {
                    List<WindNativeAdData> list = new ArrayList<>();
                    list.add(new WindNativeAdData(net.ecpm));
                    listener.onAdLoad(list, placementId);
                } else {
                    listener.onAdError(new WindAdError(net.errorCode, net.errorMessage), placementId);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public void sendWinNotificationWithInfo(Map<String, Object> info) {
        Switchboard.record("smb", "win " + placementId + " " + info);
    }

    public void sendLossNotificationWithInfo(Map<String, Object> info) {
        Switchboard.record("smb", "loss " + placementId + " " + info);
    }
}
