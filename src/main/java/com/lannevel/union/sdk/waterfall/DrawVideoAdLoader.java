/*
 * Acts as the fallback hook for a draw-video slot, rotating through three SDK keys.
 * onConfigSdkFailed counts failures and picks the next key, and onAdEvent sets the slot's unit id
 * (plus app id for gdt) before loading. Unlike the banner, feed and splash loaders, it passes
 * itself as the callback to each SDK loader and leaves the slot's ad count unchanged.
 * isBackupExhausted turns true after the second failure.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class DrawVideoAdLoader implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionDrawVideoAd.UnionDrawVideoAdListener listener;
    /**
     * Number of onConfigSdkFailed calls so far; nothing resets it.
     */
    private int loadCount;
    /**
     * Derived from loadCount and returned by isBackupExhausted.
     */
    private boolean loaded;

    public DrawVideoAdLoader(UnionAdSlot slot, UnionDrawVideoAd.UnionDrawVideoAdListener listener) {
        this.slot = slot;
        this.listener = listener;
    }

    @Override
    public void onAdEvent(String priId, String placementId) {
        if (slot == null || listener == null) {
            return;
        }
        BLogger.d("UAD_LOG", "draw广告位%d 用 %s 补余", slot.getSlotId(), priId);
        if ("__sdk__gdt".equals(priId)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            // This loader is passed as the callback along with placementId, as in the other two
            // branches.
            GdtAdHelper.loadDrawVideoAd(slot, this, listener, placementId, false);
        } else if ("__sdk__ks".equals(priId)) {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "ks"));
            KuaishouAdLoader.loadDrawVideoAd(slot, this, listener, placementId, false);
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadDrawVideoAd(slot, this, listener, placementId, false);
        }
    }

    @Override
    public void onConfigSdkFailed(String priId) {
        loadCount++;
        // Example: first failure gives loadCount 1 and loaded false; second gives 2 and true. The
        // second fallback request is still sent below, since this check does not return.
        if (loadCount >= 2) {
            loaded = true;
        }
        // fall back in the order tt -> gdt -> ks -> tt
        onAdEvent("tt".equalsIgnoreCase(priId) ?
                "__sdk__gdt" :
                ("gdt".equalsIgnoreCase(priId) ?
                        "__sdk__ks" :
                        ("ks".equalsIgnoreCase(priId) ?
                                "__sdk__tt" :
                                "__sdk__tt"
                        )
                ), priId);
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
        // True only after two or more onConfigSdkFailed calls.
        return loaded;
    }
}
