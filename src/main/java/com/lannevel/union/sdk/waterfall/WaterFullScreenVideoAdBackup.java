/*
 * Runs a serial waterfall of full-screen ad sources for one slot and reports the result through
 * the listeners in RewardAdParams. onConfigSdkFailed takes the head of the source list, copies its
 * pricing and ids onto the slot, and drops that layer and the rest when a cached or bidding cpm
 * beats it; otherwise it dispatches by ad type (vat) and channel id to an adapter loader. Each
 * outcome is posted to the executor as a task that waits on a shared CyclicBarrier. Loads raise
 * showCount, while failures and empty lists raise rewardCount. Once the barrier trips, those two
 * counters, compared with the slot's req_count, decide whether onLoad or onError fires. The list,
 * the slot and both counters are shared by these pool tasks.
 */
package com.lannevel.union.sdk.waterfall;

import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.NamedThreadFactory;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WaterFullScreenVideoAdBackup implements RewardBackupCallback {
    private RewardAdParams adParams;
    private UnionAdSlot slot;
    /**
     * Counts the layers taken from the list, so the first request sees 1; each loader passes it to
     * reportSlotNoop.
     */
    private int requestIndex = 0;
    /**
     * Shared gate: each task submitted here holds one party until the number of waiting tasks
     * reaches the party count the barrier was built with, and then all of them resume together.
     */
    private CyclicBarrier barrier;
    private ExecutorService executor;
    /**
     * Remaining layers in request order. Index 0 is always the next one to request, and
     * onConfigSdkFailed removes it once its values are on the slot.
     */
    private List<AdSetting.Data.As.Wf.So> waterfallList;
    /**
     * Number of waits begun by this object; read only by log lines.
     */
    private int waitCount;

    public WaterFullScreenVideoAdBackup(UnionAdSlot slot, RewardAdParams adParams, List<AdSetting.Data.As.Wf.So> wfs, CyclicBarrier barrier, ExecutorService executor) {
        // If slot is null, the log call below throws after every field has been assigned, and the
        // catch swallows it.
        try {
            this.adParams = adParams;
            this.slot = slot;
            this.barrier = barrier;
            this.executor = executor;
            if (this.executor == null) {
                // Each submitted task holds a pool thread inside barrier.await until the barrier
                // trips. A cached pool lets every party wait, and its idle threads end on their
                // own.
                this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("union_ad"));
            }
            this.waterfallList = wfs;
            BLogger.d("UAD_LOG", "WaterFullScreenVideoAdBackup obj:%d size=%d", hashCode(), slot.getReq_count());

        } catch (Exception ignored) { }
    }

    @Override
    public boolean isBackupExhausted() {
        // Returns false while layers remain. With a null or empty list it registers one more
        // barrier party that counts as a failure, then reports true.
        if (slot != null && (adParams.rewardListener != null || adParams.fullScreenListener != null)) {
            if (waterfallList != null && waterfallList.size() != 0) {
                return false;
            }
            // 无请求数据，最后一层瀑布流请求
            awaitNextLayer();
        }
        // Also returns true when slot is null or neither listener is set, and in that case no
        // party is registered.
        return true;
    }

    @Override
    public void onReset() {
        try {
            // showCount is raised before the task is queued, whereas onAdLoaded raises it inside
            // its task. The task only waits, and no listener is called after the trip.
            adParams.showCount.incrementAndGet();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        waitCount ++;
                        BLogger.e("UAD_LOG", "%s await瀑布流缓存成功等待ing slotId=%d waitCount=%d mAtomicInteger=%d",
                                slot.getUnitId(),
                                slot.getSlotId(),
                                waitCount,
                                adParams.showCount.get());
                        barrier.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // A failed submit, such as a rejected task after executor shutdown, is reported rather
            // than thrown.
            AdEventReporter.reportWfError(e.getMessage());
        }
    }

    @Override
    public void onAdLoaded(final Object obj) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        waitCount ++;
                        BLogger.e("UAD_LOG", "%s await瀑布流缓存成功等待ing slotId=%d waitCount=%d mAtomicInteger=%d",
                                slot.getUnitId(),
                                slot.getSlotId(),
                                waitCount,
                                adParams.showCount.get());
                        // showCount is raised before waiting, so every party sees this load once
                        // the barrier trips.
                        adParams.showCount.incrementAndGet();
                        barrier.await();
                        // After the trip, onLoad fires only when loads plus failures reach
                        // req_count. For example, req_count 2 with one load and one failure gives
                        // 1+1=2 and fires, but one load alone gives 1 and this task calls nothing.
                        BLogger.e("UAD_LOG", "unionAdParams.fillAtomicInteger.get()=%d unionAdParams.errorAtomicInteger.get()=%d",
                                adParams.showCount.get(),
                                adParams.rewardCount.get());
                        // 缓存一个就回调
                        if (adParams.fullScreenListener != null && (adParams.showCount.get() + adParams.rewardCount.get()) >= slot.getReq_count() ) {
                            // The cast expects a UnionFullScreenVideoAd; any other type throws,
                            // and the catch below only prints it.
                            adParams.fullScreenListener.onLoad((UnionFullScreenVideoAd) obj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            AdEventReporter.reportWfError(e.getMessage());
        }
    }

    /**
     * Registers a failure party for a list with nothing left: it raises rewardCount and waits, but
     * calls no listener itself, so the outcome rests on the checks the other parties make after
     * the trip. It does nothing without a barrier.
     */
    private void awaitNextLayer() {
        if (barrier != null) {
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 最后一层瀑布流出错 1
                            waitCount ++;
                            BLogger.d("UAD_LOG", "await1瀑布流截断等待ing或者最后一层瀑布流请求 slotId=%d unitId=%s waitCount=%d",
                                    slot.getSlotId(),
                                    slot.getUnitId(),
                                    waitCount);
                            // rewardCount is null-checked only here; the other tasks call it
                            // directly.
                            if (adParams.rewardCount != null) {
                                adParams.rewardCount.incrementAndGet();
                            }
                            barrier.await();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                AdEventReporter.reportWfError(e.getMessage());
            }
        }
    }

    /**
     * Advances the waterfall by one layer. It returns at once, registering no party, when slot or
     * fullScreenListener is missing or the list is null or empty.
     */
    @Override
    public void onConfigSdkFailed(final String placementId) {
        // 无请求数据
        if (slot == null || adParams.fullScreenListener == null || waterfallList == null || waterfallList.size() == 0) return;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (barrier != null) {
                    try {
                        // 最后一层瀑布流出错 1
                        waitCount ++;
                        BLogger.e("UAD_LOG", "%s await瀑布流缓存失败等待ing %s ：%d awaitCount=%d",
                                slot.getUnitId(),
                                Thread.currentThread().getName(),
                                slot.getSlotId(),
                                waitCount);
                        // The previous layer counts as failed: rewardCount rises before the wait,
                        // and after the trip any load (showCount at least 1) ends the waterfall
                        // here.
                        adParams.rewardCount.incrementAndGet();
                        barrier.await();
                        BLogger.e("UAD_LOG", "onBackupList unionAdParams.fillAtomicInteger.get()=%d unionAdParams.errorAtomicInteger.get()=%d",
                                adParams.showCount.get(),
                                adParams.rewardCount.get());
                        // 缓存一个就回调
                        if (adParams.showCount.get() >= 1) return;
                    } catch (Exception e) {
                        // If await throws, the exception is only printed and the task goes on to
                        // request the next layer.
                        e.printStackTrace();
                    }
                }
                // The head's values are copied out under the lock so that the loader calls further
                // down run outside it.
                String id;
                String unitId;
                String vat;
                // Locks the barrier when there is one, or else this object, so reading and
                // removing the list head is serialized among tasks that hold the same lock and two
                // of them cannot take one layer.
                synchronized (barrier != null ? barrier : WaterFullScreenVideoAdBackup.this) {
                    // 瀑布流为空
                    if (waterfallList.size() <= 0) {
                        // Another task may have emptied the list between the outer check and this
                        // lock; this layer then becomes a failure party through awaitNextLayer.
                        awaitNextLayer();
                        return;
                    }
                    id = waterfallList.get(0).getId();//渠道ID
                    unitId = waterfallList.get(0).getSi();//广告位ID
                    String placement_id = waterfallList.get(0).getPi();
                    vat = waterfallList.get(0).getVat();//ad type
                    // These branches only pick a log tag and text; they do not change what is
                    // requested.
                    if ((slot.getRty_cn() >= 1) && !slot.isOtherAD()) {
                        BLogger.d("UAD_WF_RETRY_LOG", "瀑布流重试请求长度：%d ", waterfallList.size());
                    } else {
                        if (slot.isBidding()) {
                            BLogger.d("UAD_FOUR", "瀑布流04场景请求列表长度：%d ", waterfallList.size());
                        } else if (slot.isHigh()) {
                            BLogger.d("UAD_FIVE_RETRY", "瀑布流05场景请求列表长度： %d", waterfallList.size());
                        } else if (slot.isOtherAD()) {
                            BLogger.d("UAD_THIRD", "%s 06场景瀑布流请求列表长度： %d", slot.getRty_cn() >= 1 ? "重试 " : "", waterfallList.size());
                        } else if ("frw".equalsIgnoreCase(vat)) {
                            BLogger.d("UAD_FEED_LOG", "瀑布流08场景请求列表长度： %d", waterfallList.size());
                            BLogger.d("UAD_FEED_LOG", "%s瀑布流信息流视频广告位 %d 下一层：%s unitId:%s sort:%d obj:%d",
                                    Thread.currentThread().getName(), slot.getSlotId(), id,
                                    unitId, waterfallList.get(0).getPos(), hashCode());
                        } else if ("nfrw".equalsIgnoreCase(vat)) {
                            BLogger.d("UAD_FEED_NATIVE_LOG", "自渲染瀑布流08场景请求列表长度： %d", waterfallList.size());
                            BLogger.d("UAD_FEED_NATIVE_LOG", "%s自渲染瀑布流信息流视频广告位 %d 下一层：%s unitId:%s sort:%d obj:%d",
                                    Thread.currentThread().getName(), slot.getSlotId(), id,
                                    unitId, waterfallList.get(0).getPos(), hashCode());
                        } else {
                            BLogger.d("UAD_WF_LOG", "瀑布流串行请求列表长度：%d  mAtomicInteger.get()=%d", waterfallList.size(), adParams.showCount.get());
                        }
                    }

                    requestIndex ++;
                    BLogger.d("UAD_WF_RETRY_LOG", "%s瀑布流激励视频广告位 %d 下一层：%s unitId:%s sort:%d obj:%d",
                            Thread.currentThread().getName(), slot.getSlotId(), id,
                            unitId, waterfallList.get(0).getPos(), hashCode());
                    // The head's sort position, valid time, cpm and placement go onto the shared
                    // slot before the cpm checks and adapters read it.
                    slot.setAdCount(1);
                    slot.setWf_sort(waterfallList.get(0).getPos() + "");
                    slot.setWf_switch("1");
                    slot.setValid_time(waterfallList.get(0).getVt());
                    slot.setCpm(waterfallList.get(0).getCpm());
                    slot.setPlacementId(placement_id);
                    // rpm is copied only for the adx or ctest channels, and only when it is
                    // neither empty nor "0". For example, id "adx" with rpm "3.5" sets it, while
                    // rpm "0" leaves the slot's rpm unchanged.
                    boolean isCtestOrAdx = "adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id);
                    boolean hasRpm = !"0".equals(waterfallList.get(0).getRpm()) && !TextUtils.isEmpty(waterfallList.get(0).getRpm());
                    if (isCtestOrAdx && hasRpm) {
                        slot.setRpm(waterfallList.get(0).getRpm());
                    }
                    // The layer is removed before the cpm check, so a truncated layer is dropped
                    // along with the rest.
                    waterfallList.remove(0);
                    // 过滤其余瀑布流
                    boolean filterOtherWaterfall;
                    // Full-scene slots compare against their own cached full-screen cpm; other
                    // slots compare against the best cpm cached across the bidding slots.
                    if (AdTool.getAdTool().getAdxManager().isFullScene(slot.getSlotId())) {
                        // 场景竞价
                        filterOtherWaterfall = isCachedCpmHigher(slot);
                    } else {
                        filterOtherWaterfall = isBiddingCpmHigher(slot);
                    }
                    if (filterOtherWaterfall) {
                        BLogger.d("UAD_FULL_LOG", "%d 瀑布流被更高cpm截断请求", slot.getSlotId());
                        // Clearing first makes onLoadError see an empty list, so it queues its
                        // failure party and returns true rather than false.
                        waterfallList.clear();
                        onLoadError(60007, "瀑布流被更高cpm截断请求");
                        return;
                    }
                }

                // Resets the failure tally before the new request, so a later onLoadError compares
                // only failures counted from here against req_count.
                adParams.rewardCount.set(0);
                // vat picks the format: frw and nfrw are feed variants, srw is splash, and
                // anything else is full-screen video. id then picks the adapter within that
                // format.
                if ("frw".equalsIgnoreCase(vat)) {
                    loadFrwAd(id, unitId, placementId);
                } else if ("srw".equalsIgnoreCase(vat)) {
                    loadSrwAd(id, unitId, placementId);
                } else if ("nfrw".equalsIgnoreCase(vat)){
                    loadNfrwAd(id, unitId, placementId);
                } else {
                    loadAnyAd(id, unitId, placementId);
                }
            }
        });
    }

    /**
     * Returns true when the slot's cached full-screen cpm beats the current layer. For example, a
     * cached 12.5 against layer cpm "10" gives true, and against "15" gives false. A cpm string
     * that fails to parse is caught and gives false, so the layer is still requested.
     */
    private boolean isCachedCpmHigher(UnionAdSlot slot) {
        try {
            double maxCpmFullscreen = AdCacheHelper.getMaxCpmFullscreen(slot.getSlotId());
            // 大于缓存竞价成功的cpm，不再请求
            if (maxCpmFullscreen > Double.parseDouble(slot.getCpm())) {
                BLogger.d("UAD_FULL_LOG", "%d 场景已缓存广告: cpm=%.2f 当前瀑布流层级 cpm=%s",
                        slot.getSlotId(), maxCpmFullscreen, slot.getCpm());
                return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

    private boolean isBiddingCpmHigher(UnionAdSlot slot) {
        try {
            long fullBiddingSlotId = AdTool.getAdTool().getAdxManager().getFullBiddingSlotId();
            // A negative full bidding slot id skips the comparison, so the layer goes ahead.
            if (fullBiddingSlotId < 0) return false;
            List<Long> slotIdBuff = AdTool.getAdTool().getAdxManager().getSlotIdBuff();
            // Takes the highest reward cpm cached for any slot in slotIdBuff, then the splash
            // bidding slot's full-screen cpm. For example, rewards 4 and 9 with splash 6 give 9,
            // so a layer at "8" is cut and one at "10" is requested. Starting from 0 means an
            // empty buffer and empty caches cut no layer with a non-negative cpm.
            double maxCpm = 0;
            for (int i = 0; i < slotIdBuff.size(); i++) {
                double maxCpmReward = AdCacheHelper.getMaxCpmRewardForSlot(slotIdBuff.get(i));
                if (maxCpmReward > maxCpm) {
                    maxCpm = maxCpmReward;
                }
            }
            double maxCpmSplash = AdCacheHelper.getMaxCpmFullscreen(AdTool.getAdTool().getAdxManager().getSplashBiddingSlotId());
            // 大于缓存竞价成功的cpm，不再请求
            maxCpm = Math.max(maxCpmSplash, maxCpm);
            if (maxCpm > Double.parseDouble(slot.getCpm())) {
                BLogger.d("UAD_SPLASH_LOG", "%d 场景已缓存广告max cpm=%.2f 当前瀑布流层级 cpm=%s",
                        slot.getSlotId(), maxCpm, slot.getCpm());
                return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

    /**
     * 根据广告类型请求动态加载广告
     */
    private void loadFrwAd(String id, String unitId, final String placementId) {
        // Reports the layer with its index, then points the slot at this layer's unit.
        // adParams.slotId takes the placementId passed to onConfigSdkFailed, not the layer's pi
        // that was set on the slot earlier.
        AdEventReporter.reportSlotNoop(slot, id, requestIndex);
        slot.setUnitId(unitId);
        adParams.slotId = placementId;
        // Channel ids are matched case-sensitively, unlike vat. An unknown id falls back to the tt
        // loader, and the tt branch sets no appId.
        if ("tt".equals(id)) {
            ToutiaoAdLoader.loadExpressFeedAdForRequest(slot, adParams);
        } else if ("gdt".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            GdtAdHelper.loadFullScreenFeedAd(slot, adParams);
        } else if ("ssp".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
            BaiduAdAdapter.loadTemplateFeedAd(slot, adParams);
        } else if ("ks".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
            KuaishouAdLoader.loadFeedRequest(slot, adParams);
        } else {
            ToutiaoAdLoader.loadExpressFeedAdForRequest(slot, adParams);
        }
    }

    /**
     * 自渲染场景处理，广告请求接口
     */
    private void loadNfrwAd(String id, String unitId, final String placementId) {
        // Same reporting and slot setup as the frw loader; the self-render channel set adds smb
        // and uses the same tt fallback.
        AdEventReporter.reportSlotNoop(slot, id, requestIndex);
        slot.setUnitId(unitId);
        adParams.slotId = placementId;
        if ("tt".equals(id)) {
            ToutiaoAdLoader.loadSelfRenderFeedAdForRequest(slot, adParams);
        } else if ("gdt".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            GdtAdHelper.renderFullScreenSelfAd(slot, adParams);
        } else if ("ssp".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
            BaiduAdAdapter.loadNativeFeedAd(slot, adParams);
        } else if ("ks".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
            KuaishouAdLoader.loadSelfRenderFullScreenRequest(slot, adParams);
        } else if ("smb".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("smb"));
            SigmobAdapter.loadSelfRenderFeed(slot, adParams);
        } else {
            ToutiaoAdLoader.loadSelfRenderFeedAdForRequest(slot, adParams);
        }
    }

    /**
     * 根据广告类型请求动态加载广告
     */
    private void loadSrwAd(String id, String unitId, final String placementId) {
        // Uses the same channel set as the self-render loader, but each branch calls that
        // adapter's splash loader.
        AdEventReporter.reportSlotNoop(slot, id, requestIndex);
        slot.setUnitId(unitId);
        adParams.slotId = placementId;
        if ("tt".equals(id)) {
            ToutiaoAdLoader.loadExpressSplashAd(slot, adParams);
        } else if ("gdt".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            GdtAdHelper.loadSplashAd(slot, adParams);
        } else if ("ssp".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
            BaiduAdAdapter.loadSplashAd(slot, adParams);
        } else if ("ks".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
            KuaishouAdLoader.loadSplashAdRequest(slot, adParams);
        } else if ("smb".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("smb"));
            SigmobAdapter.loadFullScreenSplash(slot, adParams);
        } else {
            ToutiaoAdLoader.loadExpressSplashAd(slot, adParams);
        }
    }

    /**
     * 根据广告类型请求动态加载广告
     */
    private void loadAnyAd(String id, String unitId, String placementId) {
        // Has the widest channel set, adding vv, tpo and mep. Each appId is looked up with the
        // same id string that matched the branch.
        AdEventReporter.reportSlotNoop(slot, id, requestIndex);
        slot.setUnitId(unitId);
        adParams.slotId = placementId;
        if ("tt".equals(id)) {
            ToutiaoAdLoader.loadFullScreenVideoAd(slot, adParams);
        } else if ("gdt".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            GdtAdHelper.loadInterstitialAd(slot, adParams);
        } else if ("ssp".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
            BaiduAdAdapter.loadFullScreenVideoAd(slot, adParams);
        } else if ("ks".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
            KuaishouAdLoader.loadFullScreenVideoRequest(slot, adParams);
        } else if ("smb".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("smb"));
            SigmobAdapter.loadFullScreenVideo(slot, adParams);
        } else if ("vv".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("vv"));
            VivoAdHelper.loadFullScreenVideo(slot, adParams);
        } else if ("tpo".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("tpo"));
            AnythinkAdapter.loadFullScreenVideo(slot, adParams);
        } else if ("mep".equals(id)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("mep"));
            MepAdHelper.loadFullScreenVideo(slot, adParams);
        } else {
            ToutiaoAdLoader.loadFullScreenVideoAd(slot, adParams);
        }
    }

    /**
     * Returns false while layers remain, so the caller can move on to the next one. Once the list
     * is empty and a barrier exists, it queues a failure party. After the trip, onError fires only
     * if the failure tally reaches req_count; for example, req_count 1 and one failure gives 1 >=
     * 1.
     */
    @Override
    public boolean onLoadError(final int errorCode, final String errorMsg) {
        if (slot != null && (adParams.rewardListener != null || adParams.fullScreenListener != null)) {
            if (waterfallList != null && waterfallList.size() != 0) return false;
            // 无请求数据
            if (barrier != null) {
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 最后一层瀑布流出错 1
                                waitCount ++;
                                adParams.rewardCount.incrementAndGet();
                                barrier.await();
                                BLogger.d("UAD_LOG", "isCallError 瀑布流截断等待ing或者最后一层瀑布流请求 slotId=%d unitId=%s waitCount=%d callbackCount=%d",
                                        slot.getSlotId(),
                                        slot.getUnitId(),
                                        waitCount,
                                        adParams.rewardCount.get());
                                if (adParams.fullScreenListener != null) {
                                    // The check and reset run under the barrier lock, so when
                                    // several failure parties wake together only the first sees
                                    // the tally at req_count and calls onError. Its reset to 0
                                    // stops the others.
                                    synchronized (barrier) {
                                        if (adParams.rewardCount.get() >= slot.getReq_count()) {
                                            adParams.rewardCount.set(0);
                                            // 全部出错，则触发注册的错误回调
                                            BLogger.e("UAD_LOG", "%d 瀑布流请求无填充，执行onError回调 errorCode=%d errorMsg=%s",
                                                    slot.getSlotId(),
                                                    errorCode,
                                                    errorMsg);
                                            adParams.fullScreenListener.onError(errorCode, errorMsg);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    AdEventReporter.reportWfError(e.getMessage());
                }
            }
        }
        // Also returns true when slot is null or neither listener is set, and in that case no
        // party is registered.
        return true;
    }

    /**
     * This method and the two after it are empty, so these callbacks neither touch the list nor
     * register a barrier party.
     */
    @Override
    public void onSdkFailed(String placementId) {

    }

    @Override
    public void onAdEvent(String adId, String event) {

    }

    @Override
    public void setBackupList(List<String> list, UnionRewardVideoAd unionRewardVideoAd) {

    }
}
