// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad.rewardVideo;

import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdMetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

/**
 * Plays out a whole ad in one posted task instead of a network request: loadAd takes fill, eCPM
 * and error from the "smb" setting, and show fires start, click, end, reward and close according
 * to that setting's flags.
 */
public class WindRewardVideoAd {
    private final String placementId;
    private WindRewardVideoAdListener listener;
    private WindAdMetaData metaData;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    public WindRewardVideoAd(WindRewardAdRequest request) {
        this.placementId = request == null ? null : request.placementId;
    }

    public void setWindRewardVideoAdListener(WindRewardVideoAdListener listener) {
        this.listener = listener;
    }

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
                        listener.onRewardAdLoadSuccess(placementId);
                    }
                } else if (listener != null) {
                    listener.onRewardAdLoadError(new WindAdError(net.errorCode, net.errorMessage), placementId);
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
                listener.onRewardAdPlayStart(placementId);
                if (net.click) {
                    listener.onRewardAdClicked(placementId);
                }
                if (net.complete) {
                    listener.onRewardAdPlayEnd(placementId);
                }
                if (net.reward) {
                    listener.onRewardAdRewarded(new WindRewardInfo(true), placementId);
                }
                listener.onRewardAdClosed(placementId);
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
