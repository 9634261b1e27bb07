/*
 * Loads backup SDKs in order for full-screen reward video. The constructor fetches a list of
 * "__sdk__"-prefixed names from the adx manager for the given wfSort. onSdkFailed and
 * onConfigSdkFailed each remove the next name, increase requestCount and call loadSdkAd. loadSdkAd
 * reports the attempt, then posts the loader call to the main thread. onAdLoaded passes the ad on
 * to rewardListener. onLoadError reports to fullScreenListener and returns true only once no
 * backups remain.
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
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.List;

public class RewardBackupChain implements RewardBackupCallback {
    /**
     * Counts the backup attempts started, so it is 1 on the first one; loadSdkAd sends it with
     * each report.
     */
    private int requestCount = 0;
    /**
     * Consumed from index 0, one name per attempt.
     */
    private List<String> backupSdkList;
    private Handler mainHandler;
    private UnionAdSlot adSlot;
    private RewardAdParams params;

    public RewardBackupChain(UnionAdSlot unionAdSlot, RewardAdParams params, String wfSort) {
        this.adSlot = unionAdSlot;
        this.params = params;
        backupSdkList = AdTool.getAdTool().getAdxManager().getFullScreenBackupSdkList(wfSort);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Casts to UnionRewardVideoAd, so any other type would throw a ClassCastException here.
     */
    @Override
    public void onAdLoaded(Object ad) {
        if (params != null && params.rewardListener != null) {
            params.rewardListener.onLoad((UnionRewardVideoAd) ad);
        }
    }

    @Override
    public void setBackupList(List<String> backupSdkList, UnionRewardVideoAd backupSdkData) {

    }

    /**
     * The failing name is passed on to loadSdkAd as its slotId.
     */
    @Override
    public void onSdkFailed(String name) {
        if (adSlot != null && params.fullScreenListener != null && backupSdkList != null && backupSdkList.size() != 0) {
            String sdkName = backupSdkList.get(0);
            backupSdkList.remove(0);
            requestCount++;
            BLogger.d("UAD_LOG", "激励视频广告位 %d 用 %s 补余", adSlot.getSlotId(), sdkName);
            adSlot.setAdCount(1);
            loadSdkAd(sdkName, name);
        }
    }

    @Override
    public boolean isBackupExhausted() {
        if (adSlot == null || params.fullScreenListener == null || backupSdkList == null || backupSdkList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Skips the head entry when it is the SDK that just failed. For ["__sdk__gdt","__sdk__ks"]
     * with version "gdt", both are removed and "__sdk__ks" loads. For ["__sdk__gdt"] alone,
     * nothing is left to skip to, so gdt is still used.
     */
    @Override
    public void onConfigSdkFailed(String version) {
        if (adSlot != null && params != null && params.fullScreenListener != null && backupSdkList != null && backupSdkList.size() != 0) {
            BLogger.d("UAD_LOG", "config补余列表长度：%d ", backupSdkList.size());
            String sdkName = backupSdkList.get(0);
            backupSdkList.remove(0);
            if ("__sdk__gdt".equalsIgnoreCase(sdkName) && "gdt".equals(version) && backupSdkList.size() > 0) {
                sdkName = backupSdkList.get(0);
                backupSdkList.remove(0);
            } else if ("__sdk__tt".equalsIgnoreCase(sdkName) && "tt".equals(version) && backupSdkList.size() > 0) {
                sdkName = backupSdkList.get(0);
                backupSdkList.remove(0);
            }
            requestCount++;
            BLogger.d("UAD_LOG", "激励视频广告位 %d 用 %s 补余", adSlot.getSlotId(), sdkName);
            adSlot.setAdCount(1);
            // Stores the failed value on the shared params before the load.
            params.slotId = version;
            loadSdkAd(sdkName, version);
        }
    }

    @Override
    public void onAdEvent(String adName, String adChannel) {
    }

    @Override
    public void onReset() {
    }

    /**
     * When backups are exhausted, this forwards the error to fullScreenListener and returns true;
     * otherwise it returns false without reporting.
     */
    @Override
    public boolean onLoadError(int code, String message) {
        if (adSlot == null || params.fullScreenListener == null || backupSdkList == null || backupSdkList.size() == 0) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(code, message);
            }
            return true;
        }
        return false;
    }

    /**
     * The report runs on the calling thread before the post. Each unit id is looked up with "fs"
     * as the third argument.
     */
    private void loadSdkAd(final String sdkName, final String slotId) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        AdEventReporter.reportSlotNoop(adSlot, sdkName, requestCount);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ("__sdk__tt".equals(sdkName)) {
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt", "fs"));
                    ToutiaoAdLoader.loadFullScreenVideoAd(adSlot, params);
                } else if ("__sdk__gdt".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "gdt", "fs"));
                    GdtAdHelper.loadInterstitialAd(adSlot, params);
                } else if ("__sdk__ssp".equals(sdkName)) {
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ssp", "fs"));
                    BaiduAdAdapter.loadFullScreenVideoAd(adSlot, params);
                } else if ("__sdk__ks".equals(sdkName)) {
                    adSlot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "ks", "fs"));
                    KuaishouAdLoader.loadFullScreenVideoRequest(adSlot, params);
                 } else {
                    //其他情况按 tt 补余
                    adSlot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(adSlot.getSlotId(), "tt", "fs"));
                    ToutiaoAdLoader.loadFullScreenVideoAd(adSlot, params);
                }

            }
        });
    }
}
