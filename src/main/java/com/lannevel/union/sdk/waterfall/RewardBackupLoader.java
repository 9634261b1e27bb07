/*
 * Keeps an ordered list of fallback SDK names for one reward-video slot. Each failure callback
 * removes the head of the list and posts a load through the matching SDK loader on the main
 * thread. The list comes first from the ADX manager's backup list for the current SDK;
 * setBackupList can refill it and strip unsupported names. isBackupExhausted and onLoadError tell
 * the caller when the chain has ended, and onLoadError also sends the error to the reward listener
 * at that point. Every attempt reuses and changes the same adSlot and params.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.List;

public class RewardBackupLoader implements RewardBackupCallback {

    private UnionAdSlot adSlot;
    private List<String> backupSdks;
    private RewardAdParams params;
    private Handler mainHandler;
    /**
     * Counts the entries removed by both failure methods and is sent to reportSlotNoop as the
     * attempt number.
     */
    private int sdkAttempts = 0;
    private UnionRewardVideoAd rewardVideoAd;
    public RewardBackupLoader(UnionAdSlot adSlot, RewardAdParams params, String curSdk) {
        this.params = params;
        this.adSlot = adSlot;
        // May be null; while it is non-null, setBackupList clears and refills this same list
        // object instead of replacing it.
        this.backupSdks = AdTool.getAdTool().getAdxManager().getBackupSdkList(curSdk);
        // Posted loads run on the main thread through this handler.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onSdkFailed(String currentSdk) {
        // Returns without removing anything when the slot or listener is missing, so the list is
        // left untouched.
        if (adSlot == null || params.rewardListener == null) {
            return;
        }
        if (backupSdks == null || backupSdks.size() == 0) {
            return;
        }
        // Takes the head of the list, e.g. [__sdk__ks, priority_ad] loads ks and leaves
        // [priority_ad].
        String sdkName = backupSdks.get(0);
        backupSdks.remove(0);
        sdkAttempts++;
        BLogger.d("UAD_LOG", "激励视频广告位 %d 用 %s 补余", adSlot.getSlotId(), sdkName);
        // Each fallback attempt asks for a single ad.
        adSlot.setAdCount(1);
        loadWithSdk(sdkName, currentSdk);
    }

    @Override
    public void setBackupList(List<String> sdks, UnionRewardVideoAd rewardVideoAd) {
        // When there is no list yet, the caller's list object itself is adopted; otherwise its
        // contents are copied into the current one.
        if (backupSdks == null) {
            backupSdks = sdks;
        } else {
            backupSdks.clear();
            backupSdks.addAll(sdks);
        }
        List<String> notSupportSdks = AdTool.getAdTool().getAdxManager().getNotSupportSdkList();
        if (notSupportSdks != null && notSupportSdks.size() > 0) {
            if (backupSdks != null && backupSdks.size() > 0) {
                // removeAll drops every occurrence of each unsupported name.
                backupSdks.removeAll(notSupportSdks);
                BLogger.d("UAD_LOG", "自售补余列表长度：%d ", backupSdks.size());
            }
        }
        // Kept so that reaching the priority_ad entry can show this ad without a new load.
        this.rewardVideoAd = rewardVideoAd;
    }

    @Override
    public boolean isBackupExhausted() {
        if (adSlot == null || params.rewardListener == null) {
            return true;
        }
        // An empty or null list counts as exhausted, as does a missing slot or listener.
        if (backupSdks == null || backupSdks.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onAdLoaded(Object unionAd) {
        if (params == null || params.rewardListener == null) {
            return;
        }
        params.rewardListener.onLoad((UnionRewardVideoAd)unionAd);
    }

    @Override
    public void onConfigSdkFailed(String currentSdk) {
        if (adSlot == null || params.rewardListener == null) {
            return;
        }
        if (backupSdks == null || backupSdks.size() == 0) {
            return;
        }
        BLogger.d("UAD_LOG", "config补余列表长度：%d ", backupSdks.size());
        String sdkName = backupSdks.get(0);
        backupSdks.remove(0);
        // Skips an entry for the same network as the config SDK, e.g. current "gdt" with head
        // "__sdk__gdt" uses the next entry instead; if nothing follows, "__sdk__gdt" is still
        // used. Only one entry is skipped per call.
        if ("__sdk__gdt".equalsIgnoreCase(sdkName) && "gdt".equals(currentSdk)) { // 防止重复
            if (backupSdks.size() > 0) {
                sdkName = backupSdks.get(0);
                backupSdks.remove(0);
            }
        } else if ("__sdk__tt".equalsIgnoreCase(sdkName) && "tt".equals(currentSdk)) { // 防止重复
            if (backupSdks.size() > 0) {
                sdkName = backupSdks.get(0);
                backupSdks.remove(0);
            }
        }
        sdkAttempts++;
        BLogger.d("UAD_LOG", "激励视频广告位 %d 用 %s 补余", adSlot.getSlotId(), sdkName);
        adSlot.setAdCount(1);
        loadWithSdk(sdkName, currentSdk);
    }

    private void loadWithSdk(final String sdkName, final String configSdk) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Each attempt overwrites the shared params: slotId gets the config SDK name and isBuff is
        // cleared.
        params.slotId = configSdk;
        params.isBuff = false;
        // The report is made before the post, so it records the attempt even though the load runs
        // later.
        AdEventReporter.reportSlotNoop(adSlot, sdkName, sdkAttempts);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("__sdk__tt".equals(sdkName)) {
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt", "rw"));
                    ToutiaoAdLoader.loadRewardVideoAd(adSlot, params);
                } else if ("__sdk__gdt".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "gdt", "rw"));
                    adSlot.setSlotType(AdTool.getAdTool().getAdxManager().getSlotType(adSlot.getSlotId(), "gdt"));
                    GdtAdHelper.loadRewardVideoAd(adSlot, params);
                } else if ("__sdk__ks".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ks", "rw"));
                    KuaishouAdLoader.loadRewardVideoRequest(adSlot, params);
                } else if ("__sdk__op".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("op"));
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "op", "rw"));
                    OppoAdapter.loadRewardVideo(adSlot, params);
                } else if ("__sdk__ssp".equals(sdkName)) {
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ssp", "rw"));
                    BaiduAdAdapter.loadRewardVideoAd(adSlot, params);
                } else if ("priority_ad".equalsIgnoreCase(sdkName)) {
                    if (rewardVideoAd != null) {
                        BLogger.d("UAD_LOG", "自售补余直接显示");
                        params.rewardListener.onLoad(rewardVideoAd);
                    } else {
                        UnionAdLoader.loadLiquidRewardVideoAd(adSlot, "adx", params.rewardListener, RewardBackupLoader.this, "",false);
                    }
                } else {
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt", "rw"));
                    ToutiaoAdLoader.loadRewardVideoAd(adSlot, params);
                }
            }
        });
    }

    @Override
    public boolean onLoadError(int code, String msg) {
        // Returning true means the chain is over and the error has gone to the listener; false
        // means the caller should go on to a fallback without surfacing the error.
        if (adSlot == null || params.rewardListener == null) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(code, msg);
            }
            return true;
        }
        if (backupSdks == null || backupSdks.size() == 0) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(code, msg);
            }
            return true;
        }
        return false;
    }

    /**
     * Resetting clears nothing; the list and the attempt count stay as they are.
     */
    @Override
    public void onReset() {

    }

    /**
     * This loader ignores ad events.
     */
    @Override
    public void onAdEvent(String sdk, String adSlotId) {

    }
}
