package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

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
 * Holds the ad caches and the retry state in static maps keyed by slot id, so every instance
 * shares them. The per-slot lists inside are plain ArrayLists that are re-sorted after each
 * insert.
 */
public class AdCacheStore implements UnionAdManager {
    public static boolean preloadEnabled;
    public static boolean biddingPreloadEnabled;
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionFeedAd>> biddingFeedAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionInteractionAd>> interactionAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionRewardVideoAd>> rewardVideoAdCache = new ConcurrentHashMap<>();

    // ===== Bidding reward ad cache =====
    public static Map<Long, List<UnionRewardVideoAd>> biddingRewardVideoAdsBySlot = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionFullScreenVideoAd>> biddingFullScreenAdsBySlot = new ConcurrentHashMap<>();

    // ===== Four-bidding retry =====
    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();
    /**
     * Per slot, how many four-bidding requests have run, counted from -1. It is compared against
     * the slot's configured retry count before each new request.
     */
    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();

    /**
     * Everything posted here runs on the main thread, one runnable at a time, after the given
     * delay.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Clears isRequesting when run; posting it to mainHandler makes the reset happen on the main
     * thread.
     */
    private Runnable resetLoadingTask = new Runnable() {
        @Override
        public void run() {
            isRequesting = false;
        }
    };

    private static final String LOG_TAG = "UAD_BIDDING_NEW_LOG";

    /**
     * Preloads bidding reward ads after delayMillis, sending one single-ad request per Bso entry
     * of each slot. Reward results go to biddingRewardVideoAdsBySlot and full screen results to
     * biddingFullScreenAdsBySlot; failures are only logged. Nothing is posted when neither the
     * argument nor the buffer has slot ids.
     */
    private void preloadBiddingRewardAds(final long delayMillis, List<Long> slotIds, final boolean isRetry) {
        // Falls back to the buffered slot ids when none are given
        if (slotIds == null || slotIds.size() == 0) {
            slotIds = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
        }
        if (slotIds == null || slotIds.size() == 0) return;

        // Final copy so the posted runnable can capture whichever list was chosen above.
        final List<Long> filteredSlotIds = slotIds;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The countdown starts once per run, before any slot request is sent.
                BiddingManager.getInstance().startRandomCountdown(countDownCallback);

                for (int i = 0; i < filteredSlotIds.size(); i++) {
                    List<AdSetting.Data.As.Wf.Bso> bsoListNew = AdTool.getAdTool().getAdxManager()
                        .getBsoListNew(filteredSlotIds.get(i));
                    // This runs even when the slot has no Bso entries, so the slot's cache is
                    // pruned without a reload.
                    AdCacheCleaner.removeUnmarkedNewBiddingRewardAds(filteredSlotIds.get(i));

                    if (bsoListNew != null && bsoListNew.size() > 0) {
                        for (int j = 0; j < bsoListNew.size(); j++) {
                            // A fresh slot is built per Bso entry and captured by both listeners,
                            // so each result is filed under the slot it was requested for.
                            final UnionAdSlot slot = new UnionAdSlot.Builder()
                                .setSlotId(filteredSlotIds.get(i))
                                .setAdCount(1)
                                .build();

                            if (isRetry) {
                                BLogger.d(LOG_TAG, "发起第三方new bidding竞价重试请求:slot_id=%d",
                                    filteredSlotIds.get(i));
                            } else {
                                BLogger.d(LOG_TAG, "发起第三方new bidding竞价请求:slot_id=%d",
                                    filteredSlotIds.get(i));
                            }
                            if (isRetry) {
                                // Only retries carry this mark; first requests leave it unset.
                                slot.setRty_cn(1);
                            }

                            BiddingManager.getInstance().loadBiddingAd(slot, bsoListNew.get(j),
                                new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        BLogger.e(LOG_TAG, "%d:bidding缓存激励视频失败:%s ",
                                            slot.getSlotId(), errorMsg);
                                    }

                                    @Override
                                    public void onLoad(UnionRewardVideoAd ad) {
                                        // Any exception while caching is logged and swallowed, so
                                        // it never propagates out of onLoad.
                                        try {
                                            if (isRetry) {
                                                BLogger.e(LOG_TAG,
                                                    "%s slotId=%d 重试缓存bidding激励视频成功 cpm=%s unitId=%s",
                                                    Thread.currentThread().getName(),
                                                    slot.getSlotId(), ad.getCpm(),
                                                    ad.getAdInfo().getUnitId());
                                            } else {
                                                BLogger.e(LOG_TAG,
                                                    "%s slotId=%d 缓存bidding激励视频成功 cpm=%s unitId=%s",
                                                    Thread.currentThread().getName(),
                                                    slot.getSlotId(), ad.getCpm(),
                                                    ad.getAdInfo().getUnitId());
                                            }

                                            // Marks the cached ad as coming from new bidding.
                                            if (ad.getAdInfo() != null) {
                                                ad.getAdInfo().setNewBidding(true);
                                            }

                                            // The slot's list is re-sorted with ComparatorSort
                                            // after each add. A newly created list holds a single
                                            // ad and is left unsorted.
                                            if (biddingRewardVideoAdsBySlot.containsKey(slot.getSlotId())) {
                                                biddingRewardVideoAdsBySlot.get(slot.getSlotId()).add(ad);
                                                Collections.sort(
                                                    biddingRewardVideoAdsBySlot.get(slot.getSlotId()),
                                                    new ComparatorSort());
                                            } else {
                                                List<UnionRewardVideoAd> newList = new ArrayList<>();
                                                newList.add(ad);
                                                biddingRewardVideoAdsBySlot.put(slot.getSlotId(), newList);
                                            }

                                            // Only a first-round success triggers a high-priority
                                            // request, passing this ad's cpm; retries never do.
                                            if (!isRetry) {
                                                requestHighPriorityAd(slot.getSlotId(), false, ad.getCpm());
                                            }

                                            if (isRetry) {
                                                BLogger.d(LOG_TAG,
                                                    "bidding新队列激励视频缓存广告位%d  缓存大小%d ",
                                                    slot.getSlotId(),
                                                    biddingRewardVideoAdsBySlot.get(slot.getSlotId()).size());
                                            } else {
                                                BLogger.d(LOG_TAG,
                                                    "bidding新队列激励视频缓存广告位%d  缓存大小%d ",
                                                    slot.getSlotId(),
                                                    biddingRewardVideoAdsBySlot.get(slot.getSlotId()).size());
                                            }
                                        } catch (Exception e) {
                                            BLogger.e(LOG_TAG,
                                                "bidding新队列激励视频缓存异常:%s ", e.getMessage());
                                        }
                                    }
                                },
                                new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        BLogger.e(LOG_TAG, "缓存bidding全屏视频失败:%s ", errorMsg);
                                    }

                                    @Override
                                    public void onLoad(UnionFullScreenVideoAd ad) {
                                        try {
                                            BLogger.e(LOG_TAG, "缓存bidding全屏视频成功 cpm=%s",
                                                ad.getCpm());

                                            // Same per-slot insert as the reward path, but into
                                            // the full screen map and sorted with
                                            // FullComparatorSort.
                                            if (biddingFullScreenAdsBySlot.containsKey(slot.getSlotId())) {
                                                biddingFullScreenAdsBySlot.get(slot.getSlotId()).add(ad);
                                                Collections.sort(
                                                    biddingFullScreenAdsBySlot.get(slot.getSlotId()),
                                                    new FullComparatorSort());
                                            } else {
                                                List<UnionFullScreenVideoAd> newList = new ArrayList<>();
                                                newList.add(ad);
                                                biddingFullScreenAdsBySlot.put(slot.getSlotId(), newList);
                                            }

                                            BLogger.d(LOG_TAG,
                                                "bidding全屏视频缓存广告位%d  缓存大小%d ",
                                                slot.getSlotId(),
                                                biddingFullScreenAdsBySlot.get(slot.getSlotId()).size());
                                        } catch (Exception e) {
                                            BLogger.e(LOG_TAG,
                                                "bidding全屏视频缓存异常: %s", e.getMessage());
                                        }
                                    }
                                }, true);
                        }
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Runs one four-bidding request for the bidding slot. Every load result, success or error,
     * calls this again, so the chain stops only when the slot has no pid or its counter reaches
     * the retry count. With a retry count of 2, the counter goes -1, 0, 1, 2 over four requests
     * and the fifth call returns.
     */
    private void requestFourBidding() {
        // Posted with zero delay, so a call from a load callback runs later on the main thread
        // instead of nesting inside that callback.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final long slotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
                final UnionAdSlot slot = new UnionAdSlot.Builder()
                    .setSlotId(slotId)
                    .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(slotId))
                    .setAdCount(1)
                    .build();
                final List wfSoList = WaterfallOffsets.getFinalWfSoList(slotId);

                // The raw list is cast to So. Only the first entry's si is checked, and an empty
                // or missing list ends the chain here.
                boolean hasPid = wfSoList != null && wfSoList.size() != 0
                    && !TextUtils.isEmpty(((AdSetting.Data.As.Wf.So) wfSoList.get(0)).getSi());

                if (!hasPid) {
                    return;
                }

                // The retry limit is read per slot on every call.
                final int maxRetry = AdTool.getAdTool().getAdxManager().getRetryCount(slotId);

                // The null check avoids unboxing a null Boolean. A request still marked in
                // progress for this slot makes the call return, so at most one runs per slot.
                if (retryInProgress.containsKey(slotId)
                    && retryInProgress.get(slotId) != null
                    && retryInProgress.get(slotId)) {
                    BLogger.d("UAD_FOUR_RETRY", "%d请求正在执行，return", slotId);
                    return;
                }

                // The limit is checked before the counter moves, so the call that finds the
                // counter equal to the limit is the first one refused.
                if (retryCounts.containsKey(slotId)
                    && retryCounts.get(slotId) != null
                    && retryCounts.get(slotId) >= maxRetry) {
                    BLogger.d("UAD_FOUR_RETRY",
                        "%d 场景重试请求次数超过%d, return", slotId, maxRetry);
                    return;
                }

                // Set before the load starts. Each callback clears it before calling
                // requestFourBidding; otherwise that call would return at the in-progress check.
                retryInProgress.put(slotId, true);

                // The first request starts the counter at -1
                if (!retryCounts.containsKey(slotId)) {
                    // Starting at -1 makes the first request log -1 and the first retry log 0.
                    retryCounts.put(slotId, -1);
                } else {
                    retryCounts.put(slotId, retryCounts.get(slotId) + 1);
                }

                BLogger.d("UAD_FOUR", "%d进行04竞价请求 重试次数=%d",
                    slotId, retryCounts.get(slotId));

                // Both flags are set on the slot before it is handed to the loader.
                slot.setBiddingSlot(true);
                slot.setBidding(true);

                CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> wfList =
                    WaterfallOffsets.filterBiddingWfList(wfSoList);
                BLogger.d("UAD_FOUR", "竞价 slotId=%d wfList.size= %d",
                    slot.getSlotId(), wfList.size());
                // Reward results are cached by the loader itself; only full screen results are
                // added to a map in this class.
                fetchWfRewardVideos(wfList, slot,
                    new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            // Cleared before re-requesting, so the next call is not refused as in
                            // progress.
                            retryInProgress.put(slotId, false);
                            BLogger.e("UAD_RETRY_LOG",
                                "第%d次04竞价 缓存激励视频失败:%s ",
                                retryCounts.get(slotId), errorMsg);
                            // The real-slot report is sent for reward errors as well as successes.
                            AdEventReporter.reportRealSlotUnion(slot);
                            requestFourBidding();
                        }

                        @Override
                        public void onLoad(UnionRewardVideoAd ad) {
                            try {
                                retryInProgress.put(slotId, false);
                                AdEventReporter.reportRealSlotUnion(slot);
                                BLogger.e("UAD_RETRY_LOG",
                                    "%s 竞价 slotId=%d 缓存激励视频成功 cpm=%s wfSort=%s unitId=%s",
                                    Thread.currentThread().getName(),
                                    slot.getSlotId(), ad.getCpm(),
                                    ad.getWfSort(), ad.getAdInfo().getUnitId());
                                BLogger.d("UAD_RETRY_LOG",
                                    "第%d次04竞价 瀑布流激励视频缓存广告位%d  缓存大小 %d",
                                    retryCounts.get(slotId), slot.getSlotId(),
                                    rewardVideoAdCache.get(slot.getSlotId()).size());
                                // A success also re-requests, so the chain continues until the
                                // retry limit is reached.
                                requestFourBidding();
                            } catch (Exception e) {
                                BLogger.e("UAD_RETRY_LOG",
                                    "第%d次04竞价 激励视频缓存异常:%s ",
                                    retryCounts.get(slotId), e.getMessage());
                            }
                        }
                    },
                    new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            retryInProgress.put(slotId, false);
                            BLogger.e("UAD_FOUR", "竞价 缓存全屏视频失败:%s ", errorMsg);
                            requestFourBidding();
                        }

                        @Override
                        public void onLoad(UnionFullScreenVideoAd ad) {
                            try {
                                BLogger.e("UAD_FOUR", "竞价 缓存全屏视频成功 cpm=%s",
                                    ad.getCpm());

                                if (fullScreenVideoAdCache.containsKey(slot.getSlotId())) {
                                    fullScreenVideoAdCache.get(slot.getSlotId()).add(ad);
                                    Collections.sort(
                                        fullScreenVideoAdCache.get(slot.getSlotId()),
                                        new FullComparatorSort());
                                } else {
                                    List<UnionFullScreenVideoAd> newList = new ArrayList<>();
                                    newList.add(ad);
                                    fullScreenVideoAdCache.put(slot.getSlotId(), newList);
                                }

                                BLogger.d("UAD_FOUR", "竞价 瀑布流全屏视频缓存广告位%d  缓存大小 %d",
                                    slot.getSlotId(),
                                    fullScreenVideoAdCache.get(slot.getSlotId()).size());
                                BLogger.d("UAD_FOUR", "竞价 wfSoList.size=%d ", wfSoList.size());
                                // Cleared only after the ad is cached and logged, just before the
                                // next request.
                                retryInProgress.put(slotId, false);

                                requestFourBidding();
                            } catch (Exception e) {
                                BLogger.e("UAD_FOUR", "竞价 全屏视频缓存异常:%s ",
                                    e.getMessage());
                            }
                        }
                    }, true);
            }
        }, 0L);
    }
}
