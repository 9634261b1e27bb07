// Stand-in for the Baidu ad SDK (only what the project calls); answers from standin.Switchboard ("ssp").
package com.baidu.mobads.sdk.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

public class RewardVideoAd {

    public interface RewardVideoAdListener {
        void onAdLoaded();

        void onAdFailed(String message);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onAdShow();

        void onAdClick();

        void playCompletion();

        void onRewardVerify(boolean verified, Map<String, Object> extra);

        void onAdSkip(float progress);

        void onAdClose(float progress);
    }

    private final String unitId;
    private final RewardVideoAdListener listener;
    private final Map<String, Object> adData = new HashMap<>();
    private RequestParameters requestParameters;
    private String userId;
    private String extraInfo;
    private boolean showDialogOnSkip = true;
    private int ecpm;
    private boolean loaded;
    private boolean shown;

    /**
     * The activity and useSurfaceView are ignored here, while the SDK uses them to play the video.
     */
    public RewardVideoAd(Activity activity, String unitId, RewardVideoAdListener listener, boolean useSurfaceView) {
        this.unitId = unitId;
        this.listener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setRequestParameters(RequestParameters requestParameters) {
        this.requestParameters = requestParameters;
    }

    public void setShowDialogOnSkip(boolean showDialogOnSkip) {
        this.showDialogOnSkip = showDialogOnSkip;
    }

    public void load() {
        // No request is sent: the fill, price and error come from the switchboard's "ssp" entry,
        // where the SDK asks its server.
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (net.fill) {
                    ecpm = net.ecpm;
                    adData.put("request_id", UUID.randomUUID().toString());
                    loaded = true;
                    if (listener != null) {
                        listener.onAdLoaded();
                        listener.onVideoDownloadSuccess();
                    }
                } else if (listener != null) {
                    listener.onAdFailed(net.errorMessage);
                }
            }
        });
    }

    public boolean isReady() {
        return loaded && !shown;
    }

    public String getECPMLevel() {
        return String.valueOf(ecpm);
    }

    public Object getAdDataForKey(String key) {
        return adData.get(key);
    }

    public void show() {
        if (!isReady()) {
            return;
        }
        shown = true;
        final Switchboard.Net net = Switchboard.get("ssp");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // Nothing is played: these callbacks run in a row as the switchboard sets them,
                // the skip always at progress 0 and the reward with an empty map.
                listener.onAdShow();
                if (net.click) {
                    listener.onAdClick();
                }
                if (net.complete) {
                    listener.playCompletion();
                } else {
                    listener.onAdSkip(0f);
                }
                if (net.reward) {
                    listener.onRewardVerify(true, new HashMap<String, Object>());
                }
                listener.onAdClose(net.complete ? 1f : 0f);
            }
        });
    }

    public void biddingSuccess(LinkedHashMap<String, Object> info, BiddingListener biddingListener) {
        Bidding.notice("win", unitId, info, biddingListener);
    }

    public void biddingFail(LinkedHashMap<String, Object> info, BiddingListener biddingListener) {
        Bidding.notice("loss", unitId, info, biddingListener);
    }
}
