package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.preload.BannerPreloader;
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
 * 联盟流广告缓存
 */
public class AdCacheStore implements UnionAdManager {
    public static boolean adLoadingEnabled = false;

    public static boolean bidPreloadEnabled;


    // 信息流广告
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();
    // 信息流广告
    public static Map<Long, List<UnionFeedAd>> feedAdBuffer = new ConcurrentHashMap<>();
    // 激励视频广告
    public static Map<Long, List<UnionRewardVideoAd>> rewardVideoAdCache = new ConcurrentHashMap<>();
    // 全屏视频广告
    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoAdCache = new ConcurrentHashMap<>();
    // 激励视频广告：用于高价请求缓存
    public static Map<Long, List<UnionRewardVideoAd>> highRewardVideoCache = new ConcurrentHashMap<>();
    // 全屏视频广告：用于高价请求缓存
    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoSlotCache = new ConcurrentHashMap<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // 是否已发起高价请求
    private boolean highPriorityInFlight = false;

    // 清除请求锁定标记
    private Runnable unlockRunnable = new Runnable() {
        @Override
        public void run() {
            AdCacheStore.this.requestLocked = false;
        }
    };

    // 广告位ID ： 是否在重试中
    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();

    // 广告位ID ： 重试次数
    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();


    /**
     * Asks for a high-price rewarded video from the top of the waterfall for the slot returned by
     * getHighestSlotId(), not for slotId. Nothing happens when updateHighValueUserFlag(cpm)
     * returns false. A first call sets highPriorityInFlight, and later non-retry calls are refused
     * while it is set. A retry ignores the flag.
     */
    private void requestHighPriorityAd(long slotId, final boolean isRetry, final String cpm) {
        if (!AdCacheHelper.updateHighValueUserFlag(cpm)) {
            return;
        }
        if (isRetry) {
            BLogger.e("UAD_FIVE", "%d 是否进行高价重试请求 -->%b", slotId, !highPriorityInFlight || isRetry);
        } else {
            BLogger.e("UAD_FIVE", "%d 是否进行高价请求 -->%b", slotId, !highPriorityInFlight || isRetry);
        }
        // Retries pass this guard on purpose. A first request schedules at most one retry: from
        // onError with cpm "0", or from onLoad with the loaded ad's cpm. A retry never schedules
        // another.
        if (highPriorityInFlight && !isRetry) {
            return;
        }
        highPriorityInFlight = true;

        final long highestSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
        final UnionAdSlot slot = new UnionAdSlot
                .Builder()
                .setSlotId(highestSlotId)
                .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(highestSlotId))
                .setAdCount(1)
                .build();
        slot.setHighSlot(true);
        slot.setHigh(true);
        // The delay is 0, but posting still moves the request onto the main looper and runs it
        // after the current message. Callers on other threads get the same ordering.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<AdSetting.Data.As.Wf.So> wfSoList = WaterfallOffsets.getFinalWfSoList(slot.getSlotId());
                // The waterfall is used only when the list is non-null and non-empty and its first
                // entry has a non-empty si. Otherwise the posted task does nothing.
                boolean isWfReq = wfSoList == null || wfSoList.size() == 0
                        || TextUtils.isEmpty(wfSoList.get(0).getSi())
                        ? false : true;
                BLogger.d("UAD_FIVE", "高价请求：isWfReq %b", isWfReq);
                if (isWfReq) {
                    int targetOffset = AdCacheHelper.getHighOffset(highestSlotId, wfSoList);
                    BLogger.d("UAD_FIVE", "从顶部到第%d层进行高价请求", targetOffset);
                    // A negative offset means no layer qualifies, so no request is sent.
                    if (targetOffset < 0) { // 层级无效，直接返回
                        return;
                    }
                    //获取从顶部到最低层级
                    targetOffset = targetOffset + 1 > wfSoList.size() ? wfSoList.size() - 1 : targetOffset;
                    CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> wfList = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < targetOffset + 1; i++) {
                        wfList.add(wfSoList.get(i));
                    }
                    BLogger.d("UAD_FIVE", "高价 isRetry=%b slotId=%d wfList.size= %d", isRetry, slot.getSlotId(), wfList.size());
                    fetchWfRewardVideos(wfList, slot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            BLogger.e("UAD_FIVE", "高价 缓存激励视频失败: %s, 是否进行重试%b", message, !isRetry);
                            if (!isRetry) {
                                requestHighPriorityAd(slot.getSlotId(), true, "0");
                            }
                        }

                        @Override
                        public void onLoad(final UnionRewardVideoAd ad) {
                            try {
                                BLogger.e("UAD_FIVE", "%s 高价 slotId=%d 缓存激励视频成功 cpm=%s wfSort=%s unitId=%s",
                                        Thread.currentThread().getName(),
                                        slot.getSlotId(),
                                        ad.getCpm(),
                                        ad.getWfSort(),
                                        ad.getAdInfo().getUnitId());
                                // The first ad creates the slot's list. Later ads are appended and
                                // the list is re-sorted with ComparatorSort, so the order never
                                // depends on arrival.
                                if (highRewardVideoCache.containsKey(slot.getSlotId())) {
                                    highRewardVideoCache.get(slot.getSlotId()).add(ad);
                                    Collections.sort(highRewardVideoCache.get(slot.getSlotId()), new ComparatorSort());
                                } else {
                                    List<UnionRewardVideoAd> rewardVideoList = new ArrayList<>();
                                    rewardVideoList.add(ad);
                                    highRewardVideoCache.put(slot.getSlotId(), rewardVideoList);
                                }
                                BLogger.d("UAD_FIVE", "高价 瀑布流激励视频缓存广告位%d  缓存大小%d ", slot.getSlotId(), highRewardVideoCache.get(slot.getSlotId()).size());
                                BLogger.d("UAD_FIVE", "高价 缓存成功 是否进行重试 %b", !isRetry);
                                if (!isRetry) {
                                    requestHighPriorityAd(slot.getSlotId(), true, ad.getCpm());
                                }
                            } catch (Exception e) {
                                BLogger.e("UAD_FIVE", "高价 isRetry=%b, 激励视频缓存异常:%s ", isRetry, e.getMessage());
                            }
                        }
                    }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            BLogger.e("UAD_FIVE", "高价 缓存全屏视频失败: %s",
                                    message);
                        }

                        @Override
                        public void onLoad(UnionFullScreenVideoAd ad) {
                            try {
                                BLogger.e("UAD_FIVE", "高价 缓存全屏视频成功 cpm=%s",
                                        ad.getCpm());
                                // Full-screen results from a high-price request go to
                                // fullScreenVideoSlotCache, not fullScreenVideoAdCache, and never
                                // trigger a retry.
                                if (fullScreenVideoSlotCache.containsKey(slot.getSlotId())) {
                                    fullScreenVideoSlotCache.get(slot.getSlotId()).add(ad);
                                    Collections.sort(fullScreenVideoSlotCache.get(slot.getSlotId()), new FullComparatorSort());
                                } else {
                                    List<UnionFullScreenVideoAd> fullScreenVideoList = new ArrayList<>();
                                    fullScreenVideoList.add(ad);
                                    fullScreenVideoSlotCache.put(slot.getSlotId(), fullScreenVideoList);
                                }

                                BLogger.d("UAD_FIVE", "高价 瀑布流全屏视频缓存广告位%d , 缓存大小 %d",
                                        slot.getSlotId(),
                                        fullScreenVideoSlotCache.get(slot.getSlotId()).size());
                                BLogger.d("UAD_FIVE", "高价 wfSoList.size=%d ", wfSoList.size());
                            } catch (Exception e) {
                                BLogger.e("UAD_FIVE", "高价 全屏视频缓存异常:%s ", e.getMessage());
                            }
                        }
                    }, true);
                }
            }
        }, 0);
    }


    /**
     * Refills the slot's waterfall cache one ad per round. It calls itself from every callback
     * until a stop condition holds. The failure path passes cpm "-1".
     */
    private void retryLoad(final long slotId, final String cpm) {
        final long retryDuration = AdTool.getAdTool().getAdxManager().getRetryDelayTime(slotId);
        final int retryCount = AdTool.getAdTool().getAdxManager().getRetryCount(slotId);

        BLogger.d("UAD_WF_RETRY_LOG", "retryCount=%d", retryCount);

        // A non-positive delay turns retry off. Only the sign of the delay is checked here,
        // because the request is posted with 0.
        if (retryDuration <= 0) { // 不重试，直接返回
            return;
        }

        boolean isFill = false;
        int cacheSize = AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
        // 缓存列表存在 且 广告位ID存在 且 广告位ID的值不为空 且 广告位ID的值长度等于预缓存 且 cpm不为-1
        if ((rewardVideoAdCache.size() > 0 && rewardVideoAdCache.containsKey(slotId) && rewardVideoAdCache.get(slotId) != null
                && rewardVideoAdCache.get(slotId).size() == cacheSize && !"-1".equals(cpm))
                || (fullScreenVideoAdCache.size() > 0 && fullScreenVideoAdCache.containsKey(slotId) && fullScreenVideoAdCache.get(slotId) != null
                && fullScreenVideoAdCache.get(slotId).size() == cacheSize && !"-1".equals(cpm))) {
            isFill = true;
        }
        // 缓存列表大于0 且 广告位ID存在 且 广告位ID的值不为空 且 广告位ID的值长度==0 且 cpm=-1
        if ((rewardVideoAdCache.size() > 0 && rewardVideoAdCache.containsKey(slotId)
                && rewardVideoAdCache.get(slotId) != null && rewardVideoAdCache.get(slotId).size() == 0 && "-1".equals(cpm))
                || (fullScreenVideoAdCache.size() > 0 && fullScreenVideoAdCache.containsKey(slotId)
                && fullScreenVideoAdCache.get(slotId) != null && fullScreenVideoAdCache.get(slotId).size() == 0 && "-1".equals(cpm))
        ) {
            isFill = true;
        }
        BLogger.d("UAD_WF_RETRY_LOG", "slotId=%d 进行重试 -->%b sort=%s", slotId, isFill || retryCount > 1, cpm);
        // With no fill and a retry count of 1 or less, retry stops. For example, a count of 1 with
        // 2 of 3 ads cached after a success stops here. A count of 3 continues regardless of fill.
        if (!isFill && retryCount <= 1) {
            return;
        }

        final UnionAdSlot slot = new UnionAdSlot
                .Builder()
                .setSlotId(slotId)
                .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(slotId))
                .setAdCount(1)
                .build();

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<AdSetting.Data.As.Wf.So> wfSoList = WaterfallOffsets.getFinalWfSoList(slot.getSlotId());
                boolean isWfReq = wfSoList == null
                        || wfSoList.size() == 0
                        || TextUtils.isEmpty(wfSoList.get(0).getSi())
                        ? false : true;
                if (isWfReq) {
                    // Allows only one retry per slot at a time. The flag stays true until a
                    // callback clears it.
                    if (retryInProgress.containsKey(slotId) && retryInProgress.get(slotId) != null && retryInProgress.get(slotId)) {
                        BLogger.d("UAD_WF_RETRY_LOG", "重试请求正在执行，return");
                        // 如果重试请求已经在执行中，则不再执行新的重试请求
                        return; // 直接返回，避免多次请求
                    }

                    // Caps attempts per slot. With a retry count of 3, attempts 1 to 3 run and the
                    // fourth call returns here.
                    if (retryCounts.containsKey(slotId) && retryCounts.get(slotId) != null && retryCounts.get(slotId) >= retryCount) {
                        BLogger.d("UAD_WF_RETRY_LOG", "%d重试请求次数超过%d, return", slotId, retryCount);
                        // 如果重试请求次数已经超过限制，则不再执行新的重试请求
                        return; // 直接返回，避免多次请求
                    }
                    // 设置重试请求状态为执行中
                    retryInProgress.put(slotId, true);


                    // 如果重试请求次数不存在，则初始化为1
                    if (!retryCounts.containsKey(slotId)) {
                        retryCounts.put(slotId, 1);
                    } else {
                        // 如果重试请求次数存在，则递增
                        retryCounts.put(slotId, retryCounts.get(slotId) + 1);
                    }

                    // Tags the request with the attempt number, 1 on the first retry.
                    slot.setRty_cn(retryCounts.get(slotId));

                    // 执行重试请求
                    CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> wfList = WaterfallOffsets.filterRetryWfList(slot.getSlotId(), wfSoList);
                    BLogger.d("UAD_WF_RETRY_LOG", "重试 slotId=%d 重试次数=%d wfList.size= %d", slot.getSlotId(), retryCounts.get(slotId), wfList.size());
                    fetchWfRewardVideos(wfList, slot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // 重试请求结束
                            retryInProgress.put(slotId, false);
                            BLogger.e("UAD_WF_RETRY_LOG", "slotId=%d 第%d次重试 缓存激励视频失败: %s", slotId, retryCounts.get(slotId), message);
                            AdEventReporter.reportRealSlotUnion(slot);
                            retryLoad(slot.getSlotId(), "-1");
                        }

                        @Override
                        public void onLoad(UnionRewardVideoAd ad) {
                            try {
                                // 重试请求结束
                                retryInProgress.put(slotId, false);
                                AdEventReporter.reportRealSlotUnion(slot);
                                BLogger.e("UAD_RETRY_LOG", "%s 重试 slotId=%d 缓存激励视频成功 cpm=%s wfSort=%s unitId=%s",
                                        Thread.currentThread().getName(),
                                        slot.getSlotId(),
                                        ad.getCpm(),
                                        ad.getWfSort(),
                                        ad.getAdInfo().getUnitId());

                                BLogger.d("UAD_WF_RETRY_LOG", "第%d次重试成功 瀑布流激励视频缓存广告位%d  缓存大小 %d", retryCounts.get(slotId), slot.getSlotId(), rewardVideoAdCache.get(slot.getSlotId()).size());
                                // The loaded ad's wfSort becomes the cpm for the next round. A
                                // value of "-1" here is treated like a failure by the fill check.
                                retryLoad(slot.getSlotId(), ad.getWfSort());
                            } catch (Exception e) {
                                BLogger.e("UAD_WF_RETRY_LOG", "第%d次重试 激励视频缓存异常:%s ", retryCounts.get(slotId), e.getMessage());
                            }
                        }
                    }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // 重试请求结束
                            retryInProgress.put(slotId, false);
                            BLogger.e("UAD_WF_RETRY_LOG", "slotId=%d 第%d次重试 缓存全屏视频失败:%s ", slotId, retryCounts.get(slotId), message);
                            AdEventReporter.reportRealSlotUnion(slot);
                            retryLoad(slot.getSlotId(), "-1");
                        }

                        @Override
                        public void onLoad(UnionFullScreenVideoAd ad) {
                            try {
                                // 重试请求结束
                                retryInProgress.put(slotId, false);
                                AdEventReporter.reportRealSlotUnion(slot);
                                BLogger.e("UAD_WF_RETRY_LOG", "第%d次重试 缓存全屏视频成功 cpm=%s", retryCounts.get(slotId), ad.getCpm());
                                // Full-screen retry results are stored in fullScreenVideoAdCache
                                // and sorted with FullComparatorSort before the next round.
                                if (fullScreenVideoAdCache.containsKey(slot.getSlotId())) {
                                    fullScreenVideoAdCache.get(slot.getSlotId()).add(ad);
                                    Collections.sort(fullScreenVideoAdCache.get(slot.getSlotId()), new FullComparatorSort());
                                } else {
                                    List<UnionFullScreenVideoAd> fullScreenVideoList = new ArrayList<>();
                                    fullScreenVideoList.add(ad);
                                    fullScreenVideoAdCache.put(slot.getSlotId(), fullScreenVideoList);
                                }

                                BLogger.d("UAD_WF_RETRY_LOG", "第%d次重试 瀑布流全屏视频缓存广告位%d  缓存大小%d ", retryCounts.get(slotId), slot.getSlotId(), fullScreenVideoAdCache.get(slot.getSlotId()).size());
                                retryLoad(slot.getSlotId(), ad.getWfSort());
                                BLogger.d("UAD_WF_RETRY_LOG", "第%d次重试 wfSoList.size=%d ", retryCounts.get(slotId), wfSoList.size());
                            } catch (Exception e) {
                                BLogger.e("UAD_WF_RETRY_LOG", "第%d次重试 全屏视频缓存异常:%s ", retryCounts.get(slotId), e.getMessage());
                            }
                        }
                    }, true);
                }
            }
        }, 0);
    }


    @Override
    public UnionBannerAd loadBannerAd(final UnionAdSlot slot) {
        // A null slot yields null and no refill.
        if (slot == null) {
            BLogger.e("UAD_LOG", "banner广告请求配置为空 ");
            return null;
        }
        UnionBannerAd bannerAd = null;
        // Creates an empty list first, so the block below always finds a list for the slot.
        if (!BannerPreloader.waterfallAds.containsKey(slot.getSlotId())) {
            BannerPreloader.waterfallAds.put(slot.getSlotId(), new ArrayList<UnionBannerAd>());
        }
        if (BannerPreloader.waterfallAds.containsKey(slot.getSlotId())) {
            final List<UnionBannerAd> cachedList = BannerPreloader.waterfallAds.get(slot.getSlotId());

            if (cachedList != null && cachedList.size() > 0) {
                // 从列表头部取出一个广告
                bannerAd = cachedList.remove(0);
                BLogger.d("UAD_LOG", "广告位%d  缓存剩余%d", slot.getSlotId(), cachedList.size());
            }

            // Refills when fewer than 2 ads remain after taking one. For example, 2 cached ads
            // leave 1, which starts a fetch, while 3 leave 2, which does not.
            if (cachedList.size() < 2) {
                fetchNonWfBannerAd(slot, new UnionBannerAd.UnionBannerAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.e("UAD_LOG", "缓存banner广告失败%d  : %s", code, message);
                    }

                    @Override
                    public void onLoad(List<UnionBannerAd> bannerAdList) {
                        if (cachedList != null) {
                            // Appends to the same list object held in waterfallAds, so ads fetched
                            // now are served by later calls, not this one.
                            cachedList.addAll(bannerAdList);
                            BLogger.e("UAD_LOG", "缓存banner广告成功 size =%d ", cachedList.size());
                        }
                    }
                });
            }
        }
        return bannerAd;
    }


}
