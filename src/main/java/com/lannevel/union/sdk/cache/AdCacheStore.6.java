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
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.waterfall.FeedWaterfallStep;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.lannevel.union.sdk.waterfall.SplashWaterfallLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the preload caches as static maps keyed by slot id, so every instance shares them. Each
 * cache list is re-sorted with ComparatorSort after every insert.
 */
public class AdCacheStore implements UnionAdManager {

    private static final String TAG = "UAD_SPLASH_LOG";

    public static boolean statusFlag;
    public static boolean switchFlag;
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionFeedAd>> feedAdBuffer = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionInteractionAd>> interactionAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionSplashAd>> splashAdCache = new ConcurrentHashMap<>();
    public static Map<Long, List<UnionSplashAd>> splashBiddingCache = new ConcurrentHashMap<>();
    public static volatile Map<Long, Integer> slotRetryCount = new ConcurrentHashMap<>();
    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();
    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();
    public static Map<Long, Boolean> slotAdShownFlags = new ConcurrentHashMap<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    private void preloadSplashBidding(UnionAdSlot slot, long timeoutMillis){
        List<AdSetting.Data.As.Wf.Bso> bsoList = AdTool.getAdTool().getAdxManager().getBsoList(slot.getSlotId());
        if (bsoList == null || bsoList.size() == 0) {
            return;
        }

        // Each bso entry is loaded separately. An exception from one entry is swallowed, so the
        // rest still load.
        for (int i = 0; i < bsoList.size(); i++) {
            try {
                loadSplashFromBso(slot, bsoList.get(i), new UnionSplashAd.UnionSplashAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        BLogger.d(TAG, "开屏bidding广告onError unitId:%s code=%d message=%s",slot.getUnitId(), code, message);
                    }

                    @Override
                    public void onTimeout() {
                        BLogger.d(TAG, "开屏bidding广告超时 unitId:%s",slot.getUnitId());
                    }

                    @Override
                    public void onLoad(UnionSplashAd ad) {
                        if (!splashBiddingCache.containsKey(slot.getSlotId())) {
                            List<UnionSplashAd> ads = new ArrayList<>();
                            ads.add(ad);
                            splashBiddingCache.put(slot.getSlotId(), ads);
                        } else {
                            splashBiddingCache.get(slot.getSlotId()).add(ad);
                        }
                        Collections.sort(splashBiddingCache.get(slot.getSlotId()), new ComparatorSort());

                        BLogger.d(TAG, "缓存开屏bidding广告成功 size =%d ",splashBiddingCache.get(slot.getSlotId()).size());
                    }

                    @Override
                    public boolean isSupportZoomOut() {
                        return false;
                    }

                    @Override
                    public void onZoomOut() {

                    }
                }, timeoutMillis);
            } catch (Exception ignored) {
            }

        }
    }

    private void preloadSplashWaterfall(UnionAdSlot slot, long timeoutMillis) {
        // The splash bidding slot is left out of the waterfall preload.
        if (AdTool.getAdTool().getAdxManager().getSplashBiddingSlotId() == slot.getSlotId()) {
            return;
        }

        List<AdSetting.Data.As.Wf.So> wfList = AdTool.getAdTool().getAdxManager().getWfSoList(slot.getSlotId());

        boolean isWfReq = wfList != null
                && wfList.size() != 0
                && !TextUtils.isEmpty(wfList.get(0).getSi()) ;

        if (!isWfReq) {
            return;
        }

        BLogger.d(TAG, "开始预加载开屏瀑布流");

        // The first entry is removed below, so work on a copy and leave the list returned by
        // getWfSoList as it is.
        List<AdSetting.Data.As.Wf.So> list = new ArrayList<>(wfList);
        BLogger.d(TAG, "开屏wfList.size=%d", list.size());

        // The empty list is created up front, but onLoad still handles a missing entry.
        if (!splashAdCache.containsKey(slot.getSlotId())) {
            splashAdCache.put(slot.getSlotId(), new ArrayList<UnionSplashAd>());
        }

        UnionSplashAd.UnionSplashAdListener adListener = new UnionSplashAd.UnionSplashAdListener() {
            @Override
            public void onError(int code, String message) {
                BLogger.e(TAG, "缓存开屏瀑布流广告失败%d  : %s", code, message);
            }

            @Override
            public void onTimeout() {
                BLogger.e(TAG, "缓存开屏瀑布流广告超时");
            }

            @Override
            public void onLoad(UnionSplashAd ad) {
                if (!splashAdCache.containsKey(slot.getSlotId())) {
                    List<UnionSplashAd> ads = new ArrayList<>();
                    ads.add(ad);
                    splashAdCache.put(slot.getSlotId(), ads);
                } else {
                    splashAdCache.get(slot.getSlotId()).add(ad);
                }
                Collections.sort(splashAdCache.get(slot.getSlotId()), new ComparatorSort());

                BLogger.d(TAG, "缓存开屏瀑布流广告成功 size = %d",splashAdCache.get(slot.getSlotId()).size());
            }

            @Override
            public boolean isSupportZoomOut() {
                return false;
            }

            @Override
            public void onZoomOut() {

            }
        };
        // 瀑布流加载器：版位、瀑布流集合、回调
        SplashWaterfallLoader adLoader = new SplashWaterfallLoader(
                slot,
                list,
                adListener,
                true,
                timeoutMillis
        );

        // 取瀑布流第一个广告的参数
        AdTypeInfo step = buildAdTypeInfo(list);

        // A null step returns here and leaves the empty cache list in place.
        if (step == null) {
            return;
        }

        // 移除集合中第一个广告，执行加载
        list.remove(0);

        // 加载步骤广告
        slot.setWf_switch("1");
        String adUnitId = step.getUnitId();
        slot.setCpm(step.getCpm());
        slot.setWf_sort(step.getWf_sort() + "");
        slot.setValid_time(step.getValid_time());
        slot.setUnitId(adUnitId);

        dispatchSplashLoad(slot, step, adListener, adLoader, true, timeoutMillis);
    }



    /**
     * Picks the network loader by the step's source, compared without regard to case. Any other
     * value, null included, goes to the Toutiao loader. Cpm, sort and valid time are set again
     * here, so the slot carries them whatever the caller already set.
     */
    private void dispatchSplashLoad(UnionAdSlot slot, AdTypeInfo step,
                                    UnionSplashAd.UnionSplashAdListener listener,
                                    RewardBackupCallback callback,
                                    boolean networkAllowedOverride, long timeoutMillis) {
        String source = step.getSource();
        String unitId = step.getUnitId();
        slot.setCpm(step.getCpm());
        slot.setWf_sort(step.getWf_sort() + "");
        slot.setValid_time(step.getValid_time());

        slot.setStartFetchTime(System.currentTimeMillis());

        if ("gdt".equalsIgnoreCase(source)) {
            // Only the gdt branch sets the app id on the slot.
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(unitId);
            GdtAdHelper.loadSplashAdUnion(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else if ("ks".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            KuaishouAdLoader.loadSplashAd(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else if ("ssp".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            BaiduAdAdapter.loadTimedSplashAd(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else if ("noah".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            NoahAdManager.loadSplashAd(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else if ("smb".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            SigmobAdapter.loadSplash(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else if ("gm".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            GromoreAdManager.loadSplashAd(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else if ("mep".equalsIgnoreCase(source)) {
            slot.setUnitId(unitId);
            MepAdHelper.loadSplash(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        } else {
            slot.setUnitId(unitId);
            ToutiaoAdLoader.loadSplashAd(slot, listener, callback, "", timeoutMillis, networkAllowedOverride);
        }
    }



    @Override
    public void preloadFeedWf(UnionAdSlot slot) {


        if (slot == null) {
            BLogger.e("UAD_FEED_LOG","信息流瀑布流缓存slot为空");
            return;
        }

        long slotId_dialog = AdTool.getAdTool().getAdxManager().getFeedDialogSlotId();
        long slotId_bidding = AdTool.getAdTool().getAdxManager().getFeedBiddingSlotId();
        // Dialog and bidding feed slots are not preloaded through this path.
        if( slotId_dialog == slot.getSlotId() || slotId_bidding == slot.getSlotId()){
            return;
        }

        // 信息流排除：feed list slot 由 preloadFeedListWf 独立管理预加载
        List<Long> feedListIds = AdTool.getAdTool().getAdxManager().getFeedListSlotIds();
        if( feedListIds != null && feedListIds.contains(slot.getSlotId()) ){
            return;
        }

        // Resetting the flags and setting the counter to -1 lets a new chain start, even when an
        // earlier one for this slot is still marked busy or has used up its retries.
        retryInProgress.put(slot.getSlotId(), false);

        retryCounts.put(slot.getSlotId(), -1);

        slotAdShownFlags.put(slot.getSlotId(), false);

        BLogger.d("UAD_FEED_LOG", "开始预加载信息流瀑布流");

        /**
         * 预加载上报
         */
        AdEventReporter.reportAdSlot(slot,"");

        requestFeedWaterfall(slot);

        preloadFeedBidding(slot);
    }

    /**
     * Feed List 瀑布流预加载：遍历 nbsids 中全部有效 slot_id，逐个发起预加载
     * @param delayMs 延迟毫秒数，负数按 0 处理
     */
    @Override
    public void preloadFeedListWf(long delayMs){
        if( delayMs < 0 ) delayMs = 0;

        BLogger.d("UAD_FEED_LOG", "FeedList 预加载延迟 %dms 触发", delayMs);

        // Runs on the main looper after the delay. The catch wraps the whole loop, so an exception
        // stops the remaining slots.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Long> slotIds = AdTool.getAdTool().getAdxManager().getFeedListSlotIds();
                    if( slotIds == null || slotIds.isEmpty() ){
                        BLogger.d("UAD_FEED_LOG", "FeedList 预加载跳过：未下发 nbsids");
                        return;
                    }

                    // Ad width is the screen width in dp minus 30, e.g. 360 dp gives 330. A height
                    // of 0 is passed.
                    float expressWidth = UIUtils.getScreenWidthDp(AdTool.getAdTool().getContext()) - 30;

                    for( Long slotId : slotIds ){
                        // Null, zero and negative ids are skipped.
                        if( slotId == null || slotId <= 0 ) continue;

                        UnionAdSlot slot = new UnionAdSlot.Builder()
                                .setSlotId(slotId)
                                .setExpressViewSize(expressWidth, 0)
                                .setSlotType(1)
                                .setAdCount(1)
                                .build();

                        retryInProgress.put(slotId, false);
                        retryCounts.put(slotId, -1);
                        slotAdShownFlags.put(slotId, false);

                        BLogger.d("UAD_FEED_LOG", "FeedList 开始预加载: slot=%d", slotId);

                        AdEventReporter.reportAdSlot(slot, "nfp");

                        requestFeedWaterfall(slot);

                        preloadFeedBidding(slot);
                    }

                } catch (Throwable e) {
                    BLogger.e("UAD_FEED_LOG", "FeedList 预加载异常: %s", e.getMessage());
                }
            }
        }, delayMs);
    }

    /**
     * 请求信息流瀑布流
     */
    public void requestFeedWaterfall(UnionAdSlot slot) {
        try {
            // Work on a copy so the per-step setters and rty_cn leave the caller's slot unchanged.
            // Later requests in this chain reuse this copy.
            UnionAdSlot clonedSlot = slot.clone();
            long slotId = clonedSlot.getSlotId();
            List<AdSetting.Data.As.Wf.So> wfList = AdTool.getAdTool().getAdxManager().getWfSoList(slotId);

            boolean isWfReq = wfList != null
                    && wfList.size() != 0
                    && !TextUtils.isEmpty(wfList.get(0).getSi());


            int count = 0;
            if (retryCounts.containsKey(slotId)) {
                count = retryCounts.get(slotId);
            }

            // count is read before the increment below, so a stored 0 is logged as retry 1.
            if (count >= 0) {
                BLogger.d("UAD_FEED_LOG", "预加载信息流瀑布流重试第%d次，isWfReq:%b", count + 1, isWfReq);
            } else {
                BLogger.d("UAD_FEED_LOG", " 预加载信息流瀑布流isWfReq:%b", isWfReq);
            }


            if (!isWfReq){
                return;
            }

            wfList = WaterfallOffsets.filterFeedWfByJd(wfList, slotId);

            slotRetryCount.put(slotId, 0);
            if (!feedAdCache.containsKey(slotId)) {
                feedAdCache.put(slotId, new ArrayList<UnionFeedAd>());
            }
            int maxReloadCount = AdTool.getAdTool().getAdxManager().getRetryCount(slotId);
            if (retryInProgress.containsKey(slotId) && retryInProgress.get(slotId) != null && retryInProgress.get(slotId)) {
                BLogger.d("UAD_FEED_LOG", "feedAd 请求正在执行，return");
                return; // 如果请求正在执行，则不执行后续操作
            }
            // getRetryCount gives a limit N, and the counter starts at -1, so N allows N + 1
            // requests. For N = 3 the counts run 0, 1, 2, 3, and the fifth call stops here because
            // 3 >= 3.
            if (retryCounts.containsKey(slotId) && retryCounts.get(slotId) != null && retryCounts.get(slotId) >= maxReloadCount) {
                BLogger.d("UAD_FEED_LOG", "%d场景重试请求次数超过下发重试次数，return 下发重试次数：%d 重试请求次数:%d", slotId, maxReloadCount, retryCounts.get(slotId));
                return;
            }
            if (slotAdShownFlags.containsKey(slotId) && slotAdShownFlags.get(slotId) != null && slotAdShownFlags.get(slotId)) {
                BLogger.d("UAD_FEED_LOG_DWF", " %d信息流瀑布流请求正在执行，return", slotId);
                return; // 如果请求正在执行，则不执行后续操作
            }
            // Both flags are set before the load starts. Until a callback clears them, a second
            // call for the same slot returns at the checks above, whether it comes from a preload
            // or from a callback.
            retryInProgress.put(slotId, true);
            slotAdShownFlags.put(slotId, true);
            // -1 marks a slot not seen before. The preload entry points put -1 themselves, so the
            // first request here raises it to 0 and sends rty_cn = 0.
            if (!retryCounts.containsKey(slotId)) {
                // 第一次加载广告
                retryCounts.put(slotId, -1);
            } else {
                retryCounts.put(slotId, retryCounts.get(slotId) + 1);
            }


            // 设置重试次数
            clonedSlot.setRty_cn(retryCounts.get(slotId));

            // Both callbacks clear the two busy flags before calling requestFeedWaterfall again,
            // or the next call would return at the busy checks. The chain goes on until the count
            // limit or one of the early returns above stops it.
            UnionFeedAd.UnionFeedAdListener adListener = new UnionFeedAd.UnionFeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    retryInProgress.put(slotId, false);
                    slotAdShownFlags.put(slotId, false);
                    BLogger.e("UAD_FEED_LOG", "缓存信息流广告失败%d  :%s", code, message);
                    requestFeedWaterfall(clonedSlot);
                }

                @Override
                public void onLoad(List<UnionFeedAd> adList) {
                    try {
                        retryInProgress.put(slotId, false);
                        slotAdShownFlags.put(slotId, false);

                        // A null list or a null first ad ends the chain here, because no further
                        // request is made.
                        if (adList != null && adList.get(0) != null) {
                            feedAdCache.get(slotId).addAll(adList);
                            Collections.sort(feedAdCache.get(slotId), new ComparatorSort());
                            BLogger.d("UAD_FEED_LOG", "缓存瀑布流cacheFeedAd信息流广告成功 size =%d ", feedAdCache.get(slotId).size());
                            requestFeedWaterfall(clonedSlot);
                        }

                    } catch (Exception e) {
                        BLogger.e("UAD_FEED_LOG", "缓存瀑布流信息流onLoad error:%s", e.getMessage());
                    }
                }
            };

            // 取瀑布流第一个广告的参数
            AdTypeInfo stepInfo = buildAdTypeInfo(wfList);

            if (stepInfo == null) {
                return;
            }

            // 移除集合中第一个广告，执行加载
            wfList.remove(0);

            FeedWaterfallStep step = new FeedWaterfallStep(clonedSlot,wfList,adListener, true);

            // 加载步骤广告
            clonedSlot.setWf_switch("1");
            String source = stepInfo.getSource();
            String adUnitId = stepInfo.getUnitId();
            clonedSlot.setCpm(stepInfo.getCpm());
            clonedSlot.setWf_sort(stepInfo.getWf_sort() + "");
            clonedSlot.setValid_time(stepInfo.getValid_time());
            clonedSlot.setUnitId(adUnitId);

            loadFeedAdBySource(clonedSlot, source, adListener, step, true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }




    /**
     * 预加载feed bidding
     */
    private void preloadFeedBidding(UnionAdSlot slot) {

        if (slot == null) {
            return;
        }

        List<AdSetting.Data.As.Wf.Bso> bsoList = AdTool.getAdTool().getAdxManager()
                .getBsoList(slot.getSlotId());
        if (bsoList == null || bsoList.size() <= 0){

            return;
        }

        if (bsoList == null || bsoList.size() <= 0) {

            return;
        }

        AdCacheCleaner.removeUnmarkedFeedAds(slot.getSlotId());

        // 每个bid提交到线程池分别加载
        for (int i = 0; i < bsoList.size(); i++) {
            // A per-iteration copy of i, because the anonymous Runnable can only capture an
            // effectively final variable.
            int index = i;
            ExecutorServiceFactory.getThreadPool(slot.getSlotId(), 2).submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each task clones the slot, since tasks may run at the same time and each
                        // sets its own unit id, valid time and fetch time.
                        UnionAdSlot clone = slot.clone();

                        UnionFeedAd.UnionFeedAdListener adListener = new UnionFeedAd.UnionFeedAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                BLogger.d("UAD_FEED_LOG", "预加载缓存feed bid失败：%d :%s", code, message);
                            }


                            @Override
                            public void onLoad(List<UnionFeedAd> adList) {
                                try {
                                    if (feedAdBuffer.get(clone.getSlotId()) != null) {
                                        feedAdBuffer.get(clone.getSlotId()).addAll(adList);
                                    } else {
                                        // When no list exists yet, the loader's adList itself
                                        // becomes the buffer entry, and later bids are added into
                                        // it.
                                        feedAdBuffer.put(clone.getSlotId(), adList);
                                    }

                                    Collections.sort(feedAdBuffer.get(clone.getSlotId()), new ComparatorSort());

                                    BLogger.d("UAD_FEED_LOG", "预加载feed bidding缓存成功，队列大小：%d", feedAdBuffer.get(clone.getSlotId()).size());
                                } catch (Exception e) {

                                }
                            }
                        };

                        // "2" marks a bidding request; the waterfall path sets "1".
                        clone.setWf_switch("2");
                        String source = bsoList.get(index).getId();
                        clone.setValid_time(bsoList.get(index).getVt());
                        clone.setUnitId(bsoList.get(index).getSi());
                        clone.setStartFetchTime(System.currentTimeMillis());

                        loadFeedAdBySource(clone, source, adListener, null, true);

                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }

}
