// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad.Splash;

import android.view.View;
import android.view.ViewGroup;

import com.sigmob.windad.WindAdError;

import java.util.Map;

import standin.Switchboard;

public class WindSplashAD {
    private final String placementId;
    private final WindSplashADListener listener;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    public WindSplashAD(WindSplashAdRequest request, WindSplashADListener listener) {
        this.placementId = request == null ? null : request.placementId;
        this.listener = listener;
    }

    /**
     * The answer comes from the Switchboard's "smb" entry in this stub, not from the network.
     */
    public void loadAd() {
        final Switchboard.Net net = Switchboard.get("smb");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    ecpm = net.ecpm;
                    loaded = true;
                    if (listener != null) {
                        listener.onSplashAdLoadSuccess(placementId);
                    }
                } else if (listener != null) {
                    listener.onSplashAdLoadFail(new WindAdError(net.errorCode, net.errorMessage), placementId);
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

    /**
     * The SDK renders the splash and counts it down in the container, but this stub adds only an
     * empty view and fires show, an optional click, and close or skip at once.
     */
    public void show(ViewGroup container) {
        if (!isReady()) {
            return;
        }
        shown = true;
        if (container != null) {
            container.addView(new View(container.getContext()));
        }
        final Switchboard.Net net = Switchboard.get("smb");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onSplashAdShow(placementId);
                if (net.click) {
                    listener.onSplashAdClick(placementId);
                }
                if (net.complete) {
                    listener.onSplashAdClose(placementId);
                } else {
                    listener.onSplashAdSkip(placementId);
                }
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
