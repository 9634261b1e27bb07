package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;
import com.lannevel.union.sdk.waterfall.WaterFullScreenVideoAdBackup;
import com.lannevel.union.sdk.waterfall.WaterfallRewardVideoAdBackup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class AdCacheStore implements UnionAdManager {

    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionFeedAd>> feedAdBuffer = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionInteractionAd>> interactionAdCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionInteractionAd>> biddingInteractionAdCache = new ConcurrentHashMap<>();

    public static Map<Long, List<UnionRewardVideoAd>> rewardVideoAdCache = new ConcurrentHashMap<>();

    public static List<UnionRewardVideoAd> rewardVideoAdList2 = new ArrayList<>();

    public static Map<Long, List<UnionFullScreenVideoAd>> fullScreenVideoAdCache = new ConcurrentHashMap<>();

    public static boolean adLoadingEnabled;

    public static boolean bidPreloadEnabled;

    /**
     * The holder class is initialised on first access to instance, so the singleton is created
     * lazily, and class initialisation guarantees it is created only once.
     */
    private static class InstanceHolder {
        private static AdCacheStore instance = new AdCacheStore();
    }

    private static final String TAG = "UAD_LOG";


    /**
     * 激励视频缓存：先取激励视频胜出者，没有时再与全屏视频胜出者比对
     */
    private boolean tryLoadRewardCache(final UnionAdSlot slot,
                                       final UnionRewardVideoAd.UnionRewardVideoAdListener rewardVideoAdListener,
                                       UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenVideoAdListener,
                                       boolean isBidding) {
        // Returns true once an ad has been handed to a listener or to the comparison path. Returns
        // false when the caches hold no usable winner.
        AdCacheHelper.prepareSlot(slot);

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
        AdCacheHelper.prepareSlot(slot);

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

        List<UnionFeedAd> feedAdCache2 = BiddingAdPicker.pickFeedAds(uasp.getSlotId(), uasp.getAdCount());

        if (feedAdCache2 != null && !feedAdCache2.isEmpty()) {
            BLogger.e("UAD_FEED_LOG", "feedCache2 最终展示feedBid");
            // Without a listener the ads are still treated as consumed: unmarked entries are
            // removed and true is returned.
            if (adListener != null) {
                adListener.onLoad(feedAdCache2);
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
            if (AdCacheHelper.hasCachedSlotBuff(slot.getSlotId()) || AdCacheHelper.hasCachedFullscreenBiddingBuff(slot.getSlotId())) {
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
                        synchronized (AdCacheStore.this) {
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
                                .setEnabled(isBidding)
                                .setFullScreenListener(unionFullScreenVideoAdListener)
                                .setRewardListener(unionRewardVideoAdListener)
                                .build();
                        if ("fs".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FULL_LOG", "请求瀑布流全屏视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchRewardVideoAd(cloneSlot, rewardAdParams, adTypeInfo);
                        } else if ("drw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FULL_LOG", "请求瀑布流全屏draw视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchNoop(slot, rewardAdParams, adTypeInfo);
                        } else if ("frw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FEED_LOG", "请求瀑布流全屏feed视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchExpressAd(slot, rewardAdParams, adTypeInfo);
                        } else if ("nfrw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_FEED_LOG", "请求瀑布流全屏自渲染feed视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchNativeFeedVideoAd(slot, rewardAdParams, adTypeInfo);
                        } else if ("srw".equalsIgnoreCase(adTypeInfo.getVideoAdType())) {
                            BLogger.e("UAD_SPLASH_LOG", "请求瀑布流全屏开屏视频 ");
                            rewardAdParams.adInfo = new WaterFullScreenVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchFullSplashVideoAd(slot, rewardAdParams, adTypeInfo);
                        } else {
                            BLogger.e("UAD_WF_LOG", "请求瀑布流激励视频 ");
                            rewardAdParams.adInfo = new WaterfallRewardVideoAdBackup(cloneSlot, rewardAdParams, soList, cb, es);
                            AdSlotDispatcher.fetchInterstitialAd(cloneSlot, rewardAdParams, adTypeInfo);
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
        loadSplashWithInfo(uasp, adTypeInfo, adListener, null, false, requestTime);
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
        loadSplashWithInfo(uasp, adTypeInfo, adListener, null, false, requestTime);
    }
}
