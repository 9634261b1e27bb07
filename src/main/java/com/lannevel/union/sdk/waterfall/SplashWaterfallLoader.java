/*
 * Runs a serial splash waterfall. Each onConfigSdkFailed call takes the head entry of a source
 * list, copies its position, valid time and cpm into the shared slot, and removes it. It then
 * posts a main-thread load to the loader matching the entry's id, passing itself as the callback.
 * isBackupExhausted reports true once the list is empty. onAdEvent is a separate path that loads
 * by fixed key (gdt, ks or tt) without touching the list.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.List;

public class SplashWaterfallLoader implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionSplashAd.UnionSplashAdListener listener;
    /**
     * The caller's list object is stored as is and shrinks as onConfigSdkFailed removes entries
     * from its head.
     */
    private List<AdSetting.Data.As.Wf.So> waterfall;
    /**
     * Forwarded unchanged to every SDK loader call, on both paths.
     */
    private boolean parallel;
    private long timeout;
    private Handler handler;

    public SplashWaterfallLoader(UnionAdSlot slot, List<AdSetting.Data.As.Wf.So> waterfall, UnionSplashAd.UnionSplashAdListener listener, boolean parallel, long fetchDelay) {
        this.slot = slot;
        this.listener = listener;
        this.waterfall = waterfall;
        this.parallel = parallel;
        // The constructor's fetchDelay becomes the timeout argument of every splash load.
        this.timeout = fetchDelay;
        // Bound to the main looper, so loads posted by loadPlatformAd run on the main thread
        // whatever thread reported the failure.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAdEvent(String priId, String placementId) {
        if (slot == null || listener == null) {
            return;
        }

        BLogger.d("UAD_LOG", "开屏广告位 %d 用 %s 补余", slot.getSlotId(), priId);
        slot.setAdCount(1);

        // This path looks up the unit id by slot id and key, and passes null instead of this
        // loader as the callback.
        if ("__sdk__gdt".equals(priId)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            GdtAdHelper.loadSplashAdUnion(slot, listener, null, placementId, timeout, parallel);
        } else if ("__sdk__ks".equals(priId)) {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "ks"));
            KuaishouAdLoader.loadSplashAd(slot, listener, null, placementId, timeout, parallel);
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadSplashAd(slot, listener, null, placementId, timeout, parallel);
        }
    }

    @Override
    public void onConfigSdkFailed(String sdkName) {
        // With nothing left to try, it returns without a request and without telling the listener.
        if (slot == null || listener == null || waterfall == null || waterfall.size() == 0) {
            return;
        }

        // take the next source from the waterfall list and request it
        BLogger.d("UAD_SPLASH_LOG", "开屏瀑布流串行请求列表长度： %d", waterfall.size());
        // Example: list [{id "ks", si "u1", pos 2}, {id "tt", ...}] requests "ks" with unit "u1"
        // and wf_sort "2", leaving one entry.
        String platformName = waterfall.get(0).getId();
        String placementId = waterfall.get(0).getSi();
        BLogger.d("UAD_SPLASH_LOG", "瀑布流开屏广告位 %d 用 %s 补余 unitId=%s", slot.getSlotId(), platformName, placementId);
        slot.setAdCount(1);
        slot.setWf_sort(waterfall.get(0).getPos() + "");
        slot.setWf_switch("1");
        slot.setValid_time(waterfall.get(0).getVt());
        slot.setCpm(waterfall.get(0).getCpm());
        // The entry is removed before the load is posted, so the next onConfigSdkFailed call reads
        // the following entry instead of repeating this one.
        waterfall.remove(0);
        // The failed SDK's name is passed through as each loader's fourth argument.
        loadPlatformAd(platformName, placementId, sdkName);
    }

    @Override
    public boolean isBackupExhausted() {
        // Same condition as the guard in onConfigSdkFailed, so true means a further call would do
        // nothing.
        return slot == null || listener == null || waterfall == null || waterfall.size() == 0;
    }

    private void loadPlatformAd(final String platform, final String unitId, final String sdkName) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The unit id comes straight from the entry's si, not from the slot-id lookup used
                // by onAdEvent.
                slot.setUnitId(unitId);
                // Each branch sets the app id for its key before loading. An id matching none of
                // the eight keys only sets the unit id and loads nothing.
                if ("gdt".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                    GdtAdHelper.loadSplashAdUnion(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("tt".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
                    ToutiaoAdLoader.loadSplashAd(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("ks".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                    KuaishouAdLoader.loadSplashAd(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("noah".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("noah"));
                    NoahAdManager.loadSplashAd(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("ssp".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
                    BaiduAdAdapter.loadTimedSplashAd(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("smb".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("smb"));
                    SigmobAdapter.loadSplash(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("gm".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("gm"));
                    GromoreAdManager.loadSplashAd(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                } else if ("mep".equals(platform)) {
                    slot.setAppId(AdUnionTool.getAdTool().getAppId("mep"));
                    MepAdHelper.loadSplash(slot, listener, SplashWaterfallLoader.this, sdkName, timeout, parallel);
                }
            }
        });
    }

    /**
     * This and the remaining callbacks take no action; onLoadError always returns false.
     */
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
}
