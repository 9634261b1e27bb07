package com.lannevel.union.sdk.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ComparatorSort;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.utils.FullComparatorSort;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.waterfall.BannerAdLoader;
import com.lannevel.union.sdk.waterfall.DrawBackupChain;
import com.lannevel.union.sdk.waterfall.DrawVideoAdLoader;
import com.lannevel.union.sdk.waterfall.FeedAdLoader;
import com.lannevel.union.sdk.waterfall.FeedWaterfallStep;
import com.lannevel.union.sdk.waterfall.InfoFlowBackupChain;
import com.lannevel.union.sdk.waterfall.InteractionBackupChain;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.lannevel.union.sdk.waterfall.RewardBackupChain;
import com.lannevel.union.sdk.waterfall.RewardBackupLoader;
import com.lannevel.union.sdk.waterfall.SplashAdLoader;
import com.lannevel.union.sdk.waterfall.SplashWaterfallLoader;
import com.lannevel.union.sdk.waterfall.WaterFullScreenVideoAdBackup;
import com.lannevel.union.sdk.waterfall.WaterfallRewardVideoAdBackup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 广告缓存管理，负责广告的预加载与缓存
 */
public class AdCacheManager implements UnionAdManager {

    public static boolean rewardReported;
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
    public static Map<Long, List<UnionSplashAd>> biddingSplashAdsBySlot = new ConcurrentHashMap<>();

    //视频流缓存
    public static Map<Long, List<UnionDrawVideoAd>> drawVideoAdCache = new ConcurrentHashMap<>();

    //[Waterfall] 激励视频缓存
    public static Map<Long, List<UnionRewardVideoAd>> rewardVideoAdCache = new ConcurrentHashMap<>();

    public static List<UnionRewardVideoAd> multiRewardVideoAdList = new ArrayList<>();

    public static List<UnionFullScreenVideoAd> fullScreenVideoAdList = new ArrayList<>();

    public static List<UnionRewardVideoAd> rewardVideoAdList = new ArrayList<>();

    public static Map<Long, List<UnionRewardVideoAd>> biddingRewardVideoCache = new ConcurrentHashMap<>();//激励视频-bidding

    public static Map<Long, List<UnionRewardVideoAd>> biddingRewardVideoAdsBySlot = new ConcurrentHashMap<>();

    //[Waterfall] 全屏视频缓存
    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoAdCache = new ConcurrentHashMap<>();//全屏

    public static Map<Long, List<UnionFullScreenVideoAd>> biddingFullScreenAdsBySlot = new ConcurrentHashMap<>();// 全屏-bidding。

    // 激励视频广告：用于高价请求缓存
    public static Map<Long, List<UnionRewardVideoAd>> highRewardVideoCache = new ConcurrentHashMap<>();

    // 全屏视频广告：用于高价请求缓存
    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoSlotCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionAdSlot>> adSlotCache = new ConcurrentHashMap<>();

    public static boolean isHighValueUser = false;

    public static volatile Map<Long, Integer> slotRetryCount = new ConcurrentHashMap<>();

    // 广告位ID ： 是否在重试中
    public static Map<Long, Boolean> retryInProgress = new ConcurrentHashMap<>();// 每个slot_id当前是否正在重试请求

    // 广告位ID ： 重试次数
    public static Map<Long, Integer> retryCounts = new ConcurrentHashMap<>();// 每个slot_id已经重试的次数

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
    public static AdCacheManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static AdCacheManager instance = new AdCacheManager();
    }

    private UnionAdSlot adSlot;
    private boolean isRequesting = false;
    /**
     * Everything posted here runs on the main thread, one runnable at a time, after the given
     * delay.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler splashTimeoutHandler = new Handler(Looper.getMainLooper());
    private boolean splashDelivered = false;
    // 是否已发起高价请求
    private boolean highPriorityInFlight = false;
    private boolean isFullBiddingRunning = false;// 是否已发起过06场景预加载

    // 倒计时结束后重新请求竞价广告位
    private BiddingManager.OnCountdownFinishListener countDownCallback = new BiddingManager.OnCountdownFinishListener() {
        @Override
        public void onCountdownFinish() {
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
                BiddingManager.getInstance().pauseCountdown();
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

    private static final String LOG_TAG = "UAD_BIDDING_NEW_LOG";

    private static final String SPLASH_TAG = "UAD_SPLASH_LOG";

    private static final String TAG = "UAD_LOG";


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

            BLogger.d("UAD_WF_LOG", "%d场景瀑布流激励视频缓存成功 unitId=%s  cpm=%s", slotId, ad.getAdInfo().getUnitId(), ad.getAdInfo().getBidPrice());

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
                boolean waterfallEnabled = AdTool.getAdTool().getAdxManager().isWaterfullEnable();
                BLogger.d("UAD_WF_LOG", "isWaterfullEnable 瀑布流开关：%b", waterfallEnabled);
                if (!waterfallEnabled) {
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
                    AdCacheCleaner.removeUnmarkedBiddingRewardAds(finalSlot_ids.get(i));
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
                                            ad.getAdInfo().setPageIndex(AdCacheHelper.CACHE_FLAG_CACHED);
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

    /**
     * Preloads bidding reward ads after delayMillis, sending one single-ad request per Bso entry
     * of each slot. Reward results go to biddingRewardVideoAdsBySlot and full screen results to
     * biddingFullScreenAdsBySlot; failures are only logged. Nothing is posted when neither the
     * argument nor the buffer has slot ids.
     */
    private void cacheBiddingAds(final long delayMillis, List<Long> slotIds, final boolean isRetry) {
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
            retryInProgress.put(slotId, false);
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
            loadDrawVideoAdBySource(slot, unitId, componetListener, backupChain, true);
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
                        BLogger.d(SPLASH_TAG, "开屏bidding广告onError unitId:%s code=%d message=%s",slot.getUnitId(), code, message);
                    }

                    @Override
                    public void onTimeout() {
                        BLogger.d(SPLASH_TAG, "开屏bidding广告超时 unitId:%s",slot.getUnitId());
                    }

                    @Override
                    public void onLoad(UnionSplashAd ad) {
                        if (!biddingSplashAdsBySlot.containsKey(slot.getSlotId())) {
                            List<UnionSplashAd> ads = new ArrayList<>();
                            ads.add(ad);
                            biddingSplashAdsBySlot.put(slot.getSlotId(), ads);
                        } else {
                            biddingSplashAdsBySlot.get(slot.getSlotId()).add(ad);
                        }
                        Collections.sort(biddingSplashAdsBySlot.get(slot.getSlotId()), new ComparatorSort());

                        BLogger.d(SPLASH_TAG, "缓存开屏bidding广告成功 size =%d ",biddingSplashAdsBySlot.get(slot.getSlotId()).size());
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

        BLogger.d(SPLASH_TAG, "开始预加载开屏瀑布流");

        // The first entry is removed below, so work on a copy and leave the list returned by
        // getWfSoList as it is.
        List<AdSetting.Data.As.Wf.So> list = new ArrayList<>(wfList);
        BLogger.d(SPLASH_TAG, "开屏wfList.size=%d", list.size());

        // The empty list is created up front, but onLoad still handles a missing entry.
        if (!splashAdCache.containsKey(slot.getSlotId())) {
            splashAdCache.put(slot.getSlotId(), new ArrayList<UnionSplashAd>());
        }

        UnionSplashAd.UnionSplashAdListener adListener = new UnionSplashAd.UnionSplashAdListener() {
            @Override
            public void onError(int code, String message) {
                BLogger.e(SPLASH_TAG, "缓存开屏瀑布流广告失败%d  : %s", code, message);
            }

            @Override
            public void onTimeout() {
                BLogger.e(SPLASH_TAG, "缓存开屏瀑布流广告超时");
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

                BLogger.d(SPLASH_TAG, "缓存开屏瀑布流广告成功 size = %d",splashAdCache.get(slot.getSlotId()).size());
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


    /**
     * 激励视频缓存：先取激励视频胜出者，没有时再与全屏视频胜出者比对
     */
    private boolean tryLoadRewardCache(final UnionAdSlot slot,
                                       final UnionRewardVideoAd.UnionRewardVideoAdListener rewardVideoAdListener,
                                       UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenVideoAdListener,
                                       boolean isBidding) {
        // Returns true once an ad has been handed to a listener or to the comparison path. Returns
        // false when the caches hold no usable winner.
        AdCacheHelper.checkIsReady(slot);

        // Reward-video candidates from AdSelector join the pick only when this mode is on for the
        // slot; otherwise the picker receives null.
        boolean openRTS = AdTool.getAdTool().getAdxManager().wfIsBd(slot.getSlotId());
        Map<String, UnionRewardVideoAd> rewardBest = BiddingAdPicker.pickRewardVideo(slot.getSlotId(),
                openRTS ? AdSelector.pickBestRewardAd(slot.getSlotId()) : null);
        // A reward-video winner is served first, and the full-screen cache is not consulted.
        if (rewardBest != null && rewardBest.get(BiddingAdPicker.winKey) != null) {
            //展示最优
            AdSelector.showBestRewardAd(slot, rewardBest, rewardVideoAdListener, fullScreenVideoAdListener);
            return true;
        }

        Map<String, UnionFullScreenVideoAd> fullScreenBestAds = BiddingAdPicker.pickFullScreenVideo(slot.getSlotId(), AdSelector.pickBestFullScreenAd(slot.getSlotId()));

        //全屏视频胜出广告参与比对
        UnionFullScreenVideoAd fullScreenBestAd = fullScreenBestAds != null ? fullScreenBestAds.get(BiddingAdPicker.winKey) : null;
        // The full-screen winner's info, or null when there is none, goes into the comparison. A
        // true result means the comparison path has taken over loading with the reward listener.
        boolean isWinner = FeedListBidding.compareCpmAndLoad(slot, fullScreenBestAd != null ? fullScreenBestAd.getAdInfo() : null,
                AdTool.getAdTool().getAdxManager().getNfpFbsidXs(), rewardVideoAdListener);
        if (isWinner) {
            return true;
        }
        //全屏有缓存，展示最优
        if (fullScreenBestAd != null) {
            //展示最优
            AdSelector.showFullScreenAd(slot, fullScreenBestAds, fullScreenVideoAdListener);
            return true;
        }

        return false;
    }

    /**
     * 全屏视频缓存：有胜出者时展示
     */
    private boolean tryLoadFullScreenCache(final UnionAdSlot slot,
                                           UnionRewardVideoAd.UnionRewardVideoAdListener rewardVideoAdListener,
                                           UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenVideoAdListener,
                                           boolean isBidding) {
        AdCacheHelper.checkIsReady(slot);

        Map<String, UnionFullScreenVideoAd> fullScreenBestAds = BiddingAdPicker.pickFullScreenVideo(slot.getSlotId(), AdSelector.pickBestFullScreenAd(slot.getSlotId()));

        // Only the entry under winKey decides; other entries in the map are passed along when it
        // is shown.
        if (fullScreenBestAds != null && fullScreenBestAds.get(BiddingAdPicker.winKey) != null) {
            //展示最优
            AdSelector.showFullScreenAd(slot, fullScreenBestAds, fullScreenVideoAdListener);
            return true;
        }
        return false;
    }

    /**
     * feed缓存加载
     */
    private boolean tryLoadFeedCache(
            final UnionAdSlot uasp,
            final UnionFeedAd.UnionFeedAdListener adListener,
            boolean isBidding) {

        // The buffered path applies only to non-bidding requests that have a listener. An empty
        // pick here returns false without trying the pick below.
        if (AdCacheHelper.hasCachedDrawBuff(uasp.getSlotId()) && adListener != null && !isBidding) {

            List<UnionFeedAd> cpmFeedAdsBf = BiddingAdPicker.pickFeedAds(uasp.getSlotId(), uasp.getAdCount());

            if (cpmFeedAdsBf != null && !cpmFeedAdsBf.isEmpty()) {
                BLogger.d("UAD_FEED_LOG", "feedCache2最终展示feedWf");
                adListener.onLoad(cpmFeedAdsBf);
                // After serving, unmarked entries for this slot are removed.
                AdCacheCleaner.removeUnmarkedFeedAds(uasp.getSlotId());
            } else {
                return false;
            }
            return true;
        }

        List<UnionFeedAd> pickedFeedAds = BiddingAdPicker.pickFeedAds(uasp.getSlotId(), uasp.getAdCount());

        if (pickedFeedAds != null && !pickedFeedAds.isEmpty()) {
            BLogger.e("UAD_FEED_LOG", "feedCache2 最终展示feedBid");
            // Without a listener the ads are still treated as consumed: unmarked entries are
            // removed and true is returned.
            if (adListener != null) {
                adListener.onLoad(pickedFeedAds);
            }
            AdCacheCleaner.removeUnmarkedFeedAds(uasp.getSlotId());
            return true;
        }
        return false;
    }

    /**
     * banner缓存加载
     */
    private boolean tryLoadBannerCache(final UnionAdSlot uasp,
                                       final UnionBannerAd.UnionBannerAdListener unionBannerAdListener,
                                       final boolean isBidding) {
        // As with feed, the buffered path applies only to non-bidding requests that have a
        // listener. A null pick there returns false without falling through.
        if (AdCacheHelper.hasCachedBannerBuff(uasp.getSlotId()) && unionBannerAdListener != null && !isBidding) {

            UnionBannerAd bfBannerAd = BiddingAdPicker.pickBannerAd(uasp.getSlotId());
            if (bfBannerAd == null) {
                return false;
            }
            BLogger.e("UAD_BANNER_LOG", "最终展示banner广告 cpm= %s source=%s wfSort=%s wfSwitch=%s unitId=%s cacheTime=%s",
                    bfBannerAd.getCpm(),
                    bfBannerAd.getSource(),
                    bfBannerAd.getWfSort(),
                    bfBannerAd.getAdInfo().getPlayUrl(),
                    bfBannerAd.getAdInfo().getUnitId(),
                    bfBannerAd.getCacheTime());

            // The show is reported before the listener receives the ad.
            AdEventReporter.reportAdShow(bfBannerAd.getAdInfo());

            List<UnionBannerAd> bannerAdList = new ArrayList<>();
            bannerAdList.add(bfBannerAd);
            unionBannerAdListener.onLoad(bannerAdList);

            return true;
        }

        UnionBannerAd bannerAd = BiddingAdPicker.pickBannerAd(uasp.getSlotId());
        if (bannerAd == null) {
            return false;
        }

        BLogger.e("UAD_BANNER_LOG", "最终展示banner广告 cpm=%s  source=%s wfSort=%s wfSwitch=%s unitId=%s cacheTime=%s",
                bannerAd.getCpm(),
                bannerAd.getSource(),
                bannerAd.getWfSort(),
                bannerAd.getAdInfo().getPlayUrl(),
                bannerAd.getAdInfo().getUnitId(),
                bannerAd.getCacheTime());

        AdEventReporter.reportAdShow(bannerAd.getAdInfo());

        List<UnionBannerAd> bannerAdList = new ArrayList<>();
        bannerAdList.add(bannerAd);
        unionBannerAdListener.onLoad(bannerAdList);
        return true;
    }

    /**
     * 插屏缓存加载
     */
    private boolean tryLoadInteractionCache(final UnionAdSlot uasp,
                                            final UnionInteractionAd.UnionInteractionAdListener unionInteractionAdListener,
                                            final boolean isBidding) {
        //读取瀑布流插屏缓存
        if (AdCacheHelper.hasCachedInteractionBuff(uasp.getSlotId())
                && unionInteractionAdListener != null
                && !isBidding) {
            BLogger.e(TAG, "读取瀑布流缓存插屏内容 cpm=%s cacheTime=%s wfSort=%s", interactionAdCache.get(uasp.getSlotId()).get(0).getCpm(),
                    interactionAdCache.get(uasp.getSlotId()).get(0).getCacheTime(), interactionAdCache.get(uasp.getSlotId()).get(0).getWfSort());

            // The slot is stamped from the first cached interaction entry before the pick below.
            uasp.setCache_time(interactionAdCache.get(uasp.getSlotId()).get(0).getCacheTime());
            uasp.setWf_switch("1");
            uasp.setWf_sort(interactionAdCache.get(uasp.getSlotId()).get(0).getWfSort());
            uasp.setCpm(interactionAdCache.get(uasp.getSlotId()).get(0).getCpm());

            BLogger.d(TAG, "ad_show_source=%s", interactionAdCache.get(uasp.getSlotId()).get(0).source());
            UnionInteractionAd interactionAd = BiddingAdPicker.pickInteractionAd(uasp.getSlotId());
            if (interactionAd == null) {
                return false;
            }
            AdEventReporter.reportAdShow(interactionAd.getAdInfo());

            List<UnionInteractionAd> interactionAds = new ArrayList<>();
            interactionAds.add(interactionAd);
            unionInteractionAdListener.onLoad(interactionAds);
            return true;
        }

        UnionInteractionAd interactionAd = BiddingAdPicker.pickInteractionAd(uasp.getSlotId());
        if (interactionAd == null) {
            return false;
        }
        AdEventReporter.reportAdShow(interactionAd.getAdInfo());

        List<UnionInteractionAd> interactionAds = new ArrayList<>();
        interactionAds.add(interactionAd);
        unionInteractionAdListener.onLoad(interactionAds);
        return true;
    }

    /**
     * 按瀑布流配置并发请求激励视频及各类全屏视频广告
     */
    private void fetchWfRewardVideos(List<AdSetting.Data.As.Wf.So> soList, UnionAdSlot slot,
                                     UnionRewardVideoAd.UnionRewardVideoAdListener unionRewardVideoAdListener,
                                     UnionFullScreenVideoAd.UnionFullScreenVideoAdListener unionFullScreenVideoAdListener, boolean isBidding) {
        //非串行模式下按缓存情况确定并发请求数
        int rwv_req = AdTool.getAdTool().getAdxManager().getWfReqCount(slot.getSlotId());
        // In serial mode the configured count is used unchanged.
        boolean useBfSerial = AdTool.getAdTool().getAdxManager().wfIsBf(slot.getSlotId());
        if (!useBfSerial) {
            // When the reward or full-screen cache for this slot is partly filled, holding at
            // least one but fewer than the configured count, only one request is sent.
            if (rewardVideoAdCache.get(slot.getSlotId()) != null && rewardVideoAdCache.get(slot.getSlotId()).size() < rwv_req && rewardVideoAdCache.get(slot.getSlotId()).size() > 0
                    || fullScreenVideoAdCache.get(slot.getSlotId()) != null && fullScreenVideoAdCache.get(slot.getSlotId()).size() < rwv_req && fullScreenVideoAdCache.get(slot.getSlotId()).size() > 0) {
                rwv_req = 1;
            }
            // A zero or negative configured count is raised to 1. The value becomes both the task
            // count and the CyclicBarrier party count, which must be positive.
            if (rwv_req <= 0) {
                rwv_req = 1;
            }

            // Any buffered winner for this slot also limits the run to a single request.
            if (AdCacheHelper.hasCachedSlotBuff(slot.getSlotId()) || AdCacheHelper.hasCachedFullscreenBuff(slot.getSlotId())) {
                rwv_req = 1;
            }
        }

        final int requestCount = rwv_req;
        final AdTypeInfo adTypeInfo = buildAdTypeInfo(soList);
        // This is the number of barrier rounds needed to walk the whole list at requestCount
        // entries per round. For example, 5 entries with 2 parallel requests gives 3 rounds. It is
        // computed before any task removes an entry.
        final int totalCount = (int) Math.ceil((double) soList.size() / requestCount);
        // Null means there is no entry to request, so the method returns before the slot is
        // stamped or reported.
        if (adTypeInfo == null) {
            BLogger.d(TAG, "adTypeInfo1 == null");
            return;
        }
        String default_unitid = adTypeInfo.getUnitId();

        // The slot is stamped with the head entry's values and reported once for the whole run,
        // before any task removes that entry.
        slot.setWf_switch("1");
        String default_source = adTypeInfo.getSource();
        slot.setWf_sort(adTypeInfo.getWf_sort() + "");
        slot.setValid_time(adTypeInfo.getValid_time());
        slot.setCpm(adTypeInfo.getCpm());
        // rpm is copied only for the adx and ctest sources.
        if ("adx".equalsIgnoreCase(default_source) || "ctest".equalsIgnoreCase(default_source)) {
            slot.setRpm(adTypeInfo.getRpm());
        }
        slot.setUnitId(default_unitid);
        slot.setReq_count(rwv_req);

        // is_fs records whether the head entry is a full-screen video.
        if ("fs".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
            slot.setIs_fs("1");
        } else {
            slot.setIs_fs("0");
        }

        //上报广告位请求
        AdEventReporter.reportAdSlot(slot, default_source);

        BLogger.d("UAD_THIRD", "%d是否并发 requestCount=%d", slot.getSlotId(), requestCount);
        ExecutorService es = ExecutorServiceFactory.getThreadPool(slot.getSlotId());

        // The party count equals the number of tasks submitted below, so the barrier trips only
        // when every parallel request of a round has arrived. The action runs on the last thread
        // to arrive while the barrier holds its lock, so only one thread at a time touches count.
        CyclicBarrier cb = new CyclicBarrier(requestCount, new Runnable() {
            int count = 0;

            @Override
            public void run() {
                count++;
                BLogger.e("UAD_WF_LOG", "%s  %d完成%d次任务 总任务：%d", Thread.currentThread().getName(), slot.getSlotId(), count, totalCount);
                // When the number of trips reaches totalCount, every entry in the list has been
                // requested.
                if (count == totalCount) {
                    BLogger.d("UAD_WF_LOG", "整套瀑布流执行完毕");
                }
            }
        });
        cb.reset();

        // These counters are shared by all parallel tasks of this run through RewardAdParams, so
        // counts add up across requests.
        AtomicInteger loadCount = new AtomicInteger(0);
        AtomicInteger showCount = new AtomicInteger(0);
        for (int i = 0; i < requestCount; i++) {
            es.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each task works on its own copy, so fields set on it while the request
                        // is built do not clash between threads.
                        UnionAdSlot cloneSlot = slot.clone();
                        AdTypeInfo adTypeInfo;
                        // Building the info from the list head and removing that head must happen
                        // as one step. Otherwise two pool threads could read the same entry and
                        // request the same unit twice. All tasks lock the same instance.
                        synchronized (AdCacheManager.this) {
                            adTypeInfo = buildAdTypeInfo(soList);
                            if (adTypeInfo == null) {
                                return;
                            }
                            if (cloneSlot.getRty_cn() >= 1 && !cloneSlot.isOtherAD()) {
                                BLogger.e(TAG, "%d 请求重试场景广告  unitId=%s", cloneSlot.getSlotId(), adTypeInfo.getUnitId());
                            } else if (cloneSlot.isBidding()) {
                                BLogger.e(TAG, "%d 请求bidding场景广告  unitId=%s", cloneSlot.getSlotId(), adTypeInfo.getUnitId());
                            } else if (cloneSlot.isHigh()) {
                                BLogger.e(TAG, "%d 请求高价场景广告  unitId=%s", cloneSlot.getSlotId(), adTypeInfo.getUnitId());
                            } else if (cloneSlot.isOtherAD()) {
                                BLogger.e("UAD_THIRD", "%d 请求06场景广告  unitId=%s", cloneSlot.getSlotId(), adTypeInfo.getUnitId());
                            } else {
                                BLogger.e("UAD_WF_LOG", "%d 请求00、02场景广告 size=%d unitId=%s", cloneSlot.getSlotId(), soList.size(), adTypeInfo.getUnitId());
                            }
                            // This consumes the entry just requested. The backup objects below
                            // receive the same shortened list and continue the waterfall from it.
                            soList.remove(0);
                            cloneSlot.setWf_switch("1");
                        }

                        BLogger.e(TAG, "线程%s:%s执行第1步。", Thread.currentThread().getName(), Thread.currentThread().getName());

                        BLogger.e("UAD_WF_LOG", "请求瀑布流激励视频wfSoList.unitid=%s  vadType:%s", adTypeInfo.getUnitId(), adTypeInfo.getVideoAdType());
                        RewardAdParams rewardAdParams = new RewardAdParams.Builder()
                                .setLoadCount(loadCount)
                                .setShowCount(showCount)
                                .setBuff(isBidding)
                                .setFullScreenListener(unionFullScreenVideoAdListener)
                                .setRewardListener(unionRewardVideoAdListener)
                                .build();
                        if ("fs".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FULL_LOG", "请求瀑布流全屏视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchFullScreenVideoAd(cloneSlot, rewardAdParams, adTypeInfo);
                        } else if ("drw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FULL_LOG", "请求瀑布流全屏draw视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchNoop(cloneSlot, rewardAdParams, adTypeInfo);
                        } else if ("frw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FEED_LOG", "请求瀑布流全屏feed视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchExpressAd(cloneSlot, rewardAdParams, adTypeInfo);
                        } else if ("nfrw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FEED_LOG", "请求瀑布流全屏自渲染feed视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchNativeFeedVideoAd(cloneSlot, rewardAdParams, adTypeInfo);
                        } else if ("srw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_SPLASH_LOG", "请求瀑布流全屏开屏视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchFullSplashVideoAd(cloneSlot, rewardAdParams, adTypeInfo);
                        } else {
                            BLogger.e("UAD_WF_LOG", "请求瀑布流激励视频 ");
                            rewardAdParams.adInfo = new WaterfallRewardVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchRewardVideoAd(cloneSlot, rewardAdParams, adTypeInfo);
                        }
                        BLogger.e("UAD_WF_LOG", "线程%s:%d执行第2步。", Thread.currentThread().getName(), cloneSlot.getSlotId());
                    } catch (Exception e) {
                        BLogger.e(TAG, "fetchWfRewardVideoAd error:%s", e.getMessage());
                    }
                }
            }, "");
        }
    }

    private void loadSplashFromBso(final UnionAdSlot uasp,
                                   AdSetting.Data.As.Wf.Bso splashAdInfo,
                                   UnionSplashAd.UnionSplashAdListener adListener,
                                   long requestTime) {
        String adSource = splashAdInfo.getId();
        String unitId = splashAdInfo.getSi();
        // "2" marks a request built from a Bso entry, and "1" marks one built from an So entry in
        // loadSplashFromSo. No cpm is copied on this path.
        uasp.setWf_switch("2");
        uasp.setValid_time(splashAdInfo.getVt());
        uasp.setUnitId(unitId);
        AdTypeInfo adTypeInfo = new AdTypeInfo();
        adTypeInfo.setSt(uasp.getSlotType());
        adTypeInfo.setUnitId(unitId);
        adTypeInfo.setValid_time(splashAdInfo.getVt());
        adTypeInfo.setSource(adSource);
        dispatchSplashLoad(uasp, adTypeInfo, adListener, null, false, requestTime);
    }

    private void loadSplashFromSo(final UnionAdSlot uasp,
                                  AdSetting.Data.As.Wf.So splashAdInfo,
                                  UnionSplashAd.UnionSplashAdListener adListener,
                                  long requestTime) {
        String adSource = splashAdInfo.getId();
        String unitId = splashAdInfo.getSi();
        uasp.setWf_switch("1");
        uasp.setValid_time(splashAdInfo.getVt());
        uasp.setUnitId(unitId);
        AdTypeInfo adTypeInfo = new AdTypeInfo();
        adTypeInfo.setSt(uasp.getSlotType());
        adTypeInfo.setUnitId(unitId);
        adTypeInfo.setValid_time(splashAdInfo.getVt());
        adTypeInfo.setSource(adSource);
        adTypeInfo.setCpm(splashAdInfo.getCpm());
        dispatchSplashLoad(uasp, adTypeInfo, adListener, null, false, requestTime);
    }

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
                return;
            }

            adSlot.setCpm(defaultAdTypeInfo.getCpm());
            adSlot.setWf_sort("" + defaultAdTypeInfo.getWf_sort());
            adSlot.setValid_time(defaultAdTypeInfo.getValid_time());
            adSlot.setSlotType(defaultAdTypeInfo.getSt());
            adSlot.setScreenType(defaultAdTypeInfo.getScreenType());
            adSlot.setUnitId(unitId);

            AdEventReporter.reportAdSlot(adSlot, source);

            SplashAdLoader splashAdLoader = new SplashAdLoader(adSlot, listener, reqTime);

            dispatchSplashLoad(adSlot, defaultAdTypeInfo, listener, splashAdLoader, false, reqTime);
        }
    }

    private void fetchSplashBiddingAndWaterfall(UnionAdSlot adSlot, UnionSplashAd.UnionSplashAdListener
            listener, long timeoutMs) {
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

        // splashDelivered is an instance field that marks "an ad was already delivered" for the
        // current race. It is reset here at the start of every bidding request.
        splashDelivered=false;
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
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), listener, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onLoad(UnionSplashAd ad) {
                                            completedCount.incrementAndGet(); // 增加完成回调的计数

                                            if (!biddingSplashAdsBySlot.containsKey(unionAdSlot.getSlotId())) {
                                                List<UnionSplashAd> list = new ArrayList<>();
                                                list.add(ad);
                                                biddingSplashAdsBySlot.put(unionAdSlot.getSlotId(), list);
                                            } else {
                                                biddingSplashAdsBySlot.get(unionAdSlot.getSlotId()).add(ad);
                                            }
                                            // The slot's list is re-sorted with ComparatorSort
                                            // after every insert, and BiddingAdPicker reads from
                                            // these lists.
                                            Collections.sort(biddingSplashAdsBySlot.get(unionAdSlot.getSlotId()), new ComparatorSort());
                                            BLogger.d("UAD_LOG", "缓存开屏bidding广告成功 size =%d  当前缓存ad=%s", biddingSplashAdsBySlot.get(unionAdSlot.getSlotId()).size(), ad.getAdInfo().toString());

                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), listener, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onTimeout() {
                                            BLogger.d("UAD_LOG", "开屏bidding广告超时 unitId:%s", unionAdSlot.getUnitId());
                                            completedCount.incrementAndGet();
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), listener, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public boolean isSupportZoomOut() {
                                            return false;
                                        }

                                        @Override
                                        public void onZoomOut() {

                                        }
                                    }, timeoutMs);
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
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), listener, totalCount, completedCount.get());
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

                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), listener, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public void onTimeout() {
                                            completedCount.incrementAndGet();
                                            checkSplashLoadComplete(unionAdSlot.getSlotId(), listener, totalCount, completedCount.get());
                                        }

                                        @Override
                                        public boolean isSupportZoomOut() {
                                            return false;
                                        }

                                        @Override
                                        public void onZoomOut() {

                                        }
                                    }, timeoutMs);
                        } catch (Exception exception) {

                        }
                    }

                });
            }
        }

        // Deadline for the whole splash race. After timeoutMs (the reqTime passed
        // in), the best cached bidding or waterfall ad is picked on the main thread. It is handed
        // to onLoad only if no earlier path has set splashDelivered. A null pick falls through to
        // onTimeout.
        splashTimeoutHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    UnionSplashAd splashAd = BiddingAdPicker.pickSplashAd(adSlot.getSlotId(), splashDelivered);
                    if ((listener != null  )  && !splashDelivered ) {
                        if(splashAd !=null) {
                            splashDelivered = true;
                            BLogger.d("UAD_LOG", "开屏加载超时1");
                            listener.onLoad(splashAd);
                        }
                    }

                    if (listener != null && null == splashAd) {
                        BLogger.d("UAD_LOG", "开屏加载超时2");
                        listener.onTimeout();
                    }

                    BLogger.d("UAD_LOG", "开屏加载超时3");

                } catch (Exception exception) {

                }

            }
        }, listener, SystemClock.uptimeMillis() + timeoutMs);
    }

    /**
     * Acts only once every one of the totalCount loaders has called back. The pick is posted to
     * the main looper, so it and the deadline runnable never run at the same time and read
     * splashDelivered in order.
     */
    private void checkSplashLoadComplete(long slotId, UnionSplashAd.UnionSplashAdListener listener, int totalCount, int callbackCount) {
        BLogger.d("UAD_LOG", "开屏加载回调 maxSize=%d callbackSize=%d", totalCount, callbackCount);
        if (callbackCount >= totalCount) {
            if (splashTimeoutHandler != null) {
                splashTimeoutHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UnionSplashAd splashAd = BiddingAdPicker.pickSplashAd(slotId, splashDelivered);
                            if ((listener != null && (splashAd != null)) && !splashDelivered) {
                                // Cancels the pending deadline runnable so it cannot deliver a
                                // second ad or a timeout. Only this request's deadline, posted
                                // with its listener as token, is removed from splashTimeoutHandler.
                                splashTimeoutHandler.removeCallbacksAndMessages(listener);
                                splashDelivered = true;
                                BLogger.d("UAD_LOG", "开屏加载成功返回");
                                listener.onLoad(splashAd);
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
        loadDrawVideoAdBySource(adSlot, source, listener, drawVideoAdLoader, false);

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
            UnionAdLoader.loadLiquidFeedAd(adSlot, listener, null);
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
            UnionAdLoader.loadLiquidFeedAd(adSlot, listener, backupCallback);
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
                BaiduAdAdapter.loadFeedAd(adSlot, listener, backupCallback, "", isFromRewoad);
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
            GromoreAdManager.loadFeedAd(adSlot, listener, backupCallback, "",isFromRewoad);
        } else {
            ToutiaoAdLoader.loadFeedAd(adSlot, listener, backupCallback, "", isFromRewoad);
        }
    }

    @Override // com.lannevel.union.sdk.UnionAdManager
    public void fetchBannerAd(UnionAdSlot adSlot, UnionBannerAd.UnionBannerAdListener listener) {
        if (adSlot == null) {
            BLogger.e("UAD_LOG", "Banner广告请求配置为空 ");
            if (listener != null) {
                listener.onError(-1, "Banner广告请求配置为空");
            }
            return;
        }
        List<AdSetting.Data.As.Wf.So> adList = AdTool.getAdTool().getAdxManager().getWfSoList(adSlot.getSlotId());
        // Waterfall mode needs a non-empty list whose first entry has a non-empty si.
        boolean isWf = adList != null && adList.size() != 0 && !TextUtils.isEmpty(adList.get(0).getSi());
        BLogger.e("UAD_LOG", "命中banner瀑布流isWf：%b", isWf);
        if (isWf) {
            boolean canShow = tryLoadBannerCache(adSlot, listener, false);
            BLogger.e("UAD_LOG", "使用瀑布流缓存加载信息流canShow：%b ", Boolean.valueOf(canShow));
            // If the cached waterfall banner cannot be shown, execution falls through to a live
            // request with wf_switch "1".
            if (canShow) {
                return;
            }
        } else if (AdCacheHelper.hasCachedBannerBuff(adSlot.getSlotId())) {
            BLogger.e("UAD_LOG", "使用非瀑布流banner缓存");
            // Reports a show for the first cached ad and hands the listener a copy of the slot's
            // list. The first entry is then removed so the next call uses the following ad.
            AdEventReporter.reportAdShow(BannerPreloader.waterfallAds.get(Long.valueOf(adSlot.getSlotId())).get(0).getAdInfo());
            listener.onLoad(new ArrayList<UnionBannerAd>(BannerPreloader.waterfallAds.get(Long.valueOf(adSlot.getSlotId()))));
            BannerPreloader.waterfallAds.get(Long.valueOf(adSlot.getSlotId())).remove(0);
            return;
        }
        // wf_switch must be set before the loader is built, so the request carries the mode chosen
        // above.
        adSlot.setWf_switch(isWf ? "1" : "0");
        String chooseAdSource = AdTool.getAdTool().getAdxManager().chooseAdSource(adSlot.getSlotId());
        BLogger.d("UAD_LOG", "choose source=%s", chooseAdSource);
        String adUnitId = AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), chooseAdSource);
        adSlot.setUnitId(adUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            if (listener != null) {
                listener.onError(60001, "Banner广告位为空");
            }
            return;
        }
        BannerAdLoader bannerAdLoader = new BannerAdLoader(adSlot, listener);
        loadBannerAdBySource(adSlot, chooseAdSource, listener, bannerAdLoader, false);
    }

    public void fetchNonWfBannerAd(UnionAdSlot adSlot, UnionBannerAd.UnionBannerAdListener listener) {
        if (adSlot == null) {
            BLogger.e("UAD_LOG", "Banner广告请求配置为空 ");
            if (listener != null) {
                listener.onError(-1, "Banner广告请求配置为空");
                return;
            }
            return;
        }
        // Skips every cache check and always requests with wf_switch "0". The loader gets true as
        // its last argument, where fetchBannerAd passes false.
        adSlot.setWf_switch("0");
        String chooseAdSource = AdTool.getAdTool().getAdxManager().chooseAdSource(adSlot.getSlotId());
        BLogger.d("UAD_LOG", "choose source=%s", chooseAdSource);
        String adUnitId = AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), chooseAdSource);
        adSlot.setUnitId(adUnitId);
        BannerAdLoader bannerAdLoader = new BannerAdLoader(adSlot, listener);
        loadBannerAdBySource(adSlot, chooseAdSource, listener, bannerAdLoader, true);
    }

    private void loadBannerAdBySource(UnionAdSlot adSlot, String str, UnionBannerAd.UnionBannerAdListener unionBannerAdListener, RewardBackupCallback rewardBackupCallback, boolean z) {
        AdEventReporter.reportAdSlot(adSlot, str);
        // Sources match case-insensitively. A source other than "tt" or "gdt" is reported as a
        // slot request, but no loader is called.
        if ("tt".equalsIgnoreCase(str)) {
            BLogger.d("UAD_LOG", "请求banner广告 unitId =%s ", adSlot.getUnitId());
            ToutiaoAdLoader.loadBannerAd(adSlot, unionBannerAdListener, rewardBackupCallback, "", z);
        } else if ("gdt".equalsIgnoreCase(str)) {
            BLogger.d("UAD_LOG", "请求banner广告 unitId =%s ", adSlot.getUnitId());
            GdtAdHelper.loadBannerAd(adSlot, unionBannerAdListener, rewardBackupCallback, "", z);
        }
    }

    private void loadDrawVideoAdBySource(UnionAdSlot adSlot, String str, UnionDrawVideoAd.UnionDrawVideoAdListener unionDrawAdListener, RewardBackupCallback rewardBackupCallback, boolean z) {
        if (adSlot == null) {
            BLogger.e("UAD_LOG", "视频流广告请求配置为空");
            if (unionDrawAdListener != null) {
                unionDrawAdListener.onError(-1, "视频流广告请求配置为空");
                return;
            }
            return;
        }
        // Liquid-only slots return before the fetch start time is set and before the slot request
        // is reported.
        if (adSlot.isUseLiquidOnly()) {
            UnionAdLoader.loadLiquidDrawVideoAd(adSlot, unionDrawAdListener, rewardBackupCallback);
            return;
        }
        adSlot.setStartFetchTime(System.currentTimeMillis());
        AdEventReporter.reportAdSlot(adSlot, str);
        // Any source other than "ks" or "gdt", including null, goes to the Toutiao loader.
        if ("ks".equalsIgnoreCase(str)) {
            KuaishouAdLoader.loadDrawVideoAd(adSlot, rewardBackupCallback, unionDrawAdListener, "", z);
        } else if ("gdt".equalsIgnoreCase(str)) {
            GdtAdHelper.loadDrawVideoAd(adSlot, rewardBackupCallback, unionDrawAdListener, "", z);
        } else {
            ToutiaoAdLoader.loadDrawVideoAd(adSlot, rewardBackupCallback, unionDrawAdListener, "", z);
        }
    }

    /**
     * Only the first entry is used. A null or empty list yields null.
     */
    private AdTypeInfo buildAdTypeInfo(List<AdSetting.Data.As.Wf.So> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        AdTypeInfo adTypeInfo = new AdTypeInfo();
        adTypeInfo.setUnitId(list.get(0).getSi());
        adTypeInfo.setPlacementId(list.get(0).getPi());
        adTypeInfo.setSource(list.get(0).getId());
        adTypeInfo.setVideoAdType(list.get(0).getVat());
        adTypeInfo.setCpm(list.get(0).getCpm());
        adTypeInfo.setRpm(list.get(0).getRpm());
        adTypeInfo.setWf_sort(list.get(0).getPos());
        adTypeInfo.setValid_time(list.get(0).getVt());
        adTypeInfo.setSt(list.get(0).getSt());
        return adTypeInfo;
    }

    private AdTypeInfo getAdTypeInfo(long j) {
        return AdTool.getAdTool().getAdxManager().chooseAdTypeInfo(j);
    }

    @Override // com.lannevel.union.sdk.UnionAdManager
    public double getHCpmFromCacheReward(long slotId) {
        double highestCpm = AdCacheHelper.getHighestCpm(slotId);
        // Only values below -1 trigger a waterfall preload for this single slot. The value
        // returned is the one read before that preload.
        if (highestCpm < -1.0d) {
            List<Long> adList = new ArrayList<>();
            adList.add(slotId);
            preLoadWfVideoAd(0L, adList, true);
        }
        return highestCpm;
    }

    @Override // com.lannevel.union.sdk.UnionAdManager
    public double getHCpmFromCacheInsert(long j) {
        double maxCpmInteraction = AdCacheHelper.getMaxCpmInteraction(j);
        // The preload needs the slot kept in this.adSlot; while that is null, only the cached
        // value is returned.
        if (maxCpmInteraction < -1.0d && this.adSlot != null) {
            preloadInteractionAdWf(this.adSlot);
        }
        return maxCpmInteraction;
    }

    @Override // com.lannevel.union.sdk.UnionAdManager
    public void reportEventBySDK(String eventCode, HashMap<String, String> hashMap) {
        AdEventReporter.reportCustomEvent(eventCode, hashMap);
    }

    @Override // com.lannevel.union.sdk.UnionAdManager
    public boolean isReady(long adSlotId) {
        double avg = AdTool.getAdTool().getAdxManager().getNoRwdCacheCpm(adSlotId);
        double localCpmRate = AdTool.getAdTool().getAdxManager().getFeedRewardMultiple(adSlotId);
        double rwdMaxCpm = AdCacheHelper.getMaxCpmAcrossSlots();
        double highestFeedCpm = AdCacheHelper.getMaxCpmBannerAndFeed(adSlotId);
        BLogger.d("UAD_FEED_LOG_DWF", "%d isReady avg:%.2f feedRewardMultiple:%.2f rwdMaxCpm:%.2f highestFeedCpm:%.2f",
                adSlotId, avg, localCpmRate, rwdMaxCpm, highestFeedCpm);
        // With no positive rewarded cpm cached, the slot's average cpm becomes the benchmark.
        if (rwdMaxCpm <= 0) {
            rwdMaxCpm = avg;
        }
        // Ready only when a feed ad is cached (cpm above 0) and its scaled cpm reaches the
        // rewarded benchmark. For example, 10.0 × 1.5 = 15.0 ≥ 12.0 is ready, while 0.0 is never
        // ready whatever the multiple is.
        boolean isReady = (highestFeedCpm > 0) && ((highestFeedCpm * localCpmRate) >= rwdMaxCpm);
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("slot_id", String.valueOf(adSlotId));
        attributes.put("highestFeedCpm", String.valueOf(highestFeedCpm));
        attributes.put("rwdMaxCpm", String.valueOf(rwdMaxCpm));
        attributes.put("avg", String.valueOf(avg));
        attributes.put("isReady", "" + isReady);
        ReportHandler.onEvent("feed_ready", attributes);

        // On failure, the loss is reported first and only then are unmarked feed ads removed from
        // the cache for this slot.
        if (isReady) {
            return true;
        } else {
            BLogger.d("UAD_FEED_LOG_DWF", "%d isReady 竞败上报", adSlotId);
            BiddingAdPicker.sendFeedLossNotifications(adSlotId);
            AdCacheCleaner.removeUnmarkedFeedAds(adSlotId);
        }
        return false;
    }
    

    /**
     * 激励视频：先用缓存（激励、信息流列表页或全屏的胜出者），没有缓存时按配置的信号源实时请求
     */
    @Override
    public void loadRewardVideoAd(final UnionAdSlot adSlot,
                                  final UnionRewardVideoAd.UnionRewardVideoAdListener listener,
                                  final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener) {
        if (null == adSlot) {
            BLogger.e("UAD_LOG", "激励视频广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "激励视频广告请求配置为空");
            }
            return;
        }
        if (tryLoadRewardCache(adSlot, listener, fullScreenListener, false)) {
            BLogger.d("UAD_LOG", "使用激励视频缓存加载成功");
            return;
        }
        AdTypeInfo info = getAdTypeInfo(adSlot.getSlotId());
        if (TextUtils.isEmpty(info.getUnitId())) {
            if (listener != null) {
                listener.onError(60001, "激励视频广告位为空");
            }
            return;
        }
        // A full-screen layer is loaded as a full-screen ad, for fullScreenListener.
        boolean isFs = "fs".equalsIgnoreCase(info.getVideoAdType());
        adSlot.setWf_switch("0");
        stampLayer(adSlot, info);
        adSlot.setIs_fs(isFs ? "1" : "0");
        AdEventReporter.reportAdSlot(adSlot, info.getSource());
        // A live-loaded ad takes the slot's watch-again flag, as AdSelector gives a cached one.
        UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener = listener == null ? null
                : new UnionRewardVideoAd.UnionRewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void onLoad(UnionRewardVideoAd ad) {
                if (ad != null && ad.getAdInfo() != null) {
                    ad.getAdInfo().setWatchAgain(adSlot.getAdWatchAgain());
                }
                listener.onLoad(ad);
            }
        };
        RewardAdParams params = RewardAdParams.create(false, rewardListener, fullScreenListener, null, "");
        if (isFs) {
            params.adInfo = new RewardBackupChain(adSlot, params, info.getWf_sort() + "");
            AdSlotDispatcher.fetchFullScreenVideoAd(adSlot, params, info);
        } else {
            params.adInfo = new RewardBackupLoader(adSlot, params, info.getSource());
            AdSlotDispatcher.fetchRewardVideoAd(adSlot, params, info);
        }
    }

    /**
     * 全屏视频：先用缓存胜出者，没有缓存时按配置的信号源与素材类型实时请求
     */
    @Override
    public void loadFullScreenVideoAd(final UnionAdSlot adSlot,
                                      final UnionFullScreenVideoAd.UnionFullScreenVideoAdListener listener) {
        if (null == adSlot) {
            BLogger.e("UAD_FULL_LOG", "全屏视频广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "全屏视频广告请求配置为空");
            }
            return;
        }
        if (tryLoadFullScreenCache(adSlot, null, listener, false)) {
            BLogger.d("UAD_FULL_LOG", "使用全屏视频缓存加载成功");
            return;
        }
        AdTypeInfo info = getAdTypeInfo(adSlot.getSlotId());
        if (TextUtils.isEmpty(info.getUnitId())) {
            if (listener != null) {
                listener.onError(60001, "全屏视频广告位为空");
            }
            return;
        }
        adSlot.setWf_switch("0");
        stampLayer(adSlot, info);
        AdEventReporter.reportAdSlot(adSlot, info.getSource());
        RewardAdParams params = RewardAdParams.create(false, null, listener, null, "");
        params.adInfo = new RewardBackupChain(adSlot, params, info.getWf_sort() + "");
        // The ad format follows the source's video ad type, as in the waterfall preload.
        String vat = info.getVideoAdType();
        if ("frw".equalsIgnoreCase(vat)) {
            AdSlotDispatcher.fetchExpressAd(adSlot, params, info);
        } else if ("nfrw".equalsIgnoreCase(vat)) {
            AdSlotDispatcher.fetchNativeFeedVideoAd(adSlot, params, info);
        } else if ("srw".equalsIgnoreCase(vat)) {
            AdSlotDispatcher.fetchFullSplashVideoAd(adSlot, params, info);
        } else {
            AdSlotDispatcher.fetchFullScreenVideoAd(adSlot, params, info);
        }
    }

    /**
     * 信息流：先用缓存（bidding与瀑布流），没有缓存时按选中的信号源实时请求
     */
    @Override
    public void loadFeedAd(final UnionAdSlot adSlot, final UnionFeedAd.UnionFeedAdListener listener) {
        if (null == adSlot) {
            BLogger.e("UAD_FEED_LOG", "信息流广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "信息流广告请求配置为空");
            }
            return;
        }
        if (tryLoadFeedCache(adSlot, listener, false)) {
            BLogger.d("UAD_FEED_LOG", "使用信息流缓存加载成功");
            return;
        }
        adSlot.setWf_switch(hasWaterfall(adSlot.getSlotId()) ? "1" : "0");
        AdTypeInfo info = getAdTypeInfo(adSlot.getSlotId());
        if (TextUtils.isEmpty(info.getUnitId())) {
            if (listener != null) {
                listener.onError(60001, "信息流广告位为空");
            }
            return;
        }
        String source = info.getSource();
        stampLayer(adSlot, info);
        adSlot.setStartFetchTime(System.currentTimeMillis());
        loadFeedAdBySource(adSlot, source, listener, new FeedAdLoader(adSlot, listener), false);
    }

    /**
     * 插屏：先用缓存（bidding与瀑布流），没有缓存时按选中的信号源实时请求
     */
    @Override
    public void loadInteractionAd(final UnionAdSlot adSlot, final UnionInteractionAd.UnionInteractionAdListener listener) {
        if (null == adSlot) {
            BLogger.e("UAD_LOG", "插屏广告请求配置为空");
            if (null != listener) {
                listener.onError(-1, "插屏广告请求配置为空");
            }
            return;
        }
        if (tryLoadInteractionCache(adSlot, listener, false)) {
            BLogger.d("UAD_LOG", "使用插屏缓存加载成功");
            return;
        }
        adSlot.setWf_switch(hasWaterfall(adSlot.getSlotId()) ? "1" : "0");
        AdTypeInfo info = getAdTypeInfo(adSlot.getSlotId());
        if (TextUtils.isEmpty(info.getUnitId())) {
            if (listener != null) {
                listener.onError(60001, "插屏广告位为空");
            }
            return;
        }
        String source = info.getSource();
        stampLayer(adSlot, info);
        AdEventReporter.reportAdSlot(adSlot, source);
        loadInteractionAdBySource(adSlot, source, listener, new InfoFlowBackupChain(adSlot, listener), false);
    }

    /** Waterfall mode: the slot's first so entry has a unit id. */
    private static boolean hasWaterfall(long slotId) {
        List<AdSetting.Data.As.Wf.So> wfList = AdTool.getAdTool().getAdxManager().getWfSoList(slotId);
        return wfList != null && wfList.size() != 0 && !TextUtils.isEmpty(wfList.get(0).getSi());
    }

    /** Copies the chosen layer's values onto the slot, as loadSplashAd does. */
    private static void stampLayer(UnionAdSlot adSlot, AdTypeInfo info) {
        adSlot.setCpm(info.getCpm());
        adSlot.setWf_sort("" + info.getWf_sort());
        adSlot.setValid_time(info.getValid_time());
        adSlot.setSlotType(info.getSt());
        adSlot.setScreenType(info.getScreenType());
        adSlot.setUnitId(info.getUnitId());
    }

    /**
     * banner 预加载：瀑布流与bidding
     */
    @Override
    public void preloadBannerWf(UnionAdSlot slot) {
        if (slot == null) {
            BLogger.e("UAD_BANNER_LOG", "banner瀑布流缓存slot为空");
            return;
        }
        BannerPreloader.preloadWaterfall(slot);
        BannerPreloader.preloadBidding(slot);
    }

    /**
     * 1: the slot's waterfall caches hold fewer ads than the configured cache size, so a refill
     * also asks the layer of the cached best ad again; 0: the cache is full, so a refill asks only
     * the layers above it.
     */
    private int getCacheStatus(UnionAdSlot slot) {
        long slotId = slot.getSlotId();
        int cached = sizeOf(rewardVideoAdCache.get(slotId)) + sizeOf(fullScreenVideoAdCache.get(slotId))
                + sizeOf(interactionAdCache.get(slotId)) + sizeOf(feedAdCache.get(slotId))
                + sizeOf(drawVideoAdCache.get(slotId)) + sizeOf(splashAdCache.get(slotId));
        int cacheSize = AdTool.getAdTool().getAdxManager().getCacheSize(slotId);
        BLogger.d("UAD_LOG", "%d 缓存个数=%d 配置缓存个数=%d", slotId, cached, cacheSize);
        return cached < cacheSize ? 1 : 0;
    }

    private static int sizeOf(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * 开屏缓存加载：bidding与瀑布流缓存中选出最优且有效的开屏交给listener
     */
    private boolean loadCachedSplashAd(final UnionAdSlot adSlot, final UnionSplashAd.UnionSplashAdListener listener) {
        if (listener == null) {
            return false;
        }
        UnionSplashAd splashAd = BiddingAdPicker.pickSplashAd(adSlot.getSlotId(), false);
        if (splashAd == null) {
            return false;
        }
        // The served ad leaves the waterfall cache, whichever way the picker chose it.
        List<UnionSplashAd> wfCache = splashAdCache.get(adSlot.getSlotId());
        if (wfCache != null) {
            wfCache.remove(splashAd);
        }
        if (!splashAd.isValid()) {
            BLogger.d("UAD_SPLASH_LOG", "开屏缓存已失效 cacheTime=%s", splashAd.getCacheTime());
            return false;
        }
        adSlot.setCache_time(splashAd.getCacheTime());
        adSlot.setWf_sort(splashAd.getWfSort());
        adSlot.setCpm(splashAd.getCpm());
        BLogger.d("UAD_SPLASH_LOG", "ad_show_source=%s cpm=%s", splashAd.source(), splashAd.getCpm());
        AdEventReporter.reportAdShow(splashAd.getAdInfo());
        listener.onLoad(splashAd);
        return true;
    }
}
