package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.waterfall.DrawBackupChain;
import com.lannevel.union.sdk.waterfall.InteractionBackupChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdCacheStore implements UnionAdManager {

    public static boolean adLoadingEnabled;
    public static boolean bidPreloadEnabled;
    /**
     * These caches are static and keyed by slotId, so every instance shares them.
     */
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionFeedAd>> feedAdBuffer = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionInteractionAd>> interactionAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionInteractionAd>> biddingInteractionAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionDrawVideoAd>> drawVideoAdCache = new ConcurrentHashMap<>();

    /**
     * A true value means a retry request for that slot is still running.
     */
    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();//slotId对应是否正在重试的标识key为slotId

    /**
     * Counts retries per slot. It is compared against the server retry limit and sent with each
     * retry slot.
     */
    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();//slotId对应重试次数
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private UnionAdSlot adSlot;

    @Override
    public void preloadInteractionAdWf(final UnionAdSlot slot) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "插屏瀑布流缓存slot为空");
            return;
        }
        adSlot = slot;
        resetSlotFlag(slot.getSlotId());
        final List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager()
                .getWfSoList(slot.getSlotId());
        boolean waterfallAvaiable = false;
        // The waterfall is used only when it has a first entry with a non-empty si. Otherwise
        // nothing is preloaded, including bidding.
        if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
            waterfallAvaiable = true;
        }
        if (!waterfallAvaiable) {
            return;
        }
        // Bidding preload starts alongside the waterfall and fills its own cache.
        preloadBiddingAd(slot);
        BLogger.d("UAD_LOG", "开始预加载插屏瀑布流");

        // The waterfall is built on the main thread, and the loading itself runs on a pool of six
        // threads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //获取截过的wfList
                int wfOffset = WaterfallOffsets.getWfEndSort(slot.getSlotId());
                BLogger.d("UAD_LOG", "插屏wfOffset= %d", wfOffset);
                final List<AdSetting.Data.As.Wf.So> wfList = new ArrayList<>();
                if (wfOffset >= 0) {
                    // Keeps the first wfOffset + 1 entries, capped at the list size. For example,
                    // wfOffset 2 with five entries keeps indexes 0 to 2, and wfOffset 2 with two
                    // entries keeps indexes 0 and 1.
                    for (int i = 0; i < wfOffset + 1; i++) {
                        if (wfOffset + 1 <= wfSoList.size()) {
                            wfList.add(wfSoList.get(i));
                        } else if (i < wfSoList.size()) {
                            wfList.add(wfSoList.get(i));
                        }
                    }
                } else {
                    // A negative offset means no cut, so the whole waterfall is copied.
                    for (int i = 0; i < wfSoList.size(); i++) {
                        wfList.add(wfSoList.get(i));
                    }
                }
                BLogger.d("UAD_LOG", "插屏wfList.size=%d", wfList.size());

                // Creates the slot's list up front so onLoad can append to it.
                if (!interactionAdCache.containsKey(slot.getSlotId())) {
                    interactionAdCache.put(slot.getSlotId(), new ArrayList<UnionInteractionAd>());
                }
                final UnionInteractionAd.UnionInteractionAdListener componetListener = new UnionInteractionAd
                        .UnionInteractionAdListener() {
                    @Override
                    public void onError(int code, String msg) {
                        BLogger.e("UAD_LOG", "缓存插屏广告失败%d  : %s", code, msg);
                        // A failed preload still triggers a retry, with "-1" marking the failure.
                        retryInteractionAd(slot.getSlotId(), "-1");
                    }

                    @Override
                    public void onLoad(List<UnionInteractionAd> unionInteractionAdList) {
                        //缓存
                        if (unionInteractionAdList == null || unionInteractionAdList.get(0) == null) {
                            return;
                        }
                        // Ads are appended only to the list created above. If that entry is gone,
                        // the result is dropped.
                        if (interactionAdCache.get(slot.getSlotId()) != null) {
                            for (int i = 0; i < unionInteractionAdList.size(); i++) {
                                interactionAdCache.get(slot.getSlotId()).add(unionInteractionAdList.get(i));
                            }
                        } else {
                            return;
                        }
                        // The list is kept ordered by ComparatorSort, so index 0 is the ad
                        // reported as the current cpm and used as the retry threshold.
                        Collections.sort(interactionAdCache.get(slot.getSlotId()), new ComparatorSort());
                        BLogger.d("UAD_LOG", "缓存瀑布流插屏广告成功 size = %d", interactionAdCache.get(slot
                                .getSlotId()).size());
                        BLogger.d("UAD_LOG", "缓存瀑布流插屏广告成功 当前cpm = %s", interactionAdCache.get
                                (slot.getSlotId()).get(0).getCpm());
                        // After each successful load, the retry logic decides whether to fetch
                        // more, starting from this ad's layer.
                        retryInteractionAd(slot.getSlotId(), unionInteractionAdList.get(0).getWfSort());
                    }
                };
                ExecutorServiceFactory.getThreadPool(6).submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Setters below go to a clone, not to the slot the caller passed in.
                            final UnionAdSlot tempUnionAdSlot = slot.clone();
                            AdTypeInfo info = buildAdTypeInfo(wfList);
                            if (info == null) {
                                return;
                            }
                            // The first layer is loaded directly below, so the backup chain gets
                            // only the remaining layers.
                            wfList.remove(0);
                            tempUnionAdSlot.setWf_switch("1");
                            final String unitId = info.getSource();
                            final String si = info.getUnitId();
                            tempUnionAdSlot.setCpm(info.getCpm());
                            tempUnionAdSlot.setWf_sort("" + info.getWf_sort());
                            tempUnionAdSlot.setValid_time(info.getValid_time());
                            tempUnionAdSlot.setUnitId(si);
                            tempUnionAdSlot.setSlotType(info.getSt());
                            AdEventReporter.reportAdSlot(tempUnionAdSlot, unitId);
                            //创建组件级瀑布流
                            InteractionBackupChain backupChain = new InteractionBackupChain
                                    (tempUnionAdSlot, wfList, componetListener, true);
                            loadInteractionAdBySource(tempUnionAdSlot, unitId, componetListener, backupChain, true);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
    }

    private void retryInteractionAd(final long slotId, String currentSort) {
        //根据广告位配置判断是否进行重试
        int serverRetrycount = AdTool.getAdTool().getAdxManager().getRetryCount(slotId);
        int cachedCount = AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
        BLogger.d("UAD_CP_LOG", "插屏重试 重试次数服务器下发：%d 缓存次数:%d", serverRetrycount, cachedCount);
        boolean hasFilledCache = false;
        // The cache counts as filled only with at least two ads for this slot and a call that did
        // not come from a failure. A "-1" sort always forces a retry check.
        if (interactionAdCache.size() > 0 && interactionAdCache.containsKey(slotId)
                && interactionAdCache.get(slotId) != null
                && interactionAdCache.get(slotId).size() >= 2
                && !"-1".equals(currentSort)) {
            hasFilledCache = true;
        }
        BLogger.d("UAD_CP_LOG", "插屏重试 进行重试:%b", (!hasFilledCache || serverRetrycount > 1));
        // With a filled cache, a retry happens only when the server allows more than one retry.
        if (hasFilledCache && serverRetrycount <= 1) {
            return;
        }
        // Retries use a fresh slot asking for one ad at 300x234, so the caller's slot settings do
        // not carry over.
        final UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(slotId).setExpressViewSize(300, 234).setAdCount(1)
                .build();
        BLogger.d("UAD_LOG", "插屏从顶部到第%s层重试", currentSort);
        //创建广告请求回调监听器
        final UnionInteractionAd.UnionInteractionAdListener componetListener = new UnionInteractionAd
                .UnionInteractionAdListener() {
            @Override
            public void onError(int code, String msg) {
                retryInProgress.put(slot.getSlotId(), false);
                BLogger.e("UAD_CP_LOG", "第%d次重试缓存插屏广告失败%d : %s", retryCounts.get(slot.getSlotId()), code, msg);
                //slot上报
                AdEventReporter.reportRealSlotUnion(slot);
                // A failed retry passes "-1" so the next call does not treat the cache as filled.
                retryInteractionAd(slot.getSlotId(), "-1");
            }

            @Override
            public void onLoad(List<UnionInteractionAd> list) {
                retryInProgress.put(slotId, false);
                //slot上报
                AdEventReporter.reportRealSlotUnion(slot);
                if (list == null) {
                    return;
                }
                if (interactionAdCache.get(slot.getSlotId()) != null) {
                    for (int i = 0; i < list.size(); i++) {
                        interactionAdCache.get(slot.getSlotId()).add(list.get(i));
                    }
                    Collections.sort(interactionAdCache.get(slot.getSlotId()), new ComparatorSort());
                } else {
                    // With no list for this slot yet, the loaded list itself becomes the cache
                    // entry.
                    interactionAdCache.put(slotId, list);
                }
                // Each success starts the next retry from the first loaded ad's wfSort. The chain
                // ends at the in-progress guard, the count limit or a filled cache.
                retryInteractionAd(slot.getSlotId(), list.get(0).getWfSort());
            }
        };
        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager().getWfSoList(slot.getSlotId());
        final List<AdSetting.Data.As.Wf.So> wfList = new ArrayList<>();
        boolean waterfallAvailable = false;
        if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
            waterfallAvailable = true;
        }
        if (waterfallAvailable) {
            // Only one retry runs per slot at a time. Both callbacks clear this flag before
            // retrying again; otherwise every later retry for the slot would return here.
            if (retryInProgress.containsKey(slotId) && retryInProgress.get(slotId) != null && retryInProgress.get(slotId
            )) {
                BLogger.d("UAD_CP_LOG", "插屏重试 重试请求正在执行，return");
                return;
            }
            // Retries stop once the count reaches the server limit. The first retry stores 1, so a
            // limit of 3 allows three retries.
            if (retryCounts.containsKey(slotId) && retryCounts.get(slotId) != null && retryCounts.get(slotId) >=
                    serverRetrycount) {
                BLogger.d("UAD_CP_LOG", "插屏重试 重试请求次数超过%d，return", serverRetrycount);
                return;
            }
            retryInProgress.put(slotId, true);
            if (!retryCounts.containsKey(slotId)) {
                retryCounts.put(slotId, 1);
            } else {
                retryCounts.put(slotId, retryCounts.get(slotId) + 1);
            }
            slot.setRty_cn(retryCounts.get(slotId));
            //重新拉取
            try {
                // Keeps only layers whose cpm is at least that of the ad at index 0 of the cache.
                // If the cache list is missing or empty, or a cpm does not parse, the exception
                // ends the scan and wfList keeps whatever was added so far.
                for (int i = 0; i < wfSoList.size(); i++) {
                    if (Double.parseDouble(wfSoList.get(i).getCpm()) >= Double.parseDouble(interactionAdCache.get
                            (slotId).get(0).getCpm())) {
                        wfList.add(wfSoList.get(i));
                    }
                }
            } catch (Exception ignore) {
            }
            // Status 1 retries from the top down to and including the last kept layer. Otherwise
            // that last layer is dropped, so the retry stops one layer above it.
            if (getCacheStatus(slot) == 1) {
                BLogger.d("UAD_CP_LOG", "插屏重试 继续缓存index 从顶部到自身");
            } else {
                BLogger.d("UAD_CP_LOG", "插屏重试 继续缓存index-1 从顶部到自身上一层");
                wfList.remove(wfList.size() - 1);
            }
        }
        final InteractionBackupChain backupChain = new InteractionBackupChain(slot, wfList,
                componetListener, true);
        AdTypeInfo adTypeInfo = buildAdTypeInfo(wfList);
        if (adTypeInfo == null) {
            return;
        }
        //slot上报
        slot.setWf_switch("1");
        String unitId = adTypeInfo.getSource();
        String si = adTypeInfo.getUnitId();
        slot.setCpm(adTypeInfo.getCpm());
        slot.setWf_sort("" + adTypeInfo.getWf_sort());
        slot.setValid_time(adTypeInfo.getValid_time());
        slot.setUnitId(si);
        slot.setSlotType(adTypeInfo.getSt());
        AdEventReporter.reportAdSlot(slot, unitId);
        loadInteractionAdBySource(slot, unitId, componetListener, backupChain, true);

    }

    private void preloadBiddingAd(final UnionAdSlot slot) {
        final List<AdSetting.Data.As.Wf.Bso> bsoList;
        if (slot == null) {
            return;
        }

        bsoList = AdTool.getAdTool().getAdxManager().getBsoList(slot.getSlotId());
        if (bsoList == null || bsoList.size() <= 0) {
            return;
        }
        if (bsoList != null && bsoList.size() > 0) {
            // Unmarked interaction ads are removed before new bidding requests go out.
            AdCacheCleaner.removeUnmarkedInteractionAds(slot.getSlotId());
            for (int i = 0; i < bsoList.size(); i++) {
                final int finalI = i;
                // Each bidding entry is requested as a separate task on the slot's pool of four
                // threads.
                ExecutorServiceFactory.getThreadPool(slot.getSlotId(), 4).submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final UnionAdSlot tempUnionAdSlot = slot.clone();
                            BLogger.d("UAD_LOG", "发起第三方bidding插屏竞价请求:unitId=%s", bsoList.get(finalI)
                                    .getSi());
                            final UnionInteractionAd.UnionInteractionAdListener componetListener = new
                                    UnionInteractionAd.UnionInteractionAdListener() {
                                        @Override
                                        public void onError(int code, String msg) {
                                            BLogger.e("UAD_LOG", "缓存bidding插屏广告失败%d  : %s", code, msg);
                                        }

                                        @Override
                                        public void onLoad(List<UnionInteractionAd> unionInteractionAdList) {
                                            //缓存
                                            if (biddingInteractionAdCache.get(tempUnionAdSlot.getSlotId()) != null) {
                                                biddingInteractionAdCache.get(tempUnionAdSlot.getSlotId()).addAll
                                                        (unionInteractionAdList);
                                            } else {
                                                biddingInteractionAdCache.put(tempUnionAdSlot.getSlotId(),
                                                        unionInteractionAdList);
                                            }
                                            Collections.sort(biddingInteractionAdCache.get(tempUnionAdSlot.getSlotId()),
                                                    new ComparatorSort());
                                            BLogger.d("UAD_LOG", "缓存bidding插屏广告成功 size = %d",
                                                    biddingInteractionAdCache.get(tempUnionAdSlot.getSlotId()).size());
                                        }
                                    };
                            // "2" marks a bidding request and "1" a waterfall request.
                            tempUnionAdSlot.setWf_switch("2");
                            String tempAdType = bsoList.get(finalI).getId();
                            String tempUnitId = bsoList.get(finalI).getSi();
                            tempUnionAdSlot.setValid_time(bsoList.get(finalI).getVt());
                            tempUnionAdSlot.setUnitId(tempUnitId);
                            List<UnionInteractionAd> list = interactionAdCache.get(tempUnionAdSlot.getSlotId());
                            // The bidding request is reported only when the waterfall cache
                            // already holds ads.
                            if (list != null && list.size() > 0) {
                                AdEventReporter.reportAdSlot(tempUnionAdSlot, tempAdType);
                            }
                            loadInteractionAdBySource(tempUnionAdSlot, tempAdType, componetListener, null, true);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }

    @Override
    public void preloadDrawAdWf(final UnionAdSlot slot) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "draw瀑布流缓存slot为空");
            return;
        }
        List<AdSetting.Data.As.Wf.So> wfSoList = AdTool.getAdTool().getAdxManager().getWfSoList(slot.getSlotId());
        boolean waterfallAvaiable = false;
        if (wfSoList != null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi())) {
            waterfallAvaiable = true;
        }
        if (!waterfallAvaiable) {
            return;
        }
        // Preload is skipped when the cache already holds enough ads: at least adCount when
        // adCount is positive, or any ad when adCount is 0. For example, adCount 3 with three
        // cached ads returns here.
        if (drawVideoAdCache.containsKey(slot.getSlotId())) {
            List<UnionDrawVideoAd> tempDrawVideoAdCache = drawVideoAdCache.get(slot.getSlotId());
            if (tempDrawVideoAdCache != null && slot.getAdCount() > 0 && tempDrawVideoAdCache.size() >= slot
                    .getAdCount()) {
                BLogger.d("UAD_LOG", "已存在draw瀑布流缓存1");
                return;
            } else if (tempDrawVideoAdCache != null && tempDrawVideoAdCache.size() > 0 && slot.getAdCount() == 0) {
                BLogger.d("UAD_LOG", "已存在draw瀑布流缓存2");
                return;
            }
        }
        BLogger.d("UAD_LOG", "开始预加载draw瀑布流");

        final List<AdSetting.Data.As.Wf.So> wfList = new ArrayList<>();
        for (int i = 0; i < wfSoList.size(); i++) {
            wfList.add(wfSoList.get(i));
        }
        BLogger.d("UAD_LOG", "draw wfList.size=%d", wfList.size());
        if (!drawVideoAdCache.containsKey(slot.getSlotId())) {
            drawVideoAdCache.put(slot.getSlotId(), new ArrayList<UnionDrawVideoAd>());
        }
        // The same sufficiency check is repeated after the list may have been created.
        if (drawVideoAdCache.containsKey(slot.getSlotId())) {
            List<UnionDrawVideoAd> tempDrawVideoAdCache = drawVideoAdCache.get(slot.getSlotId());
            if (tempDrawVideoAdCache != null && ((slot.getAdCount() > 0 && tempDrawVideoAdCache.size() >= slot
                    .getAdCount()) || (slot.getAdCount() == 0 && tempDrawVideoAdCache.size() > 0))) {
                BLogger.d("UAD_LOG", "已存在draw瀑布流缓存3");
                return;
            }
            final UnionDrawVideoAd.UnionDrawVideoAdListener componetListener = new UnionDrawVideoAd
                    .UnionDrawVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    BLogger.e("UAD_LOG", "缓存插屏广告失败%d  : %s", code, msg);
                }

                @Override
                public void onLoad(List<UnionDrawVideoAd> unionDrawVideoAdList) {
                    //缓存
                    if (drawVideoAdCache.get(slot.getSlotId()) != null) {
                        drawVideoAdCache.get(slot.getSlotId()).addAll(unionDrawVideoAdList);
                        Collections.sort(drawVideoAdCache.get(slot.getSlotId()), new ComparatorSort());
                        BLogger.d("UAD_LOG", "缓存瀑布流draw广告成功 size = %d", drawVideoAdCache.get(slot.getSlotId())
                                .size());
                    }
                }
            };

            final DrawBackupChain backupChain = new DrawBackupChain(slot, wfList,
                    componetListener, true);
            AdTypeInfo info = buildAdTypeInfo(wfList);
            if (info == null) {
                return;
            }
            // The first layer is requested directly, and the rest stay in wfList.
            wfList.remove(0);
            slot.setWf_switch("1");
            final String unitId = info.getSource();
            final String si = info.getUnitId();
            slot.setCpm(info.getCpm());
            slot.setWf_sort("" + info.getWf_sort());
            slot.setValid_time(info.getValid_time());
            slot.setUnitId(si);
            loadDrawVideoAd2(slot, unitId, componetListener, backupChain, true);
        }
    }

    @Override
    public void preloadSplashAdWf(UnionAdSlot slot, long timeOut) {
        if (slot == null) {
            BLogger.e("UAD_LOG", "开屏瀑布流缓存slot为空");
            return;
        }
        // The slot is reported with an empty unit before both splash preloads start.
        AdEventReporter.reportAdSlot(slot, "");
        // Bidding and waterfall splash preloads are both started with the same timeout.
        preloadSplashBidding(slot, timeOut);
        preloadSplashWaterfall(slot, timeOut);
    }

}
