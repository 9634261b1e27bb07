package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.FullComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds per-slot ad caches in static maps keyed by slot id, so every instance reads and writes the
 * same lists; the flags further down are per instance.
 */
public class AdCacheStore implements UnionAdManager {
    public static boolean initialized;
    public static boolean preloadEnabled;
    /**
     * The maps are concurrent, but each list inside is a plain ArrayList that callbacks append to
     * and re-sort in place.
     */
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();


    public static Map<Long, List<UnionInteractionAd>> interactionAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionInteractionAd>> biddingInteractionAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionRewardVideoAd>> rewardVideoAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionRewardVideoAd>> biddingRewardVideoCache = new ConcurrentHashMap<>();//激励视频-bidding
    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoAdCache = new ConcurrentHashMap<>();//全屏
    public static Map<Long, List<UnionFullScreenVideoAd>> biddingFullScreenAdsBySlot = new ConcurrentHashMap<>();// 全屏-bidding。


    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();// 每个slot_id当前是否正在重试请求
    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();// 每个slot_id已经重试的次数
    private UnionAdSlot adSlot;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isFullBiddingRunning = false;// 是否已发起过06场景预加载
    private Runnable resetBusyRunnable = new Runnable() {
        @Override
        public void run() {
            AdCacheStore.this.isBusy = false;
        }
    };


    /**
     * Loads 06 scene ads for the other-ad slot and re-runs itself after each rewarded result,
     * until a guard below returns.
     */
    private void preloadRewardByOtherAd(long delay, boolean isRetry) {
        BLogger.d("UAD_THIRD", "preloadRewardByOtherAd isRetry=%b isPreloadRewardByOtherAd=%b 线程:%s", isRetry, isFullBiddingRunning, Thread.currentThread().getName());
        long slotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
        // A negative slot id from the manager ends the call before anything is fetched.
        if (slotId < 0) return;
        // This runs before the config check, so it happens even when the slot has no 06 config.
        MultiTargetLoader.fetchMultiRewardAds();
        List<AdSetting.Data.As.Wf.So> list = WaterfallOffsets.getFinalWfSoList(slotId);
        BLogger.d("UAD_THIRD", "%d不存在06配置:%b", slotId, list == null || list.size() == 0);
        if (list == null || list.size() == 0) {
            return;
        }
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(1).build();
        final long otherSlotId = slotId;
        int wfRetryCount = AdTool.getAdTool().getAdxManager().get06RetryCount(slotId);
        // A 06 retry count of 0 or 1 is replaced by the slot's general retry count, e.g. 06 count
        // 1 with general count 3 gives a limit of 3.
        if (wfRetryCount <= 1) {
            wfRetryCount = AdTool.getAdTool().getAdxManager().getRetryCount(slotId);
        }
        // Only one 06 request per slot may be in flight; the null check keeps the unboxing from
        // throwing on a missing entry.
        if (retryInProgress.containsKey(otherSlotId) && retryInProgress.get(otherSlotId) != null && retryInProgress.get(otherSlotId)) {
            BLogger.d("UAD_WF_RETRY_LOG", "%d 重试请求正在执行，return", otherSlotId);
            return;
        }

        // While the count is still -1 from the first round, any later call on this instance stops
        // here, including the one made from the callbacks.
        if (isFullBiddingRunning && retryCounts.containsKey(otherSlotId) && retryCounts.get(otherSlotId) == -1) {
            BLogger.d("UAD_THIRD", "%d 06每次只执行一次04场景，正在执行中，return", otherSlotId);
            return;
        }

        // Caps the rounds: with a limit of 3, a stored count of 3 or more returns without a
        // request.
        if (isFullBiddingRunning && retryCounts.containsKey(otherSlotId) && retryCounts.get(otherSlotId) >= wfRetryCount) {
            BLogger.d("UAD_THIRD", "%d 场景重试请求次数超过%d次，return", otherSlotId, wfRetryCount);
            return;
        }
        // Both flags are set before posting, so calls made during the delay window are turned away
        // by the guards above.
        retryInProgress.put(otherSlotId, true);
        isFullBiddingRunning = true;
        // The first round stores -1 and later rounds add 1, so the requests carry rty_cn -1, 0, 1
        // and so on.
        if (!retryCounts.containsKey(otherSlotId)) {
            retryCounts.put(otherSlotId, -1);// 预留04执行的次数
        } else {
            retryCounts.put(otherSlotId, retryCounts.get(otherSlotId) + 1);
        }
        // The filtered list is taken now and captured by the posted task, so the delay does not
        // change which entries are requested.
        CopyOnWriteArrayList cur06List = WaterfallOffsets.filterOtherAdByOffset(slot.getSlotId(), list);

        BLogger.d("UAD_THIRD", "slotId=%d 瀑布流缓存size=%d  retryRqCn=%d", slot.getSlotId(), cur06List.size(), retryCounts.get(otherSlotId));
        slot.setRty_cn(retryCounts.get(otherSlotId));
        slot.setOtherAD(true);
        BLogger.d("UAD_THIRD", "发起06场景广告请求:slot_id=%d", otherSlotId);
        // The request is posted to the main looper; the retries from the callbacks pass a delay of
        // 0.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchWfRewardVideos(cur06List, slot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // The in-progress flag must be cleared before re-entering, or the guard
                        // above would reject the follow-up call.
                        retryInProgress.put(otherSlotId, false);
                        BLogger.e("UAD_THIRD", "%d 第%d次06场景缓存激励视频失败: %s", slot.getSlotId(), slot.getRty_cn(), message);
                        AdEventReporter.reportRealSlotUnion(slot);
                        preloadRewardByOtherAd(0, true);
                    }

                    @Override
                    public void onLoad(UnionRewardVideoAd ad) {
                        try {
                            retryInProgress.put(otherSlotId, false);
                            BLogger.e("UAD_THIRD", "%s slotId=%d 缓存06场景广告成功 cpm=%s unitId=%s", Thread.currentThread().getName(), slot.getSlotId(), ad.getCpm(), ad.getAdInfo().getUnitId());
                            BLogger.d("UAD_THIRD", "第%d次缓存06场景广告位 %d 缓存大小 %d", slot.getRty_cn(), slot.getSlotId(), rewardVideoAdCache.get(otherSlotId).size());
                            AdEventReporter.reportRealSlotUnion(slot);
                            preloadRewardByOtherAd(0, true);
                        } catch (Exception e) {
                            BLogger.e("UAD_THIRD", "缓存06场景广告位异常:%s ", e.getMessage());
                        }
                    }
                }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // A full-screen failure only clears the flag and does not start another
                        // round.
                        retryInProgress.put(otherSlotId, false);
                        BLogger.e("UAD_FULL_LOG", "缓存06场景全屏视频失败:%s ", message);
                    }

                    @Override
                    public void onLoad(UnionFullScreenVideoAd ad) {
                        try {
                            retryInProgress.put(otherSlotId, false);
                            BLogger.e("UAD_FULL_LOG", "缓存06场景全屏视频成功 cpm=%s", ad.getCpm());
                            // Each new ad is added and the list re-sorted, so the slot's list
                            // stays in FullComparatorSort order.
                            if (fullScreenVideoAdCache.containsKey(slot.getSlotId())) {
                                fullScreenVideoAdCache.get(slot.getSlotId()).add(ad);
                                Collections.sort(fullScreenVideoAdCache.get(slot.getSlotId()), new FullComparatorSort());
                            } else {
                                List<UnionFullScreenVideoAd> newAds = new ArrayList<>();
                                newAds.add(ad);
                                fullScreenVideoAdCache.put(slot.getSlotId(), newAds);
                            }
                            BLogger.d("UAD_FULL_LOG", "06场景全屏视频缓存广告位%d  缓存大小 %d", slot.getSlotId(), fullScreenVideoAdCache.get(slot.getSlotId()).size());
                        } catch (Exception e) {
                            BLogger.e("UAD_FULL_LOG", "06场景全屏视频缓存异常: %s", e.getMessage());
                        }
                    }
                }, true);
            }
        }, delay);
    }

    /**
     * Starts one bidding load per Bso entry for each slot. An empty or null list falls back to the
     * manager's slot buffer.
     */
    private void preloadBiddingRewardAds(long delay, List<Long> slot_ids, boolean isRetry) {
        if (slot_ids == null || slot_ids.size() == 0)
            slot_ids = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
        // If the buffer is also empty, nothing is posted.
        if (slot_ids == null || slot_ids.size() == 0) {
            return;
        }
        // A final copy is needed because the reassigned parameter cannot be captured by the
        // anonymous Runnable.
        List<Long> finalSlot_ids = slot_ids;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < finalSlot_ids.size(); i++) {
                    List<AdSetting.Data.As.Wf.Bso> list = AdTool.getAdTool().getAdxManager().getBsoList(finalSlot_ids.get(i));
                    // The cleanup runs for every slot, even one with no Bso entries, and before
                    // any new load can add to the caches.
                    AdCacheCleaner.removeUnmarkedRewardAds(finalSlot_ids.get(i));
                    AdCacheCleaner.removeUnmarkedFullScreenAds(finalSlot_ids.get(i));
                    if (list != null && list.size() > 0) {
                        for (int j = 0; j < list.size(); j++) {
                            // A fresh slot with an ad count of 1 is built for each Bso entry, so
                            // retry marks and callbacks never share a slot object.
                            UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(finalSlot_ids.get(i)).setAdCount(1).build();
                            if (isRetry)
                                BLogger.d("UAD_BIDDING_LOG", "发起第三方bidding竞价重试请求:slot_id=%d", finalSlot_ids.get(i));
                            else
                                BLogger.d("UAD_BIDDING_LOG", "发起第三方bidding竞价请求:slot_id=%d", finalSlot_ids.get(i));
                            // Retried requests always report rty_cn 1, however many times they
                            // have been retried.
                            if (isRetry) {
                                slot.setRty_cn(1);
                            }
                            BiddingManager.getInstance().loadBiddingAd(slot, list.get(j), new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                                @Override
                                public void onError(int code, String message) {
                                    BLogger.e("UAD_BIDDING_LOG", "%d:bidding缓存激励视频失败: %s", slot.getSlotId(), message);
                                }

                                @Override
                                public void onLoad(UnionRewardVideoAd ad) {
                                    try {
                                        if (isRetry)
                                            BLogger.e("UAD_BIDDING_LOG", "%s slotId=%d 重试缓存bidding激励视频成功 cpm=%s unitId=%s", Thread.currentThread().getName(), slot.getSlotId(), ad.getCpm(), ad.getAdInfo().getUnitId());
                                        else
                                            BLogger.e("UAD_BIDDING_LOG", "%s slotId=%d 缓存bidding激励视频成功 cpm=%s unitId=%s", Thread.currentThread().getName(), slot.getSlotId(), ad.getCpm(), ad.getAdInfo().getUnitId());
                                        // The ad is marked as cached before it goes into the
                                        // bidding list.
                                        if (ad.getAdInfo() != null)
                                            ad.getAdInfo().setCached(true);
                                        //把每次load都加入到缓存中
                                        if (biddingRewardVideoCache.containsKey(slot.getSlotId())) {
                                            // Handle existing entry
                                            biddingRewardVideoCache.get(slot.getSlotId()).add(ad);
                                            Collections.sort(biddingRewardVideoCache.get(slot.getSlotId()), new ComparatorSort());
                                        } else {
                                            // Handle new entry
                                            List<UnionRewardVideoAd> newAds = new ArrayList<>();
                                            newAds.add(ad);
                                            biddingRewardVideoCache.put(slot.getSlotId(), newAds);
                                        }
                                        // Only the first, non-retry load passes its cpm on to
                                        // requestHighPriorityAd; retried loads are cached without
                                        // it.
                                        if (!isRetry) {
                                            requestHighPriorityAd(slot.getSlotId(), false, ad.getCpm());
                                        }

                                        if (isRetry)
                                            BLogger.d("UAD_BIDDING_LOG", "bidding重试激励视频缓存广告位 %d 缓存大小 %d", slot.getSlotId(), biddingRewardVideoCache.get(slot.getSlotId()).size());
                                        else
                                            BLogger.d("UAD_BIDDING_LOG", "bidding激励视频缓存广告位 %d 缓存大小 %d", slot.getSlotId(), biddingRewardVideoCache.get(slot.getSlotId()).size());
                                    } catch (Exception e) {
                                        BLogger.e("UAD_BIDDING_LOG", "bidding激励视频缓存异常: %s", e.getMessage());
                                    }
                                }
                            }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                                @Override
                                public void onError(int code, String message) {
                                    // Bidding failures are only logged; this method never
                                    // schedules a retry.
                                    BLogger.e("UAD_FULL_LOG", "%d缓存bidding全屏视频失败:%s ", slot.getSlotId(), message);
                                }

                                @Override
                                public void onLoad(UnionFullScreenVideoAd ad) {
                                    try {
                                        BLogger.d("UAD_FULL_LOG", "%d缓存bidding全屏视频成功 cpm=%s unitId:%s source:%s", slot.getSlotId(), ad.getCpm(), ad.getAdInfo().getUnitId(), ad.getAdInfo().getSource());
                                        // As above, the list is re-sorted after each add so the
                                        // bidding full-screen ads stay in FullComparatorSort
                                        // order.
                                        if (biddingFullScreenAdsBySlot.containsKey(slot.getSlotId())) {
                                            biddingFullScreenAdsBySlot.get(slot.getSlotId()).add(ad);
                                            Collections.sort(biddingFullScreenAdsBySlot.get(slot.getSlotId()), new FullComparatorSort());
                                        } else {
                                            List<UnionFullScreenVideoAd> newAds = new ArrayList<>();
                                            newAds.add(ad);
                                            biddingFullScreenAdsBySlot.put(slot.getSlotId(), newAds);
                                        }
                                        BLogger.d("UAD_FULL_LOG", "bidding全屏视频缓存广告位%d  缓存大小%d ", slot.getSlotId(), biddingFullScreenAdsBySlot.get(slot.getSlotId()).size());
                                    } catch (Exception e) {
                                        BLogger.e("UAD_FULL_LOG", "%d bidding全屏视频缓存异常:%s ", slot.getSlotId(), e.getMessage());
                                    }
                                }
                            }, true);
                        }
                    }
                }
            }
        }, delay);

    }

}
