/*
 * Preloads banner ads for a slot into two static caches keyed by slot id. biddingAds is filled by
 * parallel requests, one per bidding source. waterfallAds is filled by a chain that loads the
 * first waterfall source and hands the remaining sources to a BannerWaterfallStep. Both paths
 * clone the caller's slot, set the unit id and valid time on the clone, and send the request
 * through loadFromSource. The waterfall path calls preloadWaterfall again from its listener after
 * each load or error, so it keeps refilling until the in-progress flag or the retry limit in
 * AdCacheManager stops it.
 */
package com.lannevel.union.sdk.preload;

import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.cache.AdCacheCleaner;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.WaterfallOffsets;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.waterfall.BannerWaterfallStep;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends SourceChooser so that buildAdTypeInfo can be called without qualification.
 */
public class BannerPreloader extends SourceChooser {

    /**
     * Waterfall results per slot id; preloadWaterfall creates the empty list before any load, so
     * onLoad can append to it directly.
     */
    public static Map<Long, List<UnionBannerAd>> waterfallAds = new ConcurrentHashMap<>();
    /**
     * Bidding results per slot id; the first successful load stores the listener's own list as the
     * entry, and later loads append to that list.
     */
    public static Map<Long, List<UnionBannerAd>> biddingAds = new ConcurrentHashMap<>();

    /**
     * 预拉取bidding
     */
    public static void preloadBidding(final UnionAdSlot adSlot) {
        BLogger.d("UAD_BANNER_LOG", "执行banner的bidding预加载");
        if (adSlot == null) {
            return;
        }
        // Raw list of bidding source entries; a null or empty list returns before the cache is
        // touched.
        final List bsoList = AdTool.getAdTool().getAdxManager().getBsoList(adSlot.getSlotId());

        if (bsoList == null || bsoList.size() <= 0) {
            return;
        }
        BLogger.d("UAD_BANNER_LOG", "发起banner bidding请求,bidding个数=%d", bsoList.size());
        if (bsoList != null && bsoList.size() > 0) {
            // Cleanup runs once per call, before any request is submitted, so the new results are
            // added after it.
            AdCacheCleaner.removeUnmarkedBannerAds(adSlot.getSlotId());
            for (int i=0;i < bsoList.size();i++) {
                // The loop index is copied into a final local because the anonymous Runnable can
                // only capture effectively final values.
                final int index = i;
                ExecutorServiceFactory.getThreadPool(7).submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //第三方竞价广告
                            final UnionAdSlot slot = adSlot.clone();
                            BLogger.d("UAD_BANNER_LOG", "发起第三方bidding banner竞价请求:unitId=%s", ((AdSetting.Data.As.Wf.Bso) bsoList.get(index)).getSi());
                            UnionBannerAd.UnionBannerAdListener bannerListener = new UnionBannerAd.UnionBannerAdListener() {

                                @Override
                                public void onError(int code, String error) {
                                    BLogger.e("UAD_BANNER_LOG", "缓存banner bidding广告失败%d  : %s", code, error);
                                }

                                @Override
                                public void onLoad(List<UnionBannerAd> ads) {
                                    try {
                                        // Merging and then sorting the whole list keeps the cached
                                        // entry in ComparatorSort order after every result.
                                        if (biddingAds.get(slot.getSlotId()) != null) {
                                            biddingAds.get(slot.getSlotId()).addAll(ads);
                                        } else {
                                            biddingAds.put(slot.getSlotId(), ads);
                                        }
                                        Collections.sort(biddingAds.get(slot.getSlotId()), new ComparatorSort());
                                        BLogger.d("UAD_BANNER_LOG", "banner bidding缓存成功 size = %d", biddingAds.get(slot.getSlotId()).size());
                                    } catch (Exception e) {

                                    }
                                }

                            };
                            // This path marks the slot with "2", while the waterfall path uses
                            // "1".
                            slot.setWf_switch("2");
                            String source = ((AdSetting.Data.As.Wf.Bso) bsoList.get(index)).getId();
                            String unitId = ((AdSetting.Data.As.Wf.Bso) bsoList.get(index)).getSi();
                            slot.setValid_time(((AdSetting.Data.As.Wf.Bso) bsoList.get(index)).getVt());
                            slot.setUnitId(unitId);
                            slot.setStartFetchTime(System.currentTimeMillis());
                            // A null backup callback means a failed bidding request ends at
                            // onError and no other source is tried for it.
                            loadFromSource(slot, source, bannerListener, null, true);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }
    }

    /**
     * Sources are matched case-insensitively; any other source is reported but no loader runs, so
     * no listener callback comes from here.
     */
    private static void loadFromSource(final UnionAdSlot slot, String source, UnionBannerAd.UnionBannerAdListener bannerListener, RewardBackupCallback rewardBackupCallback, boolean isRealTime) {
        BLogger.d("UAD_BANNER_LOG", "banner choose source=%s", source);
        // The slot is reported before the source is checked, so even an unmatched source is
        // reported.
        AdEventReporter.reportAdSlot(slot, source);
        if ("tt".equalsIgnoreCase(source)) {
            //穿山甲
            ToutiaoAdLoader.loadBannerAd(slot, bannerListener, rewardBackupCallback, "", isRealTime);
        } else if ("gdt".equalsIgnoreCase(source)) {
            //广点通
            GdtAdHelper.loadBannerAd(slot, bannerListener, rewardBackupCallback, "", isRealTime);
        }
    }

    /**
     * 瀑布流预加载
     */
    public static void preloadWaterfall(final UnionAdSlot adSlot) {
        // Work is submitted to a pool obtained by slot id, so retries re-enter through the same
        // pool.
        ExecutorServiceFactory.getThreadPool(adSlot.getSlotId(),1).submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same clone is passed to the recursive preloadWaterfall call and to the
                    // waterfall step, so every later tier reuses and mutates it.
                    final UnionAdSlot slot = adSlot.clone();
                    final long slotId = slot.getSlotId();
                    List<AdSetting.Data.As.Wf.So> adxSourceList = AdTool.getAdTool().getAdxManager().getWfSoList(slotId);
                    // A waterfall request is only made when the list is non-empty and its first
                    // entry has a non-empty unit id.
                    boolean isWfReq = adxSourceList != null
                             && adxSourceList.size() != 0
                            && !TextUtils.isEmpty(adxSourceList.get(0).getSi());
                    // The count is read before any update and is used only for the log line.
                    int count = 0;
                    if (AdCacheManager.retryCounts.containsKey(slot.getSlotId())) {
                        count = AdCacheManager.retryCounts.get(slot.getSlotId());
                    }
                    String des = "执行banner瀑布流的预加载 isWfReq=" + isWfReq;
                    // On the very first call there is no entry, so count is 0 and the log says
                    // retry 1; on the next pass the stored -1 gives the plain message.
                    BLogger.d("UAD_BANNER_LOG", count >= 0 ? "重试第" + (count + 1) + "次 " + des : des);
                    // Returning here leaves every retry map and cache unchanged when the slot has
                    // no waterfall config.
                    if (!isWfReq) {
                        return;
                    }
                    Vector<AdSetting.Data.As.Wf.So> wfList = WaterfallOffsets.filterBannerWfList(adxSourceList, slotId);
                    AdCacheManager.slotRetryCount.put(slotId, 0);
                    // The list is created here because onLoad appends to it without a null check.
                    if (!waterfallAds.containsKey(slotId)) {
                        waterfallAds.put(slotId, new ArrayList<UnionBannerAd>());
                    }
                    int retryCount = AdTool.getAdTool().getAdxManager().getRetryCount(slotId);

                    // 判断该广告位是否重复请求
                    if ((AdCacheManager.retryInProgress.containsKey(slotId) && AdCacheManager.retryInProgress.get(slotId) != null
                            && AdCacheManager.retryInProgress.get(slotId))) {
                        BLogger.d("UAD_BANNER_LOG", "%d请求正在执行，return", slotId);
                        return;
                    }

                    // With a limit of 2, the stored count goes through -1, 0, 1 and 2 on
                    // successive passes; the fifth pass sees 2 >= 2 and stops, after four loads.
                    if ((AdCacheManager.retryCounts.containsKey(slotId) && AdCacheManager.retryCounts.get(slotId) != null && AdCacheManager.retryCounts.get(slotId) >= retryCount)) {
                        BLogger.d("UAD_BANNER_LOG", "%d 场景重试请求次数超过%d, return", slotId, retryCount);
                        return;
                    }
                    // 标记请求正在执行
                    AdCacheManager.retryInProgress.put(slotId, true);
                    // 重试次数+1
                    if (!AdCacheManager.retryCounts.containsKey(slotId)) {
                        AdCacheManager.retryCounts.put(slotId, -1); // 默认重试次数为-1
                    } else {
                        AdCacheManager.retryCounts.put(slotId, AdCacheManager.retryCounts.get(slotId) + 1);
                    }
                    UnionBannerAd.UnionBannerAdListener bannerAdListener = new UnionBannerAd.UnionBannerAdListener() {

                        @Override
                        public void onError(int code, String error) {
                            // The flag is cleared before re-entering, otherwise the guard would
                            // reject the retry pass.
                            AdCacheManager.retryInProgress.put(slotId, false);
                            BLogger.e("UAD_BANNER_LOG", "缓存banner广告失败%d  : %s", code, error);
                            // Each error schedules another pass, bounded only by the retry limit.
                            preloadWaterfall(slot);
                        }

                        @Override
                        public void onLoad(List<UnionBannerAd> ads) {
                            try {
                                AdCacheManager.retryInProgress.put(slotId, false);
                                // A null result stops the chain: the flag is already cleared, but
                                // preloadWaterfall is not called again.
                                if (ads == null || ads.get(0) == null) {
                                    return;
                                }
                                waterfallAds.get(slotId).addAll(ads);
                                Collections.sort(waterfallAds.get(slotId), new ComparatorSort());
                                BLogger.d("UAD_BANNER_LOG", "缓存banner瀑布流广告成功 size = %d", waterfallAds.get(slotId).size());
                                // Success also re-enters, so the cache keeps filling until the
                                // retry limit is reached.
                                preloadWaterfall(slot);
                            } catch (Exception e) {

                            }
                        }
                    };
                    // The step keeps a reference to the same Vector, so the remove(0) below also
                    // shrinks the step's pending list.
                    BannerWaterfallStep rewardWaterfallStep = new BannerWaterfallStep(slot, wfList, bannerAdListener, true);
                    //加载云控第一个广告源
                    AdTypeInfo pdtInfo = buildAdTypeInfo(wfList);
                    // buildAdTypeInfo returns null for an empty filtered list; the flag is cleared
                    // so a later call is not blocked.
                    if (pdtInfo == null) {
                        AdCacheManager.retryInProgress.put(slotId, false);
                        return;
                    }
                    // Drops the tier that is being loaded now, leaving only the fallback tiers for
                    // the step.
                    wfList.remove(0);
                    slot.setWf_switch("1");
                    String source = pdtInfo.getSource();
                    String unitId = pdtInfo.getUnitId();
                    slot.setCpm(pdtInfo.getCpm());
                    slot.setWf_sort(pdtInfo.getWf_sort() + "");
                    slot.setValid_time(pdtInfo.getValid_time());
                    slot.setUnitId(unitId);
                    // The step is passed as the backup callback, so a failed load can move on to
                    // the next tier.
                    loadFromSource(slot, source, bannerAdListener, rewardWaterfallStep, true);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                } catch (Exception e) {

                }
            }
        });
    }
}
