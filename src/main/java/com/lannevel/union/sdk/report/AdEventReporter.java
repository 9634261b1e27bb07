/*
 * Turns ad lifecycle callbacks, such as slot requests, fills, shows, impressions, clicks, rewards,
 * installs, errors, cache timeouts and feed-list card events, into named events handed to
 * ReportHandler.onEvent as string maps. Most ad-bound reports start from buildAdParams, which
 * flattens a UnionAdInfo together with device-environment flags and shared SDK state into a fresh
 * map, and then add or overwrite their own keys. Static fields in other classes act as shared
 * state: cacheSlot fills AdCacheManager.adSlotCache and reportRealSlotUnion drains it, non-feed
 * impressions clear AdCacheManager.rewardReported and most reward reports set it, and
 * buildAdParams reads it back as reward_step. Ads with mode 3 and mode 4 take extra paths that
 * touch slot statistics, on-screen tips, listeners and the install queue, and the NFP methods at
 * the end build one aggregated map for a whole list of feed cards.
 */
package com.lannevel.union.sdk.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.utils.DeviceEnvUtils;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdDropManager;
import com.lannevel.union.sdk.cache.AdErrorFilter;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.WaterfallOffsets;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.receiver.InstalledReceiver;
import com.lannevel.union.sdk.utils.DailyCounter;
import com.lannevel.union.sdk.utils.JsonUtils;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.lannevel.union.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 广告事件上报
 */
public class AdEventReporter {
    /**
     * Optional callbacks, each replaced wholesale by its setter and null when none is registered.
     * They are volatile, and every reader copies the field into a local before the null check, so
     * a setter running on another thread cannot make the checked reference differ from the one
     * that is called.
     */
    private static volatile CardImpressListener cardImpressListener;
    private static volatile CardClickListener cardClickListener;
    private static volatile AppInstallListener appInstallListener;

    /**
     * Sends ad_slot only for a first, plain waterfall request: a null slot, a retry (rty_cn of 1
     * or more) and bidding, high or other-ad slots all return before any map is built.
     * reportRealAdSlot below sends the same core fields without these filters, plus unitId and
     * rty_cn.
     */
    public static void reportAdSlot(UnionAdSlot adSlotInfo, String source) {
        if (adSlotInfo == null) {
            return;
        }
        if (adSlotInfo.getRty_cn() >= 1) {
            return;
        }
        if (adSlotInfo.isBiddingSlot() || adSlotInfo.isHigh() || adSlotInfo.isOtherAD()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("is_fs", adSlotInfo.getIs_fs());
        params.put("slot_id", String.valueOf(adSlotInfo.getSlotId()));
        params.put("ad_count", String.valueOf(adSlotInfo.getAdCount()));
        params.put("source", source);
        params.put("wf_switch", adSlotInfo.getWf_switch());
        params.put("wf_sort", adSlotInfo.getWf_sort());
        // is_tf is read from the adx manager at call time, not from the slot.
        params.put("is_tf", AdTool.getAdTool().getAdxManager().getIs_tf());
        // For the adx and ctest sources, compared case-insensitively, the rpm wins unless it is
        // exactly the string "0": rpm "35" with cpm "20" sends "35", while rpm "0" sends "20".
        // Every other source sends the cpm as is.
        if ("adx".equalsIgnoreCase(source) || "ctest".equalsIgnoreCase(source)) {
            params.put("cpm", "0".equals(adSlotInfo.getRpm()) == false ? adSlotInfo.getRpm() : adSlotInfo.getCpm());
        } else {
            params.put("cpm", adSlotInfo.getCpm());
        }
        params.put("req_count", "" + adSlotInfo.getReq_count());

        ReportHandler.onEvent("ad_slot", params);
    }

    /**
     * Sends ad_real_slot for one slot with no retry or slot-type filtering; cacheSlot calls it
     * directly whenever a slot is not kept for a later merged report.
     */
    public static void reportRealAdSlot(UnionAdSlot adSlotInfo, String source) {
        if (adSlotInfo == null) {
            return;
        }
        Map<String, String> realMap = new HashMap<>();
        realMap.put("is_fs", adSlotInfo.getIs_fs());
        realMap.put("slot_id", String.valueOf(adSlotInfo.getSlotId()));
        realMap.put("unitId", adSlotInfo.getUnitId());
        realMap.put("ad_count", String.valueOf(adSlotInfo.getAdCount()));
        realMap.put("source", source);
        realMap.put("is_tf", AdTool.getAdTool().getAdxManager().getIs_tf());
        if ("adx".equalsIgnoreCase(source) || "ctest".equalsIgnoreCase(source)) {
            realMap.put("cpm", "0".equals(adSlotInfo.getRpm()) == false ? adSlotInfo.getRpm() : adSlotInfo.getCpm());
        } else {
            realMap.put("cpm", adSlotInfo.getCpm());
        }
        realMap.put("wf_switch", adSlotInfo.getWf_switch());
        realMap.put("wf_sort", adSlotInfo.getWf_sort());
        // rty_cn is sent here as a field, whereas reportAdSlot returns before sending anything
        // once it is 1 or more.
        realMap.put("rty_cn", "" + adSlotInfo.getRty_cn());

        ReportHandler.onEvent("ad_real_slot", realMap);
    }

    /**
     * ad_fill is sent even for a null ad, with the empty map buildAdParams returns in that case.
     * For a real fill the unit id is passed through AdDropManager.resolveUnitId and then to
     * resetDropCount, the same counter that reportAdDropThird feeds through handleDropCount.
     */
    public static void reportAdFill(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_fill", buildAdParams(adInfo));
        if (adInfo != null) {
            AdDropManager.resetDropCount(AdDropManager.resolveUnitId(adInfo.getUnitId()));
        }
    }

    /**
     * Merges cached real slots into ad_real_slot_union events and then empties what was sent. With
     * a slot, only that slot id's list is reported; with null, every slot id in
     * AdCacheManager.adSlotCache is reported in turn. Any exception from either branch becomes an
     * ad_real_slot_union_error event, and AdDropManager.saveDropState runs afterwards in every
     * case because the catch block does not rethrow.
     */
    public static void reportRealSlotUnion(UnionAdSlot slot) {
        try {
            if (slot != null) {
                // A missing key, a null list and an empty list all skip reporting silently, and
                // saveDropState still runs afterwards.
                if (AdCacheManager.adSlotCache.containsKey(slot.getSlotId()) && AdCacheManager.adSlotCache.get(slot.getSlotId()) != null &&
                        AdCacheManager.adSlotCache.get(slot.getSlotId()).size() > 0) {
                    Map<String, String> realMap = new HashMap<>();
                    realMap.put("is_fs", slot.getIs_fs());
                    realMap.put("slot_id", String.valueOf(slot.getSlotId()));
                    realMap.put("is_tf", AdTool.getAdTool().getAdxManager().getIs_tf());
                    realMap.put("wf_switch", slot.getWf_switch());
                    realMap.put("wf_sort", slot.getWf_sort());
                    realMap.put("rty_cn", "" + slot.getRty_cn());

// 从缓存变量解析数据
                    StringBuilder unitIdList = new StringBuilder();
                    // Each non-null cached slot contributes its unit id followed by a comma, so
                    // units u1 and u2 give "u1,u2," with a trailing comma; a null unit id is
                    // appended by StringBuilder as the text "null".
                    if (AdCacheManager.adSlotCache.containsKey(slot.getSlotId()) && AdCacheManager.adSlotCache.get(slot.getSlotId()) != null) {
                        for (int i = 0; i < AdCacheManager.adSlotCache.get(slot.getSlotId()).size(); i++) {
                            if (AdCacheManager.adSlotCache.get(slot.getSlotId()).get(i) != null) {
                                unitIdList.append(AdCacheManager.adSlotCache.get(slot.getSlotId()).get(i).getUnitId()).append(",");
                            }
                        }
                    }
                    // Only a non-empty list is sent. Clearing keeps the same list object in the
                    // map, so later cacheSlot calls append to it and the next merged report holds
                    // only units cached since this one.
                    if (!TextUtils.isEmpty(unitIdList.toString())) {
                        realMap.put("unitId_list", unitIdList.toString());
                        ReportHandler.onEvent("ad_real_slot_union", realMap);
    // 平台上报完清除缓存
                        if (AdCacheManager.adSlotCache.get(slot.getSlotId()) != null) {
                            AdCacheManager.adSlotCache.get(slot.getSlotId()).clear();
                        }
                    }
                }
            } else {
    // 上报全部广告位缓存的数据
                Map<String,String> realMap = new HashMap<>();
                // In this branch one map and one builder are reused for every slot id: the builder
                // is reset per slot, and the three keys unitId_list, slot_id and is_fs are
                // overwritten before each event. Unlike the single-slot branch, no is_tf,
                // wf_switch, wf_sort or rty_cn is added.
                StringBuilder unitIdList = new StringBuilder();
                for (Map.Entry<Long, List<UnionAdSlot>> slotCacheMap : AdCacheManager.adSlotCache.entrySet()) {
                    List<UnionAdSlot> cacheList = slotCacheMap.getValue();
                    if (cacheList == null || cacheList.isEmpty()) {
                        continue;
                    }
                    long slotId = slotCacheMap.getKey();
                    unitIdList.setLength(0);
                    String is_fs = "0";
                    for (int i = 0; i < cacheList.size(); i++) {
                        if (cacheList.get(i) != null) {
                            unitIdList.append(cacheList.get(i).getUnitId()).append(",");
                            // is_fs ends up as the value of the last non-null cached slot; the "0"
                            // default can only survive when every entry is null, and then the
                            // empty list means nothing is sent.
                            is_fs = cacheList.get(i).getIs_fs();
                        }
                    }
                    if (!TextUtils.isEmpty(unitIdList.toString())) {
                        realMap.put("unitId_list", unitIdList.toString());
                        realMap.put("slot_id", slotId + "");
                        realMap.put("is_fs", is_fs);
                        ReportHandler.onEvent("ad_real_slot_union", realMap);
    // 平台上报完清除缓存
                        if (AdCacheManager.adSlotCache != null) {
                            // Empties this slot's list in place right after its event, so the next
                            // call does not send the same units again.
                            cacheList.clear();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error event carries only the exception message, which can be null for exceptions
            // created without one.
            Map<String, String> errorMap = new HashMap<>();
            errorMap.put("error_message", e.getMessage());
            ReportHandler.onEvent("ad_real_slot_union_error", errorMap);
        }
        AdDropManager.saveDropState();
    }

    /**
     * Decides between deferring and reporting a real slot. A successful request whose wf_switch is
     * neither "2" nor "3" is stored, as the result of clone(), in the list for its slot id,
     * creating that list on first use; reportRealSlotUnion later sends the stored units together.
     * A failed request, or wf_switch "2" or "3", is sent at once through reportRealAdSlot. A null
     * slot does nothing, and any exception is swallowed without a report.
     */
    public static void cacheSlot(UnionAdSlot adSlotInfo, String source, boolean success) {
        try {
            if (adSlotInfo != null) {
                if (success && !"2".equals(adSlotInfo.getWf_switch()) && !"3".equals(adSlotInfo.getWf_switch())) {
        // 将真实的slot缓存起来，稍后合并上报
                    if (AdCacheManager.adSlotCache.containsKey(adSlotInfo.getSlotId()) && AdCacheManager.adSlotCache.get(adSlotInfo.getSlotId()) != null) {
                        AdCacheManager.adSlotCache.get(adSlotInfo.getSlotId()).add(adSlotInfo.clone());
                    } else {
                        List<UnionAdSlot> list = new ArrayList<>();
                        list.add(adSlotInfo.clone());
                        AdCacheManager.adSlotCache.put(adSlotInfo.getSlotId(), list);
                    }
                } else {
        // 直接上报单个slot
                    reportRealAdSlot(adSlotInfo, source);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes a slot, source and status but does nothing with them, so callers get no event.
     */
    public static void reportSlotNoop(UnionAdSlot slot, String source, int success) {
    // no-op
    }


    /**
     * Sends ad_show, except for mode 4 ads, which return before any map is built. bx_info and
     * ad_online_status are added only when non-empty. For mode 3 ads it may also reload the slot
     * config, passes the shown bid price to the slot manager and AdCacheHelper, and attaches fcpm.
     */
    public static void reportAdShow(UnionAdInfo adInfo) {
        if (adInfo != null && adInfo.getAdMode() == 4) {
            return;
        }
        Map<String, String> params = buildAdParams(adInfo);
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getBxInfo())) {
            params.put("bx_info", adInfo.getBxInfo());
        }
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getSubTitle())) {
            params.put("ad_online_status", adInfo.getSubTitle());
        }
        // Computed on every call, but attached as fcpm only for mode 3 ads.
        double avgCpm = AdCacheHelper.getMaxCpmBannerAndFeed(AdTool.getAdTool().getAdxManager().getFeedDialogSlotId());
        if (adInfo != null && adInfo.getAdMode() == 3 ) {
            try {
                long lastLoadAdSlotTime = System.currentTimeMillis();
                long lastLoadAdSlotConfigTime = AdTool.getLastLoadAdSlotConfigTime();
                long requestSlotConfigTime = AdTool.getAdTool().getAdxManager().requestSlotConfigTime();
                // Reloads the slot config when it was never loaded (time 0) or when the configured
                // interval has passed: a last load at 1,000, now 61,000 and an interval of 60,000
                // gives 60,000 >= 60,000, so it reloads; at 60,999 it would not.
                if (lastLoadAdSlotConfigTime == 0 || ((lastLoadAdSlotTime - lastLoadAdSlotConfigTime) >= requestSlotConfigTime)) {
                    AdTool.getAdTool().loadAdSlotConfig();
                }
                // A bid price that does not parse throws here, which skips updateAdSlot; the empty
                // catch hides it, and fcpm and recordShowCpm below still run because they sit
                // outside the try.
                double ecpmValue = Double.parseDouble(adInfo.getBidPrice());
                //更新slot的cpm值
                AdUnionTool.getAdTool().adSlotManager.updateAdSlot(adInfo.getUnitId(), 0, ecpmValue,0,1, 0,"", adInfo.getSource());
            } catch (Exception e) {}
            params.put("fcpm", String.valueOf(avgCpm));
            // recordShowCpm receives the raw bid price string, not the parsed value, so it is
            // called even when parsing above failed.
            AdCacheHelper.recordShowCpm(adInfo.getBidPrice());
        }
        ReportHandler.onEvent("ad_show", params);
    }

    public static void reportAdFillSame(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_fill_same", buildAdParams(adInfo));
    }

    /**
     * Mode 4 clicks update the slot manager, add the package to InstalledReceiver's install queue,
     * notify the card click listener and send ad_click_feed, then return, so they never produce
     * ad_click. All other clicks send ad_click; the slot manager and install queue are touched
     * there only when the ad is non-null.
     */
    public static void reportAdClick(UnionAdInfo adInfo) {
        if (adInfo != null && adInfo.getAdMode() == 4) {
            // Click reports pass 1 in the fourth numeric position of updateAdSlot and 0.0 as the
            // price, whereas reportAdShow passes the parsed price and 1 in the fifth position.
            AdUnionTool.getAdTool().adSlotManager.updateAdSlot(adInfo.getUnitId(), 0, 0.0,1,0, 0,"", adInfo.getSource());
            String pkgName = adInfo.getPackageName();
            BLogger.d("UAD_LOG", "点击了广告(信息流广告页),准备加入安装队列 %s", pkgName);
            InstalledReceiver.addToInstallQueue(pkgName, adInfo);
            CardClickListener listener = cardClickListener;
            if (listener != null) {
                // The listener runs before ad_click_feed is sent; anything it throws, errors
                // included, is caught and ignored so the event still goes out.
                try {
                    listener.onCardClicked(adInfo);
                } catch (Throwable ignored) {
                }
            }
            ReportHandler.onEvent("ad_click_feed", buildAdParams(adInfo));
            return;
        }
        Map<String, String> params = buildAdParams(adInfo);
        if (adInfo != null ) {
            AdUnionTool.getAdTool().adSlotManager.updateAdSlot(adInfo.getUnitId(), 0, 0.0,1,0, 0,"", adInfo.getSource());
            String pkgName = adInfo.getPackageName();
            BLogger.d("UAD_LOG", "点击了广告,准备加入安装队列 %s", pkgName);
            InstalledReceiver.addToInstallQueue(pkgName, adInfo);
        }
        ReportHandler.onEvent("ad_click", params);
    }

    /**
     * Mode 4 impressions notify the card impress listener, send ad_impress_feed and return without
     * touching rewardReported. Other impressions clear rewardReported and send ad_impress; for
     * mode 3 they then update the low-cpm counter, call reportDspEcpm and add the reward, click
     * and full-screen countdown tips.
     */
    public static void reportAdImpress(UnionAdInfo adInfo) {
        if (adInfo != null && adInfo.getAdMode() == 4) {
            CardImpressListener listener = cardImpressListener;
            if (listener != null) {
                try {
                    listener.onCardImpressed(adInfo);
                } catch (Throwable ignored) {
                }
            }
            ReportHandler.onEvent("ad_impress_feed", buildAdParams(adInfo));
            return;
        }
        // An impression clears rewardReported, and the reward reports below set it again, except
        // reportAdRewardAdvanced. It is read only as the reward step: 2 when set, 1 otherwise.
        AdCacheManager.rewardReported = false;
        // The flag is cleared before buildAdParams reads it, so this ad_impress itself already
        // carries reward_step "1".
        Map<String, String> params = buildAdParams(adInfo);
        double avgCpm = AdCacheHelper.getMaxCpmBannerAndFeed(AdTool.getAdTool().getAdxManager().getFeedDialogSlotId());
        if (adInfo != null && adInfo.getAdMode() == 3) {
            params.put("fcpm", String.valueOf(avgCpm));
        }
        ReportHandler.onEvent("ad_impress", params);
        // ad_impress has already been sent when the counter and tips run, so an exception from
        // them cannot stop the event.
        if (adInfo != null && adInfo.getAdMode() == 3) {
            // 统计连续低 cpm 的次数
            trackLowCpmCount(adInfo);
            BaiduAdAdapter.reportDspEcpm(adInfo);

            ViewUtils.addRewardViewTips();
            ViewUtils.addClickViewTips(adInfo);
            ViewUtils.addFullCountdownViewTips(adInfo);
        }
    }

    /**
     * Each setter replaces the registered listener outright; passing null removes it.
     */
    public static void setCardImpressListener(CardImpressListener listener) {
        cardImpressListener = listener;
    }

    public static void setCardClickListener(CardClickListener listener) {
        cardClickListener = listener;
    }

    public static void setAppInstallListener(AppInstallListener listener) {
        appInstallListener = listener;
    }

    /**
     * Calls the install listener if one is set. The explicit package name wins; when it is empty
     * the ad's package is used instead, and if both are empty nothing is called. The listener is
     * checked first, so without one no package lookup happens, and anything the listener throws is
     * ignored.
     */
    private static void notifyAppInstalled(UnionAdInfo adInfo, String packageName, String callbackSource) {
        AppInstallListener listener = appInstallListener;
        if (listener == null) {
            return;
        }
        if (TextUtils.isEmpty(packageName) && adInfo != null) {
            packageName = adInfo.getPackageName();
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            listener.onAppInstalled(adInfo, packageName, callbackSource);
        } catch (Throwable ignored) {
        }
    }
    // 低cpm
    private static void trackLowCpmCount(UnionAdInfo adInfo) {
        // Counts consecutive mode 3 impressions at or below the lcpc threshold in
        // AdCacheManager.slotCounter: with lcpc 50, bid prices 30, 40 and 80 leave the counter at
        // 1, 2 and then 0. A threshold of 0 turns counting off and leaves the counter unchanged,
        // as does a price that fails to parse; the log line runs before that check.
        try {
            BLogger.d("UAD_RETRY_CPM_LOG", "%d  cpm:%s 上一次cpm<=50累计次数为 %d", adInfo.getSlotIdLong(), adInfo.getBidPrice(), AdCacheManager.slotCounter);
            if (AdTool.getAdTool().getAdxManager().getLcpc() == 0) {
                return;
            }
            double adCpm = Double.parseDouble(adInfo.getBidPrice());
            if (adCpm <= AdTool.getAdTool().getAdxManager().getLcpc()) {
                AdCacheManager.slotCounter++;
            } else {
                AdCacheManager.slotCounter = 0;
            }
            BLogger.d("UAD_RETRY_CPM_LOG", " 当前cpm<=50累计次数 :%d ", AdCacheManager.slotCounter);
        } catch (Exception e) {
        }
    }

    /**
     * Sends ad_complete for any ad, null included; mode 3 ads also lose their click and
     * full-screen countdown tips.
     */
    public static void reportAdComplete(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_complete", buildAdParams(adInfo));
        if (adInfo != null && adInfo.getAdMode() == 3) {
            ViewUtils.removeClickViewTips();
            ViewUtils.removeFullCountdownViewTips();
        }
    }

    public static void reportAdClose(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_close", buildAdParams(adInfo));
        // Request ids are cleared on every close, whatever the mode and even for a null ad; only
        // mode 3 closes also call WaterfallOffsets.updateFinalScore and remove the tips.
        AdSelector.clearRequestIds();
        if (adInfo != null && adInfo.getAdMode() == 3) {
            WaterfallOffsets.updateFinalScore();
            ViewUtils.removeClickViewTips();
            ViewUtils.removeFullCountdownViewTips();
        }
    }

    /**
     * The flag is set before buildAdParams, so this ad_reward carries reward_step "2", as do later
     * events until the next non-feed impression clears it. Mode 3 ads lose only the click tip
     * here; the full-screen countdown tip stays.
     */
    public static void reportAdReward(UnionAdInfo adInfo, long exposureTime, boolean verify, int rewardType, Bundle bundle) {
        AdCacheManager.rewardReported = true;
        Map<String, String> params = buildAdParams(adInfo);
        params.put("exposureTime", "" + exposureTime);
        params.put("rewardType", "" + rewardType);
        params.put("rewardVerify", verify + "");
        params.put("extraInfo", JsonUtils.getJson(bundle));
        ReportHandler.onEvent("ad_reward", params);
        if (adInfo != null && adInfo.getAdMode() == 3) {
            ViewUtils.removeClickViewTips();
        }
    }

    /**
     * Unlike the other reward reports, this leaves rewardReported untouched and removes no
     * tips.
     */
    public static void reportAdRewardAdvanced(UnionAdInfo adInfo, long exposureTime, boolean verify, int rewardType, Bundle bundle) {
        // Its event name is ad_reward_advanced, separate from the ad_reward event that four other
        // reward reports share.
        Map<String, String> params = buildAdParams(adInfo);
        params.put("exposureTime", "" + exposureTime);
        params.put("rewardType", "" + rewardType);
        params.put("rewardVerify", verify + "");
        params.put("extraInfo", JsonUtils.getJson(bundle));
        ReportHandler.onEvent("ad_reward_advanced", params);
    }

    /**
     * Sends ad_old_reward with amount, name and error fields in place of rewardType and extraInfo.
     * It leaves rewardReported as it is, so reward_step reflects whatever the last impression or
     * reward report set, and it removes no tips.
     */
    public static void reportOldReward(UnionAdInfo adInfo, long exposureTime, boolean verify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        Map<String, String> params = buildAdParams(adInfo);
        params.put("exposureTime", "" + exposureTime);
        params.put("rewardAmount", "" + rewardAmount);
        params.put("rewardVerify", verify + "");
        // Concatenating with "" turns a null reward name into the text "null", while a null
        // errorMsg stays a null map value.
        params.put("rewardName", rewardName + "");
        params.put("errorCode", errorCode + "");
        params.put("errorMsg", errorMsg);
        ReportHandler.onEvent("ad_old_reward", params);
    }

    /**
     * Sends ad_reward with the error details and trans_id. The rewardAmount argument goes under
     * the rewardType key used by reportAdReward, and the message under error_message rather than
     * the errorMsg key of reportOldReward. Like reportAdReward it sets rewardReported first and
     * removes only the click tip for mode 3.
     */
    public static void reportRewardWithError(UnionAdInfo slotInfo, long exposureDuration, boolean rewardVerify, int rewardAmount, Bundle bundle, String errorCode, String errorMsg, String transId) {
        AdCacheManager.rewardReported = true;
        Map<String, String> params = buildAdParams(slotInfo);
        params.put("exposureTime", "" + exposureDuration);
        params.put("rewardType", "" + rewardAmount);
        params.put("rewardVerify", rewardVerify + "");
        params.put("extraInfo", JsonUtils.getJson(bundle));
        params.put("errorCode", errorCode);
        params.put("error_message", errorMsg);
        params.put("trans_id", transId);
        ReportHandler.onEvent("ad_reward", params);
        if (slotInfo != null && slotInfo.getAdMode() == 3) {
            ViewUtils.removeClickViewTips();
        }
    }

    /**
     * Sends ad_reward with trans_id added; unlike reportAdReward, mode 3 ads lose both the click
     * tip and the full-screen countdown tip.
     */
    public static void reportRewardTransId(UnionAdInfo adInfo, String transId) {
        AdCacheManager.rewardReported = true;
        Map<String, String> params = buildAdParams(adInfo);
        params.put("trans_id", transId);
        ReportHandler.onEvent("ad_reward", params);
        if (adInfo != null && adInfo.getAdMode() == 3) {
            ViewUtils.removeClickViewTips();
            ViewUtils.removeFullCountdownViewTips();
        }
    }

    /**
     * Sends ad_reward with only the buildAdParams fields, after setting rewardReported so they
     * carry reward_step "2".
     */
    public static void reportRewardOnly(UnionAdInfo adInfo) {
        AdCacheManager.rewardReported = true;
        ReportHandler.onEvent("ad_reward", buildAdParams(adInfo));
        if (adInfo != null && adInfo.getAdMode() == 3) {
            ViewUtils.removeClickViewTips();
            ViewUtils.removeFullCountdownViewTips();
        }
    }

    /**
     * Adds rewardVerify as "true" or "false"; flag handling and tip removal match
     * reportRewardTransId.
     */
    public static void reportRewardVerify(UnionAdInfo adInfo, boolean verify) {
        AdCacheManager.rewardReported = true;
        Map<String, String> params = buildAdParams(adInfo);
        params.put("rewardVerify", verify + "");
        ReportHandler.onEvent("ad_reward", params);
        if (adInfo != null && adInfo.getAdMode() == 3) {
            ViewUtils.removeClickViewTips();
            ViewUtils.removeFullCountdownViewTips();
        }
    }

    public static void reportAdSkip(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_skip", buildAdParams(adInfo));
    }

    public static void reportAdTimeover(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_timeover", buildAdParams(adInfo));
    }

    /**
     * Download and install-start events carry only the buildAdParams fields, so a null ad sends an
     * empty map.
     */
    public static void reportDownloadStart(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_download_start", buildAdParams(adInfo));
    }

    public static void reportInstallStart(UnionAdInfo adInfo) {
        ReportHandler.onEvent("ad_install_start", buildAdParams(adInfo));
    }

    /**
     * Reports an install seen by the SDK with install_sr "1" and the caller's install_type, then
     * notifies the install listener with callback source "sdk". reportInstalledByMarket sends the
     * same event with install_sr "0" and no install_type, and reportInstalledCallback sends a
     * separate installed_callback event with source "receiver".
     */
    public static void reportInstalled(UnionAdInfo adInfo, int install_type) {
        Map<String, String> params = buildAdParams(adInfo);
        params.put("install_sr", "1");
        params.put("install_type", "" + install_type);
        ReportHandler.onEvent("ad_installed", params);
        notifyAppInstalled(adInfo, adInfo == null ? null : adInfo.getPackageName(), "sdk");
    }

    public static void reportInstalledByMarket(UnionAdInfo adInfo) {
        Map<String, String> params = buildAdParams(adInfo);
        params.put("install_sr", "0");
        ReportHandler.onEvent("ad_installed", params);
        notifyAppInstalled(adInfo, adInfo == null ? null : adInfo.getPackageName(), "market");
    }

    /**
     * Has no ad, so the map holds only download_pkg_name; the listener gets a null ad and relies
     * on this name, and an empty name means it is not called.
     */
    public static void reportInstalledCallback(String packageName) {
        Map<String, String> params = buildAdParams(null);
        params.put("download_pkg_name", packageName);
        ReportHandler.onEvent("installed_callback", params);
        notifyAppInstalled((UnionAdInfo) null, packageName, "receiver");
    }

    /**
     * app_info is the Map's toString text, such as {name=x}, not JSON; reportGuideOpenOrShow
     * instead gets JSON text from a JSONObject.
     */
    public static void reportDownloadUninstall(Map<String, String> appInfo, String source, String packageName) {
        Map<String, String> params = buildAdParams(null);
        if (appInfo != null) {
            params.put("app_info", appInfo.toString());
        }
        params.put("source", source);
        params.put("download_pkg_name", packageName);
        ReportHandler.onEvent("download_uninstall", params);
    }

    /**
     * show_type "2" marks this guide flow. When click is false it sends the same ad_guide_show
     * event as reportGuideOpenOrShow, which uses show_type "3", so show_type is what tells the two
     * shows apart.
     */
    public static void reportGuideClickOrShow(Map<String, String> appInfo, String source, String packageName, boolean click) {
        Map<String, String> params = buildAdParams(null);
        if(appInfo != null) {
            params.put("app_info", appInfo.toString());
        }
        params.put("source", source);
        params.put("show_type", "2");
        params.put("download_pkg_name", packageName);
        if (click) {
            ReportHandler.onEvent("ad_guide_click_install", params);
        } else {
            ReportHandler.onEvent("ad_guide_show", params);
        }
    }

    /**
     * step, status and trace are sent under the keys event_id, event_type and event_token, with
     * the numbers as decimal text.
     */
    public static void reportDownloadInstall(String source,
                                             String packageName,
                                             int step,
                                             int status,
                                             String trace) {
        Map<String, String> params = buildAdParams(null);
        params.put("source", source);
        params.put("download_pkg_name", packageName);
        params.put("event_id", "" + step);
        params.put("event_type", "" + status);
        params.put("event_token", trace);

        ReportHandler.onEvent("download_install", params);
    }

    public static void reportGuideOpenOrShow(JSONObject appInfo, String source, String packageName, boolean open) {
        Map<String, String> params = buildAdParams(null);
        if(appInfo != null) {
            params.put("app_info", appInfo.toString());
        }
        params.put("source", source);
        params.put("show_type", "3");
        params.put("download_pkg_name", packageName);

        if (open) {
            ReportHandler.onEvent("ad_guide_open", params);
        } else {
            ReportHandler.onEvent("ad_guide_show", params);
        }
    }

    public static void reportStartApp(String packageName) {
        Map<String, String> params = buildAdParams(null);
        params.put("download_pkg_name", packageName);

        ReportHandler.onEvent("start_app", params);
    }

    /**
     * reportAdError and reportSlotError both send ad_error; this one takes a bare slot id and adds
     * no unitId or cpm keys.
     */
    public static void reportAdError(long slotId, String source, int code, String message) {
        Map<String, String> params = buildAdParams(null);
        params.put("slot_id", String.valueOf(slotId));
        params.put("source", source);
        params.put("error_code", String.valueOf(code));
        params.put("error_message", message);

        ReportHandler.onEvent("ad_error", params);
    }

    /**
     * Like reportAdError without an error code, sent as ad_error_ssp.
     */
    public static void reportAdErrorSsp(long slotId, String source, String message) {
        Map<String, String> params = buildAdParams(null);
        params.put("slot_id", String.valueOf(slotId));
        params.put("source", source);
        params.put("error_message", message);

        ReportHandler.onEvent("ad_error_ssp", params);
    }

    /**
     * A null slot still sends ad_error, with no slot_id or unitId and a null cpm value, which a
     * HashMap accepts.
     */
    public static void reportSlotError(UnionAdSlot slot, String source, int code, String message) {
        Map<String, String> params = buildAdParams(null);
        if(slot != null) {
            params.put("slot_id", String.valueOf(slot.getSlotId()));
            params.put("unitId", slot.getUnitId());
        }
        params.put("source", source);
        params.put("error_code", String.valueOf(code));
        params.put("error_message", message);
        params.put("cpm", slot == null ? null : slot.getCpm());

        ReportHandler.onEvent("ad_error", params);
    }

    /**
     * Records a third-party drop: updateAdSlot first receives the error code and message, then
     * AdErrorFilter decides the rest. A reportable error sends ad_drop_thrid and calls
     * handleDropCount for the unit; a filtered one calls resetDropCount instead. Exceptions are
     * swallowed.
     */
    public static void reportAdDropThird(UnionAdSlot slot, String source, int code, String message) {
        try {
            AdUnionTool.getAdTool().adSlotManager.updateAdSlot(slot.getUnitId(),0, 0.0,0,0, code, message, source);
            if (AdErrorFilter.shouldReportError(source, code, message)) {
                Map<String, String> dropMap = buildAdParams(null);
                if(slot != null) {
                    dropMap.put("slot_id", String.valueOf(slot.getSlotId()));
                    dropMap.put("unitId", slot.getUnitId());
                }
                dropMap.put("source", source);
                dropMap.put("error_code", String.valueOf(code));
                dropMap.put("error_message",  message);
                dropMap.put("cpm", slot.getCpm());
                ReportHandler.onEvent("ad_drop_thrid", dropMap);
                AdDropManager.handleDropCount(slot.getUnitId());
            } else {
                AdDropManager.resetDropCount(slot.getUnitId());
            }
        } catch (Exception e) {}
    }

    /**
     * exposure_time here is the caller's value; the NFP list reports use the same key for their
     * duration argument.
     */
    public static void reportAdExposure(UnionAdInfo adInfo, long exposureTime) {
        Map<String, String> params = buildAdParams(adInfo);
        params.put("exposure_time", String.valueOf(exposureTime));
        ReportHandler.onEvent("ad_exposure", params);
    }

    /**
     * reportAdInit and reportGyInit build identical maps and differ only in event name.
     */
    public static void reportAdInit(String source, int success, String message) {
        Map<String, String> params = buildAdParams(null);
        params.put("source", source);
        params.put("init_success", String.valueOf(success));
        params.put("error_message", message);
        ReportHandler.onEvent("ad_init", params);
    }
    public static void reportGyInit(String source, int success, String message) {
        Map<String, String> params = buildAdParams(null);
        params.put("source", source);
        params.put("init_success", String.valueOf(success));
        params.put("error_message", message);
        ReportHandler.onEvent("ad_gy_init", params);
    }

    /**
     * Carries the given request id on top of an empty base map, since no ad is passed.
     */
    public static void reportShowSameRequestId(String requestId) {
        Map<String, String> params = buildAdParams(null);
        params.put("request_id", requestId);
        ReportHandler.onEvent("show_same_request_id", params);
    }

    public static void reportReloadConfig() {
        ReportHandler.onEvent("ad_reload_config", buildAdParams(null));
    }

    /**
     * Builds the shared base map for ad events. A null ad yields an empty, mutable HashMap that
     * callers fill with their own keys. For a real ad it copies a long list of ad fields plus
     * device-environment flags, adx manager values, soft-keyboard numbers and cached counters.
     * Callers put their keys afterwards, so a caller's key overwrites the value set here.
     */
    private static Map<String, String> buildAdParams(UnionAdInfo adInfo) {
        Map<String, String> params = new HashMap<>();
        String is_fs = AdTool.getAdTool().getAdxManager().getIs_fs();
        if (adInfo != null) {
            // is_fs comes from the adx manager and falls back to the ad's getEcpm() only when the
            // manager's value is null or empty.
            params.put("is_fs", TextUtils.isEmpty(is_fs) ? adInfo.getEcpm() : is_fs);
            params.put("slot_id", String.valueOf(adInfo.getSlotIdLong()));
            params.put("source", adInfo.getSource());
            params.put("is_gm", "" + adInfo.isInteractive());
            params.put("uuid", adInfo.getUuid());
            params.put("trans_uuid", adInfo.getLabel());
            params.put("is_force", "" + adInfo.isApp());
            params.put("ad_watch_again_type", "" + adInfo.isWatchAgain());
            params.put("unitId", adInfo.getUnitId());
            params.put("scene", String.valueOf(adInfo.getAdMode()));
            params.put("origin", adInfo.getOrigin());
            params.put("app_info", adInfo.getAppInfo());
            params.put("web_info", adInfo.getWebInfo());
            params.put("download_pkg_name", adInfo.getPackageName());
            params.put("download_app_name", adInfo.getAppName());
            params.put("link", adInfo.getLink());
            params.put("is_wechat_app_scheme", String.valueOf(adInfo.getIsWechatApp()));
            params.put("title", adInfo.getTitle());
            params.put("is_app", String.valueOf(adInfo.getDrawMode()));
            params.put("video_duration", String.valueOf(adInfo.getVideoDuration()));
            params.put("img", adInfo.getImg());
            params.put("video", adInfo.getVideo());
            params.put("type", String.valueOf(adInfo.getAdLevel()));
            params.put("ecpm", String.valueOf(adInfo.getRequestCount()));
            params.put("ecpm_level", adInfo.getExtraInfo());
            params.put("wf_sort", adInfo.getWfSort());
            // wf_switch is taken from getPlayUrl(); feedAdInfoToJson and the NFP unitId_list items
            // read wf_switch the same way, so a change here belongs there too.
            params.put("wf_switch", adInfo.getPlayUrl());
            params.put("cpm", adInfo.getBidPrice());
            params.put("act", "" + adInfo.getActUrl());
            params.put("req_count", "" + adInfo.getSlotType());
            // cache_time is read from the cover URL field, which reportShowTimeout and
            // reportCacheTimeout fill with the wrapper's cache time before calling this.
            params.put("cache_time", adInfo.getCoverUrl());
            params.put("app_category_name", adInfo.getLandingPage());
            params.put("demoUrl", adInfo.getDemoUrl());
            params.put("ad_company", adInfo.getDeepLink());
            // checkWifiProxy runs on every call with the SDK context, while isWifiProxy further
            // down is a stored flag read as is.
            params.put("wifi_proxy", "" + DeviceEnvUtils.checkWifiProxy(AdTool.getAdTool().getContext()));
            // resp_time is left out when the timestamp is zero or negative.
            if (adInfo.getTimestamp() > 0) {
                params.put("resp_time", "" + adInfo.getTimestamp());
            }
            params.put("parse_type", "" + adInfo.getSourceType());
            // ymb_source is added only for the "ymb" source, compared case-insensitively.
            if ("ymb".equalsIgnoreCase(adInfo.getSource())) {
                params.put("ymb_source", adInfo.getDsp());
            }
            params.put("rty_cn", "" + adInfo.getSortOrder());
            params.put("request_id", adInfo.getRequestId());
            params.put("tag_id", adInfo.getDspId());
            params.put("is_high_ad", "" + adInfo.isVideo());
            params.put("origin_slotId", "" + adInfo.getExpireTime());
            params.put("ad_cache_num", "" + adInfo.getPriority());
            params.put("isUserUsbDebug", "" + DeviceEnvUtils.isUserUsbDebug);
            params.put("serviceCounts", "" + DeviceEnvUtils.serviceCounts);
            params.put("isHook", "" + DeviceEnvUtils.isHook);
            params.put("isEmulator", "" + DeviceEnvUtils.isEmulator);
            params.put("isRunningInVirtualApk", "" + DeviceEnvUtils.isRunningInVirtualApk);
            params.put("isWifiProxy", "" + DeviceEnvUtils.isWifiProxy);
            params.put("isVPN", "" + DeviceEnvUtils.isVpn);
            params.put("isXposedExistAndDisableIt", "" + DeviceEnvUtils.isXposedExistAndDisableIt);
            params.put("isRoot", "" + DeviceEnvUtils.isRoot);
            params.put("is_tf", AdTool.getAdTool().getAdxManager().getIs_tf());
            params.put("gdt_ad_type", "" + adInfo.getGdtAdType());
            params.put("pro_type", "" + adInfo.getLinkType());
            params.put("is_hu", "" + AdCacheManager.isHighValueUser);
            params.put("show_keyboard_num", SoftKeyboardUtil.getInstance().getShowKeyboardNum() + "");
            // show_keyboard_num_2 and show_keyboard_height both hold getKeyboardHeight().
            params.put("show_keyboard_num_2", SoftKeyboardUtil.getInstance().getKeyboardHeight() + "");
            params.put("show_keyboard_height", SoftKeyboardUtil.getInstance().getKeyboardHeight() + "");
            params.put("mixed", String.valueOf(adInfo.isClickable()));
            params.put("loss_cpm", "" + adInfo.getPrice());
            // reward_step is "2" after a reward report set rewardReported and "1" after a non-feed
            // impression cleared it; it reflects process-wide state, not this particular ad.
            params.put("reward_step", AdCacheManager.rewardReported ? "2" : "1");
            params.put("can_show_dialog", DailyCounter.getInstance().getCanShowAd() + "");
            // feed_page_uuid and user_stage are added only when non-empty; buildNfpParams and
            // buildNfpListParams overwrite both anyway.
            if (!TextUtils.isEmpty(adInfo.getDetailUrl())) {
                params.put("feed_page_uuid", adInfo.getDetailUrl());
            }
            if (!TextUtils.isEmpty(adInfo.getDeveloperName())) {
                params.put("user_stage", adInfo.getDeveloperName());
            }
        }
        return params;
    }

    /**
     * The error text is sent under the source key, and the only other key is slot_id when an ad is
     * given.
     */
    public static void reportAdNoShow(UnionAdInfo adInfo, String error) {
        Map<String, String> params = new HashMap<>();
        params.put("source", error);
        if (adInfo != null) {
            params.put("slot_id", String.valueOf(adInfo.getSlotIdLong()));
        }
        ReportHandler.onEvent("ad_no_show", params);
    }

    /**
     * source is fixed to "gdt" whatever the ad's source, and the unit id uses the unit_id key
     * rather than unitId.
     */
    public static void reportIsValid(boolean isValid, UnionAdInfo adInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("source", "gdt");
        params.put("isValid", isValid + "");
        if (adInfo != null) {
            params.put("unit_id", adInfo.getUnitId());
            params.put("slot_id", "" + adInfo.getSlotIdLong());
        }
        ReportHandler.onEvent("ad_isValid", params);
    }

    /**
     * Reports a cached ad that expired before it was shown. The checks are separate ifs, not
     * else-if, so a later matching type would overwrite adInfo. For wrapper types the wrapper's
     * cache time is copied into the ad's cover URL, which buildAdParams sends as cache_time; a
     * bare UnionAdInfo keeps its own. An unknown or null object still sends ad_show_timeout with
     * an empty map, and any exception is swallowed.
     */
    public static void reportShowTimeout(Object obj) {
        try {
            UnionAdInfo adInfo = null;
            if (obj != null && obj instanceof UnionRewardVideoAd) {
                adInfo = ((UnionRewardVideoAd) obj).getAdInfo();
                adInfo.setCoverUrl(((UnionRewardVideoAd) obj).getCacheTime());
                BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d source:%s cpm:%s unitId:%s cacheTime:%s",
                        adInfo.getSlotIdLong(),
                        adInfo.getSource(),
                        adInfo.getBidPrice(),
                        adInfo.getUnitId(),
                        adInfo.getCoverUrl()
                );
            }
            if (obj != null && obj instanceof UnionSplashAd) {
                adInfo = ((UnionSplashAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }
                adInfo.setCoverUrl(((UnionSplashAd) obj).getCacheTime());
            }
            if (obj != null && obj instanceof UnionFullScreenVideoAd) {
                adInfo = ((UnionFullScreenVideoAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }

                adInfo.setCoverUrl(((UnionFullScreenVideoAd) obj).getCacheTime());
            }
            if (obj != null && obj instanceof UnionAdInfo) {
                adInfo = (UnionAdInfo) obj;

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }
            }
            ReportHandler.onEvent("ad_show_timeout", buildAdParams(adInfo));
        } catch (Exception e) {}
    }

    /**
     * Same idea as reportShowTimeout, but as an else-if chain that also covers interaction, banner
     * and feed ads and sends ad_cache_timeout. Feed ads log under UAD_FEED_LOG instead of UAD_LOG.
     */
    public static void reportCacheTimeout(Object obj) {
        try {
            UnionAdInfo adInfo = null;
            if (obj != null && obj instanceof UnionRewardVideoAd) {
                adInfo = ((UnionRewardVideoAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d" + adInfo.getSlotIdLong());
                }
                adInfo.setCoverUrl(((UnionRewardVideoAd) obj).getCacheTime());

            } else if (obj != null && obj instanceof UnionSplashAd) {
                adInfo = ((UnionSplashAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }
                adInfo.setCoverUrl(((UnionSplashAd) obj).getCacheTime());
            } else if (obj != null && obj instanceof UnionFullScreenVideoAd) {
                adInfo = ((UnionFullScreenVideoAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }

                adInfo.setCoverUrl(((UnionFullScreenVideoAd) obj).getCacheTime());
            } else if (obj != null && obj instanceof UnionAdInfo) {
                adInfo = (UnionAdInfo) obj;

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }
            } else if (obj != null && obj instanceof UnionInteractionAd) {
                adInfo = ((UnionInteractionAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }

                adInfo.setCoverUrl(((UnionInteractionAd) obj).getCacheTime());
            } else if (obj != null && obj instanceof UnionBannerAd) {
                adInfo = ((UnionBannerAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }

                adInfo.setCoverUrl(((UnionBannerAd) obj).getCacheTime());
            } else if (obj != null && obj instanceof UnionFeedAd) {
                adInfo = ((UnionFeedAd) obj).getAdInfo();

                if (adInfo != null) {
                    BLogger.d("UAD_FEED_LOG", "缓存广告过期，slot_id:%d", adInfo.getSlotIdLong());
                }

                adInfo.setCoverUrl(((UnionFeedAd) obj).getCacheTime());
            }

            ReportHandler.onEvent("ad_cache_timeout", buildAdParams(adInfo));
        } catch (Exception e) {
        }
    }

    public static void reportDialogDownloadClick() {
        ReportHandler.onEvent("ad_dialog_download_btn_click", new HashMap<>());
    }

    /**
     * Sends a bidding comparison under the caller's event name. Base fields come from slotInfo,
     * then slot_id is overwritten with the slotId argument. compare_cpm is the adx manager's
     * average cpm when there is no rival object, otherwise the rival's bid price; for reward video
     * and interaction rivals a bid price of "1" or "" is replaced by the slot's lowest cpm when
     * that is above 0, so bid "1" with lowest 12 gives "12", and bid "35" gives "35".
     */
    public static void reportBiddingCompare(String bid_source,long slotId, UnionAdInfo slotInfo, Object obj, String eventName) {
        Map<String, String> params = buildAdParams(slotInfo);
        params.put("slot_id", slotId + "");
        params.put("third_bidding_source", bid_source);
        try {
            if (obj == null) {
                params.put("compare_cpm", "" + AdTool.getAdTool().getAdxManager().getAvgCpm(slotId));
            }
            if (obj != null && obj instanceof UnionRewardVideoAd) {
                int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) obj).getAdInfo().getSlotIdLong());
                params.put("compare_cpm", "1".endsWith(((UnionRewardVideoAd) obj).getAdInfo().getBidPrice()) && lowestCpm > 0 ? lowestCpm + "" : ((UnionRewardVideoAd) obj).getAdInfo().getBidPrice());
                params.put("compare_unitId", ((UnionRewardVideoAd) obj).getAdInfo().getUnitId());
                params.put("compare_source", ((UnionRewardVideoAd) obj).getAdInfo().getSource());
                // Only reward video rivals add compare_cpm_create and compare_source_create, read
                // from getImageUrls() and getEcpmLevel().
                params.put("compare_cpm_create", ((UnionRewardVideoAd) obj).getAdInfo().getImageUrls());
                params.put("compare_source_create", ((UnionRewardVideoAd) obj).getAdInfo().getEcpmLevel());
            } else if (obj != null && obj instanceof UnionInteractionAd) {
                int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionInteractionAd) obj).getAdInfo().getSlotIdLong());
                params.put("compare_cpm", "1".endsWith(((UnionInteractionAd) obj).getAdInfo().getBidPrice()) && lowestCpm > 0 ? lowestCpm + "" : ((UnionInteractionAd) obj).getAdInfo().getBidPrice());
                params.put("compare_unitId", ((UnionInteractionAd) obj).getAdInfo().getUnitId());
                params.put("compare_source", ((UnionInteractionAd) obj).getAdInfo().getSource());
            } else if (obj != null && obj instanceof UnionSplashAd) {
                params.put("compare_cpm", ((UnionSplashAd) obj).getAdInfo().getBidPrice());
                params.put("compare_unitId", ((UnionSplashAd) obj).getAdInfo().getUnitId());
                params.put("compare_source", ((UnionSplashAd) obj).getAdInfo().getSource());
            } else if (obj != null && obj instanceof UnionBannerAd) {
                params.put("compare_cpm", ((UnionBannerAd) obj).getAdInfo().getBidPrice());
                params.put("compare_unitId", ((UnionBannerAd) obj).getAdInfo().getUnitId());
                params.put("compare_source", ((UnionBannerAd) obj).getAdInfo().getSource());
            } else if (obj != null && obj instanceof UnionFeedAd) {
                params.put("compare_cpm", ((UnionFeedAd) obj).getAdInfo().getBidPrice());
                params.put("compare_unitId", ((UnionFeedAd) obj).getAdInfo().getUnitId());
                params.put("compare_source", ((UnionFeedAd) obj).getAdInfo().getSource());
            } else if (obj != null && obj instanceof UnionFullScreenVideoAd) {
                params.put("compare_cpm", ((UnionFullScreenVideoAd) obj).getAdInfo().getBidPrice());
                params.put("compare_unitId", ((UnionFullScreenVideoAd) obj).getAdInfo().getUnitId());
                params.put("compare_source", ((UnionFullScreenVideoAd) obj).getAdInfo().getSource());
            }
        } catch (Exception e) {}
        // A failure while reading the rival is swallowed, and the event still goes out with
        // whatever keys were added before it.
        ReportHandler.onEvent(eventName, params);
    }

    /**
     * eventName is sent as the errName value, while the event itself is always
     * third_bidding_error.
     */
    public static void reportThirdBiddingError(String bid_source, long slotId, String eventName,String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("msg", msg);
        params.put("slot_id", slotId + "");
        params.put("errName", eventName);
        params.put("third_bidding_source", bid_source);
        ReportHandler.onEvent("third_bidding_error", params);
    }

    public static void reportBlackWifiList() {
        ReportHandler.onEvent("black_wifi_list", new HashMap<>());
    }

    public static void reportPbStart(String pb_pg) {
        Map<String, String> params = new HashMap<>();
        params.put("pb_pg", pb_pg);
        ReportHandler.onEvent("pb_start", params);
    }

    /**
     * dataUrl is added only when the intent has a data URI; type is added whenever the intent is
     * non-null, even when getType() returns null.
     */
    public static void reportPbStatus(Intent data, String pb_pg) {
        Map<String, String> params = new HashMap<>();
        if (data != null && data.getData() != null) {
            params.put("dataUrl", data.getData().toString());
        }
        if (data != null) {
            params.put("type", data.getType());
        }
        params.put("pb_pg", pb_pg);
        ReportHandler.onEvent("pb_status", params);
    }

    /**
     * The log call reads slotInfo first, so a null ad ends in the catch and no event is sent.
     */
    public static void reportBidTimeWin(UnionAdInfo slotInfo) {
        try {
            BLogger.d("UAD_BIDDING_CACHE_LOG", "biddingTimeWin：cpm=%s", slotInfo.getBidPrice());
            ReportHandler.onEvent("ad_bid_time_win", buildAdParams(slotInfo));
        } catch (Exception e) {}
    }


    /**
     * Sends the caller's string unchanged under dropInfo; reportAdDropCountInfo does the same
     * under dropCountInfo.
     */
    public static void reportAdDropInfo(String dropString) {
        try {
            BLogger.d("UAD_LOG", "reportAdDropInfo：dropString=%s", dropString);
            HashMap<String, String> map = new HashMap<>();
            map.put("dropInfo", dropString);
            ReportHandler.onEvent("ad_drop_info", map);
        } catch (Exception e) {
        }
    }

    public static void reportAdDropCountInfo(String dropString) {
        try {
            BLogger.d("UAD_LOG", "reportAdDropCountInfo：dropString=%s", dropString);
            HashMap<String, String> map = new HashMap<>();
            map.put("dropCountInfo", dropString);
            ReportHandler.onEvent("ad_drop_count_info", map);
        } catch (Exception e) {
        }
    }

    public static void reportClickShowTips(UnionAdInfo item) {
        ReportHandler.onEvent("ad_click_show_tips", buildAdParams(item));
    }

    public static void reportOpenOwnApp(String pkgName) {
        Map<String, String> params = new HashMap<>();
        params.put("own_pkg_name", pkgName);
        ReportHandler.onEvent("ad_open_own_app", params);
    }

    public static void reportOwnAppNotInstalled(String pkgName) {
        Map<String, String> params = new HashMap<>();
        params.put("own_pkg_name", pkgName);
        ReportHandler.onEvent("ad_own_app_not_install", params);
    }

    /**
     * Shares the ad_touch event with reportTouch but carries only slot_id and the pending flag
     * instead of ad fields.
     */
    public static void reportTouchWithSlot(UnionAdSlot adSlotInfo, boolean isAdRequestPending) {
        Map<String, String> params = buildAdParams(null);
        if(adSlotInfo != null) {
            params.put("slot_id", String.valueOf(adSlotInfo.getSlotId()));
        }
        params.put("isAdRequestPending", isAdRequestPending + "");
        ReportHandler.onEvent("ad_touch", params);
    }

    public static void reportTouch(UnionAdInfo item) {
        ReportHandler.onEvent("ad_touch", buildAdParams(item));
    }

    /**
     * Passes the caller's event name and map straight to ReportHandler without adding any fields.
     */
    public static void reportCustomEvent(String eventName, HashMap<String, String> params) {
        ReportHandler.onEvent(eventName, params);
    }

    public static void reportWfError(String message) {
        Map<String, String> params = new HashMap<>();
        params.put("error_message",  message);
        ReportHandler.onEvent("ad_wf_error", params);
    }

    public static void reportRenderFailed(String errorMessage) {
        Map<String, String> params = new HashMap<>();
        params.put("error_message",  errorMessage);
        ReportHandler.onEvent("ad_render_failed", params);
    }

    public static void reportWatchAgain(String feedDialogType) {
        Map<String, String> params = new HashMap<>();
        params.put("feed_dialog_type",  feedDialogType);
        ReportHandler.onEvent("ad_watch_again", params);
    }

    public static void reportFeedDialogDelete() {
        // Passes null rather than an empty map as params, as does reportDisAgainNoFeedDialog.
        ReportHandler.onEvent("ad_feed_dialog_delete", null);
    }

    public static void reportRewardGetDirect(String feedDialogType) {
        Map<String, String> params = new HashMap<>();
        params.put("feed_dialog_type",  feedDialogType);
        ReportHandler.onEvent("reward_get_direct", params);
    }

    /**
     * close_from holds the caller's integer flag as decimal text.
     */
    public static void reportCloseFeedDialog(int flag) {
        HashMap<String, String> params = new HashMap<>();
        params.put("close_from", flag+ "");
        ReportHandler.onEvent("close_feed_dialog", params);
    }

    /**
     * feed_dialog_type "1" distinguishes this from reportShowAgainFeedDefault, which sends the
     * same event with type "0" and no other keys.
     */
    public static void reportShowAgainFeedDialog(String rcpm, String ruuid, String fuuid, boolean is_feed) {
        Map<String, String> params = new HashMap<>();
        params.put("feed_dialog_type",  "1");
        params.put("rcpm",  rcpm);
        params.put("ruuid",  ruuid);
        params.put("fuuid",  fuuid);
        params.put("is_feed_dialog",  is_feed+"");
        ReportHandler.onEvent("show_again_feed_dialog", params);
    }

    public static void reportShowAgainDialog(String currentActivity,String currentNotAdActivity) {
        Map<String, String> params = new HashMap<>();
        params.put("currentActivity", currentActivity);
        params.put("currentNotAdActivity", currentNotAdActivity);
        ReportHandler.onEvent("show_again_dialog", params);
    }

    public static void reportShowAgainDialogError(String msg) {
        Map<String, String> params = new HashMap<>();
        params.put("msg", msg);
        ReportHandler.onEvent("show_again_dialog_error", params);
    }

    public static void reportShowAgainFeedDefault() {
        Map<String, String> params = new HashMap<>();
        params.put("feed_dialog_type",  "0");
        ReportHandler.onEvent("show_again_feed_dialog", params);
    }

    public static void reportDisAgainNoFeedDialog() {
        ReportHandler.onEvent("disAgainNoFeedDialog", null);
    }

    /**
     * Same event as reportDisAgainNoFeedDialog, but with an is_feed_dialog key instead of null
     * params.
     */
    public static void reportDisAgainNoFeedDialogFlag(boolean is_feed) {
        Map<String, String> params = new HashMap<>();
        params.put("is_feed_dialog", is_feed + "");
        ReportHandler.onEvent("disAgainNoFeedDialog", params);
    }

    public static void reportIsShowNoFeedDialog(int click_con, boolean is_show) {
        Map<String, String> params = new HashMap<>();
        params.put("click_limit", click_con + "");
        params.put("is_show_no_feedDialog", is_show + "");
        ReportHandler.onEvent("is_show_no_feed_dialog", params);
    }

    public static void reportDialogFeedSize(int w, int h, boolean is_show) {
        Map<String, String> params = new HashMap<>();
        params.put("feed_width", w + "");
        params.put("feed_height", h + "");
        params.put("is_feed_dialog", is_show + "");
        ReportHandler.onEvent("dialog_feed_size", params);
    }

    public static void reportAdTaskInfo(String source, String taskInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("taskInfo", taskInfo);
        ReportHandler.onEvent("ad_task_info", params);
    }


    /**
     * Nothing is sent when eventName is null or empty, although the map is built first.
     */
    public static void reportPlatformData(String name, String eventName, String data) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", name);
        params.put("data", data);
        if (!TextUtils.isEmpty(eventName)) {
            ReportHandler.onEvent(eventName, params);
        }
    }

    // ------ 信息流列表 NFP 上报 ------
    public static void reportNfpShow(long slotId, String adTrace, String userStage, boolean dev,
                                     double rewardCpm, double yg,
                                     List<UnionAdInfo> order) {
        // Show is the only NFP report with fromShow true and zero duration, so its cpm is the yg
        // value, or the first card's price when yg is not positive, and it carries no
        // exposure_time.
        ReportHandler.onEvent("ad_show", buildNfpListParams(slotId, adTrace, userStage, dev,
                rewardCpm, yg, order, 0L, true));
    }

    public static void reportNfpImpress(long slotId, String adTrace, String userStage, boolean dev,
                                        double rewardCpm, double yg, long exposureMs,
                                        List<UnionAdInfo> order) {
        ReportHandler.onEvent("ad_impress", buildNfpListParams(slotId, adTrace, userStage, dev,
                rewardCpm, yg, order, exposureMs, false));
    }

    public static void reportNfpClick(long slotId, String adTrace, String userStage, boolean dev,
                                      double rewardCpm, double yg, long clickTimeMs,
                                      List<UnionAdInfo> order) {
        // The click time is passed in the duration position, so it is sent as exposure_time when
        // positive.
        ReportHandler.onEvent("ad_click", buildNfpListParams(slotId, adTrace, userStage, dev,
                rewardCpm, yg, order, clickTimeMs, false));
    }

    public static void reportNfpExposure(long slotId, String adTrace, String userStage, boolean dev,
                                         double rewardCpm, double yg, long exposureMs,
                                         List<UnionAdInfo> order) {
        ReportHandler.onEvent("ad_exposure", buildNfpListParams(slotId, adTrace, userStage, dev,
                rewardCpm, yg, order, exposureMs, false));
    }

    /**
     * Adds the close details on top of the list map; a null reason becomes "", and the event
     * reuses the ad_close name of reportAdClose.
     */
    public static void reportNfpClose(long slotId, String adTrace, String userStage, boolean dev,
                                      double rewardCpm, double yg, long durationMs,
                                      int progress, boolean taskDone, String closeReason,
                                      List<UnionAdInfo> order) {
        Map<String, String> params = buildNfpListParams(slotId, adTrace, userStage, dev, rewardCpm,
                yg, order, durationMs, false);
        params.put("progress", String.valueOf(progress));
        params.put("task_completed", String.valueOf(taskDone));
        params.put("reason", closeReason == null ? "" : closeReason);
        ReportHandler.onEvent("ad_close", params);
    }

    /**
     * Sends ad_reward for the whole list with task_kind ("" when null) and the multiplier. It does
     * not touch rewardReported, so reward_step in the base map keeps its current value.
     */
    public static void reportNfpReward(long slotId, String adTrace, String userStage, boolean dev,
                                       double rewardCpm, double yg, long exposureTimeMs,
                                       String taskKind, int multiplier, List<UnionAdInfo> order) {
        Map<String, String> params = buildNfpListParams(slotId, adTrace, userStage, dev, rewardCpm,
                yg, order, exposureTimeMs, false);
        params.put("task_kind", taskKind == null ? "" : taskKind);
        params.put("reward_multiplier", String.valueOf(multiplier));
        ReportHandler.onEvent("ad_reward", params);
    }

    // 渲染失败后的 fallback 上报，reward_cpm 取 fallback 卡片的 cpm
    public static void reportNfpRenderFallback(long slotId, String adTrace, String userStage, boolean dev,
                                               double yg, UnionAdInfo rewardAd,
                                               UnionAdInfo winnerRender, String failPhase,
                                               String failReason, String failCause) {
        // The base fields come from rewardAd, or from winnerRender when rewardAd is null.
        // render_fail_ad always describes rewardAd and fallback_reward_ad describes winnerRender;
        // a null ad becomes "{}".
        Map<String, String> params = buildNfpParams(rewardAd != null ? rewardAd : winnerRender,
                slotId, adTrace, userStage, dev, yg, rewardAd, failPhase, failReason, failCause);
        params.put("fallback_reward_ad", feedAdInfoToJson(winnerRender).toString());
        // reward_cpm is the winner's bid price, or 0 when it is empty or fails to parse; "12.5" is
        // sent as "12.5000".
        double rewardCpm = 0;
        if (winnerRender != null && !TextUtils.isEmpty(winnerRender.getBidPrice())) {
            try { rewardCpm = Double.parseDouble(winnerRender.getBidPrice()); } catch (Throwable ignored) {}
        }
        // Locale.US keeps a dot as the decimal separator; under a locale such as German, %.4f
        // would print a comma.
        params.put("reward_cpm", String.format(Locale.US, "%.4f", rewardCpm));
        ReportHandler.onEvent("ad_nfp_render_fallback", params);
    }

    // promote 卡渲染失败的 fallback 上报
    public static void reportNfpPromoteRenderFailed(long slotId, String adTrace, String userStage, boolean dev,
                                                    double yg,
                                                    UnionAdInfo rewardAd, UnionAdInfo failPromoteAd,
                                                    double promoteCpm, double rivalEcpm,
                                                    String failCause) {
        // The failed promote ad supplies the base fields, falling back to rewardAd, and result and
        // reason are fixed to promote_card and winner_render_failed. It shares the
        // ad_nfp_render_fallback event with reportNfpRenderFallback and is told apart by those two
        // values.
        Map<String, String> params = buildNfpParams(failPromoteAd != null ? failPromoteAd : rewardAd,
                slotId, adTrace, userStage, dev, yg, rewardAd,
                "promote_card", "winner_render_failed", failCause);
        params.put("promote_card_ad", feedAdInfoToJson(failPromoteAd).toString());
        params.put("promote_cpm", String.format(Locale.US, "%.4f", promoteCpm));
        params.put("rival_ecpm", String.format(Locale.US, "%.4f", rivalEcpm));
        ReportHandler.onEvent("ad_nfp_render_fallback", params);
    }

    /**
     * Base map for render-fallback events: buildAdParams of the primary ad, or an empty map, with
     * NFP keys written over it. source becomes "nfp", scene "4", and uuid and feed_page_uuid both
     * the trace; null text arguments become "" and an empty failCause becomes "unknown".
     */
    private static Map<String, String> buildNfpParams(UnionAdInfo primary, long slotId, String adTrace,
                                                      String userStage, boolean dev,
                                                      double yg, UnionAdInfo rewardAd,
                                                      String failPhase, String failReason, String failCause) {
        Map<String, String> params = primary != null ? buildAdParams(primary) : new HashMap<>();
        params.put("source", "nfp");
        params.put("slot_id", String.valueOf(slotId));
        params.put("uuid", adTrace == null ? "" : adTrace);
        params.put("feed_page_uuid", adTrace == null ? "" : adTrace);
        params.put("scene", "4");
        params.put("user_stage", userStage == null ? "" : userStage);
        params.put("forced_mature", String.valueOf(dev));
        params.put("yg_cpm", String.format(Locale.US, "%.4f", yg));
        params.put("result", failPhase == null ? "" : failPhase);
        params.put("reason", failReason == null ? "" : failReason);
        params.put("fail_detail", TextUtils.isEmpty(failCause) ? "unknown" : failCause);
        params.put("render_fail_ad", feedAdInfoToJson(rewardAd).toString());
        return params;
    }

    // 把单个信息流广告卡片的关键字段转成 JSON 对象。
    // 字段：source / cpm / unitId / slot_id / origin_slotId / request_id / wf_switch
    private static JSONObject feedAdInfoToJson(UnionAdInfo ad) {
        // A null ad gives an empty object, which callers send as "{}".
        JSONObject obj = new JSONObject();
        if (ad == null) {
            return obj;
        }
        try {
            obj.put("source", ad.getSource() == null ? "" : ad.getSource());
            obj.put("cpm", ad.getBidPrice() == null ? "" : ad.getBidPrice());
            obj.put("unitId", ad.getUnitId() == null ? "" : ad.getUnitId());
            obj.put("slot_id", String.valueOf(ad.getSlotIdLong()));
            obj.put("origin_slotId", String.valueOf(ad.getExpireTime()));
            obj.put("request_id", ad.getRequestId() == null ? "" : ad.getRequestId());
            obj.put("wf_switch", ad.getPlayUrl() != null ? ad.getPlayUrl() : "");
        } catch (Throwable e) {
            BLogger.e("UAD_FEED_LOG", "feedAdInfoToJson 构造异常: %s", e.getMessage());
        }
        return obj;
    }

    /**
     * Builds one map describing a whole NFP card list. The first non-null card supplies the
     * buildAdParams base, then list-wide keys overwrite it: per-card text fields joined by commas
     * in card order, a JSON map keyed by unit id in unitId_list, and cpm, loss_cpm and ecpm
     * computed from the cards. fromShow switches cpm from the sum of card prices to yg or the
     * first card's price.
     */
    private static Map<String, String> buildNfpListParams(long slotId, String adTrace, String userStage,
                                                          boolean dev, double rewardCpm, double yg,
                                                          List<UnionAdInfo> order,
                                                          long durationMs, boolean fromShow) {
        UnionAdInfo pickAd = firstAdInfo(order);
        Map<String, String> params = pickAd != null ? buildAdParams(pickAd) : new HashMap<>();
        String wfSort = "";
        try {
            // is_fs is taken from the adx manager even when empty, unlike buildAdParams, which
            // falls back to the ad's value; a failing lookup leaves it "".
            wfSort = AdTool.getAdTool().getAdxManager().getIs_fs();
        } catch (Throwable ignored) {
        }
        params.put("is_fs", wfSort == null ? "" : wfSort);
        params.put("slot_id", String.valueOf(slotId));
        params.put("uuid", adTrace == null ? "" : adTrace);
        // feed_page_uuid 与 adTrace 同值
        params.put("feed_page_uuid", adTrace == null ? "" : adTrace);
        // 信息流 NFP
        params.put("scene", "4");
        params.put("user_stage", userStage == null ? "" : userStage);
        params.put("forced_mature", String.valueOf(dev));
        params.put("reward_cpm", String.format(Locale.US, "%.4f", rewardCpm));
        // exposure_time is omitted for zero or negative durations, which covers show reports since
        // they pass 0.
        if (durationMs > 0L) {
            params.put("exposure_time", String.valueOf(durationMs));
        }
        // ad_count is order.size(), so null entries are counted, while the loop below skips them.
        int count = order == null ? 0 : order.size();
        params.put("ad_count", String.valueOf(count));

        // cardCpm is the first card's price, 0 if missing or unparsable, and is used only by show
        // reports when yg is not positive.
        double cardCpm = 0;
        if (pickAd != null && !TextUtils.isEmpty(pickAd.getBidPrice())) {
            try {
                cardCpm = Double.parseDouble(pickAd.getBidPrice());
            } catch (Throwable ignored) {
            }
        }

        // 所有字段都逗号分隔，严格一一对应第 i 张卡片
        StringBuilder sourceSb = new StringBuilder();
        StringBuilder titleSb = new StringBuilder();
        StringBuilder pkgSb = new StringBuilder();
        StringBuilder appNameSb = new StringBuilder();
        StringBuilder requestIdSb = new StringBuilder();
        StringBuilder imgSb = new StringBuilder();
        StringBuilder videoSb = new StringBuilder();
        StringBuilder linkSb = new StringBuilder();
        // unitId_list 以卡片 unitId 为 key，value 是该卡片的关键字段 JSON
        // key 为空时回退 source@request_id
        JSONObject unitIdMap = new JSONObject();
        double unitCpmSum = 0;
        if (order != null) {
            int listed = 0;
            for (UnionAdInfo ad : order) {
                if (ad == null) {
                    continue;
                }
                try {
                    // Only parsable prices enter the sum; an empty or bad price adds nothing, and
                    // the card is still listed.
                    String cpm = ad.getBidPrice();
                    if (!TextUtils.isEmpty(cpm)) {
                        unitCpmSum += Double.parseDouble(cpm);
                    }
                } catch (Throwable ignored) {
                }
                // The post-increment puts a comma before every listed card except the first, in
                // all eight builders together, so position i in each string belongs to the same
                // card, and skipped null cards leave no empty position.
                if (listed++ > 0) {
                    sourceSb.append(",");
                    titleSb.append(",");
                    pkgSb.append(",");
                    appNameSb.append(",");
                    requestIdSb.append(",");
                    imgSb.append(",");
                    videoSb.append(",");
                    linkSb.append(",");
                }
                appendSafe(sourceSb, ad.getSource());
                appendSafe(titleSb, ad.getTitle());
                appendSafe(pkgSb, ad.getPackageName());
                appendSafe(appNameSb, ad.getAppName());
                appendSafe(requestIdSb, ad.getRequestId());
                appendSafe(imgSb, ad.getImg());
                appendSafe(videoSb, ad.getVideo());
                appendSafe(linkSb, ad.getLink());

                // The fallback key is built only when the unit id is empty; source "x" with
                // request id "r1" gives "x@r1".
                String uid = ad.getUnitId();
                if (TextUtils.isEmpty(uid)) {
                    // 兜底：source@request_id，两者皆空时 key 仍非空（"@"）
                    String s = ad.getSource() == null ? "" : ad.getSource();
                    String req = ad.getRequestId() == null ? "" : ad.getRequestId();
                    uid = s + "@" + req;
                }
                try {
                    JSONObject item = new JSONObject();
                    item.put("slot_id", String.valueOf(ad.getSlotIdLong()));
                    item.put("cpm", ad.getBidPrice() == null ? "" : ad.getBidPrice());
                    item.put("source", ad.getSource() == null ? "" : ad.getSource());
                    item.put("request_id", ad.getRequestId() == null ? "" : ad.getRequestId());
                    item.put("wf_switch", ad.getPlayUrl() == null ? "" : ad.getPlayUrl());
                    // key 冲突时追加 #序号
                    String itemKey = uid;
                    // Duplicate keys get suffixes starting at 2, so three cards with unit u1 are
                    // stored as u1, u1#2 and u1#3.
                    int suffix = 2;
                    while (unitIdMap.has(itemKey)) {
                        itemKey = uid + "#" + suffix;
                        suffix++;
                    }
                    unitIdMap.put(itemKey, item);
                } catch (Throwable e) {
                    BLogger.e("UAD_FEED_LOG", "FeedList unitId_list 构造异常 unitId=%s: %s", uid, e.getMessage());
                }
            }
        }

        // Example: cards priced "10" and "20.5" with rewardCpm 12 give, for non-show reports, cpm
        // 30.5000, loss_cpm 18.5000 and ecpm 3050; a show report with yg 0 gives cpm 10.0000,
        // loss_cpm -2.0000 and ecpm 1000.
        double finalCpm;
        if (fromShow) {
            finalCpm = yg > 0 ? yg : cardCpm;
        } else {
            finalCpm = unitCpmSum;
        }
        params.put("cpm", String.format(Locale.US, "%.4f", finalCpm));
        params.put("yg_cpm", String.format(Locale.US, "%.4f", yg));
        params.put("loss_cpm", String.format(Locale.US, "%.4f", finalCpm - rewardCpm));
        params.put("mixed", String.valueOf(true));
        // These keys overwrite the first card's own source, unitId, wf_switch and text fields, so
        // the map describes the list rather than one card.
        params.put("source", "nfp");
        params.put("card_sources", sourceSb.toString());
        String nfpUnitId = "";
        try {
            nfpUnitId = AdTool.getAdTool().getAdxManager().getNfpUnitId();
        } catch (Throwable ignored) {
        }
        // unitId is the adx manager's NFP unit id, or "" when it is null or the lookup throws.
        params.put("unitId", nfpUnitId == null ? "" : nfpUnitId);
        params.put("unitId_list", unitIdMap.toString());
        params.put("title", titleSb.toString());
        params.put("download_pkg_name", pkgSb.toString());
        params.put("download_app_name", appNameSb.toString());
        params.put("request_id", requestIdSb.toString());
        params.put("img", imgSb.toString());
        params.put("video", videoSb.toString());
        params.put("link", linkSb.toString());
        // ecpm is the final cpm times 100, rounded to a whole number.
        params.put("ecpm", String.valueOf(Math.round(finalCpm * 100)));
        params.put("wf_switch", "2");

        return params;
    }

    /**
     * Appends one value, null as "". The caller adds the commas, so "gdt", null, "csj" becomes
     * "gdt,,csj".
     */
    private static void appendSafe(StringBuilder sb, String value) {
        sb.append(value == null ? "" : value);
    }

    /**
     * Returns the first non-null card, or null for a null, empty or all-null list, in which case
     * the list map starts empty.
     */
    private static UnionAdInfo firstAdInfo(List<UnionAdInfo> order) {
        if (order == null) {
            return null;
        }
        for (UnionAdInfo ad : order) {
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Called only by reportAdImpress, for non-null mode 4 ads and before ad_impress_feed is sent;
     * anything it throws is ignored.
     */
    public interface CardImpressListener {
        void onCardImpressed(UnionAdInfo adInfo);
    }

    /**
     * Called only by reportAdClick, for mode 4 ads after the install queue and before
     * ad_click_feed is sent; anything it throws is ignored.
     */
    public interface CardClickListener {
        void onCardClicked(UnionAdInfo adInfo);
    }

    /**
     * Called through notifyAppInstalled by the three install reports with callback source "sdk",
     * "market" or "receiver"; adInfo is null for "receiver", and packageName is non-empty on these
     * calls.
     */
    public interface AppInstallListener {
        void onAppInstalled(UnionAdInfo adInfo, String packageName, String callbackSource);
    }
}
