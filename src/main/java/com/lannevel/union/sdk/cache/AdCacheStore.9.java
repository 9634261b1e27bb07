package com.lannevel.union.sdk.cache;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.waterfall.BannerAdLoader;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes banner and draw-video requests to the ad network chosen per slot. It also answers cpm and
 * readiness queries from the shared ad caches.
 */
public class AdCacheStore implements UnionAdManager{
    public static boolean adLoadingEnabled;
    public static boolean bidPreloadEnabled;
    /**
     * Cached feed ads keyed by slot id. The concurrent map allows access from several threads.
     */
    public static Map<Long, List<UnionFeedAd>> feedAdCache = new ConcurrentHashMap<>();

    private UnionAdSlot adSlot;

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
            // Reports a show for the first cached ad and hands the listener the slot's list. The
            // first entry is then removed so the next call uses the following ad.
            AdEventReporter.reportAdShow(BannerPreloader.waterfallAds.get(Long.valueOf(adSlot.getSlotId())).get(0).getAdInfo());
            listener.onLoad(BannerPreloader.waterfallAds.get(Long.valueOf(adSlot.getSlotId())));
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
            BiddingAdPicker.notifyFeedLoss(adSlotId);
            AdCacheCleaner.removeUnmarkedFeedAds(adSlotId);
        }
        return false;
    }

    // Lazily created singleton instance
    private static class InstanceHolder {
        private static AdCacheStore instance = new AdCacheStore();

    }

}
