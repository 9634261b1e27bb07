// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

/** A self-rendered ad; it shows when the container it was bound to is attached to a window. */
public class NativeUnifiedADData {
    /** The stand-in's ads are videos (pattern type 2). */
    private static final int VIDEO = 2;

    private final String posId;
    private final Switchboard.Net net;
    private final String requestId = UUID.randomUUID().toString();
    private NativeADEventListener eventListener;
    private NativeADMediaListener mediaListener;
    private boolean shown;

    NativeUnifiedADData(String posId, Switchboard.Net net) {
        this.posId = posId;
        this.net = net;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.eventListener = listener;
    }

    public void bindAdToView(Context context, final NativeAdContainer container, FrameLayout.LayoutParams logoParams,
                             List<View> clickViews, List<View> customClickViews) {
        if (clickViews != null) {
            for (View view : clickViews) {
                view.setOnClickListener(v -> {
                    if (eventListener != null) {
                        eventListener.onADClicked();
                    }
                });
            }
        }
        if (container.isAttachedToWindow()) {
            showOnce();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    showOnce();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /** The video plays in the media view once the ad shows. */
    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener) {
        this.mediaListener = listener;
        Switchboard.post(listener::onVideoInit);
    }

    private void showOnce() {
        if (shown) {
            return;
        }
        shown = true;
        Switchboard.post(() -> {
            if (eventListener != null) {
                eventListener.onADExposed();
                if (net.click) {
                    eventListener.onADClicked();
                }
            }
            if (mediaListener != null) {
                mediaListener.onVideoStart();
                if (net.complete) {
                    mediaListener.onVideoCompleted();
                }
            }
        });
    }

    public void resume() {
    }

    /** The stand-in's video is no real player: it starts and ends with the show. */
    public void startVideo() {
    }

    public void pauseVideo() {
    }

    public void resumeVideo() {
    }

    public void setVideoMute(boolean mute) {
    }

    public void destroy() {
    }

    public String getTitle() {
        return "gdt " + posId;
    }

    public String getDesc() {
        return "gdt " + posId + " " + requestId;
    }

    public String getIconUrl() {
        return url("icon.png");
    }

    public String getImgUrl() {
        return url("image.png");
    }

    /** The images of a three-image ad; the stand-in's ads have one. */
    public List<String> getImgList() {
        return Collections.singletonList(getImgUrl());
    }

    private String url(String name) {
        return "https://gdt.invalid/" + posId + "/" + requestId + "/" + name;
    }

    public int getAdPatternType() {
        return VIDEO;
    }

    /** No download ad. */
    public boolean isAppAd() {
        return false;
    }

    /** No download ad, so never installed or downloading (0). */
    public int getAppStatus() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }

    public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
        return null;
    }

    /** In fen. */
    public int getECPM() {
        return net.ecpm;
    }

    /** The stand-in has no price levels. */
    public String getECPMLevel() {
        return "";
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        extra.put("request_id", requestId);
        return extra;
    }

    public void sendWinNotification(int price) {
        Switchboard.record("gdt", "win " + price);
    }

    public void sendWinNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "win " + info);
    }

    public void sendLossNotification(int price, int reason, String adnId) {
        Switchboard.record("gdt", "loss " + price + " " + reason + " " + adnId);
    }

    public void sendLossNotification(Map<String, Object> info) {
        Switchboard.record("gdt", "loss " + info);
    }
}
