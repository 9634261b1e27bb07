/*
 * Acts as the fallback hook for a banner slot. When an SDK fails, onConfigSdkFailed picks the
 * other of two SDK keys and onAdEvent requests a banner from it. onAdEvent edits the slot in
 * place, setting the ad count to one, the unit id for that key and, for gdt, the app id. The
 * requested flag allows only one fallback, as seen through isBackupExhausted; the other callbacks
 * do nothing.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class BannerAdLoader implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionBannerAd.UnionBannerAdListener listener;
    /**
     * Set by the first onConfigSdkFailed and never cleared, since onReset is empty.
     */
    private boolean requested;


    public BannerAdLoader(UnionAdSlot slot, UnionBannerAd.UnionBannerAdListener listener) {
        this.slot = slot;
        this.listener = listener;
    }

    @Override
    public void onAdEvent(String priId, String placementId) {
        // Without a slot or listener there is nothing to fill or notify, so the call is dropped
        // without logging.
        if (slot == null || listener == null) {
            return;
        }
        BLogger.d("UAD_LOG", "banner广告位%d 用 %s补余", slot.getSlotId(), priId);
        // A fallback always asks for one ad, whatever count the slot carried before.
        slot.setAdCount(1);
        if ("__sdk__gdt".equals(priId)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            // Here null and an empty placement string are passed, while the tt branch forwards
            // placementId.
            GdtAdHelper.loadBannerAd(slot, listener, null, "", false);
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadBannerAd(slot, listener, null, placementId, false);
        }
    }

    @Override
    public void onConfigSdkFailed(String priId) {
        requested = true;
        // Example: priId "TT" or "tt" leads to "__sdk__gdt"; "gdt", null or anything else leads to
        // "__sdk__tt". The failed priId is reused as placementId.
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
