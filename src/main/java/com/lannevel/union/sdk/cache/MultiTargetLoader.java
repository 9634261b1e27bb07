/*
 * Fills two shared caches in AdCacheManager, one of reward video ads and one of full-screen video
 * ads, by sending one request for each entry of the configured Bso list. A static loading flag
 * keeps a new round from starting while a request is pending. It is set before each request and
 * cleared by whichever load or error callback arrives. Each loaded ad is appended to its list, and
 * the list is re-sorted with ComparatorSort. requestMultiTargetAd fills the slot and an AdTypeInfo
 * from the entry, then sends it to the reward or full-screen fetch of AdSlotDispatcher.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.utils.ComparatorSort;

import java.util.Collections;
import java.util.List;

/**
 * Prefetches multi-target reward and full-screen video ads into AdCacheManager lists kept in
 * ComparatorSort order.
 */
public class MultiTargetLoader {
    /**
     * Plain static field with no synchronization; any single callback clears it, whether or not
     * the other requests of the round have answered.
     */
    public static boolean loading;
    public static void fetchMultiRewardAds() {
        if (loading)
            return;
        BLogger.d("UAD_MULTY_LOG", "fetchMultTargetCpmRewardVideoAd AdManager.cacheMultiRewardAd.size()=%d", AdCacheManager.multiRewardVideoAdList.size());
        long slotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
        int cacheCount = AdTool.getAdTool().getAdxManager().getVivoMultiCacheSize(slotId);
        // A round starts only while both lists are below the cache size read for the slot: with a
        // size of 2, one reward ad and two full-screen ads already cached, nothing is fetched.
        if (AdCacheManager.multiRewardVideoAdList.size() < cacheCount && AdCacheManager.fullScreenVideoAdList.size() < cacheCount) {
        List<AdSetting.Data.As.Wf.Bso> dSoList = AdTool.getAdTool().getAdxManager().getDsoList(slotId);
        BLogger.d("UAD_MULTY_LOG", "dSoList.size=%d", null == dSoList ? 0 : dSoList.size());
        // A missing or empty Bso list ends the call before loading is set.
        if (null == dSoList || dSoList.size() == 0) {
            return;
        }

        // Each request asks for one ad. One request is sent per Bso entry, each with its own slot
        // object, as the networks read the slot again when their ad arrives.
        int multiAdCount = 1;

        for (int i = 0; i < dSoList.size(); ++i) {
            UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(multiAdCount).build();
            loading = true;
            requestMultiTargetAd(slot, dSoList.get(i), new UnionRewardVideoAd.UnionRewardVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    loading = false;
                    BLogger.d("UAD_MULTY_LOG", "%d vivo多阶目标激励视频缓存失败:%s ", slot.getSlotId(), message);
                }

                @Override
                public void onLoad(UnionRewardVideoAd unionAd) {
                    try {
                        // Clearing loading comes first inside the try, so it holds even when later
                        // steps throw; if reading the ad info throws before the add, that ad stays
                        // out of the cache.
                        loading = false;
                        BLogger.d("UAD_MULTY_LOG", "%s slotId=%d vivo多阶目标激励视频缓存成功 cpm=%s unitId=%s", Thread.currentThread().getName(), slot.getSlotId(), unionAd.getCpm(), unionAd.getAdInfo().getUnitId());
                        AdCacheManager.multiRewardVideoAdList.add(unionAd);
                        // Sorting after every add keeps the whole list in ComparatorSort order.
                        Collections.sort(AdCacheManager.multiRewardVideoAdList, new ComparatorSort());
                        BLogger.d("UAD_MULTY_LOG", "vivo多阶目标激励视频缓存成功 cpm=%s", unionAd.getAdInfo().getBidPrice());
                    } catch (Exception e) {
                        BLogger.e("UAD_MULTY_LOG", "vivo多阶目标激励视频缓存异常:%s ", e.getMessage());
                    }
                }
            }, new UnionFullScreenVideoAd.UnionFullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    loading = false;
                    BLogger.d("UAD_FULL_LOG", "%d vivo多阶目标全屏视频缓存失败: %s", slot.getSlotId(), message);
                }

                @Override
                public void onLoad(UnionFullScreenVideoAd unionAd) {
                    try {
                        loading = false;
                        BLogger.d("UAD_FULL_LOG", "%s slotId=%d vivo多阶目标激励视频缓存成功 cpm=%s unitId=%s", Thread.currentThread().getName(), slot.getSlotId(), unionAd.getCpm(), unionAd.getAdInfo().getUnitId());
                        AdCacheManager.fullScreenVideoAdList.add(unionAd);
                        Collections.sort(AdCacheManager.fullScreenVideoAdList, new ComparatorSort());
                        BLogger.d("UAD_FULL_LOG", "vivo多阶目标全屏视频缓存成功 cpm=%s", unionAd.getAdInfo().getBidPrice());
                    } catch (Exception e) {
                        BLogger.e("UAD_FULL_LOG", "%d vivo多阶目标全屏视频缓存失败:%s ", slot.getSlotId(), e.getMessage());
                    }
                }
            }, true);
        }
        }


    }

    /**
     * Builds the request from one Bso entry: its si value becomes the unit id of both the slot and
     * the AdTypeInfo, its vt value becomes the valid time and its id becomes the AdTypeInfo
     * source. The vat value picks the path: "fs" in any letter case sends a full-screen request
     * with is_fs "1", and anything else, null included, sends a reward request with is_fs "0".
     */
    private static void requestMultiTargetAd(UnionAdSlot slot, AdSetting.Data.As.Wf.Bso bsoItem, UnionRewardVideoAd.UnionRewardVideoAdListener rewardVideoAdListener, UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenVideoAdListener, boolean rewardVideoWrapForFullVideo) {
        bsoItem.getId();
        String requestZhongInfoId = bsoItem.getSi();
        // The entry's slot gets its wf_switch, valid time, unit id and is_fs.
        slot.setWf_switch("3");
        slot.setValid_time(bsoItem.getVt());
        slot.setUnitId(requestZhongInfoId);

        AdTypeInfo adTypeInfo = new AdTypeInfo();
        // Takes the slot type from the slot the caller built; this method does not set it.
        adTypeInfo.setSt(slot.getSlotType());
        adTypeInfo.setUnitId(requestZhongInfoId);
        adTypeInfo.setValid_time(bsoItem.getVt());
        adTypeInfo.setSource(bsoItem.getId());
        String vat = bsoItem.getVat();
        if ("fs".equalsIgnoreCase(vat)) {
            slot.setIs_fs("1");
        } else {
            slot.setIs_fs("0");
        }
        // Both listeners go into the params whichever path is taken, and the two trailing
        // arguments are left null.
        RewardAdParams parma = RewardAdParams.create(
                rewardVideoWrapForFullVideo,
                rewardVideoAdListener,
                fullScreenVideoAdListener,
                null,
                null);
        if ("fs".equalsIgnoreCase(vat)) {
            BLogger.e("UAD_MULTY_LOG", "请求多阶全屏视频 ");
            AdSlotDispatcher.fetchFullScreenVideoAd(slot, parma, adTypeInfo);
        } else {
            BLogger.e("UAD_MULTY_LOG", "请求多阶激励视频 ");
            AdSlotDispatcher.fetchRewardVideoAd(slot, parma, adTypeInfo);
        }
    }
}
