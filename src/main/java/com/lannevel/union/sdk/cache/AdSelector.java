/*
 * Decides which cached ad answers a reward request, and runs the duplicate and play-time checks
 * around the ad caches. showBestRewardAd weighs the reward winner from BiddingAdPicker against a
 * full-screen winner drawn from up to three configured slots. If FeedListBidding wins, it takes
 * over; otherwise one ad goes to showFullScreenAd or to the reward listener and is then removed
 * from AdCacheManager's caches. The two fallback methods show a reward or full-screen ad directly
 * when a FeedList card fails to render. The isSame*Ad checks pull a request id out of each
 * network's ad object and match it against a per-adn seen set, the slot caches and a ten-entry
 * buffer filled by recordRequestId.
 */
package com.lannevel.union.sdk.cache;

import android.app.Activity;
import android.text.TextUtils;

import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.ptg.adsdk.lib.interf.PtgInteractionAd;
import com.ptg.adsdk.lib.interf.PtgRewardVideoAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.splash.SplashAD;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告选择器
 * <p>
 * 选择最优广告进行加载和展示，包括：
 * - 最高价选择
 * - 自有竞价
 */
public class AdSelector {

    // ==================== 最优广告选择 ====================
    public static void showBestRewardAd(UnionAdSlot adSlot, Map<String, UnionRewardVideoAd> rewardVideoAdMap, UnionRewardVideoAd.UnionRewardVideoAdListener mAdInteractionListener, UnionFullScreenVideoAd.UnionFullScreenVideoAdListener unionFullScreenVideoAdListener) {
        // Ends in one of three ways: FeedList takes over display, the full-screen candidate is
        // shown through showFullScreenAd, or the reward winner is handed to
        // mAdInteractionListener.onLoad. Any exception, including one thrown by a number parse, is
        // reported through reportWfError with an "onBackRewardWindAd" prefix rather than reaching
        // the caller.
        try {
            // The map holds a winner under BiddingAdPicker.winKey and a runner-up under lossKey.
            // The runner-up is only passed to win notifications and FeedList groups and is never
            // shown here.
            UnionRewardVideoAd unionAd = rewardVideoAdMap.get(BiddingAdPicker.winKey);
            UnionRewardVideoAd lossUnionAd = rewardVideoAdMap.get(BiddingAdPicker.lossKey);
            // A non-positive full bidding slot id switches off the whole full-screen competition
            // below, so the reward winner goes straight to the FeedList check.
            long fullBiddingSlotId = AdTool.getAdTool().getAdxManager().getFullBiddingSlotId();
            // Despite the variable name, this getFbsid_xs value is used as a multiplier:
            // full-screen bids are scaled by it before being compared with the reward bid and
            // before being handed to FeedList.
            double rewardVideoSlotId = AdTool.getAdTool().getAdxManager().getFbsid_xs();
            UnionFullScreenVideoAd fullScreenVideoAd = null;
            Map<String, UnionFullScreenVideoAd> fullScreenVideoAdMap = null;
            // These flags record which slot supplied the current full-screen candidate. At most
            // one is true at a time, and they pick the k factor and the slot id used further down.
            boolean feedIsMost = false;
            boolean draw_cpm_most = false;
            if (fullBiddingSlotId > 0) {
                // pickBestFullScreenAd chooses the slot's own best ad, and pickFullScreenVideo
                // turns it into the same win/loss map shape used for reward ads.
                fullScreenVideoAdMap = BiddingAdPicker.pickFullScreenVideo(fullBiddingSlotId,pickBestFullScreenAd(fullBiddingSlotId));
                fullScreenVideoAd = fullScreenVideoAdMap.get(BiddingAdPicker.winKey);

                long feedBiddingSlotId = AdTool.getAdTool().getAdxManager().getFeedBiddingSlotId();
                if (feedBiddingSlotId > 0) {
                    // The feed slot's winner replaces the full-slot winner only when its bid price
                    // parses strictly higher. For example, 120 over 100 switches to the feed ad,
                    // while a tie at 100 keeps the full-slot ad.
                    Map<String, UnionFullScreenVideoAd> feedFullScreenMap = BiddingAdPicker.pickFullScreenVideo(feedBiddingSlotId,AdSelector.pickBestFullScreenAd(feedBiddingSlotId));
                    UnionFullScreenVideoAd feedAd = feedFullScreenMap.get(BiddingAdPicker.winKey);
                    if (feedAd != null && feedAd.getAdInfo() != null && fullScreenVideoAd != null && fullScreenVideoAd.getAdInfo() != null &&
                            Double.parseDouble(feedAd.getAdInfo().getBidPrice()) > Double.parseDouble(fullScreenVideoAd.getAdInfo().getBidPrice())) {
                        fullScreenVideoAd = feedAd;
                        fullScreenVideoAdMap = feedFullScreenMap;
                        feedIsMost = true;
                    }
                    // Covers a missing full-slot winner, which the price check above never reaches
                    // because it needs both ads to have ad info.
                    if (fullScreenVideoAd == null && feedAd != null){
                        fullScreenVideoAd = feedAd;
                        fullScreenVideoAdMap = feedFullScreenMap;
                        feedIsMost = true;
                    }
                }


                long splashBiddingSlotId = AdTool.getAdTool().getAdxManager().getSplashBiddingSlotId();
                if (splashBiddingSlotId > 0) {
                    // The splash slot is compared with whichever ad has won so far, so the highest
                    // of the three slot bids survives. A splash win clears feedIsMost so the flags
                    // stay exclusive.
                    Map<String, UnionFullScreenVideoAd> splashFullScreenMap = BiddingAdPicker.pickFullScreenVideo(splashBiddingSlotId,AdSelector.pickBestFullScreenAd(splashBiddingSlotId));
                    UnionFullScreenVideoAd splashAd = splashFullScreenMap.get(BiddingAdPicker.winKey);
                    if (splashAd != null && splashAd.getAdInfo() != null && fullScreenVideoAd != null && fullScreenVideoAd.getAdInfo() != null &&
                            Double.parseDouble(splashAd.getAdInfo().getBidPrice()) > Double.parseDouble(fullScreenVideoAd.getAdInfo().getBidPrice())) {
                        fullScreenVideoAdMap = splashFullScreenMap;
                        fullScreenVideoAd = splashAd;
                        feedIsMost = false;
                        draw_cpm_most = true;
                    }
                    // As with the feed slot, a splash winner is taken outright when no candidate
                    // exists yet.
                    if (fullScreenVideoAd == null && splashAd != null){
                        fullScreenVideoAdMap = splashFullScreenMap;
                        fullScreenVideoAd = splashAd;
                        feedIsMost = false;
                        draw_cpm_most = true;
                    }
                }

                //比较
                if (fullScreenVideoAd != null && fullScreenVideoAd.getAdInfo() != null && (unionAd == null || unionAd.getAdInfo() == null ||
                        Double.parseDouble(fullScreenVideoAd.getAdInfo().getBidPrice()) * rewardVideoSlotId > Double.parseDouble(unionAd.getAdInfo().getBidPrice()))) {

                    // The full-screen winner only gets here if its bid times the getFbsid_xs
                    // factor beats the reward bid, e.g. 100 × 0.8 = 80 > 75, or when there is no
                    // reward winner with ad info. The factor k then
                    // depends on which slot produced that winner, and FeedList is compared at k ×
                    // factor.
                    double the_k = 0;
                    // The k factor follows the slot that produced the winner. fullBiddingSlotId is
                    // also rewritten to that slot, so the VideoAdGroup and the adSlot switch below
                    // point at the slot the ad actually came from. For example, a feed win uses
                    // getNfpNbsidXs and feedBiddingSlotId.
                    if (feedIsMost) {
                        the_k = AdTool.getAdTool().getAdxManager().getNfpNbsidXs();
                        fullBiddingSlotId = feedBiddingSlotId;
                    }
                    else if (draw_cpm_most) {
                        the_k = AdTool.getAdTool().getAdxManager().getFeedListK();
                        fullBiddingSlotId = splashBiddingSlotId;
                    }
                    else
                        the_k = AdTool.getAdTool().getAdxManager().getNfpFbsidXs();

                    // FeedList gets the full-screen ad info and a threshold factor of the_k ×
                    // getFbsid_xs. A true result means FeedList has already taken over display, so
                    // the method returns without showing anything else.
                    if (FeedListBidding.compareCpmAndLoadWithGroup(adSlot, fullScreenVideoAd.getAdInfo(), the_k * rewardVideoSlotId, mAdInteractionListener,
                                    FeedListBidding.VideoAdGroup.ofFullScreenVideo(
                                            fullScreenVideoAd,
                                            fullScreenVideoAdMap.get(BiddingAdPicker.lossKey),
                                            fullBiddingSlotId))) {
                        BLogger.d("UAD_FEED_LOG", "FeedList 胜过全屏/插屏(伪激励) cpm=%s × rf=%.2f，接管展示",
                                fullScreenVideoAd.getAdInfo().getBidPrice(), the_k * rewardVideoSlotId);
                        return;
                    }
                    // When a reward winner exists, the full-screen ad's price is set to the gap
                    // between the two raw bids, without the factor. For example, 100 − 75 = 25.
                    if (unionAd != null && unionAd.getAdInfo() != null) {
                        double lossCpm = Double.parseDouble(fullScreenVideoAd.getAdInfo().getBidPrice()) - Double.parseDouble(unionAd.getAdInfo().getBidPrice());
                        fullScreenVideoAd.getAdInfo().setPrice(lossCpm);
                        BLogger.d("UAD_FULL_LOG", "mix show full loss cpm=%.2f", fullScreenVideoAd.getAdInfo().getPrice());
                        BLogger.d("UAD_FULL_LOG", "mix full cpm=%s mix reward cpm=%s", fullScreenVideoAd.getAdInfo().getBidPrice(), unionAd.getAdInfo().getBidPrice());
                    }
                    fullScreenVideoAd.getAdInfo().setClickable(true);
                    // The requesting slot id is stored as the expire time before the next line
                    // overwrites adSlot with the full-screen slot. Swapping these two lines would
                    // lose the original request slot.
                    fullScreenVideoAd.getAdInfo().setExpireTime(adSlot.getSlotId());
                    adSlot.setSlotId(fullBiddingSlotId);
                    //展示全屏
                    showFullScreenAd(adSlot, fullScreenVideoAdMap, unionFullScreenVideoAdListener);
                    return;
                }
            }

            // Reached when the full-screen competition is off or lost. FeedList is offered the
            // reward winner with the plain getFeedListK factor and takes over when it returns
            // true.
            if (unionAd != null && FeedListBidding.compareCpmAndLoadWithGroup(adSlot, unionAd.getAdInfo(),
                    AdTool.getAdTool().getAdxManager().getFeedListK(), mAdInteractionListener,
                    FeedListBidding.VideoAdGroup.ofRewardVideo(unionAd, lossUnionAd))) {
                BLogger.d("UAD_FEED_LOG", "FeedList 胜过激励赢家 cpm=%s，接管展示", unionAd.getAdInfo().getBidPrice());
                return;
            }

            // A win notification is sent when the play url is "2", or when it is "1" and the
            // source equals "noah" ignoring case. The same test is repeated in both fallbacks and
            // in showFullScreenAd.
            if ("2".equals(unionAd.getAdInfo().getPlayUrl()) || ("1".equals(unionAd.getAdInfo().getPlayUrl()) && "noah".equalsIgnoreCase(unionAd.getAdInfo().getSource()))) {
                AdCacheNotifier.sendRewardVideoWinNotification(adSlot.getSlotId(), lossUnionAd);

            }
            adSlot.setCache_time(unionAd.getCacheTime());
            adSlot.setWf_switch(unionAd.getAdInfo().getPlayUrl());
            adSlot.setWf_sort(unionAd.getWfSort());
            adSlot.setCpm(unionAd.getCpm());
            adSlot.setAdCount(1);
            BLogger.d("UAD_LOG", "ad_show_source=%s", unionAd.source());
            // Ads whose source is "adx" or "ctest" skip the app/watch-again flags, the cache
            // counts and the show report. They are still delivered and removed below.
            if (!"adx".equals(unionAd.source()) && !"ctest".equals(unionAd.source())) {
                if (unionAd.getAdInfo() != null) {
                    unionAd.getAdInfo().setApp(adSlot.isIs_force());
                    unionAd.getAdInfo().setWatchAgain(adSlot.getAdWatchAgain());
                    // applyCacheCounts writes into getAdInfo() without checking it, which is why
                    // it sits inside the null guard.
                    applyCacheCounts(unionAd, adSlot.getSlotId());
                }
                AdEventReporter.reportAdShow(unionAd.getAdInfo());
            }
            // The listener is notified before the ad leaves the cache, so the ad is still cached
            // while onLoad runs.
            mAdInteractionListener.onLoad(unionAd);
            AdCacheCleaner.removeRewardAdFromCache(unionAd);
        } catch (Exception e) {
            AdEventReporter.reportWfError("onBackRewardWindAd"+ e.getMessage());
        }
    }

    /**
     * FeedList 最高价卡渲染失败时，回退展示激励视频
     */
    public static boolean showRewardFallback(Activity activity, long originSlotId, UnionRewardVideoAd rewardAd, UnionRewardVideoAd lossBuff, UnionRewardVideoAd.UnionRewardAdInteractionListener listener) {
        // Returns true only after showRewardVideoAd has been called. It returns false for a null
        // activity or ad, for an ad that is no longer valid, or for any Throwable along the way.
        try {
            if (activity == null || rewardAd == null || !rewardAd.isValid()) {
                BLogger.d("UAD_FEED_LOG", "FeedList 回退激励失败：activity/rewardAd 为空或激励已失效 valid=%b", rewardAd != null && rewardAd.isValid());
                return false;
            }
            UnionAdInfo info = rewardAd.getAdInfo();
            // With a null listener, whatever listener the ad already carries is kept.
            if (listener != null) {
                rewardAd.setUnionRewardAdInteractionListener(listener);
            }
            // The notification uses originSlotId, the slot the FeedList request came from,
            // together with the caller's lossBuff.
            if (info != null && ("2".equals(info.getPlayUrl()) || ("1".equals(info.getPlayUrl()) && "noah".equalsIgnoreCase(info.getSource())))) {
                AdCacheNotifier.sendRewardVideoWinNotification(originSlotId, lossBuff);
                BLogger.d("UAD_FEED_LOG", "FeedList 回退激励发竞胜 slot=%d wf_switch=%s source=%s", originSlotId, info.getPlayUrl(), info.getSource());
            }
            if (!"adx".equals(rewardAd.source()) && !"ctest".equals(rewardAd.source())) {
                if (info != null) {
                    // Cache sizes are counted against originSlotId, matching the main reward path.
                    applyCacheCounts(rewardAd, originSlotId);
                }
                AdEventReporter.reportAdShow(info);
            }
            // The ad is removed from the cache before showing it. If showRewardVideoAd throws, the
            // ad is already gone and the method returns false.
            AdCacheCleaner.removeRewardAdFromCache(rewardAd);
            rewardAd.showRewardVideoAd(activity);
            BLogger.d("UAD_FEED_LOG", "FeedList 最高价卡渲染失败，回退展示真实激励视频 cpm=%s source=%s", rewardAd.getCpm(), rewardAd.source());
            return true;
        } catch (Throwable e) {
            BLogger.e("UAD_FEED_LOG", "FeedList 回退激励异常: %s", e.getMessage());
            return false;
        }
    }

    /**
     * FeedList统一出价：全屏/插屏回退激励
     */
    public static boolean showFullScreenFallback(Activity activity, long originSlotId, long resolvedSlotId,
                                                 UnionFullScreenVideoAd fullAd, UnionFullScreenVideoAd lossBuff,
                                                 UnionRewardVideoAd.UnionRewardAdInteractionListener listener) {
        // Shows a full-screen ad in place of a FeedList card while reporting through a reward
        // listener. It returns true only once showFullScreenVideoAd has been called.
        try {
            if (activity == null || fullAd == null || !fullAd.isValid()) {
                BLogger.d("UAD_FEED_LOG", "FeedList 回退全屏失败：activity/fullAd 为空或全屏已失效 valid=%b",
                        fullAd != null && fullAd.isValid());
                return false;
            }
            UnionAdInfo info = fullAd.getAdInfo();
            if (listener != null) {
                // The full-screen ad can only carry a full-screen listener, so the reward listener
                // is adapted by wrapFullScreenListener.
                fullAd.setUnionFullScreenAdInteractionListener(wrapFullScreenListener(listener));
            }
            // These defaults mean a null ad info never triggers the win notification: "1" matches,
            // but "noah" cannot equal the empty source.
            String playUrl = info != null ? info.getPlayUrl() : "1";
            String source = info != null ? info.getSource() : "";
            if ("2".equals(playUrl) || ("1".equals(playUrl) && "noah".equalsIgnoreCase(source))) {
                AdCacheNotifier.sendFullScreenVideoWinNotification(originSlotId, lossBuff);
                BLogger.d("UAD_FEED_LOG", "FeedList 回退全屏发竞胜 slot=%d wf_switch=%s source=%s", originSlotId, playUrl, source);
            }
            if (info != null) {
                // Expire time takes the resolved slot, while the priority count comes from the
                // origin slot's full-screen cache and is left unset when that list is missing or
                // empty.
                info.setExpireTime(resolvedSlotId);
                List<UnionFullScreenVideoAd> sameSlots = AdCacheManager.fullScreenVideoAdCache.get(originSlotId);
                if (sameSlots != null && sameSlots.size() > 0) {
                    info.setPriority(sameSlots.size());
                }
            }
            // Unlike the reward fallback, the show is reported for every source, including "adx"
            // and "ctest".
            AdEventReporter.reportAdShow(info);
            AdCacheCleaner.removeFullScreenAdFromCache(fullAd);
            fullAd.showFullScreenVideoAd(activity);
            BLogger.d("UAD_FEED_LOG", "FeedList 最高价卡渲染失败，回退展示伪激励全屏 slot=%d cpm=%s source=%s",
                    originSlotId, fullAd.getCpm(), fullAd.source());
            return true;
        } catch (Throwable e) {
            BLogger.e("UAD_FEED_LOG", "FeedList 回退全屏异常: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Forwards each full-screen callback to the matching reward callback one for one.
     */
    private static UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener wrapFullScreenListener(
            final UnionRewardVideoAd.UnionRewardAdInteractionListener rewardListener) {
        return new UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener() {
            @Override
            public void onAdShow() {
                rewardListener.onAdShow();
            }

            @Override
            public void onAdVideoBarClick() {
                rewardListener.onAdVideoBarClick();
            }

            @Override
            public void onAdClose() {
                rewardListener.onAdClose();
            }

            @Override
            public void onVideoComplete() {
                rewardListener.onVideoComplete();
            }

            @Override
            public void onVideoError() {
                rewardListener.onVideoError();
            }

            @Override
            public void onWatchAgain() {
                rewardListener.onWatchAgain();
            }

            @Override
            public void onSkippedVideo() {
                rewardListener.onSkippedVideo();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                // The reward callback takes one more argument than the full-screen one, and a
                // fixed 1 is passed in that second position.
                rewardListener.onRewardVerify(rewardVerify, 1, rewardAmount, rewardName);
            }
        };
    }

    /**
     * Copies the current sizes of three reward caches into the ad info: the high-price cache into
     * draw mode, the bidding or other slot into ad level, and the origin slot into height. When
     * both the bidding and other slots are non-empty, the other slot's size is written last and
     * remains; for example, sizes 2 and 3 leave ad level at 3. The caller must ensure getAdInfo()
     * is not null.
     */
    private static void applyCacheCounts(UnionRewardVideoAd rewardAd, long originSlotId) {
        long highestSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
        long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
        long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
        if (AdCacheManager.highRewardVideoCache.containsKey(highestSlotId)
                && AdCacheManager.highRewardVideoCache.get(highestSlotId) != null
                && AdCacheManager.highRewardVideoCache.get(highestSlotId).size() > 0) {
            rewardAd.getAdInfo().setDrawMode(AdCacheManager.highRewardVideoCache.get(highestSlotId).size());
        }
        if (AdCacheManager.rewardVideoAdCache.containsKey(biddingSlotId)
                && AdCacheManager.rewardVideoAdCache.get(biddingSlotId) != null
                && AdCacheManager.rewardVideoAdCache.get(biddingSlotId).size() > 0) {
            rewardAd.getAdInfo().setAdLevel(AdCacheManager.rewardVideoAdCache.get(biddingSlotId).size());
        }
        if (AdCacheManager.rewardVideoAdCache.containsKey(otherAdSlotId)
                && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId) != null
                && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).size() > 0) {
            rewardAd.getAdInfo().setAdLevel(AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).size());
        }
        if (AdCacheManager.rewardVideoAdCache.containsKey(originSlotId)
                && AdCacheManager.rewardVideoAdCache.get(originSlotId) != null
                && AdCacheManager.rewardVideoAdCache.get(originSlotId).size() > 0) {
            rewardAd.getAdInfo().setHeight(AdCacheManager.rewardVideoAdCache.get(originSlotId).size());
        }
    }

    /**
     * Collects the first ad of the requested slot and of each cache the AdCacheHelper checks allow
     * into the shared rewardVideoAdList. That list is then sorted with ComparatorSort, and element
     * 0 is returned as the pick.
     */
    public static UnionRewardVideoAd pickBestRewardAd(long adSlotId) {
        UnionRewardVideoAd rewardVideoAd = null;
        try {
            // The slot's own first ad is also kept in rewardVideoAd, so the exception path can
            // still return it.
            if (AdCacheManager.rewardVideoAdCache.containsKey(adSlotId) && AdCacheManager.rewardVideoAdCache.get(adSlotId).size() > 0) {
                rewardVideoAd = AdCacheManager.rewardVideoAdCache.get(adSlotId).get(0);
                AdCacheManager.rewardVideoAdList.add(rewardVideoAd);
            }
            // Each helper check gates adding the first ad of another cache: bidding, highest,
            // other slot, and the multi-price list. If one of these lookups throws, the catch
            // returns only the slot's own ad.
            if (AdCacheHelper.hasBiddingRewardBuff()) {
                UnionRewardVideoAd data = AdCacheManager.rewardVideoAdCache.get(AdTool.getAdTool().getAdxManager().getBiddingSlotId()).get(0);
                AdCacheManager.rewardVideoAdList.add(data);
            }
            if (AdCacheHelper.hasHighPriceRewardBuff()) {
                long highestSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
                AdCacheManager.rewardVideoAdList.add(AdCacheManager.highRewardVideoCache.get(highestSlotId).get(0));
            }
            if (AdCacheHelper.hasOtherSlotRewardBuff()) {
                long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
                AdCacheManager.rewardVideoAdList.add(AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).get(0));
            }
            if (AdCacheHelper.hasVivoMultiPriceBuff()) {
                AdCacheManager.rewardVideoAdList.add(AdCacheManager.multiRewardVideoAdList.get(0));
            }
            // The comparator decides the order, and only index 0 is used as the pick. The loop
            // below just logs every entry.
            Collections.sort(AdCacheManager.rewardVideoAdList, new ComparatorSort());
            for (int i = 0; i < AdCacheManager.rewardVideoAdList.size(); i++)
                BLogger.d("UAD_LOG", "%d 场景cpm最高缓存信息 source=%s cpm=%s unitId=%s wf_switch=%s", AdCacheManager.rewardVideoAdList.get(i).getAdInfo().getSlotIdLong(), AdCacheManager.rewardVideoAdList.get(i).getAdInfo().getSource(), AdCacheManager.rewardVideoAdList.get(i).getAdInfo().getBidPrice(), AdCacheManager.rewardVideoAdList.get(i).getAdInfo().getUnitId(), AdCacheManager.rewardVideoAdList.get(i).getAdInfo().getPlayUrl());
            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            // The winner is tagged by where it came from. A bidding-slot ad gets setVideo(true),
            // an other-slot ad gets setPlayable(true), and both record the requested slot as
            // expire time. An ad from the requested slot or from another cache is left as is.
            if (AdCacheManager.rewardVideoAdList.get(0).getAdInfo().getSlotIdLong() == biddingSlotId) {
                AdCacheManager.rewardVideoAdList.get(0).getAdInfo().setVideo(true);
                AdCacheManager.rewardVideoAdList.get(0).getAdInfo().setExpireTime(adSlotId);
                BLogger.e("UAD_LOG", "%d 场景自有竞价成功，继续和bidding比价", biddingSlotId);
            } else if (AdCacheManager.rewardVideoAdList.get(0).getAdInfo().getSlotIdLong() == otherAdSlotId) {
                AdCacheManager.rewardVideoAdList.get(0).getAdInfo().setPlayable(true);
                AdCacheManager.rewardVideoAdList.get(0).getAdInfo().setExpireTime(adSlotId);
                BLogger.e("UAD_LOG", "%d 场景自有竞价成功，继续和bidding比价", otherAdSlotId);
            } else {
                BLogger.d("UAD_LOG", "%d 场景自有竞价成功，继续和bidding比价", adSlotId);
            }
            return AdCacheManager.rewardVideoAdList.get(0);
        } catch (Exception e) {
            // Also covers an empty list, where get(0) throws; with no ad from the requested slot
            // this returns null.
            return rewardVideoAd;
        }
    }


    /**
     * Delivers the winner from fullScreenVideoAdMap to the listener. The map must hold a non-null
     * winKey entry, since it is used without a check.
     */
    public static void showFullScreenAd(UnionAdSlot adSlot, Map<String, UnionFullScreenVideoAd> fullScreenVideoAdMap, UnionFullScreenVideoAd.UnionFullScreenVideoAdListener unionFullScreenVideoAdListener) {

        UnionFullScreenVideoAd unionAd = fullScreenVideoAdMap.get(BiddingAdPicker.winKey);
        UnionFullScreenVideoAd lossUnionAd = fullScreenVideoAdMap.get(BiddingAdPicker.lossKey);

        // Defaults used when the ad has no info. With them, no win notification is sent, because
        // the source is empty.
        String play_url = "1";
        String sp = "";
        if (unionAd.getAdInfo() != null) {
            play_url = unionAd.getAdInfo().getPlayUrl();
            sp = unionAd.getAdInfo().getSource();
        }
        if ("2".equals(play_url) || ("1".equals(play_url) && "noah".equalsIgnoreCase(sp)))
            AdCacheNotifier.sendFullScreenVideoWinNotification(adSlot.getSlotId(), lossUnionAd);

        adSlot.setCache_time(unionAd.getCacheTime());
        adSlot.setWf_switch(play_url);
        adSlot.setWf_sort(unionAd.getWfSort());
        adSlot.setCpm(unionAd.getCpm());
        adSlot.setAdCount(1);
        if (unionAd.getAdInfo() != null) {
            unionAd.getAdInfo().setApp(adSlot.isIs_force());
            // Priority is the size of the full-screen cache for adSlot's current slot id, which
            // showBestRewardAd has already switched to the winning full-screen slot.
            if (AdCacheManager.fullScreenVideoAdCache.containsKey(adSlot.getSlotId())
                    && AdCacheManager.fullScreenVideoAdCache.get(adSlot.getSlotId()) != null && AdCacheManager.fullScreenVideoAdCache.get(adSlot.getSlotId()).size() > 0
            ) {
                unionAd.getAdInfo().setPriority(AdCacheManager.fullScreenVideoAdCache.get(adSlot.getSlotId()).size());
            }
        }
        AdEventReporter.reportAdShow(unionAd.getAdInfo());
        // As on the reward path, the listener is called before the ad is removed from the cache.
        unionFullScreenVideoAdListener.onLoad(unionAd);
        AdCacheCleaner.removeFullScreenAdFromCache(unionAd);
    }

    /**
     * Starts from the first cached ad of adSlotId. Only when the bidding full-screen cache has a
     * buffered ad and wfIsBd holds for this slot does it compare that ad against the bidding
     * slot's first ad.
     */
    public static UnionFullScreenVideoAd pickBestFullScreenAd(long adSlotId) {
        UnionFullScreenVideoAd unionAd = null;
        try {
            unionAd = AdCacheManager.fullScreenVideoAdCache.get(adSlotId).get(0);
            // When wfIsBd is false, the slot's own ad is returned even if a bidding ad is
            // buffered.
            boolean wfIsBd = AdTool.getAdTool().getAdxManager().wfIsBd(adSlotId);
            if (AdCacheHelper.hasBiddingFullscreenBuff() && wfIsBd) {
                UnionFullScreenVideoAd biddingUnionAd = AdCacheManager.fullScreenVideoAdCache.get(AdTool.getAdTool().getAdxManager().getBiddingSlotId()).get(0);
                // The slot ad can only be null here if its list holds null at index 0, because an
                // empty list already threw on get(0).
                if (unionAd == null && biddingUnionAd != null) {
                    if (biddingUnionAd.getAdInfo() != null) {
                        biddingUnionAd.getAdInfo().setVideo(true);
                        biddingUnionAd.getAdInfo().setExpireTime(adSlotId);
                    }
                    return biddingUnionAd;
                } else {
                    // The bidding ad must have a strictly higher CPM. For example, 12.5 against 10
                    // returns the bidding ad tagged with setVideo and the slot id, while 10
                    // against 10 keeps the slot's own ad.
                    if (biddingUnionAd != null && Double.parseDouble(biddingUnionAd.getCpm()) > Double.parseDouble(unionAd.getCpm())) {
                        BLogger.d("UAD_LOG", "全屏视频竞价成功，展示竞价广告");
                        if (biddingUnionAd.getAdInfo() != null) {
                            biddingUnionAd.getAdInfo().setVideo(true);
                            biddingUnionAd.getAdInfo().setExpireTime(adSlotId);
                        }
                        return biddingUnionAd;
                    } else {
                        BLogger.d("UAD_LOG", "全屏视频竞价失败，展示非竞价广告");
                        if (biddingUnionAd != null) {
                            BLogger.d("UAD_LOG", "竞价CPM=%s 非竞价CPM=%s", biddingUnionAd.getCpm(), unionAd.getCpm());
                        }
                        return unionAd;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Exceptions are swallowed. A missing or empty slot list leaves null, while a CPM parse
        // failure after the first lookup returns the slot's own ad.
        return unionAd;
    }

    /**
     * Maps each adn tag to a concurrent set of request ids already seen. It grows for the life of
     * the process until clearRequestIds empties it.
     */
    private static final ConcurrentHashMap<String, Set<String>> requestIds = new ConcurrentHashMap<>();

    /**
     * Returns true when the given full-screen-capable ad object repeats a known request. That
     * covers a second sighting for the same adn, a match in this slot's full-screen or bidding
     * full-screen cache, or, for "tt" only, a hit in the recorded-id buffer. Any Throwable yields
     * false.
     */
    public static boolean isSameFullAd(long adSlotId, Object object) {
        try {
            String requestId = "";
            boolean hitFilter = false;
            String adn = "";
            // Each network's object exposes its id differently. ATInterstitial sets no adn, so for
            // it only the cache matches can produce a hit.
            if (object instanceof TTFullScreenVideoAd) {
                requestId = (String) ((TTFullScreenVideoAd) object).getMediaExtraInfo().get("request_id");
                adn = "tt";
            } else if (object instanceof TTNativeExpressAd) {
                requestId = (String) ((TTNativeExpressAd) object).getMediaExtraInfo().get("request_id");
                adn = "tt";
            } else if (object instanceof CSJSplashAd) {
                requestId = (String) ((CSJSplashAd) object).getMediaExtraInfo().get("request_id");
                adn = "tt";
            } else if (object instanceof TTFeedAd) {
                requestId = (String) ((TTFeedAd) object).getMediaExtraInfo().get("request_id");
                adn = "tt";
            } else if (object instanceof KsFullScreenVideoAd) {
                // Concatenating with "" turns the llsid value, whatever its type, into text.
                requestId = "" + ((KsFullScreenVideoAd) object).getMediaExtraInfo().get("llsid");
                adn = "ks";
            } else if (object instanceof KsInterstitialAd) {
                requestId = "" + ((KsInterstitialAd) object).getMediaExtraInfo().get("llsid");
                adn = "ks";
            } else if (object instanceof UnifiedInterstitialAD) {
                requestId = (String) ((UnifiedInterstitialAD) object).getExtraInfo().get("request_id");
                adn = "gdt";
            } else if (object instanceof NativeExpressADView) {
                requestId = (String) ((NativeExpressADView) object).getExtraInfo().get("request_id");
                adn = "gdt";
            } else if (object instanceof SplashAD) {
                requestId = (String) ((SplashAD) object).getExtraInfo().get("request_id");
                adn = "gdt";
            } else if (object instanceof NativeUnifiedADData) {
                requestId = (String) ((NativeUnifiedADData) object).getExtraInfo().get("request_id");
                adn = "gdt";
            } else if (object instanceof ATInterstitial) {
                requestId = ((ATInterstitial) object).checkAdStatus().getATTopAdInfo().getRequestId();
            } else if (object instanceof PtgInteractionAd) {
                requestId = ((PtgInteractionAd) object).getAdId();
                adn = "mep";
            }
            // An object of an unlisted type, or one without a request id, is never treated as a
            // duplicate.
            if (TextUtils.isEmpty(requestId))
                return hitFilter;
            // This call records the id as a side effect, so checking the same ad object a second
            // time returns true even if nothing is cached.
            if (isDuplicateRequest(adn, requestId))
                return true;
            if (
                    AdCacheManager.fullScreenVideoAdCache != null && AdCacheManager.fullScreenVideoAdCache.size() > 0 &&
                            AdCacheManager.fullScreenVideoAdCache.containsKey(adSlotId) && AdCacheManager.fullScreenVideoAdCache.get(adSlotId) != null &&
                            AdCacheManager.fullScreenVideoAdCache.get(adSlotId).size() > 0
            ) {
                // Every entry is scanned without an early exit; any matching request id sets the
                // hit.
                for (int i = 0; i < AdCacheManager.fullScreenVideoAdCache.get(adSlotId).size(); i++)
                    if (requestId.equals(AdCacheManager.fullScreenVideoAdCache.get(adSlotId).get(i).getAdInfo().getRequestId()))
                        hitFilter = true;
            }
            if (
                    AdCacheManager.biddingFullScreenAdsBySlot != null && AdCacheManager.biddingFullScreenAdsBySlot.size() > 0 &&
                            AdCacheManager.biddingFullScreenAdsBySlot.containsKey(adSlotId) && AdCacheManager.biddingFullScreenAdsBySlot.get(adSlotId) != null &&
                            AdCacheManager.biddingFullScreenAdsBySlot.get(adSlotId).size() > 0
            ) {
                for (int i = 0; i < AdCacheManager.biddingFullScreenAdsBySlot.get(adSlotId).size(); i++) {
                    if (requestId.equals(AdCacheManager.biddingFullScreenAdsBySlot.get(adSlotId).get(i).getAdInfo().getRequestId())) {
                        hitFilter = true;
                    }
                }
            }
            // The recorded-id buffer is consulted only for "tt" ads; every other adn keeps the
            // cache result.
            if (!hitFilter) {
                if ("tt".equals(adn)) {
                    if (isRecordedRequestId(requestId))
                        hitFilter = true;
                } else {
                    hitFilter = false;
                }
            }
            return hitFilter;
        } catch (Throwable e) {
            BLogger.e("UAD_LOG", "isSameFullAdByRequestId error=%s", e);
            return false;
        }
    }

    /**
     * Same steps as isSameFullAd, applied to reward ad objects and the reward caches. Cached
     * matches whose ads are no longer valid are dropped rather than counted.
     */
    public static boolean isSameRewardAd(long adSlotId, Object object) {
        try {
            String requestId = "";
            boolean hitFilter = false;
            String adn = "";
            if (object instanceof TTRewardVideoAd) {
                requestId = (String) ((TTRewardVideoAd) object).getMediaExtraInfo().get("request_id");
                adn = "tt";
            } else if (object instanceof KsRewardVideoAd) {
                requestId = "" + ((KsRewardVideoAd) object).getMediaExtraInfo().get("llsid");
                adn = "ks";
            } else if (object instanceof RewardVideoAD) {
                requestId = (String) ((RewardVideoAD) object).getExtraInfo().get("request_id");
                adn = "gdt";
            } else if (object instanceof RewardVideoAd) {
                requestId = (String) ((RewardVideoAd) object).getAdDataForKey("request_id");
                // The id is read through getAdDataForKey and tagged "ssp"; ATRewardVideoAd below
                // leaves adn empty, so it skips the per-adn set.
                adn = "ssp";
            } else if (object instanceof com.anythink.rewardvideo.api.ATRewardVideoAd) {
                requestId = ((ATRewardVideoAd) object).checkAdStatus().getATTopAdInfo().getRequestId();
            } else if (object instanceof PtgRewardVideoAd) {
                requestId = ((PtgRewardVideoAd) object).getAdId();
                adn = "mep";
            }
            if (TextUtils.isEmpty(requestId))
                return hitFilter;
            if (isDuplicateRequest(adn, requestId))
                return true;
            if (
                    AdCacheManager.rewardVideoAdCache != null && AdCacheManager.rewardVideoAdCache.size() > 0 &&
                            AdCacheManager.rewardVideoAdCache.containsKey(adSlotId) && AdCacheManager.rewardVideoAdCache.get(adSlotId) != null &&
                            AdCacheManager.rewardVideoAdCache.get(adSlotId).size() > 0
            ) {

                //清除无效广告
                for (int i = AdCacheManager.rewardVideoAdCache.get(adSlotId).size() - 1; i >= 0; i--)
                    if (requestId.equals(AdCacheManager.rewardVideoAdCache.get(adSlotId).get(i).getAdInfo().getRequestId())) {
                        // Walking from the end lets remove(i) run without shifting entries that
                        // are still to be visited. An invalid match is reported as a cache timeout
                        // and dropped; a valid match is a hit.
                        if (!AdCacheManager.rewardVideoAdCache.get(adSlotId).get(i).isValid()) {
                            AdEventReporter.reportCacheTimeout(AdCacheManager.rewardVideoAdCache.get(adSlotId).get(i));
                            AdCacheManager.rewardVideoAdCache.get(adSlotId).remove(i);
                        } else
                            hitFilter = true;
                    }
            }
            // When isNotRemoveDuplicates is true, matches in the two bidding reward caches are
            // ignored, and only the slot cache and, for "tt", the recorded buffer decide.
            if (!AdTool.getAdTool().getAdxManager().isNotRemoveDuplicates()) {
                if (
                        AdCacheManager.biddingRewardVideoCache != null && AdCacheManager.biddingRewardVideoCache.size() > 0 &&
                                AdCacheManager.biddingRewardVideoCache.containsKey(adSlotId) && AdCacheManager.biddingRewardVideoCache.get(adSlotId) != null &&
                                AdCacheManager.biddingRewardVideoCache.get(adSlotId).size() > 0
                ) {
                    for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(adSlotId).size(); i++)
                        if (requestId.equals(AdCacheManager.biddingRewardVideoCache.get(adSlotId).get(i).getAdInfo().getRequestId()))
                            hitFilter = true;
                }

                if (
                        AdCacheManager.biddingRewardVideoAdsBySlot != null && AdCacheManager.biddingRewardVideoAdsBySlot.size() > 0 &&
                                AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(adSlotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(adSlotId) != null &&
                                AdCacheManager.biddingRewardVideoAdsBySlot.get(adSlotId).size() > 0
                ) {
                    for (int i = 0; i < AdCacheManager.biddingRewardVideoAdsBySlot.get(adSlotId).size(); i++) {
                        if (requestId.equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(adSlotId).get(i).getAdInfo().getRequestId())) {
                            hitFilter = true;
                        }
                    }
                }
            }
            if (!hitFilter) {
                if ("tt".equals(adn)) {
                    if (isRecordedRequestId(requestId))
                        hitFilter = true;
                } else {
                    hitFilter = false;
                }
            }
            return hitFilter;
        } catch (Throwable e) {
            BLogger.e("UAD_LOG", "isSameRewardAdByRequestId error=%s", e);
            return false;
        }
    }

    /**
     * Only TTFeedAd and NativeUnifiedADData yield a request id, so any other object returns false.
     * Exceptions also return false.
     */
    public static boolean isSameFeedAd(long adSlotId, Object object) {
        try {
            String requestId = "";
            boolean hitFilter = false;
            String adn = "";
            if (object instanceof TTFeedAd) {
                requestId = (String) ((TTFeedAd) object).getMediaExtraInfo().get("request_id");
                adn = "tt";
            } else if (object instanceof NativeUnifiedADData) {
                requestId = (String) ((NativeUnifiedADData) object).getExtraInfo().get("request_id");
                adn = "gdt";
            }
            if (TextUtils.isEmpty(requestId))
                return hitFilter;
            if (isDuplicateRequest(adn, requestId))
                return true;
            // A match in either the feed cache or the feed buffer for this slot counts as a hit.
            if (
                    AdCacheManager.feedAdCache != null && AdCacheManager.feedAdCache.size() > 0 &&
                            AdCacheManager.feedAdCache.containsKey(adSlotId) && AdCacheManager.feedAdCache.get(adSlotId) != null &&
                            AdCacheManager.feedAdCache.get(adSlotId).size() > 0
            ) {
                for (int i = 0; i < AdCacheManager.feedAdCache.get(adSlotId).size(); i++) {
                    if (requestId.equals(AdCacheManager.feedAdCache.get(adSlotId).get(i).getAdInfo().getRequestId())) {
                        hitFilter = true;
                    }
                }
            }

            if (
                    AdCacheManager.feedAdBuffer != null && AdCacheManager.feedAdBuffer.size() > 0 &&
                            AdCacheManager.feedAdBuffer.containsKey(adSlotId) && AdCacheManager.feedAdBuffer.get(adSlotId) != null &&
                            AdCacheManager.feedAdBuffer.get(adSlotId).size() > 0
            ) {
                for (int i = 0; i < AdCacheManager.feedAdBuffer.get(adSlotId).size(); i++) {
                    if (requestId.equals(AdCacheManager.feedAdBuffer.get(adSlotId).get(i).getAdInfo().getRequestId()))
                        hitFilter = true;
                }
            }

            if (!hitFilter) {
                if ("tt".equals(adn)) {
                    if (isRecordedRequestId(requestId))
                        hitFilter = true;
                } else {
                    hitFilter = false;
                }
            }
            return hitFilter;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Returns false when playTime is short of min(video duration, configured reward time), or
     * short of the fixed 5000 when the duration is not positive. For example, a threshold of 15000
     * with a 30000 duration needs 15000, and with an 8000 duration needs 8000. A null ad info
     * always passes.
     */
    public static boolean isRewardThresholdMet(UnionAdInfo unionAdInfo, long playTime) {
        long thresholdTime = AdTool.getAdTool().getAdxManager().getFullAdRewardTime();
        if (unionAdInfo != null) {
            // 需播放 min(视频时长, 配置时长)；无视频时长时按 5000
            double minDuration = unionAdInfo.getVideoDuration() >= thresholdTime ? thresholdTime :
                    unionAdInfo.getVideoDuration();
            if
            (playTime < (unionAdInfo.getVideoDuration() > 0 ? minDuration : 5000))
                return false;
        }
        return true;
    }

    /**
     * Keeps at most ten distinct ids in insertion order, skipping empty ones and repeats. An
     * eleventh distinct id evicts the oldest entry at index 0.
     */
    public static void recordRequestId(String requestId) {
        if (TextUtils.isEmpty(requestId))
            return;
        if (AdCacheManager.unitIdBuffer.contains(requestId))
            return;
        if (AdCacheManager.unitIdBuffer.size() >= 10)
            AdCacheManager.unitIdBuffer.remove(0);
        AdCacheManager.unitIdBuffer.add(requestId);
    }

    /**
     * A hit is reported through reportShowSameRequestId every time it is checked, not only the
     * first time.
     */
    public static boolean isRecordedRequestId(String requestId) {
        boolean hit = AdCacheManager.unitIdBuffer.contains(requestId);
        if (hit) {
            AdEventReporter.reportShowSameRequestId(requestId);
        }
        return hit;
    }

    /**
     * Returns true only on the second and later sightings of an id for the same adn, because the
     * set's add returns false for an existing member. An empty adn is never tracked.
     */
    public static boolean isDuplicateRequest(String adn, String requestId) {
        try {
            if (TextUtils.isEmpty(adn))
                return false;
            // computeIfAbsent on the ConcurrentHashMap creates each adn's set at most once, and
            // the concurrent key set makes add's result reliable across threads.
            boolean firstSeen = requestIds.computeIfAbsent(adn, k -> createRequestSet(k)).add(requestId);
            if (!firstSeen) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The adn argument is ignored; every adn gets a fresh concurrent key set.
     */
    private static Set createRequestSet(String s) {
        return ConcurrentHashMap.newKeySet();
    }

    /**
     * Empties every adn's seen set, so ids seen before this call count as first sightings again.
     */
    public static void clearRequestIds() {
        requestIds.clear();
    }


}
