/*
 * Declares a loaded splash ad, its per-network accessors and its callbacks. Bidding and waterfall
 * splash ads are cached per slot in ComparatorSort order. A served cached ad leaves the waterfall
 * list, and only a valid one has its cache time, wfSort and cpm stamped on the slot before the
 * show report and onLoad.
 */
package com.lannevel.union.sdk;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.qq.e.ads.splash.SplashAD;

/**
 * A loaded splash ad of any network. {@link #render(ViewGroup)} puts it into the host container.
 */
public interface UnionSplashAd {

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String getWfSort();

    /**
     * An invalid pick has still been removed from the waterfall cache, and the request falls
     * through to a network load.
     */
    boolean isValid();

    String source();

    String getId();

    String getCpm();

    String getPkgName();

    /** Shows the ad in container; false when nothing could be shown. */
    boolean render(ViewGroup container);

    void setAdInfo(UnionAdInfo adInfo);

    UnionAdInfo getAdInfo();

    void setSplashAd(SplashAD ad);

    SplashAD getSplashAD();

    void setBdSplashAd(SplashAd bdSplashAd);

    SplashAd getBdSplashAd();

    void setGromoreSplashAd(CSJSplashAd gromoreSplashAd);

    CSJSplashAd getGromoreSplashAd();

    CSJSplashAd getTTSplashAd();

    KsSplashScreenAd getKsSplashAd();

    void setInteractionListener(InteractionListener listener);

    InteractionListener getInteractionListener();

    void setVivoSplashAdView(View view);

    View getVivoSplashView();

    com.noah.api.SplashAd getNoahSplashAd();

    void setNoahSplashAd(com.noah.api.SplashAd noahSplashAd);

    interface InteractionListener {
        void onAdShow(View view);

        void onAdClick(View view);

        void onAdSkip();

        void onAdTimeOver();
    }

    interface UnionSplashAdListener {
        void onError(int code, String message);

        /**
         * In a bidding race, this is called when the deadline passes and the picker finds no
         * cached ad.
         */
        void onTimeout();

        void onLoad(UnionSplashAd ad);

        boolean isSupportZoomOut();

        void onZoomOut();
    }
}
