/*
 * Runs the serial waterfall for interstitial ads on one shared UnionAdSlot. onConfigSdkFailed
 * checks that entries remain, then hands the work to a pool from ExecutorServiceFactory. On that
 * pool thread it reads the head entry, copies its position, valid time, slot type and cpm onto the
 * slot, removes the entry, and calls loadWaterfallAd. loadWaterfallAd posts the loader call to the
 * main thread with this chain as the callback argument. onAdEvent is a separate direct load keyed
 * by "__sdk__" names, with a null chain and an empty token.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;

import java.util.List;

/**
 * 插屏广告瀑布流请求实现
 */
public class InteractionBackupChain implements RewardBackupCallback {
    private UnionAdSlot adSlot;
    private UnionInteractionAd.UnionInteractionAdListener interactionListener;
    /**
     * The caller's list, used without copying; entries are taken from index 0.
     */
    private List<AdSetting.Data.As.Wf.So> backupList;
    /**
     * Used by every loadWaterfallAd branch, but in onAdEvent only by the final tt branch; the
     * other branches there pass true.
     */
    private boolean forceLoad;
    /**
     * Created in the constructor; it is recreated lazily only if it is null.
     */
    private Handler mainHandler;

    public InteractionBackupChain(UnionAdSlot unionAdSlot, List<AdSetting.Data.As.Wf.So> backupList, UnionInteractionAd.UnionInteractionAdListener interactionListener, boolean forceLoad) {
        this.adSlot = unionAdSlot;
        this.interactionListener = interactionListener;
        this.backupList = backupList;
        this.forceLoad = forceLoad;
        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Forces the ad count to 1 before loading.
     */
    @Override
    public void onAdEvent(String sdkName, String slotId) {
        if (adSlot != null && interactionListener != null) {
            BLogger.d("UAD_LOG", "插屏广告位 %d 用 %s 补余", adSlot.getSlotId(), sdkName);
            adSlot.setAdCount(1);
            if ("__sdk__gdt".equals(sdkName)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "gdt"));
                GdtAdHelper.loadInteractionAd(adSlot, interactionListener, null, "", true);
            } else if ("__sdk__ks".equals(sdkName)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ks"));
                KuaishouAdLoader.loadInteractionAd(adSlot, interactionListener, null, "", true);
            } else if ("__sdk__ssp".equals(sdkName)) {
                adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ssp"));
                BaiduAdAdapter.loadInteractionAd(adSlot, interactionListener, null,
                        "", true);
            } else {
                adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt"));
                ToutiaoAdLoader.loadInteractionAd(adSlot, interactionListener, null, "", forceLoad);
            }
        }
    }

    /**
     * The callbacks here are empty; onLoadError always returns false.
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
    public boolean onLoadError(int code, String error) {
        return false;
    }

    @Override
    public void onSdkFailed(String sdkName) {

    }

    /**
     * True when the slot, the listener or the list is missing, or the list holds no entries.
     */
    @Override
    public boolean isBackupExhausted() {
        if (adSlot == null || interactionListener == null || backupList == null || backupList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * The guard runs on the calling thread, but the list is read and changed later on the pool
     * thread. For [A with pos 2 and id "ks", B], the slot's wf_sort becomes "2", the list becomes
     * [B], and "ks" is loaded.
     */
    @Override
    public void onConfigSdkFailed(final String slotId) {
        if (adSlot != null && interactionListener != null && backupList != null && backupList.size() != 0) {
            BLogger.d("UAD_LOG", "插屏瀑布流串行请求列表长度：%d ", backupList.size());
            ExecutorServiceFactory.getThreadPool(6).submit(new Runnable() {
                @Override
                public void run() {
                    String sdkName = backupList.get(0).getId();
                    String unitId = backupList.get(0).getSi();
                    BLogger.d("UAD_LOG", "瀑布流插屏广告位 %s 用 %s 补余", unitId, sdkName);
                    adSlot.setAdCount(1);
                    String wf_sort;
                    wf_sort = "" + backupList.get(0).getPos();
                    adSlot.setWf_sort(wf_sort);
                    adSlot.setWf_switch("1");
                    adSlot.setValid_time(backupList.get(0).getVt());
                    adSlot.setSlotType(backupList.get(0).getSt());
                    adSlot.setCpm(backupList.get(0).getCpm());

                    // Removal comes after every read of index 0, since it shifts the next entry
                    // into that index.
                    backupList.remove(0);
                    loadWaterfallAd(sdkName, unitId, slotId);
                }
            });
        }
    }

    /**
     * Matches bare names and sets the app id for each one. "gdt" and "ssp" get slotId, while "tt"
     * and "ks" get an empty string. For an unknown name, the unit id is set but no loader runs.
     */
    private void loadWaterfallAd(final String sdkName, final String unitId, final String slotId) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adSlot.setUnitId(unitId);
                if ("gdt".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                    GdtAdHelper.loadInteractionAd(adSlot, interactionListener, InteractionBackupChain.this, slotId, forceLoad);
                } else if ("ssp".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                    BaiduAdAdapter.loadInteractionAd(adSlot, interactionListener, InteractionBackupChain.this,
                            slotId, forceLoad);
                } else if ("tt".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
                    ToutiaoAdLoader.loadInteractionAd(adSlot, interactionListener, InteractionBackupChain.this, "", forceLoad);
                } else if ("ks".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                    KuaishouAdLoader.loadInteractionAd(adSlot, interactionListener, InteractionBackupChain.this, "", forceLoad);
                }
            }
        });
    }
}
