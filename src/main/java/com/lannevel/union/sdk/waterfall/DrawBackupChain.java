/*
 * Runs the backup (waterfall) loading for draw video ads on one shared UnionAdSlot.
 * onConfigSdkFailed takes the head entry of backupList, copies its position, valid time and cpm
 * onto the slot, removes it, and calls loadWaterfallAd. loadWaterfallAd posts the matching loader
 * call to the main thread and passes this chain as the callback argument. onAdEvent instead loads
 * one named SDK at once, with a null chain and force set to true. isBackupExhausted reports when
 * no entries remain, and the other callbacks do nothing.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class DrawBackupChain implements RewardBackupCallback {
    /**
     * Bound to the main looper, so every runnable posted through it runs on the main thread.
     */
    private Handler mainHandler;
    private UnionAdSlot adSlot;
    private UnionDrawVideoAd.UnionDrawVideoAdListener drawListener;
    /**
     * The constructor stores the caller's list reference without copying it. Entries are consumed
     * from index 0, one per onConfigSdkFailed call, so the caller's list shrinks as well.
     */
    private List<AdSetting.Data.As.Wf.So> backupList;
    /**
     * Passed to each load made by loadWaterfallAd; onAdEvent always passes true instead.
     */
    private boolean forceLoad;

    public DrawBackupChain(UnionAdSlot unionAdSlot, List<AdSetting.Data.As.Wf.So> backupList, UnionDrawVideoAd.UnionDrawVideoAdListener drawListener, boolean forceLoad) {
        this.adSlot = unionAdSlot;
        this.drawListener = drawListener;
        this.backupList = backupList;
        this.forceLoad = forceLoad;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Chooses the loader by a "__sdk__"-prefixed name. Any name other than "__sdk__gdt" or
     * "__sdk__ks", null included, falls through to the tt unit id and is the only branch that
     * passes slotId as the token.
     */
    @Override
    public void onAdEvent(String sdkName, String slotId) {
        // Without a slot or a listener, nothing is loaded and no log line is written.
        if (adSlot == null || drawListener == null) {
            return;
        }
        BLogger.d("UAD_LOG", "draw广告位%d  用 %s 补余", adSlot.getSlotId(), sdkName);
        if ("__sdk__gdt".equals(sdkName)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "gdt"));
            GdtAdHelper.loadDrawVideoAd(adSlot, null, drawListener, "", true);
        } else if ("__sdk__ks".equals(sdkName)) {
            adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ks"));
            KuaishouAdLoader.loadDrawVideoAd(adSlot, null, drawListener, "", true);
        } else {
            adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadDrawVideoAd(adSlot, null, drawListener, slotId, true);
        }
    }

    /**
     * The callbacks from here through onSdkFailed are empty for draw ads; onLoadError always
     * returns false.
     */
    @Override
    public void setBackupList(List<String> stringList, UnionRewardVideoAd unionRewardVideoAd) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onAdLoaded(Object unionRewardVideoAd) {

    }

    @Override
    public boolean onLoadError(int error1, String error2) {
        return false;
    }

    @Override
    public void onSdkFailed(String sdkName) {

    }

    /**
     * Returns true when the slot, the listener or the list is missing, or the list is empty. For
     * example, a two-entry list is empty after two onConfigSdkFailed calls, and from then on this
     * returns true.
     */
    @Override
    public boolean isBackupExhausted() {
        if (adSlot == null || drawListener == null || backupList == null || backupList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same guard as isBackupExhausted. For a list [A with pos 3, B], the slot's wf_sort
     * becomes "3", A is removed leaving [B], and A's SDK is loaded.
     */
    @Override
    public void onConfigSdkFailed(String slotId) {
        if (adSlot != null && drawListener != null && backupList != null && backupList.size() != 0) {
            BLogger.d("UAD_LOG", "draw瀑布流串行请求列表长度：%d ", backupList.size());
            String sdkName = backupList.get(0).getId();
            String unitId = backupList.get(0).getSi();
            BLogger.d("UAD_LOG", "瀑布流draw广告位 %s 用 %s 补余", unitId, sdkName);
            String wf_sort;
            // Concatenation turns the position into text, so 3 becomes "3".
            wf_sort = "" + backupList.get(0).getPos();
            adSlot.setWf_sort(wf_sort);
            adSlot.setWf_switch("1");
            adSlot.setValid_time(backupList.get(0).getVt());
            adSlot.setCpm(backupList.get(0).getCpm());
            // This must stay after all reads of index 0, because removal shifts the next entry
            // into that index.
            backupList.remove(0);
            loadWaterfallAd(sdkName, unitId, slotId);
        }
    }

    /**
     * Matches bare names ("gdt", "tt", "ks"), not the "__sdk__" form used by onAdEvent. The unit
     * id is set inside the runnable, so for an unknown name it is still set but no loader is
     * called. For "ks", an empty token replaces the given one.
     */
    private void loadWaterfallAd(final String sdkName, final String unitId, final String token) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adSlot.setUnitId(unitId);
                if ("gdt".equals(sdkName)) {
                    GdtAdHelper.loadDrawVideoAd(adSlot, DrawBackupChain.this, drawListener, token, forceLoad);
                } else if ("tt".equals(sdkName)) {
                    ToutiaoAdLoader.loadDrawVideoAd(adSlot, DrawBackupChain.this, drawListener, token, forceLoad);
                } else if ("ks".equals(sdkName)) {
                    KuaishouAdLoader.loadDrawVideoAd(adSlot, DrawBackupChain.this, drawListener, "", forceLoad);
                }
            }
        });
    }
}
