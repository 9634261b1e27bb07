/*
 * Steps a reward-video ad slot down a waterfall of backup layers. On a failure it takes the head
 * of backupList, writes that layer's settings into the shared UnionAdSlot, and starts a load
 * through the loader chosen by the layer's id. Fills are counted in adParams.showCount and
 * failures in adParams.rewardCount. Each outcome queues a task on the executor that waits on the
 * shared CyclicBarrier, so results are judged only after all parties arrive. After the barrier
 * trips, a fill calls onLoad once fills plus failures reach req_count, a failure with layers left
 * descends unless a fill was seen, and a failure with no layers left calls onError once failures
 * reach req_count.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.utils.NamedThreadFactory;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.UnionAdLoader;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 激励视频配置请求适配类
 */
public class WaterfallRewardVideoAdBackup implements RewardBackupCallback {

    /**
     * Rewritten in place for each layer before its load; its req_count is the threshold that both
     * onLoad and onError are measured against.
     */
    private UnionAdSlot adSlot;
    /**
     * Holds the listener and two counters: showCount rises on a fill or reset, and rewardCount
     * rises on a failure and is set back to 0 when a new layer starts or onError fires.
     */
    private RewardAdParams adParams;
    private Handler handler;
    /**
     * Remaining layers, consumed from index 0; whether it is empty decides if a failure moves down
     * the waterfall or ends it.
     */
    private List<AdSetting.Data.As.Wf.So> backupList;
    private int layerCount = 0;
    /**
     * Shared with the caller; each await below counts as one arriving party, and because a
     * CyclicBarrier resets after it trips, the same barrier can gate later rounds.
     */
    private CyclicBarrier barrier;
    /**
     * Only read in log messages.
     */
    private int waitCount;
    private ExecutorService executor;

    public WaterfallRewardVideoAdBackup(UnionAdSlot adSlot, RewardAdParams adParams, List<AdSetting.Data.As.Wf.So> arrayList, CyclicBarrier barrier, ExecutorService executors) {
        // An exception anywhere here is swallowed, so the object exists with whatever fields were
        // assigned before it.
        try {
            this.adSlot = adSlot;
            this.adParams = adParams;
            this.handler = new Handler(Looper.getMainLooper());
            this.barrier = barrier;
            this.executor = executors;
            // With no executor given, a cached pool whose idle threads end on their own is used.
            // Every barrier.await runs on it so callers never block.
            if (executors == null) {
                this.executor = Executors.newCachedThreadPool(new NamedThreadFactory("union_ad"));
            }
            this.backupList = arrayList;
            BLogger.d("UAD_LOG", "WaterfullRewardVideoAdBackup obj:%d size=%d", this.hashCode(), adSlot.getReq_count());
        } catch (Exception e) {
        }
    }


    /**
     * An ad event is handled like an SDK failure, as a step to the next layer; the event name is
     * ignored.
     */
    @Override
    public void onAdEvent(String event, String message) {
        onConfigSdkFailed(message);
    }

    @Override
    public void onSdkFailed(String errorMsg) {
        onConfigSdkFailed(errorMsg);
    }

    /**
     * Returns false while layers remain. With an empty list it records a final failure through
     * awaitFinalLayer and returns true. With a null slot or listener it returns true without
     * waiting.
     */
    @Override
    public boolean isBackupExhausted() {
        if (adSlot != null && adParams.rewardListener != null) {
            if (backupList != null && backupList.size() != 0) {
                return false;
            }
            awaitFinalLayer();
        }
        return true;
    }

    /**
     * Counts as a fill. showCount is raised on the calling thread before the wait is queued, so
     * failure tasks on the same adParams that pass the barrier afterwards see showCount >= 1 and
     * stop descending.
     */
    @Override
    public void onReset() {
        try {
            adParams.showCount.incrementAndGet();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        waitCount++;
                        BLogger.e("UAD_LOG", "%s await瀑布流缓存成功等待ing slotId=%d waitCount=%d mAtomicInteger=%d", adSlot.getUnitId(), adSlot.getSlotId(), waitCount, adParams.showCount.get());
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


    /**
     * Caches the ad under the slot id at once, but only tells the listener after the barrier trips
     * and every party has reported.
     */
    @Override
    public void onAdLoaded(Object ad) {
        try {
            AdCacheManager.saveRewardVideoAd(adSlot.getSlotId(), (UnionRewardVideoAd) ad);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        waitCount++;
                        BLogger.e("UAD_LOG", "%s await瀑布流缓存成功等待ing slotId=%d waitCount=%d mAtomicInteger=%d", adSlot.getUnitId(), adSlot.getSlotId(), waitCount, adParams.showCount.get());
                        // Raised before the await so that every party reading showCount after the
                        // barrier trips sees this fill.
                        adParams.showCount.incrementAndGet();
                        barrier.await();
                        BLogger.e("UAD_LOG", "unionAdParams.fillAtomicInteger.get()=%d unionAdParams.errorAtomicInteger.get()=%d", adParams.showCount.get(), adParams.rewardCount.get());
                        // Example: req_count 2, this fill makes showCount 1, and a peer's failure
                        // makes rewardCount 1; after the barrier, 1 + 1 >= 2, so onLoad gets this
                        // ad. If the sum falls short, no onLoad is sent from here.
                        if (adParams.rewardListener != null && (adParams.showCount.get() + adParams.rewardCount.get() >= adSlot.getReq_count())) {
                            adParams.rewardListener.onLoad((UnionRewardVideoAd) ad);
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
     * 瀑布流截断或最后一层：计入失败数并等待屏障
     */
    private void awaitFinalLayer() {
        // Records one failure and fills a barrier slot so the round can trip, but never calls
        // onError itself; without a barrier nothing is counted.
        if (barrier != null) {
            try {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            waitCount++;
                            BLogger.d("UAD_LOG", "await1瀑布流截断等待ing或者最后一层瀑布流请求 slotId=%d unitId=%s waitCount=%d", adSlot.getSlotId(), adSlot.getUnitId(), waitCount);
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

    @Override
    public void onConfigSdkFailed(final String errorMsg) {
        // Nothing is queued when the list is already empty or the slot or listener is missing.
        if (adSlot == null || adParams.rewardListener == null || backupList == null || backupList.size() == 0) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (barrier != null) {
                    try {
                        waitCount++;
                        BLogger.e("UAD_LOG", "%s await瀑布流缓存失败等待ing %s ：%d awaitCount=%d", adSlot.getUnitId(), Thread.currentThread().getName(), adSlot.getSlotId(), waitCount);
                        // The failure is counted before waiting, so parties passing the barrier
                        // see it in rewardCount.
                        adParams.rewardCount.incrementAndGet();
                        barrier.await();
                        BLogger.e("UAD_LOG", "onBackupList unionAdParams.fillAtomicInteger.get()=%d unionAdParams.errorAtomicInteger.get()=%d", adParams.showCount.get(), adParams.rewardCount.get());
                        // A fill recorded by any party ends the descent: showCount 1 returns here,
                        // and showCount 0 goes on to the next layer. If await throws, the catch
                        // falls through and the next layer is still loaded.
                        if (adParams.showCount.get() >= 1) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String si;
                String id;
                String pi;
                // Locks the barrier when there is one, so reading and removing the list head is
                // serialized with onLoadError's check, which locks the same object; with no
                // barrier this instance is the lock.
                synchronized (barrier != null ? barrier : WaterfallRewardVideoAdBackup.this) {
                    // The emptiness check made before queuing may be stale, since another task may
                    // have taken the last layer meanwhile; this run then counts as the final
                    // failure instead.
                    if (backupList.size() <= 0) {
                        awaitFinalLayer();
                        return;
                    }
                    id = backupList.get(0).getId();
                    si = backupList.get(0).getSi();
                    pi = backupList.get(0).getPi();
                    // These branches only pick a log tag, and the first matching flag wins, so a
                    // retry on a slot that is not other-AD is logged as a retry even if bidding or
                    // high is also set.
                    if (adSlot.getRty_cn() >= 1 && !adSlot.isOtherAD()) {
                        BLogger.d("UAD_WF_RETRY_LOG", "瀑布流重试请求长度：%d ", backupList.size());
                    } else if (adSlot.isBidding()) {
                        BLogger.d("UAD_FOUR", "瀑布流04场景请求列表长度：%d ", backupList.size());
                    } else if (adSlot.isHigh()) {
                        BLogger.d("UAD_FIVE_RETRY", "瀑布流05场景请求列表长度： %d", backupList.size());
                    } else if (adSlot.isOtherAD()) {
                        BLogger.d("UAD_THIRD", "%s 06场景瀑布流请求列表长度：%d ", (adSlot.getRty_cn() >= 1 ? "重试 " : ""), backupList.size());
                    } else {
                        BLogger.d("UAD_WF_LOG", "瀑布流串行请求列表长度： %d mAtomicInteger.get()=%d", backupList.size(), adParams.showCount.get());
                    }
                    layerCount++;
                    BLogger.d("UAD_WF_RETRY_LOG", "%s瀑布流激励视频广告位 %d 下一层：%s unitId:%s sort:%d obj:%d", Thread.currentThread().getName(), adSlot.getSlotId(), id, si, backupList.get(0).getPos(), WaterfallRewardVideoAdBackup.this.hashCode());
                    // Each layer asks for a single ad. Its sort position, valid time, cpm and
                    // placement replace whatever the previous layer left on the same slot object.
                    adSlot.setAdCount(1);
                    adSlot.setWf_sort("" + backupList.get(0).getPos());
                    adSlot.setWf_switch("1");
                    adSlot.setValid_time(backupList.get(0).getVt());
                    adSlot.setCpm(backupList.get(0).getCpm());
                    adSlot.setPlacementId(pi);
                    // rpm is copied only for adx or ctest layers (in any letter case) whose value
                    // is neither empty nor "0"; otherwise the slot keeps its earlier rpm.
                    if (("adx".equalsIgnoreCase(id) || "ctest".equalsIgnoreCase(id)) && !"0".equals(backupList.get(0).getRpm()) && !TextUtils.isEmpty(backupList.get(0).getRpm())) {
                        adSlot.setRpm(backupList.get(0).getRpm());
                    }
                    // Removing the head inside the lock makes each layer be taken once.
                    backupList.remove(0);
                }
                // The failure count restarts at zero for the new layer, so later thresholds
                // compare only failures counted after this point.
                adParams.rewardCount.set(0);
                // errorMsg travels on as the third argument of loadByPlatform.
                loadByPlatform(id, si, errorMsg);
            }
        });
    }

    /**
     * Each branch looks up the app id for its platform key and hands the prepared slot to that
     * platform's loader. Ids are matched case-sensitively, and any unrecognized id is loaded
     * through the "tt" branch. The third argument is stored in adParams.slotId only for "gdt" and
     * is passed on only to the adx loader.
     */
    private void loadByPlatform(String id, String si, String slotId) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The report runs before the unit id is switched to si.
        AdEventReporter.reportRealAdSlot(adSlot, id);
        adSlot.setUnitId(si);
        if ("tt".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
            ToutiaoAdLoader.loadRewardVideoAd(adSlot, adParams);
        } else if ("gdt".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adParams.slotId = slotId;
            GdtAdHelper.loadRewardVideoAd(adSlot, adParams);
        } else if ("ssp".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
            BaiduAdAdapter.loadRewardVideoAd(adSlot, adParams);
        } else if ("ks".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
            KuaishouAdLoader.loadRewardVideoRequest(adSlot, adParams);
        } else if ("op".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("op"));
            OppoAdapter.loadRewardVideo(adSlot, adParams);
        } else if ("adx".equals(id) || "ctest".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("adx"));
            // Only this branch hands this object to its loader, together with the listener and
            // isBuff.
            UnionAdLoader.loadLiquidRewardVideoAd(adSlot, id, adParams.rewardListener, this, slotId, adParams.isBuff);
        } else if ("noah".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("noah"));
            NoahAdManager.loadRewardVideoAd(adSlot, adParams);
        } else if ("smb".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("smb"));
            SigmobAdapter.loadRewardVideo(adSlot, adParams);
        } else if ("vv".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("vv"));
            VivoAdHelper.loadRewardVideo(adSlot, adParams);
        } else if ("tpo".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tpo"));
            AnythinkAdapter.loadRewardVideo(adSlot, adParams);
        } else if ("gm".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gm"));
            GromoreAdManager.loadRewardVideo(adSlot, adParams);
        } else if ("mep".equals(id)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("mep"));
            MepAdHelper.loadRewardVideo(adSlot, adParams);
        } else {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
            ToutiaoAdLoader.loadRewardVideoAd(adSlot, adParams);
        }
    }


    /**
     * Does nothing; the list and the ad are ignored.
     */
    @Override
    public void setBackupList(List<String> tpos2, UnionRewardVideoAd ad) {

    }

    /**
     * Returns false while layers remain. Otherwise it returns true and, when there is a barrier,
     * queues a task that counts a failure, waits, and then decides under the barrier lock whether
     * to call onError.
     */
    @Override
    public boolean onLoadError(int errorCode, String errorMsg) {
        if (adSlot != null && adParams.rewardListener != null) {
            if (backupList != null && backupList.size() != 0) {
                return false;
            }
            if (barrier != null) {
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                waitCount++;
                                adParams.rewardCount.incrementAndGet();
                                barrier.await();
                                BLogger.d("UAD_LOG", "isCallError 瀑布流截断等待ing或者最后一层瀑布流请求 slotId=%d unitId=%s waitCount=%d callbackCount=%d", adSlot.getSlotId(), adSlot.getUnitId(), waitCount, adParams.rewardCount.get());
                                if (adParams.rewardListener != null) {
                                    synchronized (barrier) {
                                        // Example: req_count 2 and two parties failing on an empty
                                        // list leave rewardCount at 2 after the barrier. The first
                                        // task to get the lock sees 2 >= 2, resets the count to 0
                                        // and calls onError, and the second then sees 0 and skips.
                                        // Resetting inside the lock is what makes onError fire
                                        // once.
                                        if (adParams.rewardCount.get() >= adSlot.getReq_count()) {
                                            adParams.rewardCount.set(0);
                                            BLogger.e("UAD_LOG", "%d 瀑布流请求无填充，执行onError回调 errorCode=%d errorMsg=%s", adSlot.getSlotId(), errorCode, errorMsg);
                                            adParams.rewardListener.onError(errorCode, errorMsg);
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
        return true;
    }
}
