package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.utils.FullComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 广告缓存管理，负责广告的预加载与缓存
 */
public class AdCacheStore implements UnionAdManager {

    public static boolean adLoadingEnabled;
    public static boolean bidPreloadEnabled;
    public static int slotCounter=0;

    //信息流缓存
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();

    //信息流缓存
    public static Map<Long, List<UnionFeedAd>> feedAdBuffer = new ConcurrentHashMap<>();

    //插屏缓存
    public static Map<Long, List<UnionInteractionAd>> interactionAdCache = new ConcurrentHashMap<>();

    //插屏缓存
    public static Map<Long, List<UnionInteractionAd>> biddingInteractionAdCache = new ConcurrentHashMap<>();

    //开屏缓存
    public static Map<Long, List<UnionSplashAd>> splashAdCache = new ConcurrentHashMap<>();

    //开屏缓存
    public static Map<Long, List<UnionSplashAd>> splashAdBuffer = new ConcurrentHashMap<>();

    //视频流缓存
    public static Map<Long, List<UnionDrawVideoAd>> drawVideoAdCache = new ConcurrentHashMap<>();

    //[Waterfall] 激励视频缓存
    public static Map<Long, List<UnionRewardVideoAd>> rewardVideoAdCache = new ConcurrentHashMap<>();

    public static List<UnionRewardVideoAd> rewardVideoAdList2 = new ArrayList<>();

    public static List<UnionFullScreenVideoAd> fullScreenVideoAdList = new ArrayList<>();

    public static List<UnionRewardVideoAd> rewardVideoAdList = new ArrayList<>();

    public static Map<Long, List<UnionRewardVideoAd>> biddingRewardVideoCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionRewardVideoAd>> biddingRewardVideoAdsBySlot = new ConcurrentHashMap<>();

    //[Waterfall] 全屏视频缓存
    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoAdCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionFullScreenVideoAd>> biddingFullScreenAdsBySlot = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionRewardVideoAd>> highRewardVideoCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoSlotCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionAdSlot>> adSlotCache = new ConcurrentHashMap<>();

    public static boolean isInitialized = false;

    public static volatile Map<Long, Integer> slotRetryCount = new ConcurrentHashMap<>();

    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();

    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();

    public static int requestCount = 0;

    public static Map<Long, Integer> slotIndexMap = new ConcurrentHashMap<>();

    public static List<Double> cpmList = new ArrayList<>();

    public static Map<Long, Boolean> slotAdShownFlags = new ConcurrentHashMap<>();

    public static List<String> unitIdList = new ArrayList<>();

    public static List<String> unitIdBuffer = new ArrayList<>(10);

    /**
     * The holder class creates the instance lazily on first access, and class initialization makes
     * that creation thread-safe.
     */
    public static AdCacheStore getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static AdCacheStore instance = new AdCacheStore();
    }

    private UnionAdSlot adSlot;
    private boolean isRequesting = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());
    private boolean isWfPreloading = false;
    private boolean highPriorityInFlight = false;
    private boolean isFullBiddingRunning = false;

    // 倒计时结束后重新请求竞价广告位
    private CountdownTimer.TimeCallback timeCallback = new CountdownTimer.TimeCallback() {
        @Override
        public void onFinish() {
            // Exceptions are caught and logged so that a failure in the timer callback never
            // propagates to its caller.
            try {
                BLogger.e("BIDDING_NEW_LOG", "倒计时 结束");
                AdSetting.Data.As.Brc biddingRequestControl = AdTool.getAdTool().getAdxManager()
                        .getBiddingRequestControl();
                int brt = biddingRequestControl.getBrt();
                long sid = biddingRequestControl.getSid();
                // The slot state is reset and the countdown stopped before the new request, so the
                // request starts from a cleared state for this sid.
                BiddingSlotState.reset(sid);
                CountdownTimer.getInstance().stop();
                ArrayList<Long> list = new ArrayList<>();
                list.add(sid);
                // brt is multiplied by 1000 because cacheBiddingAds takes a delay in milliseconds,
                // the same unit preLoadWfVideoAd passes; brt = 5 gives a 5000 ms delay.
                cacheBiddingAds(brt * 1000, list, false);
            } catch (Exception e) {
                BLogger.d("UAD_LOG", "timeCallback error:%s", e.getMessage());
            }
        }
    };

    /**
     * Clears isRequesting when run.
     */
    private Runnable resetRequestingRunnable = new Runnable() {
        @Override
        public void run() {
            isRequesting = false;
        }
    };


    /**
     * 缓存激励视频广告
     *
     * @param slotId 广告位ID
     * @param ad     激励视频广告对象
     */
    public static void saveRewardVideoAd(long slotId, UnionRewardVideoAd ad) {
        try {
            // Each add re-sorts the slot's list with ComparatorSort; a new list holding one ad is
            // stored unsorted.
            if (rewardVideoAdCache.containsKey(slotId)) {
                rewardVideoAdCache.get(slotId).add(ad);
                Collections.sort(rewardVideoAdCache.get(slotId), new ComparatorSort());
            } else {
                List<UnionRewardVideoAd> adList = new ArrayList<>();
                adList.add(ad);
                rewardVideoAdCache.put(slotId, adList);
            }

            BLogger.d("UAD_WF_LOG", "%d场景瀑布流激励视频缓存成功 unitId=%s  cpm=%s", slotId, ad.getAdInfo().getUnitId(), ad.getAdInfo().getCpm());

        } catch (Exception e) {
            BLogger.e("UAD_WF_LOG", "saveAdObj error:%s", e.getMessage());
        }
    }


    /**
     * 预加载广告位的广告
     * @param delayTime 延迟加载时间（毫秒）
     * @param sidBuff 需要预加载的广告位ID列表，为空时加载所有广告位
     */
    @Override
    public void preLoadWfVideoAd(long delayTime, List<Long> sidBuff,boolean isManual) {
        // Negative delays are clamped to 0, so the posted work runs on the next main-loop pass.
        if (delayTime < 0) {
            delayTime = 0;
        }
        // 校验是否手动预加载与是否自动预加载
        if (AdUnionTool.getAdTool()
                .isPreloadByManual()&&isManual){
            return;
        }
        long delay = delayTime;
        // Retry counters and in-flight flags are reset before any load starts, so callbacks from
        // this round begin from zero.
        resetStatus(sidBuff);
        // 加载聚合广告
        if (sidBuff == null) {
            preloadGmAds(delayTime);
        }
        preloadBiddingRewardAds(delayTime, sidBuff, false);
        cacheBiddingAds(delay, sidBuff, false);
        preloadRewardByOtherAd(delay, false);

        // The waterfall switch and slot list are read when the delayed task runs on the main
        // thread, not when preload is called.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean openshunting = AdTool.getAdTool().getAdxManager().isWaterfullEnable();
                BLogger.d("UAD_WF_LOG", "isWaterfullEnable 瀑布流开关：%b", openshunting);
                if (!openshunting) {
                    return;
                }
                List<Long> slotIdBuff;
                if (sidBuff == null || sidBuff.size() == 0) {
                    slotIdBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
                } else {
                    slotIdBuff = sidBuff;
                }

                boolean isNotNull = slotIdBuff != null && slotIdBuff.size() != 0;

                if (isNotNull) {
                    // [Waterfall]   构建广告位所需数据
                    BLogger.d("UAD_WF_LOG", "sidBuff 需要缓存的大小：%d sidBuff：%s", slotIdBuff.size(), slotIdBuff.toString());
                    for (int i = 0; i < slotIdBuff.size(); i++) {
                        UnionAdSlot slot = new UnionAdSlot.Builder()
                                .setSlotId(slotIdBuff.get(i))
                                .setSlotType(AdTool.getAdTool().getAdxManager().getWfSlotType(slotIdBuff.get(i)))
                                .setAdCount(1).build();

                        // The cache status only changes which line is logged; loading continues
                        // either way.
                        if (getCacheStatus(slot) == 1) {
                            BLogger.d("UAD_WF_LOG", "继续缓存index");
                        } else {
                            BLogger.d("UAD_WF_LOG", "继续缓存index-1");
                        }

                        List<AdSetting.Data.As.Wf.So> wfSoList = WaterfallOffsets.getFinalWfSoList(slot.getSlotId());

                        // A slot is skipped unless its first waterfall entry has a non-empty si.
                        boolean hasWfSo = wfSoList!=null && wfSoList.size() != 0 && !TextUtils.isEmpty(wfSoList.get(0).getSi());

                        if (hasWfSo) {
                            CopyOnWriteArrayList<AdSetting.Data.As.Wf.So> wfSoListNew = WaterfallOffsets.filterWfByOffset(slot.getSlotId(), wfSoList);

                            // The retry count is zeroed before the fetch so that retryLoad counts
                            // from zero for this slot.
                            slotRetryCount.put(slot.getSlotId(), 0);
                            fetchWfRewardVideos(wfSoListNew,slot, new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                                @Override
                                public void onError(int i, String s) {
                                    AdEventReporter.reportRealSlotUnion(slot);
                                    BLogger.e("UAD_WF_LOG", "%d:缓存激励视频失败:%s ", slot.getSlotId(), s);
                                    // "-1" is passed as the waterfall sort on failure, in place of
                                    // the loaded ad's getWfSort value.
                                    retryLoad(slot.getSlotId(), "-1");
                                    requestFourBidding();
                                }

                                @Override
                                public void onLoad(UnionRewardVideoAd unionAd) {
                                    try {
                                        AdEventReporter.reportRealSlotUnion(slot);
                                        BLogger.e("UAD_WF_LOG", "%s slotId=%d 缓存激励视频成功 cpm=%s wfSort=%s unitId=%s",
                                                Thread.currentThread().getName(), slot.getSlotId(), unionAd.getCpm(), unionAd.getWfSort(),
                                                unionAd.getAdInfo().getUnitId());
                                        BLogger.d("UAD_WF_LOG", "瀑布流激励视频缓存广告位%d  缓存大小%d", slot.getSlotId(),
                                                rewardVideoAdCache.get(slot.getSlotId()).size());

                                        retryLoad(slot.getSlotId(), unionAd.getWfSort());
                                        requestFourBidding();
                                        requestHighPriorityAd(slot.getSlotId(),false,unionAd.getCpm());
                                    } catch (Exception e) {
                                        BLogger.e("UAD_WF_LOG", "激励视频缓存异常:%s ", e.getMessage());
                                    }
                                }
                            }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                                @Override
                                public void onError(int code, String msg) {
                                    BLogger.e("UAD_FULL_LOG", "缓存全屏视频失败:%s ", msg);
                                    AdEventReporter.reportRealSlotUnion(slot);
                                    retryLoad(slot.getSlotId(), "-1");
                                    // For the full-screen bidding slot, requestFourBidding is
                                    // skipped on both error and load.
                                    if (AdTool.getAdTool().getAdxManager().getFullBiddingSlotId()!=slot.getSlotId()){
                                        requestFourBidding();
                                    }
                                }

                                @Override
                                public void onLoad(UnionFullScreenVideoAd fullScreenAd) {
                                    try {
                                        BLogger.e("UAD_FULL_LOG", "缓存全屏视频成功 cpm=%s", fullScreenAd.getCpm());
                                        AdEventReporter.reportRealSlotUnion(slot);
                                        // Each add re-sorts the existing list with
                                        // FullComparatorSort; a new one-element list needs no
                                        // sort.
                                        if (fullScreenVideoAdCache.containsKey(slot.getSlotId())) {
                                            fullScreenVideoAdCache.get(slot.getSlotId()).add(fullScreenAd);
                                            Collections.sort(fullScreenVideoAdCache.get(slot.getSlotId()), new FullComparatorSort());
                                        } else {
                                            List<UnionFullScreenVideoAd> adList = new ArrayList<>();
                                            adList.add(fullScreenAd);
                                            fullScreenVideoAdCache.put(slot.getSlotId(), adList);
                                        }
                                        BLogger.d("UAD_FULL_LOG", "瀑布流全屏视频缓存广告位%d  缓存大小%d", slot.getSlotId(),
                                                fullScreenVideoAdCache.get(slot.getSlotId()).size());
                                        BLogger.d("UAD_FULL_LOG", "wfSoList.size= %d", wfSoList.size());
                                        retryLoad(slot.getSlotId(), fullScreenAd.getWfSort());
                                        if (AdTool.getAdTool().getAdxManager().getFullBiddingSlotId()!=slot.getSlotId()){
                                            requestFourBidding();
                                        }
                                    } catch (Exception e) {
                                        BLogger.e("UAD_FULL_LOG", "全屏视频缓存异常:%s ", e.getMessage());
                                    }
                                }
                            }, true);
                        }
                    }
                }
            }
        }, delayTime);
    }

    /**
     * Preloads through Gromore only when isgm is true and getSlotIdBuffByNoWf returns at least one
     * slot; each slot requests one ad.
     */
    private void preloadGmAds(long delayTime){
        if (!AdTool.getAdTool().getAdxManager().isgm()) {
            return;
        }
        List<Long> finalSlotIdBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuffByNoWf();
        BLogger.d("UAD_GM_LOG", "Gromore聚合预加载sidBuff：%s", finalSlotIdBuff);
        if (finalSlotIdBuff == null || finalSlotIdBuff.isEmpty()) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (long slotId : finalSlotIdBuff) {
                    UnionAdSlot slot = new UnionAdSlot.Builder()
                            .setSlotId(slotId)
                            .setAdCount(1).build();
                    // The unit id is looked up under the "gm" key for each slot.
                    String unitId = AdTool.getAdTool().getAdxManager().getAdUnitId(slotId, "gm");
                    GromoreAdManager.preloadMediation(slot, unitId);
                    BLogger.d("UAD_GM_LOG", "Gromore聚合预加载 slotId=%d unitId=%s", slotId, unitId);
                }
            }
        }, delayTime);
    }

    private void resetStatus(List<Long> sidBuff) {
        try {
            // A null or empty list falls back to every slot from getSlotIdBuff, the same fallback
            // the waterfall step uses.
            if (sidBuff == null || sidBuff.size() == 0) {
                sidBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
            }
            // Both in-flight flags are cleared so a new round can start high-priority and
            // full-screen bidding requests again.
            highPriorityInFlight = false;
            isFullBiddingRunning = false;
            // rewardVideoAdList is cleared at the start of every preload round.
            rewardVideoAdList.clear();

            if (sidBuff != null && sidBuff.size() > 0) {
                for (int i = 0; i < sidBuff.size(); i++) {
                    retryCounts.put(sidBuff.get(i), 0);
                    retryInProgress.put(sidBuff.get(i), false);
                }
            }

            long bidSlot = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            // These lines run after the loop, so the bidding and other slots end at -1 even when
            // they also appear in sidBuff.
            retryCounts.put(bidSlot, -1);
            retryInProgress.put(bidSlot, false);

            long otherSlot = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            retryCounts.put(otherSlot, -1);
            retryInProgress.put(otherSlot, false);

            MultiTargetLoader.loading = false;

            // The thread pool is rebuilt from the resolved slot list, which may be null if no
            // slots are configured.
            ExecutorServiceFactory.createThreadPool(sidBuff);

        } catch (Exception e) {
            BLogger.e("UAD_LOG", "resetStatus error ：%s", e.getMessage());
        }
    }

    /**
     * Sets the slot back to retry count 0 with no retry in progress.
     */
    private void resetSlotFlag(long slotId) {
        BLogger.d("UAD_CP_LOG", "关闭插屏广告后重置标记位状态...");
        retryCounts.put(slotId, 0);
        retryInProgress.put(slotId, false);
    }
    
}
