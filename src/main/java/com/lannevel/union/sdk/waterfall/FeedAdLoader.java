/*
 * Acts as the fallback hook for a feed slot. onConfigSdkFailed sets the requested flag and
 * switches to the other of two SDK keys, and onAdEvent loads a single ad from it. The slot is
 * edited in place: the ad count is set to one and the unit id is set for the key. For gdt the app
 * id is also set, and the slot type picks between a native and an express feed request. The
 * remaining callbacks do nothing.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class FeedAdLoader implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionFeedAd.UnionFeedAdListener listener;
    /**
     * Set on the first fallback and never cleared; reported by isBackupExhausted.
     */
    private boolean requested;

    public FeedAdLoader(UnionAdSlot slot, UnionFeedAd.UnionFeedAdListener listener) {
        this.slot = slot;
        this.listener = listener;
    }

    @Override
    public void onAdEvent(String priId, String placementId) {
        if (slot == null || listener == null) {
            return;
        }
        BLogger.d("UAD_LOG", "信息流广告位%d  用 %s 补余", slot.getSlotId(), priId);
        slot.setAdCount(1);
        if ("__sdk__gdt".equals(priId)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            // Slot type 1 takes the native feed call; every other type value takes the express
            // call.
            if (slot.getSlotType() == 1) {
                GdtAdHelper.loadFeedAd(slot, listener, null, "", false);
            } else {
                GdtAdHelper.loadFeedExpressAd(slot, listener, null, "", false);
            }
        } else if ("__sdk__ssp".equals(priId)) {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "ssp"));
            BaiduAdAdapter.loadFeedAd(slot, listener, null, placementId, false);
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadFeedAd(slot, listener, null, placementId, false);
        }
    }

    @Override
    public void onConfigSdkFailed(String priId) {
        requested = true;
        // Example: failed "tt" leads to "__sdk__gdt"; failed "gdt" or any other value leads to
        // "__sdk__tt", with the failed id passed on as placementId.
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
