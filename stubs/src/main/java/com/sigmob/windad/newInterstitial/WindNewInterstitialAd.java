// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad.newInterstitial;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdMetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

public class WindNewInterstitialAd {
    private final String placementId;
    private WindNewInterstitialAdListener listener;
    private WindAdMetaData metaData;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    public WindNewInterstitialAd(WindNewInterstitialAdRequest request) {
        this.placementId = request == null ? null : request.placementId;
    }

    public void setWindNewInterstitialAdListener(WindNewInterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub fills from the Switchboard's "smb" answer, and the metadata's ad ID is a random
     * UUID.
     */
    public void loadAd() {
        final Switchboard.Net net = Switchboard.get("smb");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    ecpm = net.ecpm;
                    metaData = new WindAdMetaData(UUID.randomUUID().toString());
                    loaded = true;
                    if (listener != null) {
                        listener.onInterstitialAdLoadSuccess(placementId);
                    }
                } else if (listener != null) {
                    listener.onInterstitialAdLoadError(new WindAdError(net.errorCode, net.errorMessage), placementId);
                }
            }
        });
    }

    public boolean isReady() {
        return loaded && !shown;
    }

    public String getEcpm() {
        return String.valueOf(ecpm);
    }

    public WindAdMetaData getWindAdMetaData() {
        return metaData;
    }

    /**
     * The SDK shows the interstitial full screen, but this stub displays nothing, ignores options,
     * and fires show, an optional click and close at once in one posted task.
     */
    public void show(HashMap<String, String> options) {
        if (!isReady()) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("smb");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onInterstitialAdShow(placementId);
                if (net.click) {
                    listener.onInterstitialAdClicked(placementId);
                }
                listener.onInterstitialAdClosed(placementId);
            }
        });
    }

    public void sendWinNotificationWithInfo(Map<String, Object> info) {
        Switchboard.record("smb", "win " + placementId + " " + info);
    }

    public void sendLossNotificationWithInfo(Map<String, Object> info) {
        Switchboard.record("smb", "loss " + placementId + " " + info);
    }
}
