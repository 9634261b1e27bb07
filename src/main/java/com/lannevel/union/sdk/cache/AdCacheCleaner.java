/*
 * Static helpers that take ads out of the shared static collections held by AdCacheManager and
 * BannerPreloader. The two remove…FromCache methods run after a reward or full-screen ad is used.
 * Each checks the ad's play URL and slot id to pick one list, then either drops the head entry of
 * that list or prunes the slot's bidding list. The removeUnmarked… methods prune one slot's list
 * down to entries that carry a given page-index flag and report isValid(). clearAllCacheAd empties
 * the reward and full-screen maps and then calls uploadConfig(null) and the Wi-Fi report. Every
 * method catches its own exceptions, so callers never see a failure.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.report.AdEventReporter;

public class AdCacheCleaner {

    /**
     * Each call removes at most one entry or does one prune, because every branch returns. The
     * order of checks decides which cache is hit: play URL "2", then "3", then the high-price
     * slot, and last the ad's own slot list in rewardVideoAdCache.
     */
    public static void removeRewardAdFromCache(UnionRewardVideoAd rewardVideoAd) {
        try {
            long slotId = rewardVideoAd.getAdInfo().getSlotIdLong();
            // 如果是第三方bidding广告
            if ("2".equals(rewardVideoAd.getAdInfo().getPlayUrl())) {
                //移除缓存的竞价视频。
                for (int i = 0; i < AdCacheManager.biddingRewardVideoCache.get(rewardVideoAd.getAdInfo().getSlotIdLong()).size(); i++) {
                    BLogger.e("UAD_LOG", "%d->第三方bidding列表的 cpm=%s cacheTime=%s",
                            rewardVideoAd.getAdInfo().getSlotIdLong(),
                            AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getCpm(),
                            AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getCacheTime());
                }
                // Here the used ad is not removed by index. The slot's bidding list is pruned by
                // the marked-and-valid rule, and the waterfall and high-price caches stay as they
                // are.
                removeUnmarkedBiddingRewardAds(rewardVideoAd.getAdInfo().getSlotIdLong());
                return;
            }
            else if ("3".equals(rewardVideoAd.getAdInfo().getPlayUrl())) {
                // Drops index 0 of the shared list whatever the ad's slot id is. On an empty list
                // remove(0) throws, and the silent catch absorbs it.
                AdCacheManager.multiRewardVideoAdList.remove(0);
                return;
            }
            // This containsKey guard protects only the logging. The removal at the end of the
            // method is not guarded.
            if (AdCacheManager.rewardVideoAdCache.containsKey(rewardVideoAd.getAdInfo().getSlotIdLong())) {

                for (int i = 0; i < AdCacheManager.rewardVideoAdCache.get(rewardVideoAd.getAdInfo().getSlotIdLong()).size(); i++) {
                    BLogger.e("UAD_LOG", "%d->瀑布流列表的 cpm=%s cacheTime=%s",
                            rewardVideoAd.getAdInfo().getSlotIdLong(),
                            AdCacheManager.rewardVideoAdCache.get(slotId).get(i).getCpm(),
                            AdCacheManager.rewardVideoAdCache.get(slotId).get(i).getCacheTime());
                }
            }

            /*
             * 找到高价预缓存位
             * 移除缓存的高价广告
             */
            long highestSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            // All three conditions must hold: the high-price map has the highest slot, that list
            // is non-empty, and the ad came from that slot. Example: highest slot 1001, ad slot
            // 1001, two cached entries: one is removed and the method returns, leaving
            // rewardVideoAdCache for 1001 untouched. With ad slot 1002 the code falls through.
            if (AdCacheManager.highRewardVideoCache.containsKey(highestSlotId) && AdCacheManager.highRewardVideoCache.get(highestSlotId).size() > 0
                    && rewardVideoAd.getAdInfo().getSlotIdLong() == highestSlotId) {

                for (int i = 0; i < AdCacheManager.highRewardVideoCache.get(highestSlotId).size(); i++) {
                    BLogger.e("UAD_LOG", "高价列表排序后列表的 cpm=%s cacheTime=%s",
                            AdCacheManager.highRewardVideoCache.get(highestSlotId).get(i).getCpm(),
                            AdCacheManager.highRewardVideoCache.get(highestSlotId).get(i).getCacheTime());
                }
                // Removal takes index 0, so the order of this list decides which ad leaves.
                AdCacheManager.highRewardVideoCache.get(highestSlotId).remove(0);
                return;
            }

            /*
             * 移除缓存的普通广告
             */
            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            // This block only logs the list stored at the bidding slot id. Nothing is removed from
            // it here.
            if (AdCacheManager.rewardVideoAdCache.containsKey(biddingSlotId) && AdCacheManager.rewardVideoAdCache.get(biddingSlotId).size() > 0) {

                for (int i = 0; i < AdCacheManager.rewardVideoAdCache.get(biddingSlotId).size(); i++) {
                    BLogger.e("UAD_LOG", "竞价列表排序后列表的 cpm=%s cacheTime=%s",
                            AdCacheManager.rewardVideoAdCache.get(biddingSlotId).get(i).getCpm(),
                            AdCacheManager.rewardVideoAdCache.get(biddingSlotId).get(i).getCacheTime());
                }
            }
            // This is reached only when the play URL is neither "2" nor "3" and the high-price
            // branch did not return. It removes the head of the ad's own slot list.
            AdCacheManager.rewardVideoAdCache.get(rewardVideoAd.getAdInfo().getSlotIdLong()).remove(0);
        } catch (Exception e) {

        }
    }

    /**
     * Follows the same play-URL dispatch as the reward path, but has no high-price step. The
     * fallback removes the head of fullScreenVideoAdCache for the slot.
     */
    public static void removeFullScreenAdFromCache(UnionFullScreenVideoAd unionFullScreenVideoAd) {
        try {
            long slotId = unionFullScreenVideoAd.getAdInfo().getSlotIdLong();
            if ("2".equals(unionFullScreenVideoAd.getAdInfo().getPlayUrl())) {
                for (int i = 0; i < AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size(); i++) {
                    BLogger.e("UAD_FULL_LOG", "%d->第三方bidding列表的 cpm=%s cacheTime=%s",
                            slotId,
                            AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getCpm(),
                            AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getCacheTime());
                }
                // As in the reward path, the bidding case prunes the slot's list instead of
                // removing the used ad by position.
                removeUnmarkedFullScreenAds(slotId);
                return;
            }
            else if ("3".equals(unionFullScreenVideoAd.getAdInfo().getPlayUrl())) {
                // Removes the head of the shared full-screen list regardless of slot. An empty
                // list throws into the silent catch.
                AdCacheManager.fullScreenVideoAdList.remove(0);
                return;
            }
            // No containsKey guard comes before this loop. An exception here skips the removal on
            // the following step.
            for (int i = 0; i < AdCacheManager.fullScreenVideoAdCache.get(slotId).size(); i++) {
                BLogger.e("UAD_FULL_LOG", "竞价列表排序后列表的 cpm=%s cacheTime=%s",
                        AdCacheManager.fullScreenVideoAdCache.get(slotId).get(i).getCpm(),
                        AdCacheManager.fullScreenVideoAdCache.get(slotId).get(i).getCacheTime());
            }
            AdCacheManager.fullScreenVideoAdCache.get(slotId).remove(0);
        } catch (Exception e) {
        }
    }


    /**
     * Only the reward and full-screen maps are emptied here. multiRewardVideoAdList,
     * fullScreenVideoAdList and the interaction, feed and banner buffers keep their entries.
     */
    public static void clearAllCacheAd() {
        try {
            // The six clear() calls run in order, and a throw from any of them skips every later
            // step, including the upload and the report.
            BLogger.d("WifiReceiver", "removeAllCacheAd");
            AdCacheManager.rewardVideoAdCache.clear();
            AdCacheManager.biddingRewardVideoCache.clear();
            AdCacheManager.highRewardVideoCache.clear();

            AdCacheManager.fullScreenVideoAdCache.clear();
            AdCacheManager.biddingFullScreenAdsBySlot.clear();
            AdCacheManager.fullScreenVideoSlotCache.clear();

            // Runs only after all six maps were emptied in this call.
            AdTool.getAdTool().getAdxManager().uploadConfig(null);

            AdEventReporter.reportBlackWifiList();

        } catch (Exception e) {
        }
    }

    /**
     * Keeps an entry only when its page index equals CACHE_FLAG_CACHED and isValid() returns true.
     * Every other entry is removed. Example: [A marked valid, B unmarked, C marked invalid] is
     * visited as C (removed), B (removed), A (kept), which leaves [A].
     */
    public static void removeUnmarkedBiddingRewardAds(long slotId) {
        try {
            // Requires the key, a non-null value and a non-empty list. Otherwise the method
            // returns without logging anything.
            if (AdCacheManager.biddingRewardVideoCache.containsKey(slotId) && AdCacheManager.biddingRewardVideoCache.get(slotId) != null && AdCacheManager.biddingRewardVideoCache.get(slotId).size() > 0) {
                BLogger.d("UAD_BIDDING_CACHE_LOG", "启动bidding请求,cacheBiddingVideoAd.size=%d删掉没有标记的bidding广告位", AdCacheManager.biddingRewardVideoCache.get(slotId).size());
                // The loop runs backwards, so remove(i) only shifts entries that were already
                // visited. A forward loop would skip the element that follows each removed one.
                for (int i = AdCacheManager.biddingRewardVideoCache.get(slotId).size() - 1; i >= 0; i--) {
                    // Here the keep condition is written positively. The sibling prune methods
                    // test its negation to pick entries for removal.
                    if (AdCacheHelper.CACHE_FLAG_CACHED == AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getPageIndex()
                            && AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).isValid()) {
                        BLogger.d("UAD_BIDDING_CACHE_LOG", "保留bidding缓存:cpm=%s unitId=%s", AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getBidPrice(),
                                AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getUnitId());
                    } else {
                        BLogger.d("UAD_BIDDING_CACHE_LOG", "比价结束，清除bidding缓存:cpm=%s unitId=%s", AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getBidPrice(),
                                AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getUnitId());
                        AdCacheManager.biddingRewardVideoCache.get(slotId).remove(i);
                    }
                }
                BLogger.d("UAD_BIDDING_CACHE_LOG", "删掉没有标记的bidding广告位后,cacheBiddingVideoAd.size=%d", AdCacheManager.biddingRewardVideoCache.get(slotId).size());
            }
        } catch (Exception e) {
            // Unlike the two remove…FromCache methods, a failure here is logged with its message
            // before being dropped.
            BLogger.e("UAD_BIDDING_CACHE_LOG", "removeNCacheBiddingRewardAd Exception:%s", e.getMessage());
        }
    }

    /**
     * Uses the same CACHE_FLAG_CACHED-and-valid rule on biddingInteractionAdCache. It also logs
     * source, bid price, unit id and validity for each entry it removes.
     */
    public static void removeUnmarkedInteractionAds(long slotId) {
        try {
            if (AdCacheManager.biddingInteractionAdCache.containsKey(slotId) && AdCacheManager.biddingInteractionAdCache.get(slotId) != null && AdCacheManager.biddingInteractionAdCache.get(slotId).size() > 0) {
                BLogger.d("UAD_CP_LOG", "InteractionAdCacheThree bid size：%d", AdCacheManager.biddingInteractionAdCache.get(slotId).size());
                for (int i = AdCacheManager.biddingInteractionAdCache.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheHelper.CACHE_FLAG_CACHED != AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getPageIndex()
                            || !AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).isValid()) {
                        BLogger.d("UAD_CP_LOG", "InteractionAdCacheThree 删除非标记source：%s cpm:%s unitID:%s isValid:%b",
                                AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getSource(),
                                AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getBidPrice(),
                                AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).getAdInfo().getUnitId(),
                                AdCacheManager.biddingInteractionAdCache.get(slotId).get(i).isValid());
                        AdCacheManager.biddingInteractionAdCache.get(slotId).remove(i);
                    }
                }
                BLogger.d("UAD_CP_LOG", "InteractionAdCacheThree 删掉未标记bidding广告位后,bid size=%d", AdCacheManager.biddingInteractionAdCache.get(slotId).size());
            }
        } catch (Exception e) {
            BLogger.e("UAD_CP_LOG", "InteractionAdCacheThree removeNCacheBiddingRewardAd Exception:%s", e.getMessage());
        }
    }

    /**
     * Keeps entries flagged CACHE_FLAG_NEW_BIDDING rather than CACHE_FLAG_CACHED, in
     * biddingRewardVideoAdsBySlot. That map is separate from biddingRewardVideoCache, and
     * clearAllCacheAd does not empty it.
     */
    public static void removeUnmarkedNewBiddingRewardAds(long slotId) {
        try {
            if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId) != null && AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() > 0) {
                BLogger.d("UAD_BIDDING_CACHE_LOG", "启动bidding定时请求,cacheBiddingVideoAdNew.size=%d删掉没有标记的bidding广告位", AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size());
                for (int i = AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheHelper.CACHE_FLAG_NEW_BIDDING != AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getPageIndex()
                            || !AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).isValid()) {
                        AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).remove(i);
                    }
                }
                BLogger.d("UAD_BIDDING_CACHE_LOG", "启动bidding定时请求,cacheBiddingVideoAdNew.size=%d", AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size());
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_CACHE_LOG", "removeCacheNewBiddingRewardAd Exception:%s", e.getMessage());
        }
    }

    /**
     * Applies the CACHE_FLAG_CACHED-and-valid rule to BannerPreloader.biddingAds for one slot.
     * Only the sizes before and after are logged.
     */
    public static void removeUnmarkedBannerAds(long slotId) {
        try {
            if (BannerPreloader.biddingAds.containsKey(slotId) && BannerPreloader.biddingAds.get(slotId) != null && BannerPreloader.biddingAds.get(slotId).size() > 0) {
                BLogger.d("UAD_BANNER_LOG", "banner bid size：%d", BannerPreloader.biddingAds.get(slotId).size());
                for (int i = BannerPreloader.biddingAds.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheHelper.CACHE_FLAG_CACHED != BannerPreloader.biddingAds.get(slotId).get(i).getAdInfo().getPageIndex()
                            || !BannerPreloader.biddingAds.get(slotId).get(i).isValid()) {
                        BannerPreloader.biddingAds.get(slotId).remove(i);
                    }
                }
                BLogger.d("UAD_BANNER_LOG", "bannerAdCacheThree 删掉未标记bidding广告位后,bid size=%d", BannerPreloader.biddingAds.get(slotId).size());
            }
        } catch (Exception e) {
            BLogger.e("UAD_BANNER_LOG", "bannerAdCacheThree removeNCacheBiddingBannerAd Exception:%s", e.getMessage());
        }
    }

    /**
     * Applies the same rule to feedAdBuffer. It logs only the size left after pruning.
     */
    public static void removeUnmarkedFeedAds(long slotId) {
        try {
            if (AdCacheManager.feedAdBuffer.containsKey(slotId) && AdCacheManager.feedAdBuffer.get(slotId) != null && AdCacheManager.feedAdBuffer.get(slotId).size() > 0) {
                for (int i = AdCacheManager.feedAdBuffer.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheHelper.CACHE_FLAG_CACHED != AdCacheManager.feedAdBuffer.get(slotId).get(i).getAdInfo().getPageIndex()
                            || !AdCacheManager.feedAdBuffer.get(slotId).get(i).isValid()) {
                        AdCacheManager.feedAdBuffer.get(slotId).remove(i);
                    }
                }
                BLogger.d("UAD_FEED_LOG", "feedCache3 删除非缓存标记后bid队列大小:%d", AdCacheManager.feedAdBuffer.get(slotId).size());
            }
        } catch (Exception e) {
            BLogger.e("UAD_FEED_LOG", "feedCache3 removeNCacheBiddingFeedAd error:%s", e.getMessage());
        }
    }

    /**
     * Applies the same rule to biddingFullScreenAdsBySlot. removeFullScreenAdFromCache calls it
     * when the play URL is "2".
     */
    public static void removeUnmarkedFullScreenAds(long slotId) {
        try {
            if (AdCacheManager.biddingFullScreenAdsBySlot.containsKey(slotId) && AdCacheManager.biddingFullScreenAdsBySlot.get(slotId) != null && AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size() > 0) {
                BLogger.d("UAD_FULL_LOG", "FullThree bid size：%d", AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size());
                for (int i = AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size() - 1; i >= 0; i--) {
                    if (AdCacheHelper.CACHE_FLAG_CACHED != AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).getAdInfo().getPageIndex()
                            || !AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).get(i).isValid()) {
                        AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).remove(i);
                    }
                }
                BLogger.d("UAD_FULL_LOG", "FullThree 删掉未标记bidding广告位后,bid size=%d", AdCacheManager.biddingFullScreenAdsBySlot.get(slotId).size());
            }
        } catch (Exception e) {
            BLogger.e("UAD_FULL_LOG", "FullThree removeNCacheBiddingFullAd Exception:%s", e.getMessage());
        }
    }
}
