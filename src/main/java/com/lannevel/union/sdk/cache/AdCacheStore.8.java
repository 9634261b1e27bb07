package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.waterfall.DrawVideoAdLoader;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.lannevel.union.sdk.waterfall.SplashAdLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ad caches are static and keyed by slot id, so every instance shares them. The maps are
 * concurrent, but the lists inside them are plain ArrayLists.
 */
public class AdCacheStore implements UnionAdManager {
    public static boolean bidPreloadEnabled;
    public static boolean adLoadingEnabled;
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionSplashAd>> splashAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionSplashAd>> biddingSplashAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionDrawVideoAd>> drawVideoAdCache = new ConcurrentHashMap<>();

    private Handler mainHandler2 = new Handler(Looper.getMainLooper());
    private boolean isWfPreloading = false;

    @Override
    public void loadSplashAd(final UnionAdSlot adSlot,
                             final UnionSplashAd.UnionSplashAdListener listener,
                             final long reqTime) {
        if (null == adSlot) {
            BLogger.e("UAD_LOG", "开屏广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "开屏广告请求配置为空");
            }
            return;
        }

        boolean isWf = AdTool.getAdTool().getAdxManager().isWaterfullEnable();
        BLogger.d("UAD_LOG", "isWaterfullEnable 瀑布流开关：%b", isWf);
        // Waterfall mode needs both the global switch and a first so entry with a non-empty si.
        // When a cached splash ad can be shown, the request ends without any network load.
        if (isWf) {
            List<AdSetting.Data.As.Wf.So> waterSoList = AdTool.getAdTool().getAdxManager().getWfSoList(adSlot.getSlotId());
            if (waterSoList != null && (waterSoList.size() != 0) && !TextUtils.isEmpty(waterSoList.get(0).getSi())) {
                isWf = true;
            } else {
                isWf = false;
            }
            if (isWf) {
                boolean canShow = loadCachedSplashAd(adSlot, listener);
                if (canShow) {
                    BLogger.e("UAD_LOG", "使用开屏瀑布流缓存加载成功 ");
                    return;
                }
            }
        }
        List<AdSetting.Data.As.Wf.Bso> bsoList = AdTool.getAdTool().getAdxManager().getBsoList(adSlot.getSlotId());
        // The bidding plus waterfall race runs only when bso entries exist and the slot id is a
        // multiple of 10, e.g. 1230 but not 1235. Any other slot takes the single-source path
        // below.
        if ((bsoList != null && bsoList.size() > 0) && adSlot.getSlotId() % 10 == 0) {
            try {
                // Exceptions are swallowed here, and the listener is not told.
                fetchSplashBiddingAndWaterfall(adSlot, listener, reqTime);
            } catch (Exception exception) {

            }
        } else {
            AdTypeInfo defaultAdTypeInfo = getAdTypeInfo(adSlot.getSlotId());

            // Records whether waterfall mode was in effect, "1" or "0", on the slot before it is
            // reported.
            adSlot.setWf_switch(isWf ? "1" : "0");
            String source = defaultAdTypeInfo.getSource();
            String unitId = defaultAdTypeInfo.getUnitId();

            if (TextUtils.isEmpty(unitId)) {
                if (listener != null) {
                    listener.onError(60001, "开屏广告位为空");
                }
            }

            adSlot.setCpm(defaultAdTypeInfo.getCpm());
            adSlot.setWf_sort("" + defaultAdTypeInfo.getWf_sort());
            adSlot.setValid_time(defaultAdTypeInfo.getValid_time());
            adSlot.setSlotType(defaultAdTypeInfo.getSt());
            adSlot.setScreenType(defaultAdTypeInfo.getScreenType());
            adSlot.setUnitId(unitId);

            AdEventReporter.reportAdSlot(adSlot, source);

            SplashAdLoader splashAdLoader = new SplashAdLoader(adSlot, listener, reqTime);

            loadSplashAdBySource(adSlot, defaultAdTypeInfo, listener, splashAdLoader, false, reqTime);
        }
    }

    private void fetchSplashBiddingAndWaterfall(UnionAdSlot adSlot, UnionSplashAd.UnionSplashAdListener
            rewardLoader, long rewardBiddingFrequency) {
        List<AdSetting.Data.As.Wf.Bso> bsoList = AdTool.getAdTool().getAdxManager().getBsoList(adSlot.getSlotId());
        List<AdSetting.Data.As.Wf.So> waterSoList = AdTool.getAdTool().getAdxManager().getWfSoList(adSlot.getSlotId());

        // Callbacks arrive from pool threads, so the count is atomic and each callback reads it
        // right after its own increment.
        AtomicInteger completedCount = new AtomicInteger();
        int bsoCount = bsoList.size();
        // Total number of callbacks to wait for, one per bso entry plus one per waterfall entry.
        // For example, 2 bso and 3 so entries give 5. A loader that never calls onError, onLoad or
        // onTimeout keeps the count short, so only the deadline can finish the request.
        int totalCount = waterSoList != null ? bsoCount + waterSoList.size() : bsoCount;

        // isWfPreloading is an instance field that marks "an ad was already delivered" for the
        // current race. It is reset here at the start of every bidding request.
        isWfPreloading=false;
        if(bsoList != null) {
            for (int i = 0; i < bsoList.size(); i++) {
                final int index = i;
                ExecutorService pool = ExecutorServiceFactory.getThreadPool(4);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each loader works on its own clone, so per-source settings such as
                            // unitId do not overwrite the shared slot.
                            UnionAdSlot unionAdSlot = adSlot.clone();
                            loadSplashFromBso(unionAdSlot, bsoList.get(index),
                                    new UnionSplashAd.UnionSplashAdListener() {
                                        @Override
                                        public void onError(int code, String message) {
                                            completedCount.incrementAndGet(); // 增加完成回调的计数
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), rewardLoader, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onLoad(UnionSplashAd ad) {
                                            completedCount.incrementAndGet(); // 增加完成回调的计数

                                            if (!biddingSplashAdCache.containsKey(unionAdSlot.getSlotId())) {
                                                List<UnionSplashAd> list = new ArrayList<>();
                                                list.add(ad);
                                                biddingSplashAdCache.put(unionAdSlot.getSlotId(), list);
                                            } else {
                                                biddingSplashAdCache.get(unionAdSlot.getSlotId()).add(ad);
                                            }
                                            // The slot's list is re-sorted with ComparatorSort
                                            // after every insert, and BiddingAdPicker reads from
                                            // these lists.
                                            Collections.sort(biddingSplashAdCache.get(unionAdSlot.getSlotId()), new ComparatorSort());
                                            BLogger.d("UAD_LOG", "缓存开屏bidding广告成功 size =%d  当前缓存ad=%s", biddingSplashAdCache.get(unionAdSlot.getSlotId()).size(), ad.getAdInfo().toString());

                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), rewardLoader, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onTimeout() {
                                            BLogger.d("UAD_LOG", "开屏bidding广告超时 unitId:%s", unionAdSlot.getUnitId());
                                            completedCount.incrementAndGet();
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), rewardLoader, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public boolean isSupportZoomOut() {
                                            return false;
                                        }

                                        @Override
                                        public void onZoomOut() {

                                        }
                                    }, rewardBiddingFrequency);
                        } catch (Exception exception) {

                        }
                    }
                });
            }
        }

        if (waterSoList != null ) {
            for (int i = 0; i < waterSoList.size(); i++) {
                final int index = i;
                ExecutorService pool = ExecutorServiceFactory.getThreadPool(4);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UnionAdSlot unionAdSlot = adSlot.clone();
                            loadSplashFromSo(unionAdSlot, waterSoList.get(index),
                                    new UnionSplashAd.UnionSplashAdListener() {
                                        @Override
                                        public void onError(int code, String message) {
                                            completedCount.incrementAndGet(); // 增加完成回调的计数
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), rewardLoader, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onLoad(UnionSplashAd ad) {
                                            if (!splashAdCache.containsKey(unionAdSlot.getSlotId())) {
                                                List<UnionSplashAd> list = new ArrayList<>();
                                                list.add(ad);
                                                splashAdCache.put(unionAdSlot.getSlotId(), list);
                                            } else {
                                                splashAdCache.get(unionAdSlot.getSlotId()).add(ad);
                                            }
                                            Collections.sort(splashAdCache.get(unionAdSlot.getSlotId()), new ComparatorSort());
                                            BLogger.d("UAD_LOG", "缓存开屏瀑布流广告成功 size = %d", splashAdCache.get(unionAdSlot.getSlotId()).size());
                                            // In the waterfall path the count is raised only after
                                            // the ad is cached, so the completion check that may
                                            // follow always sees this ad.
                                            completedCount.incrementAndGet(); // 增加完成回调的计数

                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), rewardLoader, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onTimeout() {
                                            completedCount.incrementAndGet();
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), rewardLoader, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public boolean isSupportZoomOut() {
                                            return false;
                                        }

                                        @Override
                                        public void onZoomOut() {

                                        }
                                    }, rewardBiddingFrequency);
                        } catch (Exception exception) {

                        }
                    }

                });
            }
        }

        // Deadline for the whole splash race. After rewardBiddingFrequency ms (the reqTime passed
        // in), the best cached bidding or waterfall ad is picked on the main thread. It is handed
        // to onLoad only if no earlier path has set isWfPreloading. A null pick falls through to
        // onTimeout.
        mainHandler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    UnionSplashAd splashAd = BiddingAdPicker.pickSplashAd(adSlot.getSlotId(), isWfPreloading);
                    if ((rewardLoader != null  )  && !isWfPreloading ) {
                        if(splashAd !=null) {
                            isWfPreloading = true;
                            BLogger.d("UAD_LOG", "开屏加载超时1");
                            rewardLoader.onLoad(splashAd);
                        }
                    }

                    if (rewardLoader != null && null == splashAd) {
                        BLogger.d("UAD_LOG", "开屏加载超时2");
                        rewardLoader.onTimeout();
                    }

                    BLogger.d("UAD_LOG", "开屏加载超时3");

                } catch (Exception exception) {

                }

            }
        }, rewardBiddingFrequency);
    }

    /**
     * Acts only once every one of the totalCount loaders has called back. The pick is posted to
     * the main looper, so it and the deadline runnable never run at the same time and read
     * isWfPreloading in order.
     */
    private void checkSplashLoadComplete(long slotId, UnionSplashAd.UnionSplashAdListener rewardLoader, int totalCount, int callbackCount) {
        BLogger.d("UAD_LOG", "开屏加载回调 maxSize=%d callbackSize=%d", totalCount, callbackCount);
        if (callbackCount >= totalCount) {
            if (mainHandler2 != null) {
                mainHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UnionSplashAd splashAd = BiddingAdPicker.pickSplashAd(slotId, isWfPreloading);
                            if ((rewardLoader != null && (splashAd != null)) && !isWfPreloading) {
                                // Cancels the pending deadline runnable so it cannot deliver a
                                // second ad or a timeout. This clears every pending callback and
                                // message on mainHandler2, not just the deadline.
                                mainHandler2.removeCallbacksAndMessages(null);
                                isWfPreloading = true;
                                BLogger.d("UAD_LOG", "开屏加载成功返回");
                                rewardLoader.onLoad(splashAd);
                            }

                        } catch (Exception exception) {

                        }

                    }
                });

            }
        }
    }

    @Override
    public void loadDrawVideoAd(final UnionAdSlot adSlot, final UnionDrawVideoAd.UnionDrawVideoAdListener listener) {
        if (null == adSlot) {
            BLogger.e("UAD_LOG", "draw广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "draw广告请求配置为空");
            }
            return;
        }

        boolean isWfContained = false;
        // Waterfall mode for draw depends only on the first so entry having a non-empty si. There
        // is no global switch check here, unlike for splash.
        List<AdSetting.Data.As.Wf.So> waterSoList = AdTool.getAdTool().getAdxManager().getWfSoList(adSlot.getSlotId());
        if (waterSoList != null && (waterSoList.size() != 0) && !TextUtils.isEmpty(waterSoList.get(0).getSi())) {
            isWfContained = true;
        }
        BLogger.e("UAD_LOG", "命中draw瀑布流isWf：%b", isWfContained);
        if (isWfContained) {
            boolean canShow = loadDrawVideoFromCache(adSlot, listener, false);
            BLogger.e("UAD_LOG", "使用瀑布流缓存加载draw canShow：%b ", canShow);
            if (canShow) {
                return;
            }
        }
        adSlot.setWf_switch(isWfContained ? "1" : "0");
        DrawVideoAdLoader drawVideoAdLoader = new DrawVideoAdLoader(adSlot, listener);

        // The unit id is looked up for the source chosen by the adx manager, so the two must stay
        // paired.
        String source = AdTool.getAdTool().getAdxManager().chooseAdSource(adSlot.getSlotId());
        String unitId = AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), source);
        adSlot.setUnitId(unitId);
        loadDrawVideoAd2(adSlot, source, listener, drawVideoAdLoader, false);

    }

    private boolean loadDrawVideoFromCache(UnionAdSlot adSlot, UnionDrawVideoAd.UnionDrawVideoAdListener listener,boolean isFromRewoad) {
        // The cache is used only for first-hand requests (isFromRewoad false) with a listener, and
        // only when AdCacheHelper reports cached content for the slot.
        if (AdCacheHelper.hasCachedSlotAdBuff(adSlot) && null != listener && !isFromRewoad) {
            BLogger.e("UAD_LOG", "读取瀑布流缓存插屏内容 cpm=%s cacheTime=%s wfSort=%s unitId=%s source=%s", drawVideoAdCache.get(adSlot.getSlotId()).get(0).getCpm(),
                    drawVideoAdCache.get(adSlot.getSlotId()).get(0).getCacheTime(), drawVideoAdCache.get(adSlot.getSlotId()).get(0).getWfSort(),
                    drawVideoAdCache.get(adSlot.getSlotId()).get(0).getAdInfo().getUnitId(), drawVideoAdCache.get(adSlot.getSlotId()).get(0).getAdInfo().getSource());

            adSlot.setCache_time(drawVideoAdCache.get(adSlot.getSlotId()).get(0).getCacheTime());
            adSlot.setWf_switch("1");
            adSlot.setWf_sort(drawVideoAdCache.get(adSlot.getSlotId()).get(0).getWfSort());
            adSlot.setCpm(drawVideoAdCache.get(adSlot.getSlotId()).get(0).getCpm());
            // Exactly one ad is taken from the cache per request. The slot fields and the show
            // report above come from the head entry.
            adSlot.setAdCount(1);
            BLogger.d("UAD_LOG", "ad_show_source=%s", drawVideoAdCache.get(adSlot.getSlotId()).get(0).source());
            AdEventReporter.reportAdShow(drawVideoAdCache.get(adSlot.getSlotId()).get(0).getAdInfo());

            List<UnionDrawVideoAd> list = new ArrayList<>();

            // Takes adCount ads from the head and removes them. For example, with adCount 1 and 3
            // cached, item 0 is returned and 2 remain. When the cache holds no more than adCount
            // ads, all of them are taken and the list is cleared.
            if (adSlot.getAdCount() < drawVideoAdCache.get(adSlot.getSlotId()).size()) {
                for (int i = 0; i < adSlot.getAdCount(); i++) {
                    list.add(drawVideoAdCache.get(adSlot.getSlotId()).get(i));
                }
                for (int i = 0; i < adSlot.getAdCount(); i++) {
                    drawVideoAdCache.get(adSlot.getSlotId()).remove(0);
                }

            } else {
                list.addAll(drawVideoAdCache.get(adSlot.getSlotId()));
                drawVideoAdCache.get(adSlot.getSlotId()).clear();
            }
            // Entries are removed before this size check, so a false return has still consumed
            // them from the cache.
            if( list.size() < adSlot.getAdCount()){
                BLogger.d("UAD_LOG", "draw 缓存个数=%d 小于%d", list.size(), adSlot.getAdCount());
                return false;
            }else {
                BLogger.d("UAD_LOG", "draw onLoad count=%d", list.size());
                listener.onLoad(list);
                return true;
            }

        }
        return  false;
    }

    private void loadInteractionAdBySource(UnionAdSlot adSlot, String source, UnionInteractionAd.UnionInteractionAdListener unionInteractionAdListener, RewardBackupCallback backupCallback, boolean isFromRewoad) {
        if (null == adSlot) {
            BLogger.e("UAD_LOG", "插屏广告请求配置为空 ");
            if (null != unionInteractionAdListener) {
                unionInteractionAdListener.onError(-1, "插屏广告请求配置为空");
            }
            return;
        }
        try {
            BLogger.d("UAD_LOG", "choose source=%s unitId=%s", source, adSlot.getUnitId());

            // The fetch start time is stamped before dispatch, so timing covers the network SDK
            // call.
            adSlot.setStartFetchTime(System.currentTimeMillis());
            // Only gdt gets an app id set here. Any unrecognised source loads through Toutiao
            // exactly like "tt", and exceptions from a loader are swallowed.
            if ("gdt".equalsIgnoreCase(source)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                GdtAdHelper.loadInteractionAd(adSlot, unionInteractionAdListener, backupCallback, "",isFromRewoad);
            } else if ("ks".equalsIgnoreCase(source)) {

                KuaishouAdLoader.loadInteractionAd(adSlot, unionInteractionAdListener, backupCallback, "",isFromRewoad);
            }  else if ("ssp".equalsIgnoreCase(source)) {
                BaiduAdAdapter.loadInteractionAd(adSlot, unionInteractionAdListener, backupCallback,"",isFromRewoad);
            }  else if ("tt".equalsIgnoreCase(source)) {
                ToutiaoAdLoader.loadInteractionAd(adSlot, unionInteractionAdListener, backupCallback, "",isFromRewoad);
            } else {
                ToutiaoAdLoader.loadInteractionAd(adSlot, unionInteractionAdListener, backupCallback, "",isFromRewoad);
            }
        } catch (Exception exception) {

        }

    }

    private void loadFeedAdBySource(UnionAdSlot adSlot, String source, UnionFeedAd.UnionFeedAdListener listener, RewardBackupCallback backupCallback, boolean isFromRewoad) {
        if (null == adSlot) {
            BLogger.e("UAD_FEED_LOG", "信息流广告请求配置为空 ");
            if (null != listener) {
                listener.onError(-1, "信息流广告请求配置为空");
            }
            return;
        }
        // A liquid-only slot skips source choice and slot reporting, and loads with no backup
        // callback.
        if (adSlot.isUseLiquidOnly()) {
            UnionAdLoader.loadFeedAd5(adSlot, listener, null);
            return;
        }

        BLogger.d("UAD_FEED_LOG", "choose source=%s", source);
        // The slot is reported only on the first request, not when a load is repeated through the
        // backup path.
        if (!isFromRewoad) {
            AdEventReporter.reportAdSlot(adSlot, source);
        }

        if ("adx".equalsIgnoreCase(source)) {

            // Only the adx source replaces an ad count of 0 with the configured fetch count.
            if (adSlot.getAdCount() == 0) {
                adSlot.setAdCount(AdTool.getAdTool().getAdxManager().getFetchCount(adSlot.getSlotId()));
            }
            UnionAdLoader.loadFeedAd5(adSlot, listener, backupCallback);
        } else if ("gdt".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            // Slot type 1 selects the non-express loader for gdt and ssp. Every other type uses
            // the express loader.
            if(adSlot.getSlotType() == 1) {
                GdtAdHelper.loadFeedAd(adSlot, listener, backupCallback, "", isFromRewoad);
            }else {
                GdtAdHelper.loadFeedExpressAd(adSlot, listener, backupCallback, "", isFromRewoad);
            }
        } else if ("ssp".equalsIgnoreCase(source)) {
            if(adSlot.getSlotType() == 1) {
                BaiduAdAdapter.loadFeedAd2(adSlot, listener, backupCallback, "", isFromRewoad);
            } else {
                BaiduAdAdapter.loadExpressFeedAds(adSlot,listener,backupCallback,"",isFromRewoad);
            }
        } else if ("noah".equalsIgnoreCase(source)) {
            NoahAdManager.loadFeedAd(adSlot, listener, backupCallback, "",isFromRewoad);
        } else if ("ks".equalsIgnoreCase(source)) {
            KuaishouAdLoader.loadFeedAd(adSlot, listener, backupCallback, "",isFromRewoad);
        } else if ("smb".equalsIgnoreCase(source)) {
            SigmobAdapter.loadFeed(adSlot, listener, backupCallback, "",isFromRewoad);
        } else if ("gm".equalsIgnoreCase(source)) {
            GromoreAdManager.loadFeedAd3(adSlot, listener, backupCallback, "",isFromRewoad);
        } else {
            ToutiaoAdLoader.loadFeedAd4(adSlot, listener, backupCallback, "", isFromRewoad);
        }
    }

}
