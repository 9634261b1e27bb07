package com.lannevel.union.sdk;

import java.util.HashMap;
import java.util.List;

/**
 * What the host loads ads through: {@code AdUnionTool.getAdTool().getAdManager()}. Loads serve a
 * cached ad when the waterfall or bidding preload holds one and otherwise request the networks
 * the server config names; each ends in the listener's onLoad or onError.
 */
public interface UnionAdManager {

    /**
     * Preloads the reward and full-screen waterfalls and bidding ads.
     *
     * @param delayTime ms to wait before loading
     * @param sidBuff   slot ids to preload; null or empty for every configured slot
     * @param isManual  false when the host asks: a host that preloads by hand calls this with
     *                  false. true is the SDK's own refill (after a show, or on an empty cache),
     *                  which is skipped when the host preloads by hand ({@code preloadByManual} of
     *                  {@code AdUnionTool.init})
     */
    void preLoadWfVideoAd(long delayTime, List<Long> sidBuff, boolean isManual);

    /** A banner from the banner cache, or null. */
    UnionBannerAd loadBannerAd(UnionAdSlot slot);

    void preloadInteractionAdWf(UnionAdSlot slot);

    void preloadDrawAdWf(UnionAdSlot slot);

    void preloadSplashAdWf(UnionAdSlot slot, long timeOut);

    void preloadFeedWf(UnionAdSlot slot);

    void preloadFeedListWf(long delayMs);

    void preloadBannerWf(UnionAdSlot slot);

    /**
     * Loads a splash ad; ends in the listener's onLoad, onError or onTimeout.
     *
     * @param reqTime how long to wait for the networks, in ms (a wait, not a time of day): each
     *                network gets it as its fetch timeout and, where the slot races bidding and
     *                waterfall ads, the best ad held after that wait is taken, else onTimeout.
     *                The config's {@code splash_timeout}
     *                ({@code AdTool.getAdTool().getAdxManager().getSplashTimeout()}) suits.
     */
    void loadSplashAd(UnionAdSlot adSlot, UnionSplashAd.UnionSplashAdListener listener, long reqTime);

    void loadDrawVideoAd(UnionAdSlot adSlot, UnionDrawVideoAd.UnionDrawVideoAdListener listener);

    void fetchBannerAd(UnionAdSlot adSlot, UnionBannerAd.UnionBannerAdListener listener);

    /**
     * Loads a reward video. When the best cached ad, or the layer drawn for a live load, is a
     * full-screen one, it goes to fullScreenListener instead, so the host shows it in place of the
     * reward video: fullScreenListener is required.
     */
    void loadRewardVideoAd(UnionAdSlot adSlot, UnionRewardVideoAd.UnionRewardVideoAdListener listener,
                           UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener);

    void loadFullScreenVideoAd(UnionAdSlot adSlot, UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener);

    void loadFeedAd(UnionAdSlot adSlot, UnionFeedAd.UnionFeedAdListener listener);

    void loadInteractionAd(UnionAdSlot adSlot, UnionInteractionAd.UnionInteractionAdListener listener);

    double getHCpmFromCacheReward(long slotId);

    double getHCpmFromCacheInsert(long slotId);

    void reportEventBySDK(String eventCode, HashMap<String, String> params);

    boolean isReady(long adSlotId);
}
