/*
 * Gives info-flow interaction ads a single fallback attempt. onConfigSdkFailed sets isRequested
 * and calls onAdEvent with the other SDK's name. onAdEvent sets the ad count to 1, fills in the
 * app and unit ids, and calls the loader with a null chain and force set to false. With no list to
 * consume, isBackupExhausted simply returns the flag.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class InfoFlowBackupChain implements RewardBackupCallback {
    private UnionAdSlot adSlot;
    private UnionInteractionAd.UnionInteractionAdListener interactionListener;
    /**
     * False until the first onConfigSdkFailed call; nothing in this class sets it back to false.
     */
    private boolean isRequested;

    public InfoFlowBackupChain(UnionAdSlot unionAdSlot, UnionInteractionAd.UnionInteractionAdListener interactionListener) {
        this.adSlot = unionAdSlot;
        this.interactionListener = interactionListener;
    }

    /**
     * Unlike the "__sdk__tt" branch, the final else branch does not set the app id. It also sets
     * the slot type from the tt configuration. Every branch passes slotId through as the token.
     */
    @Override
    public void onAdEvent(String sdkName, String slotId) {
        if (adSlot != null && interactionListener != null) {
            BLogger.d("UAD_LOG", "信息流广告位 %d 用 %s 补余", adSlot.getSlotId(), sdkName);
            adSlot.setAdCount(1);
            if ("__sdk__gdt".equals(sdkName)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "gdt"));
                GdtAdHelper.loadInteractionAd(adSlot, interactionListener, null, slotId, false);
            } else if ("__sdk__ssp".equals(sdkName)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ssp"));
                BaiduAdAdapter.loadInteractionAd(adSlot, interactionListener, null,
                        slotId, false);
            } else if ("__sdk__tt".equals(sdkName)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt"));
                ToutiaoAdLoader.loadInteractionAd(adSlot, interactionListener, null, slotId, false);
            } else {
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt"));
                adSlot.setSlotType(AdTool.getAdTool().getAdxManager().getSlotType(adSlot.getSlotId(), "tt"));
                ToutiaoAdLoader.loadInteractionAd(adSlot, interactionListener, null, slotId, false);
            }
        }
    }

    @Override
    public void setBackupList(List<String> stringList, UnionRewardVideoAd unionRewardVideoAd) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onAdLoaded(Object unionRewardVideoAd) {

    }

    /**
     * Always returns false; the other empty callbacks here also do nothing.
     */
    @Override
    public boolean onLoadError(int code, String error) {
        return false;
    }

    @Override
    public void onSdkFailed(String sdkName) {

    }

    @Override
    public boolean isBackupExhausted() {
        return isRequested;
    }

    @Override
    public void onConfigSdkFailed(String sdkType) {
        // The flag is set before the load starts, so any later isBackupExhausted call returns
        // true.
        isRequested = true;
        // The type is compared ignoring case, so "TT" picks "__sdk__gdt" and "gdt" picks
        // "__sdk__tt". The failed type is then passed on as slotId.
        onAdEvent("tt".equalsIgnoreCase(sdkType) ? "__sdk__gdt" : "__sdk__tt", sdkType);
    }
}
