/*
 * Acts as the fallback hook for a splash slot, carrying a load timeout given at construction.
 * onConfigSdkFailed marks the single fallback as used and switches to the other of two SDK keys.
 * onAdEvent then sets a one-ad count, the key's unit id and, for gdt, its app id, before calling
 * that key's splash loader. The remaining callbacks do nothing.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class SplashAdLoader implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionSplashAd.UnionSplashAdListener listener;
    private boolean requested;
    /**
     * Passed unchanged as the timeout argument of both splash loaders.
     */
    private long timeout;

    public SplashAdLoader(UnionAdSlot slot, UnionSplashAd.UnionSplashAdListener listener, long timeout) {
        this.slot = slot;
        this.listener = listener;
        this.timeout = timeout;
    }

    @Override
    public void onAdEvent(String priId, String placementId) {
        if (slot == null || listener == null) {
            return;
        }

        BLogger.d("UAD_LOG", "开屏广告位 %d 用 %s 补余", slot.getSlotId(), priId);
        slot.setAdCount(1);

        if ("__sdk__gdt".equals(priId)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            // No callback is passed (null), and the parallel argument is always false here.
            GdtAdHelper.loadSplashAdUnion(slot, listener, null, placementId, timeout, false);
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadSplashAd(slot, listener, null, placementId, timeout, false);
        }
    }

    @Override
    public void onConfigSdkFailed(String priId) {
        requested = true;
        // Example: failed "tt" leads to "__sdk__gdt"; failed "gdt", null or anything else leads to
        // "__sdk__tt". After this, isBackupExhausted returns true.
        onAdEvent("tt".equalsIgnoreCase(priId) ?
                "__sdk__gdt" : "__sdk__tt", priId);
    }

    @Override
    public void setBackupList(List<String> bList, UnionRewardVideoAd rewardVideoAd) {

    }

    @Override
    public boolean onLoadError(int errorCode, String errorMsg) {
        return false;
    }

    @Override
    public void onAdLoaded(Object ad) {

    }

    @Override
    public void onSdkFailed(String priId) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public boolean isBackupExhausted() {
        return requested;
    }
}
