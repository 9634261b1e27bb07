/*
 * Declares a loaded interstitial ad, its network getters and its callbacks. Cached interstitials
 * are kept per slot in ComparatorSort order. When serving from cache, the head entry's cpm, wfSort
 * and cache time are stamped on the slot before the picker chooses the ad to serve.
 */
package com.lannevel.union.sdk;

import android.view.View;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

import java.util.List;

/**
 * A loaded interstitial ad of any network. {@link #render()} shows it over the current activity.
 */
public interface UnionInteractionAd {

    /**
     * The preload passes the first loaded ad's value on as the retry sort, where "-1" instead
     * marks a failed load.
     */
    String getWfSort();

    UnionAdInfo getAdInfo();

    void setAdInfo(UnionAdInfo adInfo);

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String source();

    String getId();

    /**
     * Parsed as a double during retries: only waterfall layers whose cpm is at least the head
     * cached ad's cpm are asked again.
     */
    String getCpm();

    boolean isValid();

    void render();

    void release();

    /** The network's interaction (or pattern) type of the ad, 0 when unknown. */
    int getType();

    String getSource();

    String getTitle();

    String getPkgName();

    String getAppName();

    String getAct();

    void setInteractionListener(InteractionListener interactionListener);

    InteractionListener getInteractionListener();

    void setUnifiedInterstitialAD(UnifiedInterstitialAD interstitialAD);

    UnifiedInterstitialAD getUnifiedInterstitialAD();

    void setBdExpressInterstitialAd(ExpressInterstitialAd expressInterstitialAd);

    ExpressInterstitialAd getBdExpressInterstitialAd();

    TTFullScreenVideoAd getTTFullScreenVideoAd();

    KsInterstitialAd getKsInterstitialAd();

    void resume();

    interface InteractionListener {
        void onAdShow(View view);

        void onAdClick(View view);

        void onAdClose();

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    interface UnionInteractionAdListener {
        void onError(int code, String msg);

        /**
         * The preload drops a null list, or one whose first entry is null.
         */
        void onLoad(List<UnionInteractionAd> ads);
    }
}
