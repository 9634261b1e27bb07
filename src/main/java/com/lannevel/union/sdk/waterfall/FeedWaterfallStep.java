/*
 * Walks the remaining feed waterfall tiers for one slot, in the same way as the banner step but
 * with more loaders. On onConfigSdkFailed it takes the next pending source, copies that entry's
 * sort, valid time and cpm onto the shared slot, and calls loadFromSource with itself as the
 * callback, so a later failure moves down one more tier. For each source, loadFromSource sets the
 * matching app id and chooses a loader; for "gdt" and "ssp", a slot type of 1 selects the plain
 * feed call and any other type the express call. onAdEvent loads a fill-in ad with no backup
 * callback.
 */
package com.lannevel.union.sdk.waterfall;

import android.os.Handler;
import android.os.Looper;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.utils.ExecutorServiceFactory;

import java.util.List;

public class FeedWaterfallStep implements RewardBackupCallback {
    private UnionAdSlot slot;
    private UnionFeedAd.UnionFeedAdListener listener;
    private Handler mainHandler;
    /**
     * Tiers not yet tried; the list is shared with whoever built this step, and entries are
     * removed from the front as they are used.
     */
    private  List<AdSetting.Data.As.Wf.So>  pendingSources;
    /**
     * Forwarded unchanged to each loader this step calls.
     */
    private boolean cacheAllowed;

    public FeedWaterfallStep(UnionAdSlot slot, List<AdSetting.Data.As.Wf.So> waterfallList, UnionFeedAd.UnionFeedAdListener listener, boolean cacheAllowed) {
        this.slot = slot;
        this.listener = listener;
        this.pendingSources = waterfallList;
        this.cacheAllowed = cacheAllowed;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAdLoaded(Object ad) {

    }

    @Override
    public void onSdkFailed(String adUnitId) {

    }

    @Override
    public void onConfigSdkFailed(final String reason) {
        // Returns without scheduling when nothing remains, the same test that makes
        // isBackupExhausted return true.
        if (slot == null || listener == null || pendingSources == null || pendingSources.size() == 0) {
            return;
        }
        // The next tier is loaded on a pool obtained by the slot id rather than on the caller's
        // thread.
        ExecutorServiceFactory.getThreadPool(slot.getSlotId(), 1).submit(new Runnable() {
            @Override
            public void run() {
                BLogger.d("UAD_FEED_LOG", "信息流瀑布流串行请求列表长度：%d ", pendingSources.size());
                final String source = pendingSources.get(0).getId();
                final String unitId = pendingSources.get(0).getSi();
                BLogger.d("UAD_FEED_LOG", "瀑布流信息流广告位 %d 用 %s 补余", slot.getSlotId(), source);
                // The slot is shared and mutated, so these values replace those of the previous
                // tier.
                slot.setAdCount(1);
                slot.setWf_sort(pendingSources.get(0).getPos() + "");
                slot.setWf_switch("1");
                slot.setValid_time(pendingSources.get(0).getVt());
                slot.setCpm(pendingSources.get(0).getCpm());
                // Removal comes after every field of the entry has been read, since get(0) would
                // return the following tier afterwards.
                pendingSources.remove(0);
                loadFromSource(source, unitId, reason);
            }
        });
    }

    @Override
    public boolean onLoadError(int errCode, String errMsg) {
        return false;
    }

    @Override
    public boolean isBackupExhausted() {
        if (slot == null || listener == null || pendingSources == null || pendingSources.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setBackupList(List<String> waterfallList, UnionRewardVideoAd self) {

    }

    @Override
    public void onAdEvent(String type, String reason) {
        if (slot == null || listener == null) {
            return;
        }
        BLogger.d("UAD_FEED_LOG", "信息流广告位 %d 用 %s 补余", slot.getSlotId(), type);
        slot.setAdCount(1);
        // "__sdk__gdt" and "__sdk__ssp" pick their loaders; any other type falls through to the tt
        // feed loader.
        if ("__sdk__gdt".equals(type)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "gdt"));
            // A slot type of 1 selects the plain feed load, and any other value selects the
            // express variant.
            if (slot.getSlotType() == 1) {
                // The null callback means a failed fill-in ad does not continue down the pending
                // list.
                GdtAdHelper.loadFeedAd(slot, listener, null, "", true);
            } else {
                GdtAdHelper.loadFeedExpressAd(slot, listener, null, "", true);
            }
        } else if ("__sdk__ssp".equals(type)) {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "ssp"));
            if (slot.getSlotType() == 1) {
                BaiduAdAdapter.loadFeedAd(slot, listener, null, "", true);
            } else {
                BaiduAdAdapter.loadExpressFeedAds(slot, listener, null, "", true);
            }
        } else {
            slot.setUnitId(AdTool.getAdTool().getAdxManager().getAdUnitId(slot.getSlotId(), "tt"));
            ToutiaoAdLoader.loadFeedAd(slot, listener, null, reason, true);
        }
    }

    /**
     * The unit id is set before dispatch, and each branch sets the app id for its own source.
     */
    private void loadFromSource(String source, String unitId, String reason) {
        slot.setUnitId(unitId);
        if ("gdt".equals(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            if (slot.getSlotType() == 1) {
                GdtAdHelper.loadFeedAd(slot, listener, this, reason, cacheAllowed);
            } else {
                GdtAdHelper.loadFeedExpressAd(slot, listener, this, reason, cacheAllowed);
            }
        } else if ("tt".equals(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("tt"));
            // The "tt", "ks" and "noah" branches pass an empty string instead of the failure
            // reason.
            ToutiaoAdLoader.loadFeedAd(slot, listener, this, "", cacheAllowed);
        } else if ("ks".equals(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ks"));
            KuaishouAdLoader.loadFeedAd(slot, listener, this, "", cacheAllowed);
        } else if ("ssp".equals(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("ssp"));
            if (slot.getSlotType() == 1) {
                BaiduAdAdapter.loadFeedAd(slot, listener, this, reason, cacheAllowed);
            } else {
                BaiduAdAdapter.loadExpressFeedAds(slot, listener, this, reason, cacheAllowed);
            }
        } else if ("noah".equals(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("noah"));
            NoahAdManager.loadFeedAd(slot, listener, this, "", cacheAllowed);
        } else if ("gm".equals(source)) {
            slot.setAppId(AdUnionTool.getAdTool().getAppId("gm"));
            GromoreAdManager.loadFeedAd(slot, listener, this, reason, cacheAllowed);
        }
    }

    @Override
    public void onReset() {

    }
}
