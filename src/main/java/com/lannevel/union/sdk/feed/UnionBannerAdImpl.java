/*
 * Wraps one loaded banner from either of two ad networks and places it in a host container. A GDT
 * banner is built from its slot alone, and its view and ad info arrive later through the setters.
 * A TT banner gets its ad and info at construction, and its listener is attached on each render
 * call. Age-based answers (cache time, validity) all count from construction. For TT, render also
 * triggers the click, impression and waterfall-preload reporting.
 */
package com.lannevel.union.sdk.feed;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.qq.e.ads.banner2.UnifiedBannerView;

/**
 * A loaded banner: a GDT banner view (its loader reports the GDT callbacks) or a TT express banner
 * (reported from here once rendered).
 */
public class UnionBannerAdImpl implements UnionBannerAd {
    /** Banner lifetime when the ad carries none, in milliseconds. */
    private static final long DEFAULT_VALID_TIME = 1000 * 60 * 20;

    private final String sourceTag;
    private final UnionAdSlot adSlot;
    /**
     * Captured at construction, so for a GDT banner the age counts from the constructor call, not
     * from setBannerView.
     */
    private final long createTime = System.currentTimeMillis();
    private UnionAdInfo adInfo;
    private UnifiedBannerView bannerView;
    private TTNativeExpressAd ttAd;
    private InteractionListener interactionListener;

    /** GDT banner; the view and the ad info are set once loaded. */
    public UnionBannerAdImpl(UnionAdSlot adSlot) {
        this.sourceTag = "gdt";
        this.adSlot = adSlot;
    }

    public UnionBannerAdImpl(TTNativeExpressAd ttAd, UnionAdInfo adInfo, UnionAdSlot adSlot) {
        this.sourceTag = "tt";
        this.ttAd = ttAd;
        this.adInfo = adInfo;
        this.adSlot = adSlot;
    }

    public UnifiedBannerView getBannerView() {
        return bannerView;
    }

    public void setBannerView(UnifiedBannerView bannerView) {
        this.bannerView = bannerView;
    }

    public TTNativeExpressAd getTtAd() {
        return ttAd;
    }

    /**
     * Puts the banner into the host's container (replacing what it held) and, for TT, renders it;
     * the banner reports its show and click through the interaction listener.
     */
    @Override
    public void render(ViewGroup container) {
        // With no container nothing happens; in particular a TT ad is neither bound nor rendered.
        if (container == null) {
            return;
        }
        View view = null;
        // If a GDT view has been set it wins, and the TT branch is not consulted.
        if (bannerView != null) {
            view = bannerView;
        } else if (ttAd != null) {
            // The listener is attached before render() so that the render and show callbacks that
            // follow find it; calling render again rebinds and re-renders.
            bindTtAd(ttAd);
            view = ttAd.getExpressAdView();
            ttAd.render();
        }
        if (view == null) {
            return;
        }
        // A view may have only one parent and addView throws if it already has one, so a banner
        // rendered earlier is first detached, which lets it move to a new container.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The container shows only this banner afterwards.
        container.removeAllViews();
        container.addView(view);
    }

    private void bindTtAd(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                // The click is reported before the host listener runs.
                AdEventReporter.reportAdClick(adInfo);
                if (interactionListener != null) {
                    interactionListener.onAdClick();
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                if (interactionListener != null) {
                    interactionListener.onAdShow();
                }
                // Each show also reports an impression with the info given at construction.
                AdEventReporter.reportAdImpress(adInfo);
                // Like the GDT banner, a show preloads the next banner waterfall for the slot.
                BannerPreloader.preloadWaterfall(adSlot);
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                BLogger.e("UAD_BANNER_LOG", "TT banner render fail %d:%s", code, msg);
                AdEventReporter.reportRenderFailed("tt banner " + code + ":" + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                BLogger.d("UAD_BANNER_LOG", "TT banner rendered %.1fx%.1f", width, height);
            }
        });
    }

    @Override
    public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(UnionAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public String getCacheTime() {
        // Whole seconds since construction, truncated; e.g. 95,400 ms gives "95".
        return "" + (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override
    public String getCpm() {
        // Without ad info the CPM is an empty string.
        return adInfo != null ? adInfo.getBidPrice() : "";
    }

    @Override
    public String getSource() {
        return sourceTag;
    }

    @Override
    public String getWfSort() {
        return adInfo != null ? adInfo.getWfSort() : "";
    }

    @Override
    public boolean isValid() {
        // An info lifetime of 0 or below falls back to 20 minutes (1,200,000 ms); an info value of
        // 300,000 keeps the banner valid for under 5 minutes.
        long validTime = DEFAULT_VALID_TIME;
        if (adInfo != null && adInfo.getValidTime() > 0) {
            validTime = adInfo.getValidTime();
        }
        return System.currentTimeMillis() - createTime < validTime;
    }

    @Override
    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    @Override
    public String toString() {
        return "UnionBannerAdImpl{source=" + sourceTag + ", cpm=" + getCpm() + "}";
    }
}
