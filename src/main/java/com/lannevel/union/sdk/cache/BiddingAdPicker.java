/*
 * Chooses which cached ad to serve for each ad format by ranking third-party bid ads against
 * waterfall ads, a waterfall ad passed in by the caller, or the slot's online average CPM. It then
 * sends the matching win and loss notices and trims the caches it drew from. All state lives in
 * static maps in AdCacheManager and BannerPreloader, keyed by slot id, which these methods read
 * and change in place. A playUrl of "2" marks a bid ad and "1" a waterfall ad; that flag decides
 * which cache loses its first entry. For the feed list page, pickFeedListPage only ranks
 * candidates and leaves the caches as they are, while onFeedExposed later removes each shown ad
 * and reports the bid win.
 */
package com.lannevel.union.sdk.cache;

import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.utils.ComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own apart from the two key fields; every pick method works directly on the
 * shared per-slot lists, so a list read here may already have been trimmed or cleared by an
 * earlier call for the same slot.
 */
public class BiddingAdPicker {

    /**
     * These are the keys of pickRewardVideo's result map: winKey holds the ad to show and lossKey
     * the ad used as the price reference. Both fields are mutable statics, while
     * pickFullScreenVideo writes the literal strings "win" and "loss" itself, so changing these
     * values would make the two methods' maps use different keys.
     */
    public static String winKey = "win";
    public static String lossKey = "loss";

    /**
     * 激励视频竞价选择（第三方bidding vs 瀑布流）
     *
     * @return
     */
    public static Map<String, UnionRewardVideoAd> pickRewardVideo(long sid, UnionRewardVideoAd inAd) {
        // On a bid win the map holds winKey mapped to the top bid and lossKey mapped to the
        // reference ad. On every other path, including any exception, it holds only winKey mapped
        // to inAd, which may be null. Callers must therefore handle a null win value and an absent
        // loss key.
        Map<String, UnionRewardVideoAd> re = new HashMap<>();

        try {
            // Everything in this block runs only when the slot has a bid buffer. Otherwise no
            // notices are sent and inAd passes straight through to the final return.
            if (AdCacheHelper.hasThirdBiddingRewardBuff(sid)) {
                // 检查是否有新的第三方竞价缓存
                if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(sid) && AdCacheManager.biddingRewardVideoAdsBySlot.get(sid) != null && AdCacheManager.biddingRewardVideoAdsBySlot.get(sid).size() > 0) {
                    BLogger.e("UAD_BIDDING_LOG", "cacheBiddingVideoAdNew.size:%d", AdCacheManager.biddingRewardVideoAdsBySlot.get(sid).size());
                    // Newly arrived bid ads are copied into the long-lived
                    // biddingRewardVideoCache, and the arrival list is then cleared, so each
                    // arrival is merged exactly once even if this method runs again.
                    List<UnionRewardVideoAd> cacheBiddingVideoAdNew = new ArrayList<>(AdCacheManager.biddingRewardVideoAdsBySlot.get(sid));
                    if (AdCacheManager.biddingRewardVideoCache.containsKey(sid) && AdCacheManager.biddingRewardVideoCache.get(sid) != null) {
                        AdCacheManager.biddingRewardVideoCache.get(sid).addAll(cacheBiddingVideoAdNew);
                    } else {
                        AdCacheManager.biddingRewardVideoCache.put(sid, cacheBiddingVideoAdNew);
                    }

                    // The list is sorted again after the merge because new arrivals may outbid ads
                    // already cached. Index 0 is read below as the top bid and index 1 as the
                    // runner-up.
                    Collections.sort(AdCacheManager.biddingRewardVideoCache.get(sid), new ComparatorSort());
                    BLogger.e("UAD_BIDDING_LOG", "cacheBiddingVideo.size:%d", AdCacheManager.biddingRewardVideoCache.get(sid).size());
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(sid).clear();
                }

                // Nothing below checks the list size before calling get(0), so an empty cache at
                // this point throws, and the catch then returns inAd.
                AdCacheHelper.handleBiddingCache(sid);

                // The bid path needs a waterfall ad and a top bid whose getCpm() parses higher
                // than the waterfall ad's getBidPrice(); the two sides use different getters. A
                // non-numeric string throws NumberFormatException, which ends in the waterfall
                // fallback.
                if (inAd != null && AdCacheManager.biddingRewardVideoCache.get(sid).get(0) != null && Double.parseDouble(AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getCpm()) > Double.parseDouble(inAd.getAdInfo().getBidPrice())) {
                    // wfCpm starts at the waterfall price and can be lowered to the floor below.
                    // It is the price the runner-up must beat to become the loss reference.
                    double wfCpm = Double.parseDouble(inAd.getAdInfo().getBidPrice());
                    boolean bidWin;
                    // cpm 为 "1" 时，第三方竞价还需高于最低cpm
                    if ("1".equals(inAd.getCpm())) {
                        int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(sid);
                        if (lowestCpm > 1) {
                            double bidCpm = Double.parseDouble(AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getCpm());
                            double lowest = lowestCpm;
                            if (bidCpm > lowest) {
                                BLogger.e("UAD_BIDDING_LOG", "第三方SDK竞价成功，竞胜无底价cpm:%d", lowestCpm);
                                bidWin = true;
                                wfCpm = lowest;
                            } else {
                                BLogger.e("UAD_BIDDING_LOG", "第三方SDK竞价失败，竞败无底价cpm:%d", lowestCpm);
                                bidWin = false;
                            }
                        } else {
                            BLogger.e("UAD_BIDDING_LOG", "第三方SDK竞价失败，竞败无底价cpm:%d", lowestCpm);
                            bidWin = false;
                        }
                    } else {
                        // For any other waterfall cpm, beating the waterfall bid price in the
                        // outer check is enough to win.
                        bidWin = true;
                    }
                    // 竞胜的参考价广告：bid第二位高于比价价格时取第二位，否则取传入的瀑布流广告
                    UnionRewardVideoAd lossAd = AdCacheManager.biddingRewardVideoCache.get(sid).size() >= 2
                            && wfCpm < Double.parseDouble(AdCacheManager.biddingRewardVideoCache.get(sid).get(1).getAdInfo().getBidPrice())
                            ? AdCacheManager.biddingRewardVideoCache.get(sid).get(1) : inAd;
                    // Example of the reference choice: with wfCpm 8 and a runner-up priced 9,
                    // lossAd is the runner-up. With a runner-up priced 7, or with no runner-up,
                    // lossAd is inAd.
                    if (bidWin) {
                        //通知广告竞胜信息
                        if (AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getAdInfo() != null) {
                            // The winner is stamped with bidWin and this slot id only when it has
                            // ad info. Each bid at index 1 or higher is then told it lost to the
                            // top bid.
                            AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getAdInfo().setBidWin(true);
                            AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getAdInfo().setSlotId(sid);
                            for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(sid).size(); i++) {
                                if (i != 0) {
                                    AdCacheNotifier.sendRewardVideoLossNotification(sid, i, AdCacheManager.biddingRewardVideoCache.get(sid).get(0));
                                }
                            }
                        }
                        // 第三方竞价获胜，使用第三方广告
                        BLogger.d("UAD_BIDDING_LOG", "第三方SDK竞价CPM=%s 非竞价CPM=%s", AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getCpm(), inAd.getCpm());
                        BLogger.e("UAD_BIDDING_LOG", "第三方SDK竞价成功，展示第三方竞价广告");
                        // 设置广告类型为竞价广告
                        AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getAdInfo().setPlayUrl("2");
                        // playUrl was set to "2" just above, so any later check of that flag
                        // treats the returned ad as a bid ad.
                        re.put(winKey, AdCacheManager.biddingRewardVideoCache.get(sid).get(0));
                        re.put(lossKey, lossAd);
                        return re;
                    }
                    // Reached when the floor check failed. Every cached bid, index 0 included, is
                    // told it lost to the waterfall ad, and control falls through to the waterfall
                    // return.
                    BLogger.e("UAD_BIDDING_LOG", "第三方SDK与缓存瀑布流竞价失败,展示缓存瀑布流");
                    for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(sid).size(); i++) {
                        AdCacheNotifier.sendRewardVideoLossNotification(sid, i, inAd);
                    }
                } else {
                    // 没有瀑布流广告时，与线上均价进行比价
                    double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(sid);
                    // A bid wins here only when there is no waterfall ad, the top cpm is above the
                    // average, and the average is positive. Example: average 5.0 and top "6" win;
                    // an average of 0 always sends every bid to the loss loop.
                    if (inAd == null && AdCacheManager.biddingRewardVideoCache.get(sid).get(0) != null && Double.parseDouble(AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getCpm()) > avgCpm && avgCpm > 0) {
                        BLogger.d("UAD_BIDDING_LOG", "与线上竞价，线上平均cpm=%.2f", avgCpm);
                        for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(sid).size(); i++) {
                            if (i != 0) {
                                AdCacheNotifier.sendRewardVideoLossNotification(sid, i, AdCacheManager.biddingRewardVideoCache.get(sid).get(0));
                            }
                        }
                        BLogger.d("UAD_BIDDING_LOG", "第三方SDK竞价CPM=%s 线上平均cpm=%.2f", AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getCpm(), avgCpm);
                        // 设置广告类型为竞价广告
                        AdCacheManager.biddingRewardVideoCache.get(sid).get(0).getAdInfo().setPlayUrl("2");
                        re.put(winKey, AdCacheManager.biddingRewardVideoCache.get(sid).get(0));
                        // inAd is null on this path, so lossKey maps to null. The loop above has
                        // already named the top bid as winner for indices 1 and up.
                        re.put(lossKey, inAd);
                        return re;
                    }

                    if (inAd == null) {
                        BLogger.d("UAD_BIDDING_LOG", "与线上通跑广告竞价失败");
                    } else {
                        BLogger.d("UAD_BIDDING_LOG", "与瀑布流竞价失败");
                    }
                    // Every cached bid, index 0 included, is reported as losing to inAd, which is
                    // null when it was the average comparison that failed.
                    for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(sid).size(); i++) {
                        AdCacheNotifier.sendRewardVideoLossNotification(sid, i, inAd);
                    }
                }
            }

        } catch (Exception e) {
            // An exception anywhere above, even after some notices were already sent, lands here
            // and still yields the waterfall result.
            BLogger.e("UAD_BIDDING_LOG", "getThridBiddingRewardAd error:%s", e.getMessage());
        }
        //优先瀑布流
        re.put(winKey, inAd);
        return re;
    }

    /**
     * 【插屏】第三方竞价选择
     *
     * @return
     */
    public static UnionInteractionAd pickInteractionAd(long sid) {

        // Returns the top-ranked ad across the slot's interstitial bid and waterfall caches. It
        // returns null when both caches are empty, or when bids without waterfall ads lose to the
        // average. Notices are sent only when the bid cache has entries.
        List<UnionInteractionAd> ads = new ArrayList<>();
        try {
            ads.clear();
            // 先对缓存按cpm排序
            if (AdCacheHelper.hasCachedInterstitialBiddingBuff(sid)) {
                // The bid cache is prepared before it is copied, so the copy reflects whatever
                // handleInterBiddingCache does to it.
                AdCacheHelper.handleInterBiddingCache(sid);
                ads.addAll(AdCacheManager.biddingInteractionAdCache.get(sid));
                BLogger.e("UAD_BIDDING_LOG", "插屏bidding缓存 size:%d", AdCacheManager.biddingInteractionAdCache.get(sid).size());
            }
            if (AdCacheHelper.hasCachedInteractionBuff(sid)) {
                ads.addAll(AdCacheManager.interactionAdCache.get(sid));
                BLogger.e("UAD_BIDDING_LOG", "插屏瀑布流缓存 size:%d", AdCacheManager.interactionAdCache.get(sid).size());
            }
            // Both caches go into one list, so after sorting index 0 may be a bid ("2") or a
            // waterfall ("1") ad. This try swallows every exception silently, which leaves ads
            // holding whatever was added before the failure.
            Collections.sort(ads, new ComparatorSort());
            BLogger.e("UAD_BIDDING_LOG", "遍历插屏缓存size=%d", ads.size());
        } catch (Exception e) {
        }

        try {
            if (ads.size() > 0) {
                // 竞胜参考价：排序后的第二位，只有一条时取第一位
                UnionInteractionAd waterfallAd = ads.get(0);
                // The reference is what win notices receive as the price the winner beat. Example:
                // merged cpms [12, 9, 7] give the 9 ad; a single ad is its own reference.
                if (ads.size() >= 2)
                    waterfallAd = ads.get(1);


                // 检查是否有第三方竞价缓存
                if (AdCacheManager.biddingInteractionAdCache.containsKey(sid) && AdCacheManager.biddingInteractionAdCache.get(sid) != null && AdCacheManager.biddingInteractionAdCache.get(sid).size() > 0) {
                    //判断插屏 wf是否为空
                    if (AdCacheManager.interactionAdCache.get(sid).size() != 0) {
                        // When waterfall ads exist, bid index 0 wins only if the merged top is a
                        // bid. Every other index gets a loss notice naming the merged top, and so
                        // does index 0 when a waterfall ad is on top. Example: bids [10, 6] and
                        // waterfall [8]: the 10 bid wins with reference 8, and the 6 bid loses.
                        for (int i = 0; i < AdCacheManager.biddingInteractionAdCache.get(sid).size(); i++) {
                            if (i == 0 && "2".equals(ads.get(0).getAdInfo().getPlayUrl())) {
                                BLogger.d("UAD_CP_LOG", "InteractionAdCacheTwo bid0竞胜...");
                                AdCacheNotifier.sendInteractionWinNotification(sid, waterfallAd);
                            } else {
                                BLogger.d("UAD_CP_LOG", "InteractionAdCacheTwo bid0最大，其他bid竞败上报或wf0最大，其他bid竞败上报...");
                                // 通知广告竞败信息
                                AdCacheNotifier.sendInteractionLossNotification(sid, i, ads.get(0));
                            }
                        }
                    } else {
                        //为空 与线上avg比价
                        final double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(sid);
                        // With no waterfall ads, the top bid must beat a positive online average;
                        // the negated form also fails for a NaN average. On failure every bid,
                        // including the top one, is told it lost to the top bid, and null is
                        // returned even though bids exist.
                        if (!(Double.parseDouble(AdCacheManager.biddingInteractionAdCache.get(sid).get(0).getCpm()) > avgCpm) || !(avgCpm > 0)) {
                            BLogger.d("UAD_CP_LOG", "InteractionAdCacheTwo bid跟avg比价失败");
                            for (int i = 0; i < AdCacheManager.biddingInteractionAdCache.get(sid).size(); i++) {
                                AdCacheNotifier.sendInteractionLossNotification(sid, i, AdCacheManager.biddingInteractionAdCache.get(sid).get(0));
                            }
                            return null;
                        }
                        BLogger.d("UAD_CP_LOG", "InteractionAdCacheTwo bid跟avg比价成功cpm");
                        // Index 0 wins against the second-ranked ad, which here can only be
                        // another bid because the waterfall cache is empty.
                        for (int i = 0; i < AdCacheManager.biddingInteractionAdCache.get(sid).size(); i++) {
                            if (i == 0) {
                                AdCacheNotifier.sendInteractionWinNotification(sid, waterfallAd);
                            } else {
                                AdCacheNotifier.sendInteractionLossNotification(sid, i, AdCacheManager.biddingInteractionAdCache.get(sid).get(0));
                            }
                        }
                    }
                    BLogger.d("UAD_CP_LOG", "InteractionAdCacheTwo getThridBidding 插屏最高cpm:%s Source:%s", ads.get(0).getAdInfo().getBidPrice(), ads.get(0).getAdInfo().getSource());
                    //使用的是瀑布流广告，从瀑布流缓存移除首位
                    if ("1".equals(ads.get(0).getAdInfo().getPlayUrl()) && AdCacheManager.interactionAdCache.containsKey(sid) && AdCacheManager.interactionAdCache.get(sid) != null && AdCacheManager.interactionAdCache.get(sid).size() > 0) {
                        // Only the waterfall cache is trimmed. A winning bid stays in
                        // biddingInteractionAdCache as far as this method is concerned.
                        AdCacheManager.interactionAdCache.get(sid).remove(0);
                    }
                    return ads.get(0);
                }
            }

        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "getThridBiddingInteractionAd error:%s", e.getMessage());
        }

        // Reached when there is no bid cache, or when the second block threw before returning. The
        // same trim applies, so a waterfall winner is taken off the head of its cache on this path
        // too.
        if (ads.size() > 0 && "1".equals(ads.get(0).getAdInfo().getPlayUrl()) && AdCacheManager.interactionAdCache.containsKey(sid) && AdCacheManager.interactionAdCache.get(sid) != null && AdCacheManager.interactionAdCache.get(sid).size() > 0) {
            AdCacheManager.interactionAdCache.get(sid).remove(0);
        }
        return ads.size() > 0 ? ads.get(0) : null;
    }

    /**
     * 【开屏】第三方竞价选择
     *
     * @return
     */
    public static UnionSplashAd pickSplashAd(long sid, boolean isCallbackSplash) {
        // Works in two modes. When isCallbackSplash is true, every bid is reported lost and null
        // is returned. Otherwise the merged top ad is returned after win and loss notices, and the
        // slot's bid list is emptied.
        List<UnionSplashAd> ads = new ArrayList<>();
        try {
            // 开屏bidding缓存
            if (AdCacheHelper.hasCachedSplashBiddingBuff(sid))
                ads.addAll(AdCacheManager.biddingSplashAdsBySlot.get(sid));
            // 开屏瀑布流缓存
            if (AdCacheHelper.hasCachedSplashBuff(sid))
                ads.addAll(AdCacheManager.splashAdCache.get(sid));
            // The bid list is guarded by hasCachedSplashBiddingBuff and the waterfall list by
            // hasCachedSplashBuff. A failure here is swallowed and leaves ads partly filled.
            Collections.sort(ads, new ComparatorSort());
            BLogger.e("UAD_SPLASH_LOG", "遍历开屏缓存size=%d", ads.size());
        } catch (Exception e) {
        }

        try {

            // In callback mode no ad is handed out; the merged top only serves as the winner named
            // in the loss notices. An empty list makes get(0) throw, and the catch logs it before
            // null is returned.
            if (isCallbackSplash) {
                UnionSplashAd ad = ads.get(0);
                // With exactly one candidate, its stored bid price is overwritten with a value 30%
                // higher in Double's string form, so "10" becomes "13.0". The change stays on the
                // cached ad object.
                if (ads.size() == 1)
                    ad.getAdInfo().setBidPrice((Double.parseDouble(ad.getAdInfo().getBidPrice()) * 1.3) + "");
                // Loss notices are routed by the source string. A bid whose source matches none of
                // the eight strings gets no notice. The first five helpers take a trailing
                // argument of 1; the last three do not.
                for (int i = 0; i < AdCacheManager.biddingSplashAdsBySlot.get(sid).size(); i++) {
                    if ("gdt".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                        GdtAdHelper.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                    } else if ("tt".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                        ToutiaoAdLoader.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                    } else if ("ks".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                        KuaishouAdLoader.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                    } else if ("ssp".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                        BaiduAdAdapter.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                    } else if ("op".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                        OppoAdapter.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                    } else if ("noah".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                        NoahAdManager.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i));
                    }else if("smb".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())){
                        SigmobAdapter.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i));
                    }else if("mep".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())){
                        MepAdHelper.sendLossNotification(sid, ad, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i));
                    }
                }

                BLogger.d("UAD_BIDDING_LOG", "getThridBiddingSplashAd 开屏最高cpm:%s Source:%s isCallbackSplash:%b", ads.get(0).getAdInfo().getBidPrice(), ads.get(0).getAdInfo().getSource(), isCallbackSplash);

                return null;


            } else {
                // Non-callback mode. Unlike the interstitial and banner methods, there is no
                // average-cpm check here when the waterfall cache is empty.
                if (ads.size() > 0) {
                    // 竞胜参考价：排序后的第二位，只有一条时取第一位
                    UnionSplashAd waterfallAd = ads.get(0);
                    if (ads.size() >= 2)
                        waterfallAd = ads.get(1);
                    for (int i = 0; i < AdCacheManager.biddingSplashAdsBySlot.get(sid).size(); i++) {
                        // Bid index 0 wins only when the merged top is a bid, and its win notice
                        // carries the runner-up as the price reference. Every other bid, and index
                        // 0 when a waterfall ad is on top, gets a loss notice naming the merged
                        // top. Example: bids [10, 7] and waterfall [9]: the 10 bid wins against 9,
                        // and the 7 bid loses.
                        if (i == 0 && "2".equals(ads.get(0).getAdInfo().getPlayUrl())) {
                            // bid首位竞胜，发送竞胜信息
                            if ("gdt".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                GdtAdHelper.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("tt".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                ToutiaoAdLoader.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("ks".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                KuaishouAdLoader.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("ssp".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                BaiduAdAdapter.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("op".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                OppoAdapter.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("noah".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                NoahAdManager.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("smb".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                SigmobAdapter.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            } else if ("mep".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                                MepAdHelper.sendWinNotification(sid, AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), waterfallAd);
                            }
                        } else if ("gdt".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                            GdtAdHelper.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                        } else if ("tt".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                            ToutiaoAdLoader.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                        } else if ("ks".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                            KuaishouAdLoader.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                        } else if ("ssp".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                            BaiduAdAdapter.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                        } else if ("op".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                            OppoAdapter.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i), 1);
                        } else if ("noah".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())) {
                            NoahAdManager.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i));
                        }else if("smb".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())){
                            SigmobAdapter.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i));
                        } else if("mep".equals(AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i).getAdInfo().getSource())){
                            MepAdHelper.sendLossNotification(sid, ads.get(0), AdCacheManager.biddingSplashAdsBySlot.get(sid).get(i));
                        }
                    }

                    BLogger.d("UAD_SPLASH_LOG", "getThridBiddingSplashAd 开屏最高cpm:%s Source:%s", ads.get(0).getAdInfo().getBidPrice(), ads.get(0).getAdInfo().getSource());
                    // After the notices, the whole bid list for the slot is cleared, so won and
                    // lost bids are dropped together. The waterfall cache loses only its first
                    // entry, and only when a waterfall ad won.
                    if (AdCacheManager.biddingSplashAdsBySlot.containsKey(sid)) {
                        AdCacheManager.biddingSplashAdsBySlot.get(sid).clear();
                    }
                    //使用的是瀑布流广告，从瀑布流缓存移除首位
                    if ("1".equals(ads.get(0).getAdInfo().getPlayUrl()) && AdCacheManager.splashAdCache.containsKey(sid) && AdCacheManager.splashAdCache.get(sid) != null && AdCacheManager.splashAdCache.get(sid).size() > 0) {
                        AdCacheManager.splashAdCache.get(sid).remove(0);
                    }
                    return ads.get(0);
                }
            }


        } catch (Exception e) {
            BLogger.e("UAD_SPLASH_LOG", "getThridBiddingSplashAd error:%s", e.getMessage());
        }

        // Fallback after an exception in the second block. Non-callback mode still returns the
        // merged top without the cache changes above, and callback mode returns null.
        return ads.size() > 0 && !isCallbackSplash ? ads.get(0) : null;
    }

    /**
     * banner
     * @param sid
     * @return
     */
    public static UnionBannerAd pickBannerAd(long sid) {
        // Does for banners what pickInteractionAd does for interstitials, using BannerPreloader's
        // bidding and waterfall maps instead of AdCacheManager's. The ranking, notice rules and
        // trimming follow the same steps in the same order.
        List<UnionBannerAd> ads = new ArrayList<>();
        try {
            ads.clear();
            // 先对缓存按cpm排序
            if (AdCacheHelper.hasCachedBannerBiddingBuff(sid)) {
                // The bid cache is prepared before it is copied into the merged list.
                AdCacheHelper.handleBannerBiddingCache(sid);
                ads.addAll(BannerPreloader.biddingAds.get(sid));
                BLogger.e("UAD_BANNER_LOG", "banner bidding缓存 size:%d", BannerPreloader.biddingAds.get(sid).size());
            }
            if (AdCacheHelper.hasCachedBannerBuff(sid)) {
                ads.addAll(BannerPreloader.waterfallAds.get(sid));
                BLogger.e("UAD_BANNER_LOG", "banner 瀑布流缓存 size:%d", BannerPreloader.waterfallAds.get(sid).size());
            }

            // The first try swallows exceptions silently, so a failure leaves ads partly filled
            // and the rest of the method works with whatever was added.
            Collections.sort(ads, new ComparatorSort());
            BLogger.e("UAD_BANNER_LOG", "遍历banner缓存size=%d", ads.size());
        } catch (Exception e) {
        }

        try {
            if (ads.size() > 0) {
                // 竞胜参考价：排序后的第二位，只有一条时取第一位
                UnionBannerAd waterfallAd = ads.get(0);
                if (ads.size() >= 2)
                    waterfallAd = ads.get(1);


                // 检查是否有第三方竞价缓存
                if (BannerPreloader.biddingAds.containsKey(sid) && BannerPreloader.biddingAds.get(sid) != null && BannerPreloader.biddingAds.get(sid).size() > 0) {
                    //判断banner wf是否为空
                    if (BannerPreloader.waterfallAds.get(sid).size() != 0) {
                        // Example: bids [10] and waterfall [12]. The merged top is the waterfall
                        // ad, so the single bid gets a loss notice naming it and no win notice is
                        // sent.
                        for (int i = 0; i < BannerPreloader.biddingAds.get(sid).size(); i++) {
                            if (i == 0 && "2".equals(ads.get(0).getAdInfo().getPlayUrl())) {
                                AdCacheNotifier.sendBannerWinNotification(sid, waterfallAd);
                            } else {
                                // 通知广告竞败信息
                                AdCacheNotifier.sendBannerLossNotification(sid, i, ads.get(0));
                            }
                        }
                    } else {
                        //为空 与线上avg比价
                        final double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(sid);
                        // Fails when the top banner bid is not above a positive average. Each bid
                        // then gets a loss notice naming the top bid as winner, and null is
                        // returned.
                        if (!(Double.parseDouble(BannerPreloader.biddingAds.get(sid).get(0).getCpm()) > avgCpm) || !(avgCpm > 0)) {
                            BLogger.d("UAD_BANNER_LOG", "InteractionAdCacheTwo bid跟avg比价失败");
                            for (int i = 0; i < BannerPreloader.biddingAds.get(sid).size(); i++) {
                                AdCacheNotifier.sendBannerLossNotification(sid, i, BannerPreloader.biddingAds.get(sid).get(0));
                            }
                            return null;
                        }
                        BLogger.d("UAD_BANNER_LOG", "InteractionAdCacheTwo bid跟avg比价成功cpm");
                        for (int i = 0; i < BannerPreloader.biddingAds.get(sid).size(); i++) {
                            if (i == 0) {
                                AdCacheNotifier.sendBannerWinNotification(sid, waterfallAd);
                            } else {
                                // 通知广告竞败信息
                                AdCacheNotifier.sendBannerLossNotification(sid, i, BannerPreloader.biddingAds.get(sid).get(0));
                            }
                        }
                    }

                    BLogger.d("UAD_BANNER_LOG", "getThridBidding banner最高cpm:%s Source:%s", ads.get(0).getAdInfo().getBidPrice(), ads.get(0).getAdInfo().getSource());
                    //使用的是瀑布流广告，从瀑布流缓存移除首位
                    if ("1".equals(ads.get(0).getAdInfo().getPlayUrl()) && BannerPreloader.waterfallAds.containsKey(sid) && BannerPreloader.waterfallAds.get(sid) != null && BannerPreloader.waterfallAds.get(sid).size() > 0) {
                        // Only a waterfall winner is removed from its cache; bid entries stay in
                        // BannerPreloader.biddingAds as far as this method is concerned.
                        BannerPreloader.waterfallAds.get(sid).remove(0);
                    }
                    return ads.get(0);
                }
            }

        } catch (Exception e) {
            BLogger.e("UAD_BANNER_LOG", "getThridBiddingBannerAd error:%s", e.getMessage());
        }

        // Reached with no bid cache or after an exception; a waterfall winner is still removed
        // from the head of its cache before it is returned.
        if (ads.size() > 0 && "1".equals(ads.get(0).getAdInfo().getPlayUrl()) && BannerPreloader.waterfallAds.containsKey(sid) && BannerPreloader.waterfallAds.get(sid) != null && BannerPreloader.waterfallAds.get(sid).size() > 0) {
            BannerPreloader.waterfallAds.get(sid).remove(0);
        }
        return ads.size() > 0 ? ads.get(0) : null;

    }

    /**
     * 【信息流】第三方竞价选择：按广告主去重后返回前 count 条（至少 1 条），并上报竞胜/竞败
     */
    public static List<UnionFeedAd> pickFeedAds(long sid, int count) {
        // Returns up to count feed ads, at least one when any exist, with one ad per advertiser
        // key. It also sends win and loss notices for the slot's bid buffer. An empty result means
        // nothing was cached, the average check failed, or an exception occurred.
        List<UnionFeedAd> ads = new ArrayList<>();
        try {
            ads.clear();
            if (AdCacheHelper.hasCachedFeedBiddingBuff(sid)) {
                // The bid buffer is marked before it is copied, as in the other feed collectors.
                AdCacheHelper.markFeedBiddingCache(sid);
                ads.addAll(AdCacheManager.feedAdBuffer.get(sid));
            }
            if (AdCacheHelper.hasCachedDrawBuff(sid)) {
                ads.addAll(AdCacheManager.feedAdCache.get(sid));
            }
            // Sorting first ensures that the first ad seen for each key below is that key's
            // highest-cpm ad.
            Collections.sort(ads, new ComparatorSort());
            if (ads.size() > 0) {
                // 广告主去重：同一 key 只保留 cpm 最高的一条，其余留在缓存
                List<UnionFeedAd> uniqueAds = new ArrayList<>();
                List<UnionFeedAd> duplicateAds = new ArrayList<>();
                Set<String> seenKeys = new HashSet<>();
                // Ads with a null key are never treated as duplicates. Example: A at 9 with key
                // "p", B at 8 with key "p", and C at 5 with a null key give unique [A, C] and
                // duplicate [B].
                for (UnionFeedAd ad : ads) {
                    String key = dedupKeyOf(ad);
                    if (key != null && seenKeys.contains(key)) {
                        duplicateAds.add(ad);
                        continue;
                    }
                    if (key != null) {
                        seenKeys.add(key);
                    }
                    uniqueAds.add(ad);
                }
                BLogger.d("UAD_FEED_LOG", "广告主去重: 总%d 去重后%d 重复%d", ads.size(), uniqueAds.size(), duplicateAds.size());
                // The default reference is the second unique ad, or the first when it stands
                // alone. It is used only for bids outside priceRefs when a "noah" top forces win
                // notices.
                UnionFeedAd defaultPriceRef = uniqueAds.get(0);
                if (uniqueAds.size() >= 2) {
                    defaultPriceRef = uniqueAds.get(1);
                }
                // Example: a count of 0 becomes 1, and a count of 3 with 2 unique ads becomes 2.
                // The cap keeps takeFeedAds' subList within the list.
                int renderCount = Math.min(count > 0 ? count : 1, uniqueAds.size());
                // 要返回的 bid 广告 -> 竞胜参考价广告（下一位，没有则为自身）
                Map<UnionFeedAd, UnionFeedAd> priceRefs = new HashMap<>();
                // Among the ads to be returned, only those not flagged "1" get a reference: the
                // next unique ad, or the ad itself when it is last. Example: unique [A bid 20, B
                // wf 15, C bid 10] with renderCount 3 give A→B and C→C, and B gets none.
                for (int i = 0; i < renderCount; i++) {
                    UnionFeedAd ad = uniqueAds.get(i);
                    if (!"1".equals(ad.getAdInfo().getPlayUrl())) {
                        int next = i + 1;
                        priceRefs.put(ad, next < uniqueAds.size() ? uniqueAds.get(next) : ad);
                    }
                }
                List<UnionFeedAd> wfBuff = AdCacheManager.feedAdCache.get(sid);
                if (AdCacheManager.feedAdBuffer.containsKey(sid) && AdCacheManager.feedAdBuffer.get(sid) != null && AdCacheManager.feedAdBuffer.get(sid).size() > 0) {
                    if (wfBuff != null && wfBuff.size() != 0) {
                        // When the merged top's source is "noah", every bid in the buffer gets a
                        // win notice, whether it is returned or not. Otherwise only the returned
                        // bids win, and the rest get a loss notice naming the merged top.
                        boolean topIsNoah = "noah".equals(ads.get(0).getAdInfo().getSource());
                        for (int i = 0; i < AdCacheManager.feedAdBuffer.get(sid).size(); i++) {
                            UnionFeedAd bidAd = AdCacheManager.feedAdBuffer.get(sid).get(i);
                            if (!priceRefs.containsKey(bidAd) && !topIsNoah) {
                                BLogger.d("UAD_FEED_LOG", "有wf，bid竞败上报 index:%d", i);
                                AdCacheNotifier.sendFeedLossNotification(sid, i, ads.get(0));
                            } else {
                                UnionFeedAd priceRef = priceRefs.getOrDefault(bidAd, defaultPriceRef);
                                BLogger.d("UAD_FEED_LOG", "有wf，bid竞胜上报 index:%d priceRef cpm:%s", i, priceRef.getAdInfo().getBidPrice());
                                AdCacheNotifier.sendFeedWinNotification(sid, priceRef);
                            }
                        }
                    } else if (isAvgCompareSkipped(sid)) {
                        BLogger.d("UAD_FEED_LOG", "场景 %d 跳过avg比价，缓存直接竞胜返回", sid);
                        for (int i = 0; i < AdCacheManager.feedAdBuffer.get(sid).size(); i++) {
                            UnionFeedAd bidAd = AdCacheManager.feedAdBuffer.get(sid).get(i);
                            if (priceRefs.containsKey(bidAd)) {
                                AdCacheNotifier.sendFeedWinNotification(sid, priceRefs.get(bidAd));
                            }
                        }
                    } else {
                        double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(sid);
                        // The average rule is applied to the bid buffer's first entry. On failure
                        // every bid is reported lost and an empty list is returned, even though
                        // bids are cached.
                        if (!(Double.parseDouble(AdCacheManager.feedAdBuffer.get(sid).get(0).getCpm()) > avgCpm) || !(avgCpm > 0)) {
                            BLogger.d("UAD_FEED_LOG", "只有bid，与线上avg比价，avg赢");
                            for (int i = 0; i < AdCacheManager.feedAdBuffer.get(sid).size(); i++) {
                                AdCacheNotifier.sendFeedLossNotification(sid, i, AdCacheManager.feedAdBuffer.get(sid).get(0));
                            }
                            return new ArrayList<>();
                        }
                        for (int i = 0; i < AdCacheManager.feedAdBuffer.get(sid).size(); i++) {
                            UnionFeedAd bidAd = AdCacheManager.feedAdBuffer.get(sid).get(i);
                            if (priceRefs.containsKey(bidAd)) {
                                UnionFeedAd priceRef = priceRefs.get(bidAd);
                                BLogger.d("UAD_FEED_LOG", "只有bid，与线上avg比价，bid竞胜上报 index:%d priceRef cpm:%s", i, priceRef.getAdInfo().getBidPrice());
                                AdCacheNotifier.sendFeedWinNotification(sid, priceRef);
                            } else {
                                BLogger.d("UAD_FEED_LOG", "只有bid，与线上avg比价，bid竞败上报 index:%d", i);
                                AdCacheNotifier.sendFeedLossNotification(sid, i, AdCacheManager.feedAdBuffer.get(sid).get(0));
                            }
                        }
                    }
                    return takeFeedAds(uniqueAds, duplicateAds, sid, renderCount);
                }
                // With no bid buffer no notices are sent, and the top ads are taken straight from
                // the merged list.
                return takeFeedAds(uniqueAds, duplicateAds, sid, renderCount);
            }
        } catch (Exception e) {
            BLogger.e("UAD_FEED_LOG", "getThridBiddingFeedAd error:%s", e.getMessage());
        }
        // Reached when both caches are empty or an exception was caught above.
        return new ArrayList<>();
    }

    // 这两种信息流样式不与线上avg比价
    private static boolean isAvgCompareSkipped(long sid) {
        // A missing tool or manager, or any Throwable while reading the style, counts as style 0,
        // which never skips the comparison. Only the two literal style values return true.
        int feedStyle;
        try {
            if (AdTool.getAdTool() != null && AdTool.getAdTool().getAdxManager() != null) {
                feedStyle = AdTool.getAdTool().getAdxManager().getFeedStyleBySid(sid);
            } else {
                feedStyle = 0;
            }
        } catch (Throwable e) {
            feedStyle = 0;
        }
        return feedStyle == 4012 || feedStyle == 4009;
    }

    // 取前 count 条返回，并按对象从瀑布流/bid缓存中移除；重复的广告留在缓存
    private static List<UnionFeedAd> takeFeedAds(List<UnionFeedAd> uniqueAds, List<UnionFeedAd> duplicateAds, long sid, int count) {
        // The subList is copied so the result no longer depends on uniqueAds. Each returned ad is
        // removed first from the waterfall cache and, if it is not there, from the bid buffer,
        // using List.remove(Object), so matching goes by equals. Duplicate ads are left untouched
        // and stay cached for a later call.
        List<UnionFeedAd> returned = new ArrayList<>(uniqueAds.subList(0, count));
        List<UnionFeedAd> wfBuff = AdCacheManager.feedAdCache.get(sid);
        List<UnionFeedAd> bidBuff = AdCacheManager.feedAdBuffer.get(sid);
        int removedWf = 0;
        int removedBid = 0;
        for (UnionFeedAd ad : returned) {
            if (wfBuff != null && wfBuff.remove(ad)) {
                removedWf++;
                continue;
            }
            if (bidBuff != null && bidBuff.remove(ad)) {
                removedBid++;
            }
        }
        BLogger.d("UAD_FEED_LOG", "广告主去重移除(按对象): 返回%d 移除wf%d 移除bid%d 重复保留%d(留缓存下次用)",
                returned.size(), removedWf, removedBid, duplicateAds.size());
        return returned;
    }

    // 广告主去重 key：包名 > AppName > IconUrl > Title，都为空时返回 null
    private static String dedupKeyOf(UnionFeedAd ad) {
        // Keys from the four fields share one string space, so an app name equal to another ad's
        // title counts as the same advertiser. Example: an empty package name and app name "Foo"
        // give the key "Foo".
        if (ad != null && ad.getAdInfo() != null) {
            String packageName = ad.getAdInfo().getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                return packageName;
            }
            String appName = ad.getAdInfo().getAppName();
            if (!TextUtils.isEmpty(appName)) {
                return appName;
            }
            String iconUrl = ad.getAdInfo().getIconUrl();
            if (!TextUtils.isEmpty(iconUrl)) {
                return iconUrl;
            }
            String title = ad.getAdInfo().getTitle();
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
            BLogger.d("UAD_FEED_LOG", "广告主去重: packageName/appName/iconUrl/title 均为空，跳过去重 unitId=%s cpm=%s",
                    ad.getAdInfo().getUnitId(), ad.getAdInfo().getBidPrice());
        }
        return null;
    }

    /**
     * 全屏视频竞价选择（第三方bidding vs 瀑布流/线上avg）
     */
    public static Map<String, UnionFullScreenVideoAd> pickFullScreenVideo(long sid, UnionFullScreenVideoAd inAd) {
        // Follows the same plan as pickRewardVideo but without the merge step, the floor check or
        // the bidWin stamping. It compares against biddingFullScreenAdsBySlot after
        // handleFullBiddingCache and writes the literal keys "win" and "loss".
        Map<String, UnionFullScreenVideoAd> re = new HashMap<>();
        try {
            if (AdCacheHelper.hasCachedFullscreenBiddingBuff(sid)) {
                AdCacheHelper.handleFullBiddingCache(sid);
                // Both sides are compared by getBidPrice here. Example: a top bid of "12" against
                // a waterfall ad at "8" takes the bid path.
                if (inAd != null && AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0) != null && Double.parseDouble(AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getBidPrice()) > Double.parseDouble(inAd.getAdInfo().getBidPrice())) {
                    BLogger.d("UAD_FULL_LOG", "与传的瀑布流首位进行比价,对bid缓存队列标记后进行比价，队列第一个数据cpm:%s wf:%s",
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getBidPrice(), inAd.getAdInfo().getBidPrice());
                    double wfCpm = Double.parseDouble(inAd.getAdInfo().getBidPrice());
                    // Example: with wfCpm 8 and a runner-up at 9, the runner-up becomes the
                    // reference; a runner-up at 7, or none at all, leaves inAd.
                    UnionFullScreenVideoAd lossAd = AdCacheManager.biddingFullScreenAdsBySlot.get(sid).size() >= 2
                            && wfCpm < Double.parseDouble(AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(1).getAdInfo().getBidPrice())
                            ? AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(1) : inAd;
                    // Loss notices for indices 1 and up are sent only when the top bid has ad
                    // info; the top bid itself gets no notice from this method.
                    if (AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo() != null) {
                        for (int i = 0; i < AdCacheManager.biddingFullScreenAdsBySlot.get(sid).size(); i++) {
                            if (i != 0) {
                                BLogger.d("UAD_FULL_LOG", "bidding 竞败");
                                AdCacheNotifier.sendFullScreenVideoLossNotification(sid, i, AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0));
                            }
                        }
                    }
                    BLogger.d("UAD_FULL_LOG", "与传的瀑布流首位进行比价,竞胜的是：%s unitId:%s cpm:%s Wf_switch:%s",
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getSource(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getUnitId(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getBidPrice(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getPlayUrl());
                    // 设置广告类型为竞价广告
                    AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().setPlayUrl("2");
                    re.put("win", AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0));
                    re.put("loss", lossAd);
                    return re;
                }
                // The average is fetched even when inAd is non-null, but the check below then
                // rejects the bid path because it requires inAd to be null.
                double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(sid);
                BLogger.d("UAD_FULL_LOG", "bidding与线上avgCpm进行比价,avgCpm:%.2f bidCpm:%s",
                        avgCpm, AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getBidPrice());
                if (inAd == null && AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0) != null && Double.parseDouble(AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getBidPrice()) > avgCpm && avgCpm > 0) {
                    // Here the reference is the runner-up if it beats the average, otherwise inAd,
                    // which is null on this path.
                    UnionFullScreenVideoAd lossAd = AdCacheManager.biddingFullScreenAdsBySlot.get(sid).size() >= 2
                            && avgCpm < Double.parseDouble(AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(1).getAdInfo().getBidPrice())
                            ? AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(1) : inAd;
                    for (int i = 0; i < AdCacheManager.biddingFullScreenAdsBySlot.get(sid).size(); i++) {
                        if (i != 0) {
                            BLogger.d("UAD_FULL_LOG", "bidding与avg比价，竞败");
                            AdCacheNotifier.sendFullScreenVideoLossNotification(sid, i, AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0));
                        }
                    }
                    BLogger.d("UAD_FULL_LOG", "bidding与线上avgCpm进行比价,竞胜的是：%s unitId:%s cpm:%s Wf_switch:%s",
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getSource(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getUnitId(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getBidPrice(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().getPlayUrl());
                    AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0).getAdInfo().setPlayUrl("2");
                    re.put("win", AdCacheManager.biddingFullScreenAdsBySlot.get(sid).get(0));
                    re.put("loss", lossAd);
                    return re;
                }
                if (inAd == null) {
                    BLogger.d("UAD_FULL_LOG", "biddingFullScreenVideoAd为空，与线上通跑广告竞价失败");
                } else {
                    BLogger.d("UAD_FULL_LOG", "与瀑布流竞价失败:%s", inAd.getAdInfo().getBidPrice());
                }
                // Every bid, index 0 included, is reported as losing to inAd, which may be null,
                // and control falls through to return inAd as the winner.
                for (int i = 0; i < AdCacheManager.biddingFullScreenAdsBySlot.get(sid).size(); i++) {
                    BLogger.d("UAD_FULL_LOG", "比价都失败了，直接进行竞败上报处理");
                    AdCacheNotifier.sendFullScreenVideoLossNotification(sid, i, inAd);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_FULL_LOG", "getThirdBiddingFullAd error:%s", e.getMessage());
        }
        // Also the fallback after any caught exception, so the waterfall ad passed in, even null,
        // is what the caller gets.
        re.put("win", inAd);
        return re;
    }

    /** Feed 列表页的选取结果。 */
    public static final class FeedPageResult {
        /** 主去重后的候选（按 CPM 降序，最多 5 条） */
        public final List<UnionFeedAd> uniqueAds;

        /** 本次要展示的广告：去重候选 + 未被同广告主次数压制的其余候选 */
        public final List<UnionFeedAd> displayAds;

        /**
         * Both lists are stored as given, without copying. In pickFeedListPage's result, uniqueAds
         * is also the leading part of displayAds.
         */
        FeedPageResult(List<UnionFeedAd> uniqueAds, List<UnionFeedAd> displayAds) {
            this.uniqueAds = uniqueAds;
            this.displayAds = displayAds;
        }
    }

    /**
     * Feed 列表页用：按 displaySlots 顺序收集各 slot 缓存中全部可播广告，按 CPM 降序后主去重，
     * 其余候选中同一广告主在整份列表里出现已达 3 次的被压制（留缓存下次再展示）。
     */
    public static FeedPageResult pickFeedListPage(List<Long> displaySlots, final String trace) {
        // Sends no notices and removes nothing from the caches; markFeedBiddingCache is the only
        // cache call it makes. Caches shrink later, when onFeedExposed handles each ad that is
        // actually shown.
        List<UnionFeedAd> uniqueAds = new ArrayList<>();
        List<UnionFeedAd> displayAds = new ArrayList<>();
        if (displaySlots == null || displaySlots.isEmpty()) return new FeedPageResult(uniqueAds, displayAds);

        List<UnionFeedAd> candidates = new ArrayList<>();
        // Holds the largest count among one candidate's keys and is reset after each candidate in
        // the second pass.
        int maxKeyCount = 0;
        for (int localIndex = 0; localIndex < displaySlots.size(); localIndex++) {
            Long sid = displaySlots.get(localIndex);
            // Null or non-positive ids are skipped, but the index still advances, so the logged
            // positions match displaySlots.
            if (sid != null && sid > 0) {
                collectFeedCandidates(sid, localIndex, candidates, trace);
            }
        }
        if (candidates.isEmpty()) {
            BLogger.d("UAD_FEED_LOG", "feedListPage[trace=%s] pick-done 无可填充广告", trace);
            return new FeedPageResult(uniqueAds, displayAds);
        }

        // 候选按 CPM 降序
        Collections.sort(candidates, new ComparatorSort());

        // 主去重（按 包名 > AppName > IconUrl > Title，保 cpm 最高，剔除同 key 重复），最多保留 5 条
        Set<String> seenKeys = new HashSet<>();
        // Marks the primary picks so the second pass skips them. HashSet lookup relies on the ads'
        // equals and hashCode.
        Set<UnionFeedAd> passedDedup = new HashSet<>();
        for (UnionFeedAd ad : candidates) {
            // Once 5 primary picks are made, the remaining candidates, including those with unseen
            // keys, are left to the second pass.
            if (uniqueAds.size() >= 5) break;
            if (ad != null && ad.getAdInfo() != null) {
                List<String> keys = FeedListBidding.buildDedupKeys(ad);
                // A single shared key is enough to drop a candidate here. All keys of an accepted
                // ad are recorded, so later candidates clash on any of them.
                if (FeedListBidding.containsAnyKey(keys, seenKeys)) {
                    continue;
                }
                uniqueAds.add(ad);
                passedDedup.add(ad);
                seenKeys.addAll(keys);
            }
        }

        // 统计已选广告各 key 出现次数
        Map<String, Integer> keyCounts = new HashMap<>();
        // Each key of a primary pick adds one. An ad with keys ["p", "t"] raises both counts.
        for (UnionFeedAd ad : uniqueAds) {
            for (String key : FeedListBidding.buildDedupKeys(ad)) {
                Integer c = keyCounts.get(key);
                keyCounts.put(key, (c == null ? 0 : c) + 1);
            }
        }

        List<UnionFeedAd> shownAds = new ArrayList<>();
        List<UnionFeedAd> deferredAds = new ArrayList<>();
        // The second pass walks the remaining candidates in cpm order. A candidate is deferred
        // when any of its keys has reached 3; otherwise it is shown and all its keys are
        // incremented. Example: a primary pick with key "k" at count 1 and three more "k" ads: the
        // first two are shown (counts 2 and 3) and the third is deferred. The number shown here is
        // not capped.
        for (UnionFeedAd ad : candidates) {
            if (ad != null && ad.getAdInfo() != null && !passedDedup.contains(ad)) {
                List<String> keys = FeedListBidding.buildDedupKeys(ad);
                for (String key : keys) {
                    Integer c = keyCounts.get(key);
                    if (c != null && c > maxKeyCount) {
                        maxKeyCount = c;
                    }
                }
                // 同一广告主整份列表最多 3 次
                if (maxKeyCount >= 3) {
                    deferredAds.add(ad);
                } else {
                    shownAds.add(ad);
                    for (String key : keys) {
                        Integer c = keyCounts.get(key);
                        keyCounts.put(key, (c == null ? 0 : c) + 1);
                    }
                }
                // This reset is needed; without it a high count from an earlier candidate would
                // defer every later one.
                maxKeyCount = 0;
            }
        }

        // Primary picks come first, then the second-pass ads, so displayAds is not in overall cpm
        // order.
        displayAds.addAll(uniqueAds);
        displayAds.addAll(shownAds);

        BLogger.d("UAD_FEED_LOG", "【FeedList决策】trace=%s 本次要展示的广告=%d个；因“同一广告主整份列表最多%d次”被压制未展示=%d个（留缓存下次再展示）；缓存可填充共=%d个",
                trace, displayAds.size(), 3,
                deferredAds.size(),
                candidates.size());

        // Deferred ads are only counted for the log and stay in their caches, since nothing is
        // removed here.
        return new FeedPageResult(uniqueAds, displayAds);
    }

    /**
     * 收集单个 slot 的可播候选，{@code slotPosition} 为该 slot 在展示序列中的位次下标（0 起）：
     * bid 缓存与 wf 缓存中有效且未重复的广告全部纳入 candidates。
     */
    private static void collectFeedCandidates(long slot, int slotPosition,
                                              List<UnionFeedAd> candidates, final String trace) {
        // The bid buffer is scanned before the waterfall cache. Any exception is logged for this
        // slot alone, so the remaining slots are still collected. slotPosition is used only in log
        // lines.
        try {
            boolean hasBid = AdCacheHelper.hasCachedFeedBiddingBuff(slot);
            if (hasBid) {
                // 标记缓存 bidding
                AdCacheHelper.markFeedBiddingCache(slot);
            }

            // The bid buffer is marked before the emptiness check, so a slot with bids is marked
            // even if it contributes no playable ad.
            boolean hasWf = AdCacheHelper.hasCachedDrawBuff(slot);
            if (!hasBid && !hasWf) {
                BLogger.d("UAD_FEED_LOG", "feedListPage[trace=%s] pos=%d slot=%d EMPTY（wf+bid 缓存都为空）",
                        trace, slotPosition, slot);
                return;
            }

            List<UnionFeedAd> bidBuff = AdCacheManager.feedAdBuffer.get(slot);
            List<UnionFeedAd> wfBuff = AdCacheManager.feedAdCache.get(slot);
            if (bidBuff != null) {
                for (UnionFeedAd ad : bidBuff) {
                    addIfPlayable(ad, candidates, slot, "bid", trace);
                }
            }
            if (wfBuff != null) {
                for (UnionFeedAd ad : wfBuff) {
                    addIfPlayable(ad, candidates, slot, "wf", trace);
                }
            }

        } catch (Exception e) {
            BLogger.e("UAD_FEED_LOG", "feedListPage[trace=%s] pos=%d slot=%d 收集可展示广告异常: %s",
                    trace, slotPosition, slot, e.getMessage());
        }
    }

    private static boolean addIfPlayable(UnionFeedAd ad, List<UnionFeedAd> candidates, long slot,
                                         String cacheFlag, String trace) {
        // contains uses equals, so an ad already collected from another slot or cache is not added
        // twice. The boolean result is ignored by collectFeedCandidates.
        if (ad == null || ad.getAdInfo() == null || candidates.contains(ad)) return false;
        boolean valid = false;
        try {
            // A Throwable from isValid leaves valid false, so the ad is skipped and logged like an
            // expired one.
            valid = ad.isValid();
        } catch (Throwable ignore) {
        }
        if (!valid) {
            BLogger.d("UAD_FEED_LOG", "feedListPage[trace=%s] slot=%d 跳过失效卡(%s) src=%s cpm=%s unitId=%s",
                    trace, slot, cacheFlag,
                    ad.getAdInfo().getSource(),
                    ad.getAdInfo().getBidPrice(),
                    ad.getAdInfo().getUnitId());
            return false;
        }
        candidates.add(ad);
        return true;
    }

    /**
     * 列表页广告曝光：从所在 slot 的缓存中移出；bid 广告再以同场景落地价发送竞胜通知。
     */
    public static void onFeedExposed(UnionFeedAd ad, List<UnionFeedAd> shownAds, int cardIndex) {
        // Removes the ad from the first feed-list slot whose cache holds it: bid ads from
        // feedAdBuffer and others from feedAdCache, as isBidAd decides. Only bid ads then get a
        // win notice.
        if (ad == null || ad.getAdInfo() == null) return;
        boolean isBid = isBidAd(ad);
        long exposedSlot = -1L;
        try {
            List<Long> feedListSlotIds = AdTool.getAdTool().getAdxManager().getFeedListSlotIds();
            if (feedListSlotIds != null) {
                for (Long slotId : feedListSlotIds) {
                    if (slotId != null && slotId > 0L) {
                        List<UnionFeedAd> cache;
                        if (isBid) {
                            cache = AdCacheManager.feedAdBuffer.get(slotId);
                        } else {
                            cache = AdCacheManager.feedAdCache.get(slotId);
                        }
                        if (cache != null && cache.remove(ad)) {
                            exposedSlot = slotId;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            BLogger.e("UAD_FEED_LOG", "feedList 曝光出缓存异常: %s", e.getMessage());
        }
        if (!isBid) {
            BLogger.d("UAD_FEED_LOG", "feedList 曝光出缓存(wf) card=%d slot=%d src=%s cpm=%s",
                    cardIndex, exposedSlot, ad.getAdInfo().getSource(), ad.getAdInfo().getBidPrice());
            return;
        }
        // If no slot's cache held the ad, exposedSlot stays -1 and the ad's own slot id is used
        // instead.
        long slot = exposedSlot <= 0L ? ad.getAdInfo().getSlotIdLong() : exposedSlot;
        // The ad has already been removed above, so the reference is chosen from the entries still
        // cached; "onShow" is passed as the trace label.
        sendFeedWin(slot, ad, findPriceReference(slot, ad, shownAds), "onShow", cardIndex);
    }

    // 同场景缓存中 cpm 不高于自身的最高者作为落地价参考，已展示的除外；没有则返回自身
    private static UnionFeedAd findPriceReference(long sid, UnionFeedAd ad, List<UnionFeedAd> shownAds) {
        // Picks the highest-cpm other ad in the slot's bid and waterfall caches whose cpm is
        // positive and not above this ad's own, or the highest positive cpm when the own cpm is 0.
        // Ads in shownAds are skipped by identity. Example: own 10 and others 12, 9 and 8 give 9.
        double selfCpm = cpmOf(ad);
        UnionFeedAd refAd = null;
        double refCpm = -1.0;
        try {
            List<UnionFeedAd> all = new ArrayList<>();
            List<UnionFeedAd> bidBuff = AdCacheManager.feedAdBuffer.get(sid);
            List<UnionFeedAd> wfBuff = AdCacheManager.feedAdCache.get(sid);
            if (bidBuff != null) {
                all.addAll(bidBuff);
            }
            if (wfBuff != null) {
                all.addAll(wfBuff);
            }
            for (UnionFeedAd other : all) {
                if (other != null && other != ad && other.getAdInfo() != null && (shownAds == null || !containsSameInstance(shownAds, other))) {
                    double otherCpm = cpmOf(other);
                    // A cpm equal to the ad's own qualifies. Because the comparison is strictly
                    // greater, the first of several equal prices wins, and bid entries are scanned
                    // before waterfall entries.
                    if (otherCpm <= 0.0 || selfCpm > 0.0 && otherCpm > selfCpm || !(otherCpm > refCpm)) {
                        continue;
                    }
                    refAd = other;
                    refCpm = otherCpm;
                }
            }
        } catch (Throwable e) {
            BLogger.d("UAD_FEED_LOG", "feedList 取同场景落地价异常: %s", e.getMessage());
        }
        if (refAd == null) {
            BLogger.d("UAD_FEED_LOG", "feedList 落地价 slot=%d 同场景无败者，退回自身 cpm=%s", sid, selfCpm);
            // With no qualifying entry, the ad itself is the price reference for its own win
            // notice.
            return ad;
        }
        BLogger.d("UAD_FEED_LOG", "feedList 落地价 slot=%d winCpm=%s refCpm=%s refSrc=%s", sid,
                selfCpm, refCpm, refAd.getAdInfo().getSource());
        return refAd;
    }

    /**
     * Compares by identity, so an equal but distinct object in the list is not treated as already
     * shown.
     */
    private static boolean containsSameInstance(List<UnionFeedAd> list, UnionFeedAd ad) {
        for (UnionFeedAd item : list) {
            if (item == ad) {
                return true;
            }
        }
        return false;
    }

    // 优先取 adInfo 的 cpm，无效时取广告自身的 cpm
    private static double cpmOf(UnionFeedAd ad) {
        // Example: a bid price of "" parses to 0, so a getCpm of "7.5" gives 7.5; when both are
        // empty or unparsable the result is 0.
        if (ad == null) {
            return 0.0;
        }
        if (ad.getAdInfo() != null) {
            double cpm = parseCpm(ad.getAdInfo().getBidPrice());
            if (cpm > 0.0) {
                return cpm;
            }
        }
        return parseCpm(ad.getCpm());
    }

    /**
     * Null, empty or non-numeric input returns 0 instead of throwing, so callers treat 0 as "no
     * price".
     */
    private static double parseCpm(String cpm) {
        if (TextUtils.isEmpty(cpm)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(cpm);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The win flag is set before the source is checked, so an ad with an unhandled source keeps
     * the flag even though no notice goes out. Five source strings are handled, and any Throwable
     * is logged at debug level.
     */
    private static void sendFeedWin(long sid, UnionFeedAd ad, UnionFeedAd priceRef, String trace, int cardIndex) {
        if (ad == null || ad.getAdInfo() == null) return;
        String source = ad.getAdInfo().getSource();
        try {
            ad.getAdInfo().setWinFlag(AdCacheHelper.feedListWinFlag);
            if ("gdt".equals(source)) {
                GdtAdHelper.sendWinNotification(sid, ad, priceRef);
            } else if ("tt".equals(source)) {
                ToutiaoAdLoader.sendWinNotification(sid, ad, priceRef);
            } else if ("ks".equals(source)) {
                KuaishouAdLoader.sendWinNotification(sid, ad, priceRef);
            } else if ("ssp".equals(source)) {
                BaiduAdAdapter.sendWinNotification(sid, ad, priceRef);
            } else {
                if (!"noah".equals(source)) {
                    BLogger.d("UAD_FEED_LOG", "feedListPage[trace=%s] pos=%d slot=%d sendWin: unsupported source=%s",
                            trace, cardIndex, sid, source);
                    return;
                }
                NoahAdManager.sendWinNotification(sid, ad, priceRef);
            }
            BLogger.d("UAD_FEED_LOG", "feedListPage[trace=%s] pos=%d slot=%d sendWin ok src=%s cpm=%s refCpm=%s",
                    trace, cardIndex, sid, source, ad.getAdInfo().getBidPrice(),
                    priceRef != null && priceRef.getAdInfo() != null ? priceRef.getAdInfo().getBidPrice() : "?");
        } catch (Throwable e) {
            BLogger.d("UAD_FEED_LOG", "feedListPage[trace=%s] pos=%d slot=%d sendWin ex: %s",
                    trace, cardIndex, sid, e.getMessage());
        }
    }

    /**
     * Only a playUrl of "2" counts as a bid; a null ad or null ad info gives false.
     */
    public static boolean isBidAd(UnionFeedAd feedAd) {
        if (feedAd != null && feedAd.getAdInfo() != null) {
            return "2".equals(feedAd.getAdInfo().getPlayUrl());
        }
        return false;
    }

    /**
     * 信息流 bid 缓存全部以当前最高 cpm 广告发送竞败通知
     */
    public static void sendFeedLossNotifications(long sid) {
        // Merges and sorts both caches, then names the overall top ad as winner in a loss notice
        // for every index of the bid buffer. Apart from markFeedBiddingCache, neither cache is
        // changed. Exceptions are dropped silently, and nothing is returned.
        List<UnionFeedAd> ads = new ArrayList<>();
        try {
            ads.clear();
            if (AdCacheHelper.hasCachedFeedBiddingBuff(sid)) {
                AdCacheHelper.markFeedBiddingCache(sid);
                ads.addAll(AdCacheManager.feedAdBuffer.get(sid));
            }
            if (AdCacheHelper.hasCachedDrawBuff(sid)) {
                ads.addAll(AdCacheManager.feedAdCache.get(sid));
            }
            Collections.sort(ads, new ComparatorSort());
            if (ads.size() > 0 && AdCacheManager.feedAdBuffer.containsKey(sid) && AdCacheManager.feedAdBuffer.get(sid) != null && AdCacheManager.feedAdBuffer.get(sid).size() > 0) {
                for (int i = 0; i < AdCacheManager.feedAdBuffer.get(sid).size(); i++) {
                    BLogger.d("UAD_FEED_LOG", "%d getBiddingFeedAdLossNotification:%s cpm:%s", sid,
                            ads.get(0).getAdInfo().getUnitId(), ads.get(0).getAdInfo().getBidPrice());
                    AdCacheNotifier.sendFeedLossNotification(sid, i, ads.get(0));
                }
            }
        } catch (Exception e) {
        }
    }
}
