/*
 * Walks the remaining banner waterfall tiers for one slot. When a loader reports a config failure
 * through onConfigSdkFailed, it takes the next pending source, writes its sort, valid time and cpm
 * onto the shared slot, and loads it with itself as the callback, so each further failure moves
 * down one tier. isBackupExhausted tells callers when no tiers remain. onAdEvent loads a single
 * fill-in ad from a source chosen by the event type instead of the pending list.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;

import java.util.List;
import java.util.Vector;

public class BannerWaterfallStep implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionBannerAd.UnionBannerAdListener listener;
    private Handler mainHandler;
    private Vector<AdSetting.Data.As.Wf.So> pendingSources;
    /**
     * Passed through as the last argument to every loader this step calls.
     */
    private boolean cacheAllowed;

    public BannerWaterfallStep(UnionAdSlot slot, Vector<AdSetting.Data.As.Wf.So> waterfallList, UnionBannerAd.UnionBannerAdListener listener, boolean cacheAllowed) {
        this.slot = slot;
        this.listener = listener;
        this.pendingSources = waterfallList;
        this.cacheAllowed = cacheAllowed;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAdLoaded(Object ad) {

    }

    @Override
    public void onSdkFailed(String adUnitId) {

    }

    @Override
    public void onConfigSdkFailed(final String reason) {
        // No tier is consumed once the list is empty; isBackupExhausted uses the same test.
        if (slot == null || listener == null || pendingSources == null || pendingSources.size() == 0) {
            return;
        }
        ExecutorServiceFactory.getThreadPool(slot.getSlotId(), 1).submit(new Runnable() {
            @Override
            public void run() {
                BLogger.d("UAD_BANNER_LOG", "%s banner场景瀑布流请求列表长度： %d", (slot.getRty_cn() >= 1 ? "重试 " : ""), pendingSources.size());
                final String source = pendingSources.get(0).getId();
                final String unitId = pendingSources.get(0).getSi();
                BLogger.d("UAD_BANNER_LOG", "%s banner场景瀑布流广告位 %d 下一层：%s unitId:%s sort:%d obj:%d", Thread.currentThread().getName(), slot.getSlotId(), source, unitId, pendingSources.get(0).getPos(), BannerWaterfallStep.this.hashCode());
                    // These setters mutate the slot shared with the preloader, overwriting values
                    // set for the previous tier.
                    slot.setAdCount(1);
                    slot.setWf_sort(pendingSources.get(0).getPos() + "");
                    slot.setWf_switch("1");
                    slot.setValid_time(pendingSources.get(0).getVt());
                    slot.setCpm(pendingSources.get(0).getCpm());
                    // The entry is removed only after all of its fields have been read.
                    pendingSources.remove(0);
                    loadFromSource(source, unitId, reason);
            }
        });
    }

    @Override
    public boolean onLoadError(int errCode, String errMsg) {
        return false;
    }

    @Override
    public boolean isBackupExhausted() {
        if (slot == null || listener == null || pendingSources == null || pendingSources.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setBackupList(List<String> waterfallList, UnionRewardVideoAd self) {

    }

    @Override
    public void onAdEvent(String type, String reason) {
        if (slot == null || listener == null) {
            return;
        }
        BLogger.d("UAD_BANNER_LOG", "banner广告位 %d 用 %s 补余", slot.getSlotId(), type);
        slot.setAdCount(1);
        // Only "__sdk__gdt" is matched exactly; any other type loads through the tt loader.
        if ("__sdk__gdt".equals(type)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            // The unit id comes from the ad manager rather than the pending list, and a null
            // callback means a failed fill-in does not advance the waterfall.
            GdtAdHelper.loadBannerAd(slot, listener, null, "", true);
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadBannerAd(slot, listener, null, reason, true);
        }
    }

    /**
     * Unlike the preloader's dispatch, an unmatched source here still loads through the tt loader,
     * so every consumed tier issues a request.
     */
    private void loadFromSource(String source, String unitId, String reason) {
        slot.setUnitId(unitId);
        if ("gdt".equals(source)) {
            GdtAdHelper.loadBannerAd(slot, listener, this, reason, cacheAllowed);
        }  else if ("tt".equals(source)) {
            ToutiaoAdLoader.loadBannerAd(slot, listener, this, reason, cacheAllowed);
        } else {
            // 其他来源统一走穿山甲加载
            ToutiaoAdLoader.loadBannerAd(slot, listener, this, reason, cacheAllowed);
        }
    }

    @Override
    public void onReset() {

    }
}
