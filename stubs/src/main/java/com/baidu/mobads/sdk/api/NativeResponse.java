// Stand-in for the Baidu ad SDK (only what the project calls): one native ad as the manager hands it out.
package com.baidu.mobads.sdk.api;

import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

public class NativeResponse {

    public interface AdInteractionListener {
        void onADExposed();

        void onAdClick();
    }

    private final String unitId;
    private final int ecpm;
    private final Map<String, Object> adData = new HashMap<>();
    /**
     * No code here sets the material fields, so each text or URL getter returns null and each
     * number getter 0, whereas the SDK fills them from the ad.
     */
    private String title;
    private String desc;
    private String brandName;
    private String iconUrl;
    private String imageUrl;
    private String videoUrl;
    private String appPackage;
    private String rewardText;
    private int rewardTime;
    private int duration;
    private int adActionType;

    NativeResponse(String unitId, int ecpm) {
        this.unitId = unitId;
        this.ecpm = ecpm;
        // request_id is the only key this stub answers; getAdDataForKey gives null for any other
        // key.
        adData.put("request_id", UUID.randomUUID().toString());
    }

    public String getECPMLevel() {
        return String.valueOf(ecpm);
    }

    public Object getAdDataForKey(String key) {
        return adData.get(key);
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getRewardText() {
        return rewardText;
    }

    public int getRewardTime() {
        return rewardTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getAdActionType() {
        return adActionType;
    }

    public void biddingSuccess(LinkedHashMap<String, Object> info, BiddingListener listener) {
        Bidding.notice("win", unitId, info, listener);
    }

    public void biddingFail(LinkedHashMap<String, Object> info, BiddingListener listener) {
        Bidding.notice("loss", unitId, info, listener);
    }

    /** Each click view clicks the ad; the ad shows once the container is on screen. */
    public void registerViewForInteraction(View container, List<View> clickViews, List<View> creativeViews,
                                           final AdInteractionListener listener) {
        // creativeViews is ignored here.
        for (View view : clickViews) {
            view.setOnClickListener(v -> listener.onAdClick());
        }
        showWhenAttached(container, listener::onADExposed);
    }

    /** Runs show on the main looper once the view is first attached to a window. */
    static void showWhenAttached(View view, final Runnable show) {
        if (view.isAttachedToWindow()) {
            Switchboard.post(show);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                Switchboard.post(show);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
