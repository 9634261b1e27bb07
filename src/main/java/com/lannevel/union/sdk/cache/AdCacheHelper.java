package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static helpers; its fields are the public CACHE_FLAG values and feedListWinFlag, none
 * of them final.
 */
public class AdCacheHelper {
    /**
     * Flag values written into an ad's UnionAdInfo through setPageIndex. NONE marks entries past
     * the configured bidding size, CACHED marks entries within it, and NEW_BIDDING marks entries
     * stamped by handleNewBiddingCache. Because these are not final, reassigning one elsewhere
     * changes what every marker method writes.
     */
    public static int CACHE_FLAG_NONE = 0;
    public static int CACHE_FLAG_CACHED = 1;
    public static int CACHE_FLAG_NEW_BIDDING = 2;
    /** Marks a feed-list ad that won the bidding. */
    public static int feedListWinFlag = 1;

    /**
     * Scans every slot's list in rewardVideoAdCache and returns true when some ad's unit id equals
     * unitId and wfIsBf accepts that ad's slot id. It does not test isValid and removes nothing,
     * and it keeps scanning after a match. A null unitId throws once a non-empty list is reached;
     * the exception is logged and the method returns what hasBuff held at that point.
     */
    public static boolean hasCachedUnitBuff(String unitId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.rewardVideoAdCache.size() > 0) {
                for (Map.Entry<Long, List<UnionRewardVideoAd>> entry : AdCacheManager.rewardVideoAdCache.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().size() > 0) {
                        for (int i = 0; i < entry.getValue().size(); i++) {
                            if (unitId.equals(entry.getValue().get(i).getAdInfo().getUnitId()) && AdTool.getAdTool().getAdxManager().wfIsBf(entry.getValue().get(i).getAdInfo().getSlotIdLong())) {
                                hasBuff = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD", "hasBuff error:%s", e.getMessage());
        }
        // This sits after the try, so a failure that comes after an earlier match still logs and
        // still returns true.
        if (hasBuff) {
            BLogger.d("UAD_LOG", "%s广告位已经存在缓存", unitId);
        }
        return hasBuff;
    }



    //检测场景是否存在流缓存
    public static boolean hasCachedSlotBuff(long slotId) {
        boolean hasBuff = false;
        try {
            // Each condition guards the next, so the list is only dereferenced when the key exists
            // and maps to a non-empty list. An absent key, a null value and an empty list all give
            // false and send no report.
            if (AdCacheManager.rewardVideoAdCache.size() > 0 && AdCacheManager.rewardVideoAdCache.containsKey(slotId) && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                // The head is captured before pruning because the loop may remove it. It is the ad
                // passed to reportShowTimeout when nothing valid survives.
                Object firstAd = AdCacheManager.rewardVideoAdCache.get(slotId).get(0);
                // Walking from the last index down lets remove(i) run inside the loop without
                // shifting the indices still to visit. Example: [A valid, B expired, C expired]
                // removes C, then B, leaves [A] and returns true.
                for (int i = AdCacheManager.rewardVideoAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.rewardVideoAdCache.get(slotId).get(i));
                        AdCacheManager.rewardVideoAdCache.get(slotId).remove(i);
                    }
                }
                // Reached only for a non-empty list, so a missing or empty list never triggers
                // this report. A call in which every entry had expired sends one show timeout, on
                // top of one cache timeout per removed entry.
                if (!hasBuff) {
                    AdEventReporter.reportShowTimeout(firstAd);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD", "hasBuff error:%s", e.getMessage());
        }
        return hasBuff;
    }

    //判断是否存在高价值缓存
    public static boolean hasHighPriceRewardBuff() {
        boolean hasBuff = false;
        try {
            Object firstAd;
            // Checks highRewardVideoCache, a map separate from rewardVideoAdCache, under the slot
            // id the AdxManager reports as highest. A negative id returns false before any cache
            // is touched.
            long slotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            if (slotId < 0) {
                return false;
            }
            if (AdCacheManager.highRewardVideoCache.size() > 0 && AdCacheManager.highRewardVideoCache.containsKey(slotId) && AdCacheManager.highRewardVideoCache.get(slotId) != null
                    && AdCacheManager.highRewardVideoCache.get(slotId).size() > 0) {
                // Uses the same head capture, backward prune and single show-timeout report as
                // hasCachedSlotBuff, applied to the high-price list.
                firstAd = AdCacheManager.highRewardVideoCache.get(slotId).get(0);
                for (int i = AdCacheManager.highRewardVideoCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.highRewardVideoCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.highRewardVideoCache.get(slotId).get(i));
                        AdCacheManager.highRewardVideoCache.get(slotId).remove(i);
                    }
                }

                if (!hasBuff) {
                    AdEventReporter.reportShowTimeout(firstAd);
                }
            }
            // This is inside the try, so if a report or removal throws, the log line is skipped
            // and the partial answer is returned.
            if (hasBuff) {
                BLogger.d("UAD_LOG", "高价瀑布流存在缓存激励视频");
            }
        } catch (Exception e) {
            BLogger.e("UAD", "hasHighRewardBuff error:%s", e.getMessage());
        }
        return hasBuff;
    }

    //判断竞价激励视频是否存在有效缓存
    public static boolean hasThirdBiddingRewardBuff(long slotId) {
        boolean hasBuff = false;
        try {
            // The first pass prunes biddingRewardVideoCache for the slot. Its result carries over
            // into the second pass, which prunes biddingRewardVideoAdsBySlot, so true means at
            // least one valid entry in either list. Neither pass sends a show-timeout report.
            if (AdCacheManager.biddingRewardVideoCache.size() > 0 && AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId) != null
                    && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                for (int i = AdCacheManager.biddingRewardVideoCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingRewardVideoCache.get(slotId).get(i));
                        AdCacheManager.biddingRewardVideoCache.get(slotId).remove(i);
                    }
                }
            }

            if (AdCacheManager.biddingRewardVideoAdsBySlot.size() > 0 && AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId)) {
                //判断缓存是否还有效
                if (AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId) == null || AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() <= 0) {
                    // An empty or null second list returns the first pass's answer early, and a
                    // missing key reaches the same final return. Example: one valid ad in
                    // biddingRewardVideoCache plus an empty list here returns true.
                    return hasBuff;
                }
                for (int i = AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i));
                        AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).remove(i);
                    }
                }
            }

        } catch (Exception e) {
            BLogger.e("UAD", "hasThridBiddingRewardBuff error:%s", e.getMessage());
        }
        return hasBuff;
    }

    /**
     * Prunes splashAdCache for the slot from the end and returns true if any entry stays valid.
     * Exceptions are swallowed without logging and the result is whatever hasBuff held at that
     * moment, so a failure after a valid hit still returns true.
     */
    public static boolean hasCachedSplashBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.splashAdCache.size() > 0 && AdCacheManager.splashAdCache.containsKey(slotId) && AdCacheManager.splashAdCache.get(slotId) != null
                    && AdCacheManager.splashAdCache.get(slotId).size() > 0) {
                for (int i = AdCacheManager.splashAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.splashAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.splashAdCache.get(slotId).get(i));
                        AdCacheManager.splashAdCache.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Applies the same check and prune to biddingSplashAdsBySlot, the bidding counterpart of
     * splashAdCache, and sends no show-timeout report.
     */
    public static boolean hasCachedSplashBiddingBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.biddingSplashAdsBySlot.size() > 0 && AdCacheManager.biddingSplashAdsBySlot.containsKey(slotId) && AdCacheManager.biddingSplashAdsBySlot.get(slotId) != null
                    && AdCacheManager.biddingSplashAdsBySlot.get(slotId).size() > 0) {
                for (int i = AdCacheManager.biddingSplashAdsBySlot.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.biddingSplashAdsBySlot.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingSplashAdsBySlot.get(slotId).get(i));
                        AdCacheManager.biddingSplashAdsBySlot.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    //场景6

    public static boolean hasOtherSlotRewardBuff() {
        boolean hasBuff = false;
        try {
            // The target is the AdxManager's other-ad slot id, and the list lives in
            // rewardVideoAdCache under that id, so it shares the map with ordinary slot entries. A
            // negative id returns false at once and skips the log below.
            long slotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            if (slotId < 0) {
                return false;
            }
            if (AdCacheManager.rewardVideoAdCache.size() > 0 && AdCacheManager.rewardVideoAdCache.containsKey(slotId) && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                Object firstAd = AdCacheManager.rewardVideoAdCache.get(slotId).get(0);
                //判断缓存是否还有效
                for (int i = AdCacheManager.rewardVideoAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.rewardVideoAdCache.get(slotId).get(i));
                        AdCacheManager.rewardVideoAdCache.get(slotId).remove(i);
                    }
                }

                // The captured head is reported only when every entry in the list had expired.
                if (!hasBuff) {
                    AdEventReporter.reportShowTimeout(firstAd);
                }

            }
        } catch (Exception e) {
        }

        if (hasBuff) {
            BLogger.d("UAD_LOG", "06场景瀑布流存在缓存激励视频");
        }
        return hasBuff;
    }

    /**
     * Follows the pattern of hasOtherSlotRewardBuff but is keyed by getBiddingSlotId, still inside
     * rewardVideoAdCache. After a true result the head of that list is valid, which
     * getMaxCpmRewardAdInfo and getMaxCpmRewardForSlot rely on when they read it.
     */
    public static boolean hasBiddingRewardBuff() {
        boolean hasBuff = false;
        try {
            long slotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            if (slotId < 0) {
                return false;
            }
            if (AdCacheManager.rewardVideoAdCache.size() > 0 && AdCacheManager.rewardVideoAdCache.containsKey(slotId) && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                Object firstAd = AdCacheManager.rewardVideoAdCache.get(slotId).get(0);
                for (int i = AdCacheManager.rewardVideoAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.rewardVideoAdCache.get(slotId).get(i));
                        AdCacheManager.rewardVideoAdCache.get(slotId).remove(i);
                    }
                }

                if (!hasBuff) {
                    AdEventReporter.reportShowTimeout(firstAd);
                }
            }
        } catch (Exception e) {
        }

        if (hasBuff) {
            BLogger.d("UAD_LOG", "竞价瀑布流存在缓存激励视频");
        }
        return hasBuff;
    }

    /**
     * Prunes feedAdCache, not drawVideoAdCache, for the given slot. getMaxCpmBannerAndFeed calls
     * it before reading that list's head price.
     */
    public static boolean hasCachedDrawBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.feedAdCache.size() > 0 && AdCacheManager.feedAdCache.containsKey(slotId) && AdCacheManager.feedAdCache.get(slotId) != null
                    && AdCacheManager.feedAdCache.get(slotId).size() > 0) {
                for (int i = AdCacheManager.feedAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.feedAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.feedAdCache.get(slotId).get(i));
                        AdCacheManager.feedAdCache.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Applies the same check and prune to feedAdBuffer, the list that markFeedBiddingCache stamps
     * with flags.
     */
    public static boolean hasCachedFeedBiddingBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.feedAdBuffer.size() > 0 && AdCacheManager.feedAdBuffer.containsKey(slotId) && AdCacheManager.feedAdBuffer.get(slotId) != null
                    && AdCacheManager.feedAdBuffer.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.feedAdBuffer.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.feedAdBuffer.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.feedAdBuffer.get(slotId).get(i));
                        AdCacheManager.feedAdBuffer.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Stamps every entry of feedAdBuffer for the slot: the first getFeedBiddingCacheSize entries
     * get CACHE_FLAG_CACHED and the rest CACHE_FLAG_NONE. Example: a limit of 2 with four entries
     * flags indices 0 and 1 as cached and indices 2 and 3 as none. A limit of 0 or less returns
     * after logging and leaves existing flags alone. Validity is not tested, so expired entries
     * are flagged like any other.
     */
    public static void markFeedBiddingCache(long slotId) {
        try {
            int biddingSize = AdTool.getAdTool().getAdxManager().getFeedBiddingCacheSize();
            // A missing slot key throws here; the catch logs it and no flag changes.
            int cacheSize = AdCacheManager.feedAdBuffer.get(slotId).size();
            BLogger.d("UAD_FEED_LOG", "feedCache1 处理feed bid缓存，服务器下发bid缓存大小：%d 实际bid大小：%d", biddingSize, cacheSize);
            if (biddingSize <= 0) {
                return;
            }
            // Position alone decides the flag; the list is not sorted here.
            for (int i = 0; i < cacheSize; i++) {
                if (i < biddingSize) {
                    //标记竞价广告
                    AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_CACHED);
                    BLogger.d("UAD_FEED_LOG", "feedCache1 标记前N缓存位置：%d cpm:%s source:%s unitId:%s flag:%d",
                            i, AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getBidPrice(),  AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getSource(), AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getUnitId(), AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getPageIndex());
                } else {
                    //标记无效数据
                    AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NONE);
                    BLogger.d("UAD_FEED_LOG", "feedCache1 标记非缓存位置：%d cpm:%s source:%s unitId:%s flag:%d",
                            i, AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getBidPrice(),  AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getSource(), AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getUnitId(), AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getPageIndex());
                }
            }
        } catch (Exception e) {
            BLogger.d("UAD_FEED_LOG", "feedCache1 handleFeedBiddingCache error:%s", e.getMessage());
        }

    }

    /**
     * Prunes BannerPreloader.waterfallAds for the slot, reporting each expired entry, and answers
     * whether any valid banner remains.
     */
    public static boolean hasCachedBannerBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (BannerPreloader.waterfallAds.size() > 0 && BannerPreloader.waterfallAds.containsKey(slotId) && BannerPreloader.waterfallAds.get(slotId) != null
                    && BannerPreloader.waterfallAds.get(slotId).size() > 0) {
                for (int i = BannerPreloader.waterfallAds.get(slotId).size() - 1; i >= 0; i--) {
                    if (BannerPreloader.waterfallAds.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(BannerPreloader.waterfallAds.get(slotId).get(i));
                        BannerPreloader.waterfallAds.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Applies the same check and prune to BannerPreloader.biddingAds, the list that
     * handleBannerBiddingCache flags.
     */
    public static boolean hasCachedBannerBiddingBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (BannerPreloader.biddingAds.size() > 0 && BannerPreloader.biddingAds.containsKey(slotId) && BannerPreloader.biddingAds.get(slotId) != null
                    && BannerPreloader.biddingAds.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = BannerPreloader.biddingAds.get(slotId).size() - 1; i >= 0; i--) {
                    if (BannerPreloader.biddingAds.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(BannerPreloader.biddingAds.get(slotId).get(i));
                        BannerPreloader.biddingAds.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Applies the same check and prune to interactionAdCache. getMaxCpmInteraction repeats this
     * loop inline so it can also record whether anything was removed.
     */
    public static boolean hasCachedInteractionBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.interactionAdCache.size() > 0 && AdCacheManager.interactionAdCache.containsKey(slotId) && AdCacheManager.interactionAdCache.get(slotId) != null
                    && AdCacheManager.interactionAdCache.get(slotId).size() > 0) {
                for (int i = AdCacheManager.interactionAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.interactionAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.interactionAdCache.get(slotId).get(i));
                        AdCacheManager.interactionAdCache.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }



    /**
     * Reads drawVideoAdCache under slot.getSlotId(). A null slot throws inside the try and yields
     * false.
     */
    public static boolean hasCachedSlotAdBuff(UnionAdSlot slot) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.drawVideoAdCache.size() > 0 && AdCacheManager.drawVideoAdCache.containsKey(slot.getSlotId()) && AdCacheManager.drawVideoAdCache.get(slot.getSlotId()) != null
                    && AdCacheManager.drawVideoAdCache.get(slot.getSlotId()).size() > 0) {
                for (int i = AdCacheManager.drawVideoAdCache.get(slot.getSlotId()).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.drawVideoAdCache.get(slot.getSlotId()).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.drawVideoAdCache.get(slot.getSlotId()).get(i));
                        AdCacheManager.drawVideoAdCache.get(slot.getSlotId()).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Prunes fullScreenVideoAdCache for the slot. getMaxCpmFullscreen and
     * getMaxCpmFullscreenAdInfo read this list's head only after this returns true.
     */
    public static boolean hasCachedFullscreenBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.fullScreenVideoAdCache.size() > 0 && AdCacheManager.fullScreenVideoAdCache.containsKey(slotId) && AdCacheManager.fullScreenVideoAdCache.get(slotId) != null
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.fullScreenVideoAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.fullScreenVideoAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(i));
                        AdCacheManager.fullScreenVideoAdCache.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Applies the same check and prune to biddingFullScreenAdsBySlot; the full-screen max-cpm
     * methods pair it with the check above.
     */
    public static boolean hasCachedFullscreenBiddingBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.biddingFullScreenAdsBySlot.size() > 0 && AdCacheManager.biddingFullScreenAdsBySlot.containsKey(slotId) && AdCacheManager.biddingFullScreenAdsBySlot.get(slotId) != null
                    && AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i));
                        AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Checks fullScreenVideoAdCache under getBiddingSlotId instead of a slot passed in by the
     * caller. The id lookup sits before the try, so a failure there reaches the caller instead of
     * returning false.
     */
    public static boolean hasBiddingFullscreenBuff() {
        boolean hasBuff = false;
        long slotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
        if (slotId < 0) {
            return false;
        }
        try {
            if (AdCacheManager.fullScreenVideoAdCache.size() > 0 && AdCacheManager.fullScreenVideoAdCache.containsKey(slotId) && AdCacheManager.fullScreenVideoAdCache.get(slotId) != null
                    && AdCacheManager.fullScreenVideoAdCache.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.fullScreenVideoAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.fullScreenVideoAdCache.get(slotId).get(i).isValid()) {
                        // Logs once for each valid entry, not once per call.
                        BLogger.d("UAD_LOG", "竞价瀑布流存在缓存全屏视频");
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(i));
                        AdCacheManager.fullScreenVideoAdCache.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    /**
     * Prunes biddingInteractionAdCache for the slot, the list that handleInterBiddingCache flags.
     */
    public static boolean hasCachedInterstitialBiddingBuff(long slotId) {
        boolean hasBuff = false;
        try {
            if (AdCacheManager.biddingInteractionAdCache.size() > 0 && AdCacheManager.biddingInteractionAdCache.containsKey(slotId) && AdCacheManager.biddingInteractionAdCache.get(slotId) != null
                    && AdCacheManager.biddingInteractionAdCache.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.biddingInteractionAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingInteractionAdCache.get(slotId).get(i));
                        AdCacheManager.biddingInteractionAdCache.get(slotId).remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasBuff;
    }

    //判断当前设备是否是高价值用户
    public static boolean updateHighValueUserFlag(String cachedMaxCpm) {
        // A negative highest slot id returns false without updating either the stored flag or
        // AdCacheManager.isHighValueUser.
        long slotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
        if (slotId < 0)
            return false;
        long hPrice = AdTool.getAdTool().getAdxManager().getHmpc();
        // cachedMaxCpm is parsed outside any try, so null or non-numeric text throws to the
        // caller. The long threshold is widened to double; with a threshold of 50, "60" stores the
        // flag and "49.9" does not. Nothing here clears the stored flag, so once set it stays
        // true.
        if (Double.parseDouble(cachedMaxCpm) >= hPrice) {
            SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).putBoolean("isHUser", true);
        }
        // The in-memory flag is reloaded from storage on every call, so a value stored by an
        // earlier call counts even when this cpm is below the threshold.
        AdCacheManager.isHighValueUser = SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).getBoolean("isHUser", false);
        BLogger.d("UAD_FIVE", "该设备是否是高价值设置 isHUser -->%b", AdCacheManager.isHighValueUser);
        if (!AdCacheManager.isHighValueUser) {
            return false;
        }
        // If either highRewardVideoCache or fullScreenVideoSlotCache holds more than one entry for
        // the highest slot, the method returns false. One entry or none lets it return true.
        if (AdCacheManager.highRewardVideoCache.containsKey(slotId) && AdCacheManager.highRewardVideoCache.get(slotId) != null && AdCacheManager.highRewardVideoCache.get(slotId).size() > 1) {
            BLogger.d("UAD_FIVE", "高价瀑布流缓存size>1,不再进行高价请求");
            return false;
        }
        if (AdCacheManager.fullScreenVideoSlotCache.containsKey(slotId) && AdCacheManager.fullScreenVideoSlotCache.get(slotId) != null && AdCacheManager.fullScreenVideoSlotCache.get(slotId).size() > 1) {
            BLogger.d("UAD_FIVE", "高价瀑布流缓存size>1,不再进行高价请求");
            return false;
        }
        return true;
    }

    /**
     * Returns the index of the first soList entry whose cpm is at or below a reference cpm taken
     * from the cache. It returns soList.size() when no cache applies, no entry qualifies, or
     * parsing fails. Example: cpms 80, 60, 40 with reference 55 give 2, reference 90 gives 0, and
     * reference 30 gives 3. soList must be non-null, because its size is read before the try.
     */
    public static int getHighOffset(long slotId, List<AdSetting.Data.As.Wf.So> soList) {
        int highOffset = soList.size();
        try {
            if (AdCacheManager.highRewardVideoCache.size() > 0 && AdCacheManager.highRewardVideoCache.containsKey(slotId) && AdCacheManager.highRewardVideoCache.get(slotId) != null
                    && AdCacheManager.highRewardVideoCache.get(slotId).size() > 0) {
                //和缓存中的高价值缓存比较得到highoffset
                double internalCpm = Double.parseDouble(AdCacheManager.highRewardVideoCache.get(slotId).get(0).getCpm());

                //竞价有缓存需要与内部对比
                try {
                    // A bidding cpm can only raise the reference. It is read only when isBiddingJD
                    // is on and hasBiddingCache finds a list. It comes from
                    // biddingRewardVideoCache when that has entries, otherwise from
                    // biddingRewardVideoAdsBySlot. The inner catch keeps a failure here from
                    // discarding the high-price reference.
                    double biddingCpm = 0;
                    if (AdTool.getAdTool().getAdxManager().isBiddingJD() && hasBiddingCache(slotId)) {
                        if (hasBiddingCacheSlot(slotId)) {
                            biddingCpm = Double.parseDouble(AdCacheManager.biddingRewardVideoCache.get(slotId).get(0).getCpm());
                        } else if (hasNewBiddingCache(slotId)) {
                            //查询第三方bidding缓存
                            biddingCpm = Double.parseDouble(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(0).getCpm());
                        }
                    }
                    if (biddingCpm > internalCpm) {
                        internalCpm = biddingCpm;
                    }
                } catch (Exception e) {
                }

                for (int i = 0; i < soList.size(); i++) {
                    if (Double.parseDouble(soList.get(i).getCpm()) <= internalCpm) {
                        BLogger.d("UAD_LOG", "highOffset=%d", highOffset);
                        highOffset = i;
                        break;
                    }
                }
            } else if (AdCacheManager.fullScreenVideoSlotCache.size() > 0 && AdCacheManager.fullScreenVideoSlotCache.containsKey(slotId) && AdCacheManager.fullScreenVideoSlotCache.get(slotId) != null
                    && AdCacheManager.fullScreenVideoSlotCache.get(slotId).size() > 0) {
                for (int i = 0; i < soList.size(); i++) {
                    // This branch is entered when fullScreenVideoSlotCache has entries, and the reference
                    // price is read from the head of fullScreenVideoAdCache for the same slot. If
                    // that list is absent, the exception is caught and the offset stays at
                    // soList.size().
                    if (Double.parseDouble(soList.get(i).getCpm()) <= Double.parseDouble(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(0).getCpm())) {
                        highOffset = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "getHighOffset error:%s", e.getMessage());
        }
        BLogger.d("UAD_LOG", "highOffset -->%d", highOffset);
        return highOffset;
    }

    //标记激励视频bidding广告缓存
    public static void handleBiddingCache(long slotId) {
        try {
            // Works like markFeedBiddingCache but over biddingRewardVideoCache, with
            // getBiddingCacheSize as the limit, and it re-reads the list size on each pass.
            int biddingSize = AdTool.getAdTool().getAdxManager().getBiddingCacheSize();
            int cacheSize = AdCacheManager.biddingRewardVideoCache.get(slotId).size();
            BLogger.d("UAD_BIDDING_CACHE_LOG", "处理bidding缓存，服务器配置bidding缓存大小=%d 实际bidding缓存大小=%d", biddingSize, cacheSize);
            if (biddingSize <= 0) {
                return;
            }
            for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(slotId).size(); i++) {
                // For an entry within the limit, the NEW_BIDDING test must run before the
                // overwrite below. An entry still carrying that flag is reported once with
                // reportBidTimeWin; afterwards it holds CACHE_FLAG_CACHED and will not match
                // again.
                if (i < biddingSize) {
                    //已被标记为定时bidding缓存的广告需要上报
                    if (AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getPageIndex() == CACHE_FLAG_NEW_BIDDING) {
                        AdEventReporter.reportBidTimeWin(AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo());
                    }

                    //标记竞价广告
                    AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_CACHED);
                    BLogger.d("UAD_BIDDING_CACHE_LOG", "标记缓存位置pos=%d cpm=%s unitId=%s source:%s", i, AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getBidPrice(), AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getUnitId(), AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getSource());
                } else {
                    //标记无效数据
                    AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NONE);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_CACHE_LOG", "handleBiddingCache error:%s", e.getMessage());
        }
    }

    //标记全屏视频bidding广告缓存
    public static void handleFullBiddingCache(long slotId) {
        try {
            // Stamps biddingFullScreenAdsBySlot using the same getBiddingCacheSize limit as the
            // reward list, so one setting governs both. No bid-win report is sent here.
            int biddingSize = AdTool.getAdTool().getAdxManager().getBiddingCacheSize();
            int cacheSize = AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size();
            BLogger.d("UAD_FULL_LOG", "处理bidding缓存，服务器配置bidding缓存大小=%d 实际bidding缓存大小=%d", biddingSize, cacheSize);

            if (biddingSize <= 0) {
                return;
            }
            for (int i = 0; i < AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size(); i++) {
                if (i < biddingSize) {
                    //标记竞价广告
                    AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_CACHED);
                    BLogger.d("UAD_FULL_LOG", "标记缓存位置pos=%d cpm=%s unitId=%s", i, AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getAdInfo().getBidPrice(), AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getAdInfo().getUnitId());
                } else {
                    //标记无效数据
                    AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NONE);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_FULL_LOG", "handleFullBiddingCache error:%s", e.getMessage());
        }
    }

    //标记插屏bidding广告缓存
    public static void handleInterBiddingCache(long slotId) {
        try {
            // Interaction entries use their own limit from getInterBiddingCacheSize. The log
            // prints getPlayUrl under the label Wf_switch.
            int biddingSize = AdTool.getAdTool().getAdxManager().getInterBiddingCacheSize();
            int cacheSize = AdCacheManager.biddingInteractionAdCache.get(slotId).size();
            BLogger.d("UAD_CP_LOG", "InteractionAdCacheOne 处理bidding缓存，服务器配置bidding缓存大小=%d 实际插屏bidding缓存大小：%d", biddingSize, cacheSize);

            if (biddingSize <= 0) {
                return;
            }
            for (int i = 0; i < cacheSize; i++) {
                if (i < biddingSize) {
                    //标记竞价广告
                    AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_CACHED);
                    BLogger.d("UAD_CP_LOG", "InteractionAdCacheOne：标记插屏bidding缓存位置pos:%d cpm:%s source:%s unitId:%s Wf_switch:%s flag:%d",
                            i, AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getBidPrice(), AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getSource(), AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getUnitId(), AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getPlayUrl(), AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getPageIndex());
                } else {
                    //标记无效数据
                    AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NONE);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_CP_LOG", "handleInterBiddingCache error:%s", e.getMessage());
        }
    }

    public static void handleNewBiddingCache(long slotId) {
        try {
            // Stamps biddingRewardVideoAdsBySlot with CACHE_FLAG_NEW_BIDDING instead of CACHED,
            // with the limit from getNewBiddingCacheSize. handleBiddingCache reports entries of
            // biddingRewardVideoCache that carry this flag.
            int biddingSize = AdTool.getAdTool().getAdxManager().getNewBiddingCacheSize();
            int cacheSize = AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size();
            BLogger.d("UAD_BIDDING_CACHE_LOG", "处理定时bidding缓存，服务器配置bidding缓存大小=%d 实际定时bidding缓存大小=%d", biddingSize, cacheSize);
            if (biddingSize <= 0) {
                return;
            }
            for (int i = 0; i < AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size(); i++) {
                if (i < biddingSize) {
                    //标记竞价广告
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NEW_BIDDING);
                    BLogger.d("UAD_BIDDING_CACHE_LOG", "标记缓存位置pos=%d cpm=%s unitId=%s", i, AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getBidPrice(), AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getUnitId());
                } else {
                    //标记无效数据
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NONE);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_CACHE_LOG", "handleNewBiddingCache error:%s", e.getMessage());
        }
    }

    /**
     * Prunes expired entries across the reward and full-screen caches and returns nothing. It
     * sends one cache-timeout report per removed entry but no show-timeout report. A single
     * exception ends the whole sweep, leaving the later lists unpruned.
     */
    public static void checkIsReady(UnionAdSlot slot) {
        try {
            List<Long> rewardSlotIds = new ArrayList<>();
            rewardSlotIds.add(slot.getSlotId());
            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            long otherSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            long hSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            // The other, bidding and highest ids are added even when negative or equal to the
            // slot's own id. Such an id either misses the map or revisits a list already pruned,
            // which then has nothing left to remove.
            rewardSlotIds.add(otherSlotId);
            rewardSlotIds.add(biddingSlotId);
            rewardSlotIds.add(hSlotId);
            for (int k = 0; k < rewardSlotIds.size(); k++) {
                if (AdCacheManager.rewardVideoAdCache.size() > 0 && AdCacheManager.rewardVideoAdCache.containsKey(rewardSlotIds.get(k)) && AdCacheManager.rewardVideoAdCache.get(rewardSlotIds.get(k)) != null
                        && AdCacheManager.rewardVideoAdCache.get(rewardSlotIds.get(k)).size() > 0) {
                    for (int i = AdCacheManager.rewardVideoAdCache.get(rewardSlotIds.get(k)).size() - 1; i >= 0; i--) {
                        if (!AdCacheManager.rewardVideoAdCache.get(rewardSlotIds.get(k)).get(i).isValid()) {
                            AdEventReporter.reportCacheTimeout(AdCacheManager.rewardVideoAdCache.get(rewardSlotIds.get(k)).get(i));
                            AdCacheManager.rewardVideoAdCache.get(rewardSlotIds.get(k)).remove(i);
                        }
                    }
                }
            }
            // The two bidding reward maps are pruned only under the caller's slot id.
            if (AdCacheManager.biddingRewardVideoCache.size() > 0 && AdCacheManager.biddingRewardVideoCache.containsKey(slot.getSlotId()) && AdCacheManager.biddingRewardVideoCache.get(slot.getSlotId()) != null
                    && AdCacheManager.biddingRewardVideoCache.get(slot.getSlotId()).size() > 0) {
                for (int i = AdCacheManager.biddingRewardVideoCache.get(slot.getSlotId()).size() - 1; i >= 0; i--) {
                    if (!AdCacheManager.biddingRewardVideoCache.get(slot.getSlotId()).get(i).isValid()) {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingRewardVideoCache.get(slot.getSlotId()).get(i));
                        AdCacheManager.biddingRewardVideoCache.get(slot.getSlotId()).remove(i);
                    }
                }
            }

            if (AdCacheManager.biddingRewardVideoAdsBySlot.size() > 0 && AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slot.getSlotId()) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slot.getSlotId()) != null
                    && AdCacheManager.biddingRewardVideoAdsBySlot.get(slot.getSlotId()).size() > 0) {
                for (int i = AdCacheManager.biddingRewardVideoAdsBySlot.get(slot.getSlotId()).size() - 1; i >= 0; i--) {
                    if (!AdCacheManager.biddingRewardVideoAdsBySlot.get(slot.getSlotId()).get(i).isValid()) {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingRewardVideoAdsBySlot.get(slot.getSlotId()).get(i));
                        AdCacheManager.biddingRewardVideoAdsBySlot.get(slot.getSlotId()).remove(i);
                    }
                }
            }

            List<Long> interSlotIds = new ArrayList<>();

            //全屏视频缓存需要检查的场景
            interSlotIds.add(slot.getSlotId());
            // Full-screen pruning covers the caller's slot plus each configured full-screen, feed,
            // draw and splash bidding slot id; any id of zero or less is skipped.
            long FullbiddingSlot = AdTool.getAdTool().getAdxManager().getFullBiddingSlotId();
            if (FullbiddingSlot > 0) {
                interSlotIds.add(FullbiddingSlot);
            }
            long fBiddingSlot = AdTool.getAdTool().getAdxManager().getFeedBiddingSlotId();
            if (fBiddingSlot > 0) {
                interSlotIds.add(fBiddingSlot);
            }
            long drawBiddingSlot = AdTool.getAdTool().getAdxManager().getDrawBiddingSlotId();
            if (drawBiddingSlot > 0) {
                interSlotIds.add(drawBiddingSlot);
            }
            long cpBiddingSlot = AdTool.getAdTool().getAdxManager().getSplashBiddingSlotId();
            if (cpBiddingSlot > 0) {
                interSlotIds.add(cpBiddingSlot);
            }

            // For each collected id, both biddingFullScreenAdsBySlot and fullScreenVideoAdCache
            // are pruned.
            for (int z = 0; z < interSlotIds.size(); z++) {
                if (AdCacheManager.biddingFullScreenAdsBySlot.size() > 0 && AdCacheManager.biddingFullScreenAdsBySlot.containsKey(interSlotIds.get(z)) && AdCacheManager.biddingFullScreenAdsBySlot.get(interSlotIds.get(z)) != null
                        && AdCacheManager.biddingFullScreenAdsBySlot.get(interSlotIds.get(z)).size() > 0) {
                    for (int i = AdCacheManager.biddingFullScreenAdsBySlot.get(interSlotIds.get(z)).size() - 1; i >= 0; i--) {
                        if (!AdCacheManager.biddingFullScreenAdsBySlot.get(interSlotIds.get(z)).get(i).isValid()) {
                            AdEventReporter.reportCacheTimeout(AdCacheManager.biddingFullScreenAdsBySlot.get(interSlotIds.get(z)).get(i));
                            AdCacheManager.biddingFullScreenAdsBySlot.get(interSlotIds.get(z)).remove(i);
                        }
                    }
                }

                if (AdCacheManager.fullScreenVideoAdCache.size() > 0 && AdCacheManager.fullScreenVideoAdCache.containsKey(interSlotIds.get(z)) && AdCacheManager.fullScreenVideoAdCache.get(interSlotIds.get(z)) != null
                        && AdCacheManager.fullScreenVideoAdCache.get(interSlotIds.get(z)).size() > 0) {
                    for (int i = AdCacheManager.fullScreenVideoAdCache.get(interSlotIds.get(z)).size() - 1; i >= 0; i--) {
                        if (!AdCacheManager.fullScreenVideoAdCache.get(interSlotIds.get(z)).get(i).isValid()) {
                            AdEventReporter.reportCacheTimeout(AdCacheManager.fullScreenVideoAdCache.get(interSlotIds.get(z)).get(i));
                            AdCacheManager.fullScreenVideoAdCache.get(interSlotIds.get(z)).remove(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_CACHE_LOG", "checkIsReady error:%s", e.getMessage());
        }
    }

    /**
     * Collects the head ad of up to six reward lists, sorts them with ComparatorSort and returns
     * the UnionAdInfo of the one placed first. It returns null when nothing qualifies or anything
     * throws. The first four sources go through has* checks, which prune expired entries and may
     * send reports as a side effect.
     */
    public static UnionAdInfo getMaxCpmRewardAdInfo(long slotId){

        List<UnionRewardVideoAd> adInfoList = new ArrayList<>();

        try {
            if (hasCachedSlotBuff(slotId)) {
                // The given slot's own list is pruned first, so its head is unexpired.
                adInfoList.add(AdCacheManager.rewardVideoAdCache.get(slotId).get(0));
            }
            // These three sources use slot ids from the AdxManager, not the caller's slot. A true
            // result from each check means that list's head survived pruning and is valid.
            if (hasHighPriceRewardBuff()) {
                long slotIdTem = AdTool.getAdTool().getAdxManager().getHighestSlotId();
                adInfoList.add(AdCacheManager.highRewardVideoCache.get(slotIdTem).get(0));
            }

            if (hasBiddingRewardBuff() ) {
                long slotIdTem = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
                adInfoList.add(AdCacheManager.rewardVideoAdCache.get(slotIdTem).get(0));
            }

            if (hasOtherSlotRewardBuff()) {
                long slotIdTem = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
                adInfoList.add(AdCacheManager.rewardVideoAdCache.get(slotIdTem).get(0));
            }

            // The two bidding lists are not pruned here; only their heads are tested. An expired
            // head therefore leaves the list out even if a later entry is still valid.
            if (AdCacheManager.biddingRewardVideoAdsBySlot.size() > 0 && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId) != null && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                if (AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(0).isValid()) {
                    adInfoList.add(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(0));
                }
            }

            if (AdCacheManager.biddingRewardVideoCache.size() > 0 && AdCacheManager.biddingRewardVideoCache.get(slotId) != null && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                if (AdCacheManager.biddingRewardVideoCache.get(slotId).get(0).isValid()) {
                    adInfoList.add(AdCacheManager.biddingRewardVideoCache.get(slotId).get(0));
                }
            }

            // When the caller's slot equals one of the configured ids, the same head can be added
            // twice. The sort just places the copies side by side, and only the first is used.
            if (adInfoList.size() > 0) {
                Collections.sort(adInfoList, new ComparatorSort());
                BLogger.d("UAD_LOG", "%d 场景cpm最高缓存信息 source=%s cpm=%s unitId=%s", adInfoList.get(0).getAdInfo().getSlotIdLong(), adInfoList.get(0).getAdInfo().getSource(),
                        adInfoList.get(0).getAdInfo().getBidPrice(), adInfoList.get(0).getAdInfo().getUnitId());
                return adInfoList.get(0).getAdInfo();
            }
        }catch (Exception e){

        }
        return null;
    }


    /**
     * 获取所有场景下最高CPM缓存
     */
    public static double getMaxCpmAcrossSlots() {
        // Calls getMaxCpmRewardForSlot for each configured slot and keeps the largest result.
        // Starting at -1 means a -2 result never wins, so the answer is either -1 or a parsed bid
        // price. An empty list gives -1, and nothing is caught here, so a null list throws to the
        // caller.
        List<Long> slotIdList = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
        double maxCpm = -1;
        for (int i = 0; i < slotIdList.size(); i++) {
            double cpm = AdCacheHelper.getMaxCpmRewardForSlot(slotIdList.get(i));
            if (cpm> maxCpm) {
                maxCpm = cpm;
            }
        }
        return maxCpm;
    }

    /**
     * 获取激励视频最大CPM(仅缓存 不触发请求)
     * @return -1:默认值 -2:有缓存但均无效
     */
    public static double getMaxCpmRewardForSlot(long slotId){
        List<UnionRewardVideoAd> adInfoList = new ArrayList<>();
        double defaultHighestCpm = -1;
        try {
            // The local biddingSlotId holds the highest slot id and is used with
            // highRewardVideoCache; insideMaxCpmSlotId holds the bidding slot id and is used with
            // rewardVideoAdCache.
            long biddingSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            long insideMaxCpmSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            // isCacheSlot is computed before any pruning, so expired entries count, and any entry
            // in highRewardVideoCache under any slot sets it. It turns an empty result into -2.
            // Example: the slot's only reward ad has expired and no other list has entries;
            // hasCachedSlotBuff removes it, nothing is collected, and -2 is returned.
            boolean isCacheSlot =  (AdCacheManager.rewardVideoAdCache.containsKey(slotId) && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) ||
                    AdCacheManager.highRewardVideoCache.size() > 0 ||
                    (AdCacheManager.rewardVideoAdCache.containsKey(insideMaxCpmSlotId) && AdCacheManager.rewardVideoAdCache.get(insideMaxCpmSlotId).size() > 0) ||
                    (AdCacheManager.rewardVideoAdCache.containsKey(otherAdSlotId) && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).size() > 0) ||
                    (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) ||
                    (AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) ;

            if (hasCachedSlotBuff(slotId)) {
                adInfoList.add(AdCacheManager.rewardVideoAdCache.get(slotId).get(0));
            }

            if (hasHighPriceRewardBuff()) {
                adInfoList.add(AdCacheManager.highRewardVideoCache.get(biddingSlotId).get(0));
            }

            if (hasBiddingRewardBuff()) {
                adInfoList.add(AdCacheManager.rewardVideoAdCache.get(insideMaxCpmSlotId).get(0));
            }

            if (hasOtherSlotRewardBuff()) {
                adInfoList.add(AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).get(0));
            }

            // After a true result both bidding lists have been pruned, so any head still present
            // is valid, and each non-empty list contributes its head.
            if (hasThirdBiddingRewardBuff(slotId)) {
                if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                    adInfoList.add(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(0));
                }
                if (AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                    adInfoList.add(AdCacheManager.biddingRewardVideoCache.get(slotId).get(0));
                }
            }

            if (adInfoList.size() > 0) {
                Collections.sort(adInfoList, new ComparatorSort());
                BLogger.d("UAD_LOG", "%d 场景cpm最高缓存信息 source=%s cpm=%s unitId=%s", adInfoList.get(0).getAdInfo().getSlotIdLong(), adInfoList.get(0).getAdInfo().getSource(),
                        adInfoList.get(0).getAdInfo().getBidPrice(), adInfoList.get(0).getAdInfo().getUnitId());
                // The result is the top ad's bid price parsed from text. A parse failure goes to
                // the catch and returns the default, which is still -1 at that point.
                return Double.parseDouble(adInfoList.get(0).getAdInfo().getBidPrice());
            } else if (isCacheSlot) {
                defaultHighestCpm = -2;
            }
        } catch(Exception e){
        }
        return defaultHighestCpm;
    }

    /**
     * 获取缓存等级：
     * 等级1：服务器+内部广告均无缓存可以使用
     * 等级2：竞价缓存与内部缓存均已失效
     * 等级3：仅竞价有缓存并且缓存ecpm≤ecpm均值
     * 其他：返回空字符串
     */
    public static String getCacheLevel(long slotId) {
        // Levels are tested in order and the first match wins. None of the helpers called here
        // prune, so expired entries still count as cached. Example for level 3: no bso entries, an
        // average cpm of 30 and a bidding head cpm of "25" give "3"; an average of 0 or less never
        // gives level 3.
        String level="";
        try {
            // Level 1 needs both hasBiddingCache and hasRewardCacheAnySlot to be false, meaning no
            // entries at all, valid or expired.
            if (!hasBiddingCache(slotId) && !hasRewardCacheAnySlot(slotId) ) {
                //服务器+内部广告均无缓存可以使用
                level = "1";
            } else if (isOnlyNewBiddingCached(slotId) && hasNoValidCache(slotId)) {
                //竞价缓存与内部缓存均已失效
                level = "2";
            } else if (hasBiddingCache(slotId) && !hasRewardCacheAnySlot(slotId)) {
                //仅竞价有缓存
                List<AdSetting.Data.As.Wf.Bso> bsoList = AdTool.getAdTool().getAdxManager().getBsoListNew(slotId);
                // Level 3 applies only when getBsoListNew is empty. It then reads the head of
                // biddingRewardVideoCache, the same list hasBiddingCache checked in that case.
                if (bsoList == null || bsoList.size() == 0) {
                    double avgcpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    if (Double.parseDouble(AdCacheManager.biddingRewardVideoCache.get(slotId).get(0).getCpm()) <= avgcpm
                    && avgcpm > 0) {
                        level = "3";
                    }
                }
            }
        }catch (Exception e){

        }
        return level;
    }

    /**
     * 内部广告有缓存，但均无效
     */
    public static boolean hasNoValidCache(long slotId) {
        // Lists are examined in this order: the caller's slot, highest, other, bidding. The first
        // one present and non-empty decides alone and returns true only if none of its entries is
        // valid. With no such list, or on an exception, false is returned. Example: if the
        // caller's list holds only expired ads while the highest slot's list holds a valid one,
        // the result is still true. Nothing is removed.
        boolean isNoValid = true;
        try {
            long maxCpmSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            long insideCpm = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

            if (AdCacheManager.rewardVideoAdCache.containsKey(slotId) && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.rewardVideoAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(slotId).get(i).isValid()) {
                        isNoValid = false;
                    }
                }
                return isNoValid;
            }

            if (AdCacheManager.rewardVideoAdCache.containsKey(maxCpmSlotId) && AdCacheManager.rewardVideoAdCache.get(maxCpmSlotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(maxCpmSlotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.rewardVideoAdCache.get(maxCpmSlotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(maxCpmSlotId).get(i).isValid()) {
                        isNoValid = false;
                    }
                }
                return isNoValid;
            }

            if (AdCacheManager.rewardVideoAdCache.containsKey(otherAdSlotId) && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).get(i).isValid()) {
                        isNoValid = false;
                    }
                }
                return isNoValid;
            }

            if (AdCacheManager.rewardVideoAdCache.containsKey(insideCpm) && AdCacheManager.rewardVideoAdCache.get(insideCpm) != null
                    && AdCacheManager.rewardVideoAdCache.get(insideCpm).size() > 0) {
                //判断缓存是否还有效
                for (int i = AdCacheManager.rewardVideoAdCache.get(insideCpm).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.rewardVideoAdCache.get(insideCpm).get(i).isValid()) {
                        isNoValid = false;
                    }
                }
                return isNoValid;
            }
        }catch (Exception e){

        }
        return false;
    }



    /**
     * 竞价缓存存在但均无效
     */
    public static boolean isOnlyNewBiddingCached(long slotId) {
        // The bso list picks which bidding map is judged: biddingRewardVideoCache when it is null
        // or empty, biddingRewardVideoAdsBySlot otherwise. The result is true only when that map
        // has a non-empty list for the slot and every entry is invalid. A missing list, a valid
        // entry or an exception all give false.
        boolean isOnlyNewBiddingCached = true;
        try {
            List<AdSetting.Data.As.Wf.Bso>  bsoList = AdTool.getAdTool().getAdxManager().getBsoListNew(slotId);
            if (bsoList == null || bsoList.size() == 0) {
                if (AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId) != null
                        && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                    //判断缓存是否还有效
                    for (int i = AdCacheManager.biddingRewardVideoCache.get(slotId).size() - 1; i >= 0; i--) {
                        if (AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).isValid()) {
                            isOnlyNewBiddingCached = false;
                        }
                    }
                    return isOnlyNewBiddingCached;
                }
            } else {
                if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId) != null
                        && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                    //判断缓存是否还有效
                    for (int i = AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() - 1; i >= 0; i--) {
                        if (AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).isValid()) {
                            isOnlyNewBiddingCached = false;
                        }
                    }
                    return isOnlyNewBiddingCached;
                }
            }

        }catch (Exception e){

        }
        return false;
    }

    /**
     * 是否有竞价缓存
     */

    public static boolean hasBiddingCache(long slotId) {
        // Uses the same bso-based choice of map as isOnlyNewBiddingCached but ignores validity:
        // any non-empty list counts.
        try {
            List<AdSetting.Data.As.Wf.Bso>  bsoList = AdTool.getAdTool().getAdxManager().getBsoListNew(slotId);
            if (bsoList == null || bsoList.size() == 0) {
                if (AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId) != null
                        && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                    return true;
                }
            } else {
                if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId) != null
                        && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                    return true;
                }
            }

        }catch (Exception e){

        }
        return false;
    }
    /**
     * 是否有新增bidding缓存
     */

    public static boolean hasNewBiddingCache(long slotId) {
        try {
            // Checks biddingRewardVideoAdsBySlot only, whatever the bso list holds, and does not
            // test validity.
            if (AdCacheManager.biddingRewardVideoAdsBySlot.size() > 0 && AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId) != null
                    && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                return true;
            }
        }catch (Exception e){

        }
        return false;
    }
    /**
     * 是否有竞价缓存
     */

    public static boolean hasBiddingCacheSlot(long slotId) {
        try {
            // This is the biddingRewardVideoCache counterpart of hasNewBiddingCache. getHighOffset
            // reads this list first when both have entries.
            if (AdCacheManager.biddingRewardVideoCache.size() > 0 && AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId) != null
                    && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                return true;
            }
        }catch (Exception e){
        }
        return false;
    }

    /**
     * 判断所有广告场景下是否有缓存
     */
    public static boolean hasRewardCacheAnySlot(long slotId) {
        try {
            // Looks in rewardVideoAdCache under the caller's, highest, other and bidding slot ids
            // and returns true at the first non-empty list, valid or not. All four lookups use
            // rewardVideoAdCache, including the highest id.
            long maxCpmSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            long insideCpm = AdTool.getAdTool().getAdxManager().getBiddingSlotId();

            if (AdCacheManager.rewardVideoAdCache.containsKey(slotId) && AdCacheManager.rewardVideoAdCache.get(slotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(slotId).size() > 0) {
                return true;
            }

            if (AdCacheManager.rewardVideoAdCache.containsKey(maxCpmSlotId) && AdCacheManager.rewardVideoAdCache.get(maxCpmSlotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(maxCpmSlotId).size() > 0) {
                return true;
            }

            if (AdCacheManager.rewardVideoAdCache.containsKey(otherAdSlotId) && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId) != null
                    && AdCacheManager.rewardVideoAdCache.get(otherAdSlotId).size() > 0) {
                return true;
            }

            if (AdCacheManager.rewardVideoAdCache.containsKey(insideCpm) && AdCacheManager.rewardVideoAdCache.get(insideCpm) != null
                    && AdCacheManager.rewardVideoAdCache.get(insideCpm).size() > 0) {
                return true;
            }

        }catch (Exception e){
        }
        return false;
    }

    /**
     * The other-slot id only gates the check. The list examined, multiRewardVideoAdList, is not keyed
     * by slot.
     */
    public static boolean hasVivoMultiPriceBuff() {
        boolean hasBuff = false;
        try {
            // Applies the prune-and-report pattern of the slot checks to multiRewardVideoAdList. A
            // negative other-slot id returns false without touching the list.
            long slotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            if (slotId < 0)
                return false;
            if (AdCacheManager.multiRewardVideoAdList.size() > 0) {
                //检测优化 -》如果不存在有效缓存就上报
                Object firstAd = AdCacheManager.multiRewardVideoAdList.get(0);
                for (int i = AdCacheManager.multiRewardVideoAdList.size() - 1; i >= 0; i--) {
                    if (AdCacheManager.multiRewardVideoAdList.get(i).isValid()) {
                        hasBuff = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.multiRewardVideoAdList.get(i));
                        AdCacheManager.multiRewardVideoAdList.remove(i);
                    }
                }

                if (!hasBuff) {
                    AdEventReporter.reportShowTimeout(firstAd);
                }
            }
            if (hasBuff) {
                BLogger.d("UAD_LOG", "vivo多阶目标价瀑布流缓存");
            }
        } catch (Exception e) {

        }
        return hasBuff;
    }

    //打标记
    public static void handleBannerBiddingCache(long slotId) {
        try {
            // Flags BannerPreloader.biddingAds for the slot under the banner limit from
            // getBannerBiddingCacheSize, using the same rule: the first N entries CACHED, the rest
            // NONE. A missing slot key throws at the size read and is logged.
            int biddingSize = AdTool.getAdTool().getAdxManager().getBannerBiddingCacheSize();
            int cacheSize = BannerPreloader.biddingAds.get(slotId).size();
            BLogger.d("UAD_BANNER_LOG", "处理banner bidding缓存，服务器配置banner bidding缓存大小=%d 实际Banner bidding缓存大小：%d", biddingSize, cacheSize);
            if (biddingSize <= 0) {
                return;
            }
            for (int i = 0; i < cacheSize; i++) {
                if (i < biddingSize) {
                    //标记竞价广告
                    BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_CACHED);
                    BLogger.d("UAD_BANNER_LOG", "标记banner bidding缓存位置pos:%d cpm:%s source:%s unitId:%s Wf_switch:%s flag:%d",
                            i, BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().getBidPrice(), BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().getSource(), BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().getUnitId(), BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().getPlayUrl(), BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().getPageIndex());
                } else {
                    //标记无效数据
                    BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().setPageIndex(CACHE_FLAG_NONE);
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BANNER_LOG", "handleBannerBiddingCache error:%s", e.getMessage());
        }
    }

    /**
     * 获取所有缓存的最高CPM
     */
    public static double getHighestCpm(long slotId) {
        try {
            // With the AdxManager switch off, the answer is -1 and no cache is touched.
            if (!AdTool.getAdTool().getAdxManager().isGetHighCpmReward()) {
                return -1;
            }
            // Full-screen takes priority: the reward price is used only when the full-screen
            // result is negative. Example: full-screen 20 and reward 50 return 20; with no
            // full-screen cache, the reward value is returned, and it may be -2.
            double maxInsertCpm = AdCacheHelper.getMaxCpmFullscreen(slotId);
            if (maxInsertCpm < 0) {
                maxInsertCpm = AdCacheHelper.getMaxCpmRewardForSlot(slotId);
            }
            return maxInsertCpm;
        }catch (Exception e) {
        }
        return -1;
    }

    /**
     * 获取全屏视频缓存最高CPM
     */
    public static double getMaxCpmFullscreen(long slotId) {
        // Compares the heads of the normal and bidding full-screen lists after both checks have
        // pruned them. Returns the top bid price, or -1 when neither list has a valid entry or
        // parsing fails.
        List<UnionFullScreenVideoAd> adInfoList = new ArrayList<>();
        double defaultHighestCpm = -1;
        try {
            if (hasCachedFullscreenBuff(slotId)) {
                adInfoList.add(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(0));
            }

            if (hasCachedFullscreenBiddingBuff(slotId)) {
                adInfoList.add(AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(0));
            }

            if (adInfoList.size() > 0) {
                Collections.sort(adInfoList, new ComparatorSort());
                BLogger.d("UAD_LOG", "%d 场景cpm最高缓存信息 source=%s cpm=%s unitId=%s", adInfoList.get(0).getAdInfo().getSlotIdLong(), adInfoList.get(0).getAdInfo().getSource(),
                        adInfoList.get(0).getAdInfo().getBidPrice(), adInfoList.get(0).getAdInfo().getUnitId());
                defaultHighestCpm = Double.parseDouble(adInfoList.get(0).getAdInfo().getBidPrice());
            }
        }catch (Exception e) {
        }
        return defaultHighestCpm;
    }


    /**
     * 获取全屏视频缓存中cpm最高的广告信息
     */
    public static UnionAdInfo getMaxCpmFullscreenAdInfo(long slotId) {
        // Selects the same way as getMaxCpmFullscreen but returns the UnionAdInfo itself or null,
        // and logs failures.
        List<UnionFullScreenVideoAd> adInfoList = new ArrayList<>();
        try {
            if (hasCachedFullscreenBuff(slotId)) {
                adInfoList.add(AdCacheManager.fullScreenVideoAdCache.get(slotId).get(0));
            }

            if (hasCachedFullscreenBiddingBuff(slotId)) {
                adInfoList.add(AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(0));
            }

            if (adInfoList.size() > 0) {
                 Collections.sort(adInfoList, new ComparatorSort());
                 BLogger.d("UAD_LOG", "%d全屏视频场景cpm最高缓存信息 source=%s cpm=%s unitId=%s", adInfoList.get(0).getAdInfo().getSlotIdLong(), adInfoList.get(0).getAdInfo().getSource(),
                    adInfoList.get(0).getAdInfo().getBidPrice(), adInfoList.get(0).getAdInfo().getUnitId());
                return adInfoList.get(0).getAdInfo();
            }
        }catch (Exception e){
            BLogger.e("UAD_LOG","getMaxCpmFullAdInfo error: %s",e.getMessage());
        }
        return null;
    }

    /**
     * 获取插屏缓存最高CPM
     * @return -1:默认值 -2:无有效缓存且清理过失效缓存
     */
    public static double getMaxCpmInteraction(long slotId) {
        // The interaction checks are written inline here so removals can be tracked. Example: one
        // expired internal ad and no bidding list means it is removed, nothing is collected, and
        // -2 is returned. With no lists at all the result is -1.
        List<UnionInteractionAd> adInfoList = new ArrayList<>();
        boolean haveCache=false;
        boolean hasRemovedCache=false;
        double defaultHighestCpm = -1;
        try {
            if (!AdTool.getAdTool().getAdxManager().isGetHighCpmInsert()) {
                return -1;
            }
            if (AdCacheManager.interactionAdCache.size() > 0 && AdCacheManager.interactionAdCache.containsKey(slotId) && AdCacheManager.interactionAdCache.get(slotId) != null
                    && AdCacheManager.interactionAdCache.get(slotId).size() > 0) {
                //存在内部缓存
                for (int i = AdCacheManager.interactionAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.interactionAdCache.get(slotId).get(i).isValid()) {
                        haveCache = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.interactionAdCache.get(slotId).get(i));
                        AdCacheManager.interactionAdCache.get(slotId).remove(i);
                        hasRemovedCache=true;
                    }
                }
            }
            if (haveCache) {
                adInfoList.add(AdCacheManager.interactionAdCache.get(slotId).get(0));
            }
            // Reset so the bidding pass is judged on its own entries, not on the internal result.
            haveCache = false;
            if (AdCacheManager.biddingInteractionAdCache.size() > 0 && AdCacheManager.biddingInteractionAdCache.containsKey(slotId) && AdCacheManager.biddingInteractionAdCache.get(slotId) != null
                    && AdCacheManager.biddingInteractionAdCache.get(slotId).size() > 0) {
                //存在bidding缓存，判断缓存是否还有效
                for (int i = AdCacheManager.biddingInteractionAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).isValid()) {
                        haveCache = true;
                    } else {
                        AdEventReporter.reportCacheTimeout(AdCacheManager.biddingInteractionAdCache.get(slotId).get(i));
                        AdCacheManager.biddingInteractionAdCache.get(slotId).remove(i);
                        hasRemovedCache=true;
                    }
                }
            }
            if (haveCache) {
                adInfoList.add(AdCacheManager.biddingInteractionAdCache.get(slotId).get(0));
            }

            if (adInfoList.size() > 0) {
                Collections.sort(adInfoList, new ComparatorSort());

                BLogger.d("UAD_LOG", "%d 场景cpm最高缓存信息 source=%s cpm=%s unitId=%s", adInfoList.get(0).getAdInfo().getSlotIdLong(), adInfoList.get(0).getAdInfo().getSource(),
                        adInfoList.get(0).getAdInfo().getBidPrice(), adInfoList.get(0).getAdInfo().getUnitId());
                defaultHighestCpm = Double.parseDouble(adInfoList.get(0).getAdInfo().getBidPrice());
            } else if (hasRemovedCache) {
                defaultHighestCpm = -2;
            }

        }catch (Exception e) {
        }
        return defaultHighestCpm;
    }

    /**
     * 获取信息流两类缓存中的最高cpm
     */
    public static double getMaxCpmBannerAndFeed(long slotId) {

        // Returns 0 when neither list has a valid entry. The method has no catch, so an
        // unparseable price throws to the caller.
        double iData=0;
        double bannerData = 0;
        double feedData =0;

        if (hasCachedDrawBuff(slotId) && AdCacheManager.feedAdCache.size() > 0 && AdCacheManager.feedAdCache.containsKey(slotId) && AdCacheManager.feedAdCache.get(slotId) != null
                && AdCacheManager.feedAdCache.get(slotId).size() > 0 && AdCacheManager.feedAdCache.get(slotId).get(0).getAdInfo() != null) {
            // The first price comes from feedAdCache, even though it is stored in bannerData.
            bannerData = Double.parseDouble( AdCacheManager.feedAdCache.get(slotId).get(0).getAdInfo().getBidPrice());
            iData = bannerData;
        }
        if (hasCachedFeedBiddingBuff(slotId) && AdCacheManager.feedAdBuffer.size() > 0 && AdCacheManager.feedAdBuffer.containsKey(slotId) && AdCacheManager.feedAdBuffer.get(slotId) != null
                && AdCacheManager.feedAdBuffer.get(slotId).size() > 0 && AdCacheManager.feedAdBuffer.get(slotId).get(0).getAdInfo() != null) {
            feedData = Double.parseDouble( AdCacheManager.feedAdBuffer.get(slotId).get(0).getAdInfo().getBidPrice());
            // The bidding price replaces the first only when strictly greater. Example: 30 and 40
            // give 40, 30 and 30 give 30, and a bidding price of 10 alone gives 10 because the
            // first stays 0.
            if (feedData > bannerData) {
                iData = feedData;
            }
        }
        return iData;
    }

    /**
     * Keeps a sliding window of the last getShowCount shown cpms in AdCacheManager.cpmList,
     * counted by AdCacheManager.requestCount. Example with a show count of 3: the first three
     * calls append, and the fourth drops the oldest and appends, keeping three. The counter rises
     * on every call, even when the show count is 0 or less and nothing is recorded.
     */
    public static void recordShowCpm(String cpm) {
        try {
            AdCacheManager.requestCount++;
            int showCount = AdTool.getAdTool().getAdxManager().getShowCount();
            if (showCount <= 0) {
                return;
            }
            if (AdCacheManager.requestCount <= showCount) {
                AdCacheManager.cpmList.add(Double.parseDouble(cpm));
                BLogger.d("UAD_MOVE_LOG", "handleShowCpmList showCpmList:%s", AdCacheManager.cpmList.toString());
            } else {
                AdCacheManager.cpmList.remove(0);
                AdCacheManager.cpmList.add(Double.parseDouble(cpm));
                BLogger.d("UAD_MOVE_LOG", "handleShowCpmList showCpmListN+1次后:%s", AdCacheManager.cpmList.toString());
            }
        } catch (Exception e) {
            BLogger.e("UAD_MOVE_LOG", "handleShowCpmList showCpmList error:%s", e.getMessage());
        }
    }

    /**
     * 获取缓存中最高CPM广告信息并封装为JSON
     * @param slotId 广告位ID
     * @return 包含广告信息的JSON对象
     */
    public static JSONObject getMaxCpmAdJson(long slotId) {
        // A JSONObject is always returned; it stays empty when neither cache yields an ad or an
        // exception occurs.
        JSONObject jsonObject = new JSONObject();

        try {
            // 1. 获取激励视频和全屏视频中的最高CPM广告信息
            UnionAdInfo rewardAdInfo = getMaxCpmRewardAdInfo(slotId);
            // Both lookups prune their caches and may send timeout reports before any comparison
            // happens.
            UnionAdInfo fullAdInfo = getMaxCpmFullscreenAdInfo(slotId);

            // 2. 比较获取更高CPM的广告
            UnionAdInfo maxCpmAdInfo = null;
            if (rewardAdInfo != null && fullAdInfo != null) {
                double rewardCpm = Double.parseDouble(rewardAdInfo.getBidPrice());
                double fullCpm = Double.parseDouble(fullAdInfo.getBidPrice());
                // Ties go to the reward ad. Prices are parsed again here from getBidPrice, and a
                // parse failure skips the JSON fill through the catch.
                maxCpmAdInfo = rewardCpm >= fullCpm ? rewardAdInfo : fullAdInfo;
            } else if (rewardAdInfo != null) {
                maxCpmAdInfo = rewardAdInfo;
            } else if (fullAdInfo != null) {
                maxCpmAdInfo = fullAdInfo;
            }

            // 3. 如果找到了最高CPM广告，将其信息封装为JSON对象
            if (maxCpmAdInfo != null) {
                BLogger.d("UAD_INSTALL_LOG", "获取最大CPM广告信息: %s", maxCpmAdInfo.toString());

                // org.json's put removes a key whose value is null, so fields the ad lacks are
                // left out instead of being written as null.
                jsonObject.put("package_name", maxCpmAdInfo.getPackageName());       // 包名
                jsonObject.put("app_name", maxCpmAdInfo.getAppName());               // 应用名称
                jsonObject.put("cpm", maxCpmAdInfo.getBidPrice());                   // 出价
                jsonObject.put("source", maxCpmAdInfo.getSource());                  // 广告源
                jsonObject.put("act", maxCpmAdInfo.getActUrl());                // act_url

                BLogger.d("UAD_INSTALL_LOG", "返回最大CPM广告JSON: %s", jsonObject.toString());
            } else {
                BLogger.d("UAD_INSTALL_LOG", "未找到最大CPM广告信息");
            }

        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "getHInfoFromCacheReward error:%s ", e.getMessage());
        }
        return jsonObject;
    }

}
