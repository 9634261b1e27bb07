/*
 * Connects the TT ad SDK (TTAdSdk) to this union layer and reports every outcome to the event
 * reporters. init configures and starts the SDK and records success in a shared static flag. Most
 * loaders check that flag, turn a UnionAdSlot into an AdSlot, ask a TTAdNative built on the
 * current activity to load, and wrap each returned ad in a UnionAdInfo plus a union ad object.
 * Results go to a direct listener, or to a RewardBackupCallback or RewardAdParams.adInfo, which
 * may hand the request to the next source through onConfigSdkFailed("tt"). Preload or buffered
 * requests use the SDK's PRELOAD load type, often report through BuffAdEventReporter, and drop
 * material AdSelector already holds. sendWinNotification and sendLossNotification pass bidding
 * results back to the SDK ad objects, and the install methods record and replay the SDK's download
 * events by package name.
 */
package com.lannevel.union.sdk.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdInteractionListener;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.InstallCallbackListener;
import com.lannevel.adx.sdk.UnionCustomController;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.cache.WaterfallOffsets;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.DrawVideoAdImpl;
import com.lannevel.union.sdk.feed.InteractionAdImpl;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.feed.UnionBannerAdImpl;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.utils.DownloadUtils;
import com.lannevel.union.sdk.utils.ExtraParamsUtils;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Every member is static, so the ready flag, app id, config and pending-install map are shared by
 * all callers in the process, and the SDK callbacks write to them whenever they run.
 */
public class ToutiaoAdLoader {


    /**
     * Set to true only inside the start success callback and never set back to false here. Every
     * public loader except loadBannerAd returns early with an error while it is false, including
     * during the gap between TTAdSdk.start and its callback.
     */
    private static boolean initialized = false;
    /**
     * The id from the last init call that passed the gate. Later init calls compare against it to
     * detect a change of id, and loadRewardVideoAd passes it to ExtraParamsUtils when it builds
     * the media extra.
     */
    private static String appId;

    /**
     * Created lazily by addInstallListener and emptied entry by entry by onInstallFinished. It
     * maps a package name to the ad info that should be reported when that package is installed.
     * Because it is a WeakHashMap, an entry can disappear once its key string is no longer
     * strongly referenced anywhere else.
     */
    private static WeakHashMap<String, UnionAdInfo> pendingInstallAds;

    /**
     * Runs when the id is non-empty and the SDK is not yet ready, or when a different id arrives
     * after one was stored. Example: init("A") starts the SDK; a second init("A") after success
     * does nothing; init("B") starts again because "A" differs. A repeat of init("A") before the
     * start callback fires also passes, because initialized is still false.
     * customController.onInitEnd("tt") runs only on success.
     */
    public static void init(Context context, String pAppId, boolean isDebug, final UnionCustomController customController) {
        // Trace for an empty id: on the first call appId is still null, so both halves are false
        // and nothing happens. Once "A" is stored, an empty id still passes the second half,
        // because "A".equals("") is false.
        if ((!TextUtils.isEmpty(pAppId) && !initialized) || (!TextUtils.isEmpty(appId) && !appId.equals(pAppId))) {
            //初始化一下
            try {
                // Stored before the SDK starts, so the id-change check above and the media extra
                // in loadRewardVideoAd use it even if start later fails.
                appId = pAppId;
                // The built config is kept in the static adConfig, and the custom controller is
                // attached to it before TTAdSdk.init receives it. The arguments are passed to the
                // SDK builder as they stand.
                adConfig = new TTAdConfig.Builder()
                        .appId(pAppId)
                        .appName(getAppName(context))
                        .titleBarTheme(1)
                        .allowShowNotify(true)
                        .debug(isDebug)
                        .directDownloadNetworkType(4, 3)
                        .supportMultiProcess(false)
                        .build();

                // Each isCanUse... override returns false, while the matching getters return
                // values held by GlobalConfig. The device identifiers therefore reach the SDK only
                // through these getters.
                adConfig.setCustomController(new TTCustomController() {
                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public String getDevImei() {
                        return GlobalConfig.getImei();
                    }


                    @Override
                    public boolean isCanUseAndroidId() {
                        return false;
                    }

                    @Override
                    public String getAndroidId() {
                        return GlobalConfig.getAndroidId();
                    }

                    @Override
                    public String getMacAddress() {
                        return GlobalConfig.getMac();
                    }

                    @Override
                    public boolean alist() {
                        // Read each time the SDK calls it. It returns the inverse of the adx
                        // manager's isForbidPerm flag, so a change to that flag takes effect
                        // without another init.
                        return !AdTool.getAdTool().getAdxManager().isForbidPerm();
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return false;
                    }

                    @Override
                    public boolean isCanUsePermissionRecordAudio() {
                        return false;
                    }

                    @Override
                    public String getDevOaid() {
                        return GlobalConfig.getOAID();
                    }
                });
                // init must come before start. start is asynchronous, and initialized changes only
                // when the success callback runs later, so a load made right after init still
                // fails its initialized check.
                TTAdSdk.init(context, adConfig);
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        // The only place the flag is set. Loaders that ran before this point have
                        // already returned their 60006 errors, and they are not retried here.
                        initialized = true;
                        if (customController != null) {
                            customController.onInitEnd("tt");
                        }
                        // Success is reported with code 1 and an empty message. The fail callback
                        // reports the SDK's own code and message, and the catch block below
                        // reports code 0.
                        AdEventReporter.reportAdInit("tt", 1, "");
                        BLogger.d("UAD_LOG", "头条SDK初始化成功");
                    }

                    @Override
                    public void fail(int code, String msg) {
                        AdEventReporter.reportAdInit("tt", code, msg);
                        BLogger.e("UAD_LOG", "头条SDK初始化失败");
                    }
                });


            } catch (Exception e) {

                // An exception thrown while building the config or calling init lands here. A null
                // message is turned into an empty string for the report. appId has already been
                // updated and initialized stays false, so the same id passes the gate again on the
                // next call.
                AdEventReporter.reportAdInit("tt", 0, e.getMessage() == null ? "" : e.getMessage());
                BLogger.e("UAD_LOG", "头条SDK初始化失败");
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载信息流广告
     *
     * @param slot         广告位
     * @param feedListener 回调
     */
    public static void loadFeedAd(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback backupCallback, final String slotId, boolean isPreload) {
        // Guard shared by both feed paths. The listener always gets 60006, but the report uses
        // 60006 when the SDK is not ready and 60001 when only the slot is null, with slot id 0 in
        // that case. No backup callback is consulted here.
        if (slot == null || !initialized) {
            if (feedListener != null)
                feedListener.onError(60006, "请求TT信息流广告错误");
            AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "tt", !initialized ? 60006 : 60001, "");

            BLogger.e("UAD_FEED_LOG", "请求TT信息流广告错误 %d", 60006);
            return;
        }
        BLogger.d("UAD_FEED_LOG", "请求TT信息流广告 adCount = %d unitId = %s", slot.getAdCount(), slot.getUnitId());
        // Slot type 1 picks self-rendered feed ads; any other value picks template (express) feed
        // ads. Both receive the same callbacks and preload flag.
        if (slot.getSlotType() == 1) {
            //自渲染
            loadSelfRenderFeedAd(slot, feedListener, backupCallback, slotId, isPreload);
        } else {
            loadExpressFeedAd(slot, feedListener, backupCallback, slotId, isPreload);
        }

    }

    /**
     * Self-rendered feed load. One AdSlot asks for slot.getAdCount() ads at an image size of
     * 640x320 and sets no load type. Each returned TTFeedAd becomes a UnionFeedAdImpl, and the
     * whole list goes to feedListener.onLoad unless a duplicate is found while preloading.
     */
    private static void loadSelfRenderFeedAd(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback backupCallback, final String slotId, final boolean isPreload) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(640, 320)
                .setAdCount(slot.getAdCount())
                .build();
        // The real request is reported before the SDK call, so the slot is counted even when the
        // load later fails.
        AdEventReporter.reportRealAdSlot(slot, "tt");
        TTAdManager manager = TTAdSdk.getAdManager();
        // A new TTAdNative is created for each request from whatever activity UnionActivityUtils
        // currently holds. Nothing is cached between calls.
        TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int i, final String s) {
                // Error order: the waterfall offset handler sees the error first, then the slot
                // error is reported with 60007 and the SDK code and message joined by a colon (for
                // example "40004:no ad"), then exactly one of backup or listener is notified.
                WaterfallOffsets.handleFeedError(slot, i, s, "tt");
                AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);

                BLogger.e("UAD_FEED_LOG", "请求TT信息流自渲染广告失败 %d :%s ", i, s);
                // Routing rule used across these loaders: a backup that exists and is not
                // exhausted takes over, and the listener hears nothing. Only when there is no
                // backup, or it is exhausted, does the listener receive the SDK's raw code.
                if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                } else {
                    if (feedListener != null) {
                        feedListener.onError(i, s);
                    }
                }

            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // A null or empty list is handled as a failure. It is reported with 60008, and the
                // listener, when it is the one notified, gets code -1 with a fixed message.
                if (list == null || list.size() == 0) {
                    AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    BLogger.e("UAD_LOG", "请求TT信息流自渲染广告无返回数据");
                    if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                        backupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (feedListener != null) {
                            feedListener.onError(-1, "请求TT信息流自渲染广告无返回数据");
                        }
                    }

                    return;
                }

                // Collected only when a listener exists, so with a null listener the ads are still
                // built, reported and checked for duplicates but handed to no one.
                List<UnionFeedAd> unionFeedAds = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // The info record starts from the SDK ad and is then filled from the slot. The
                    // caller's slotId string becomes the origin, separate from the numeric slot
                    // id.
                    UnionAdInfo adInfoModel = UnionAdInfo.fromTtFeed(slot.getSlotId(), slot.getUnitId(), list.get(i));
                    adInfoModel.setOrigin(slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setPlayUrl(slot.getTemplate());
                    // The slot's express view width and height are stored in the price and
                    // videoDuration fields. The template stored in playUrl just above is replaced
                    // by wf_switch after the price step.
                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    try {
                        // Any wf_switch other than "2", null included, takes the slot's configured
                        // cpm string as the bid price, and requestCount is left untouched.
                        if ("2".equals(slot.getWf_switch())) {
                            Map<String, Object> mediaExtra = list.get(i).getMediaExtraInfo();
                            // With wf_switch "2" the price comes from the ad's media extra under
                            // "price" as an integer and is divided by 100, so 1234 becomes
                            // "12.34". String.format uses the default locale, which can write a
                            // decimal comma ("12,34"), so the comma is turned into a dot because
                            // the bidding code later runs Double.parseDouble on this string. A
                            // missing or non-Integer "price" throws in the unboxing here and is
                            // caught below, and then neither setRequestCount nor setBidPrice is
                            // called.
                            int priceInt = (Integer) mediaExtra.get("price");
                            adInfoModel.setRequestCount(priceInt);
                            String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                            adInfoModel.setBidPrice(priceStr);
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception e) {
                        BLogger.d("UAD_FEED_LOG", "feedAd self tt cpm error:%s", e.getMessage());
                    }
                    // playUrl ends up holding wf_switch. The splash paths later compare
                    // getPlayUrl() with "2" to tell a bidding ad from a waterfall one.
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());

                    // sortOrder comes from the slot's rty_cn, and wfSort and validTime are copied
                    // unchanged.
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    // The wrapper is built for every ad, even when it will not be returned,
                    // because the duplicate check and fill report below still need the info.
                    UnionFeedAdImpl feedAd = new UnionFeedAdImpl(list.get(i), adInfoModel, slot);
                    if (feedListener != null) {
                        unionFeedAds.add(feedAd);
                    }
                    //存在相同的物料
                    boolean existType = AdSelector.isSameFeedAd(slot.getSlotId(), list.get(i));
                    // A duplicate during preload returns from the whole callback. Later ads in the
                    // list are not processed, and feedListener.onLoad is not called, even for ads
                    // already collected. The backup gets onLoadError(60007, ...), and if that
                    // returns false, onConfigSdkFailed("tt") also runs.
                    if (isPreload && existType) {
                        BLogger.d("UAD_FEED_LOG", "请求TT自渲染广告成功、存在相同的物料，不做缓存");
                        AdEventReporter.reportAdFillSame(adInfoModel);
                        if (backupCallback != null && !backupCallback.onLoadError(60007, "请求TT自渲染广告成功、存在相同的物料，不做缓存")) {
                            backupCallback.onConfigSdkFailed("tt");
                        }
                        return;
                    }

                    // A fill is reported for each ad that passed the duplicate check, before the
                    // list is delivered.
                    AdEventReporter.reportAdFill(adInfoModel);

                    BLogger.d("UAD_LOG", "请求TT信息流自渲染广告成功 %s", feedAd.toString());
                }
                // Delivered once, with all collected ads in SDK order, after the loop completes.
                if (feedListener != null) {
                    feedListener.onLoad(unionFeedAds);
                }
            }
        });

    }

    /**
     * Template feed load. A width of 0 falls back to the screen width in dp, and the height is
     * passed as 0. Example: slot width 0 on a 360dp-wide screen asks for 360x0; slot width 320
     * asks for 320x0. PRELOAD or LOAD follows isPreload.
     */
    private static void loadExpressFeedAd(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback backupCallback, final String slotId, final boolean isPreload) {
        float expressWidth = slot.getExpressViewWidth() == 0 ? UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext()) : slot.getExpressViewWidth();

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdCount(slot.getAdCount())
                .setAdLoadType(isPreload ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(expressWidth, 0)
                .build();
        // Reported before the SDK call, as in the self-render path.
        AdEventReporter.reportRealAdSlot(slot, "tt");

        TTAdManager manager = TTAdSdk.getAdManager();
        final TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, final String s) {
                // Unlike the self-render path, the callback routing runs before the report. The
                // slot error is reported only for live requests, so preload failures go to the
                // offset handler and the log alone.
                WaterfallOffsets.handleFeedError(slot, i, s, "tt");
                if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                } else {
                    if (feedListener != null) {
                        feedListener.onError(i, s);
                    }
                }
                if (!isPreload)
                    AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);

                BLogger.e("UAD_FEED_LOG", "请求TT信息流模版广告失败 %d : %s", i, s);

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // The empty-list report with 60008 is sent whether or not the request was a
                // preload.
                if (list == null || list.size() == 0) {
                    if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                        backupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (feedListener != null) {
                            feedListener.onError(-1, "请求TT信息流模版广告无返回数据");
                        }
                    }

                    AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求TT信息流模版广告无返回数据");
                    return;
                }
                List<UnionFeedAd> unionFeedAds = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // The third argument is 0 here, while the full-screen request paths pass 3 for
                    // the same factory method.
                    UnionAdInfo adInfoModel = UnionAdInfo.fromTtNativeExpress(slot.getSlotId(), slot.getUnitId(), 0, list.get(i));
                    adInfoModel.setOrigin(slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setPlayUrl(slot.getTemplate());
                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());

                    // Same price rule as the self-render path. A missing or non-Integer price
                    // leaves the bid price unset, and only a debug log records it.
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            Map<String, Object> mediaExtra = list.get(i).getMediaExtraInfo();
                            int priceInt = (Integer) mediaExtra.get("price");
                            adInfoModel.setRequestCount(priceInt);
                            String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                            adInfoModel.setBidPrice(priceStr);
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception e) {
                        BLogger.d("UAD_FEED_LOG", "feedAd tt cpm error:%s", e.getMessage());
                    }
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());

                    adInfoModel.setSortOrder(slot.getRty_cn());
                    // isPreload is handed to the wrapper here, unlike the self-render constructor.
                    // There is no duplicate check in this path, so each returned ad is reported as
                    // a fill and delivered.
                    UnionFeedAdImpl feedAd = new UnionFeedAdImpl(list.get(i), adInfoModel, isPreload, slot);
                    if (feedListener != null) {
                        unionFeedAds.add(feedAd);
                    }
                    AdEventReporter.reportAdFill(adInfoModel);
                    BLogger.d("UAD_FEED_LOG", "请求TT信息流模版广告成功%s ", feedAd.toString());
                }
                if (feedListener != null) {
                    feedListener.onLoad(unionFeedAds);
                }
            }
        });


    }

    /**
     * Single full-screen template feed ad for the reward/full-screen chain. params.isBuff marks a
     * buffered (preload) request.
     */
    public static void loadExpressFeedAdForRequest(final UnionAdSlot slot, final RewardAdParams params) {
        // A null params object returns at once, with nothing reported and no callback, because
        // every outcome below is routed through it.
        if (params == null) return;

        // On failure the error goes to params.rewardListener, while results below go to
        // params.adInfo or params.fullScreenListener. The report code is 60006 when not ready and
        // 60001 when only the slot is null.
        if ((slot == null || !initialized)) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求TT全屏信息流广告错误");
            }
            // Buffered requests report through BuffAdEventReporter and live ones through
            // AdEventReporter. The same split is used for the outcomes below.
            if (params.isBuff)
                BuffAdEventReporter.reportSlotEvent(slot != null ? slot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");
            else AdEventReporter.reportAdError(slot != null ? slot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");

            BLogger.e("UAD_FEED_LOG", "请求TT全屏信息流广告错误%d isBuff:%b", 60006, params.isBuff);
            return;
        }
        // Width falls back to the screen width in dp when the slot has 0. The height is taken from
        // the slot as it is, so a slot height of 0 sends 0.
        float expressWidth = slot.getExpressViewWidth() == 0 ? UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext()) : slot.getExpressViewWidth();
        // This changes the caller's slot object, so anything reading its ad count later sees 1.
        // The AdSlot below then requests a single ad.
        slot.setAdCount(1);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdCount(slot.getAdCount())
                .setAdLoadType(params.isBuff ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(expressWidth, slot.getExpressViewHeight())
                .build();
        // cacheSlot receives the buffered flag, so one call covers both the live and the buffered
        // slot record.
        AdEventReporter.cacheSlot(slot, "tt", params.isBuff);

        BLogger.d("UAD_FEED_LOG", "请求TT信息流广告 unitId =%s  expressViewWidth=%.2f", slot.getUnitId(), expressWidth);

        TTAdManager manager = TTAdSdk.getAdManager();
        final TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, final String s) {
                // The whole handler sits in a try with an empty catch. An exception from reporting
                // or from a callback is swallowed, and the request then has no further outcome.
                try {
                    BLogger.e("UAD_FEED_LOG", "%s请求TT模板信息流广告失败 msg %s : %d isBuff:%b", slot.getUnitId(), s, i, params.isBuff);
                    if (!params.isBuff) {
                        AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);
                    }
                    // With adInfo present, onLoadError decides the next step: a false return also
                    // triggers onConfigSdkFailed("tt"). Without adInfo, only fullScreenListener
                    // hears the SDK error.
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(i, s)) {
                            params.adInfo.onConfigSdkFailed("tt");
                        }
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(i, s);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                BLogger.d("UAD_FEED_LOG", "请求TT信息流视频广告成功isBuff:%b", params.isBuff);
                // The first empty check only reports, with 60008 split by the buffered flag. The
                // second check, just below, decides who is told.
                if (list == null || list.size() == 0) {
                    if (params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "tt", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    }
                }
                // Routing here uses isBackupExhausted rather than onLoadError. A live adInfo
                // receives onConfigSdkFailed; otherwise fullScreenListener gets -1 with the
                // buffered flag appended to the message.
                if (list == null || list.size() == 0) {
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("tt");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "请求TT全屏信息流视频广告无返回数据 isBuff:" + params.isBuff);
                        }
                    }
                    return;
                }
                // Only the first ad of the list is used, matching the ad count of 1 set above.
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtNativeExpress(slot.getSlotId(), slot.getUnitId(), 3, list.get(0));
                adInfoModel.setOrigin(params.slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        Map<String, Object> mediaExtra = list.get(0).getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_FEED_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setWfSort(slot.getWf_sort());
                // ecpm is fixed to "1" for this path. The bid price above is computed separately.
                adInfoModel.setEcpm("1");
                // Elapsed load time in ms since the slot started fetching. Example: start 1000,
                // now 1450 gives 450. It is reset to 0 right after reportAdFill, so only the fill
                // report carries the elapsed time and the show report sends 0.
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                // slotType is set from req_count, app from is_force, and drawMode from
                // ad_online_staus, all copied from the slot unchanged.
                adInfoModel.setSlotType(slot.getReq_count());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setApp(slot.isIs_force());
                adInfoModel.setDrawMode(slot.getAd_online_staus());
                // Compares against full-screen ads already held for this slot id. Only a buffered
                // request is dropped on a match; a live request goes on with the same material.
                boolean existType = AdSelector.isSameFullAd(slot.getSlotId(), list.get(0));
                // A dropped duplicate is reported as a same-material fill. Only adInfo is told,
                // through onLoadError(60007, ...) followed by onConfigSdkFailed when that returns
                // false. fullScreenListener hears nothing.
                if (params.isBuff && existType) {
                    BLogger.d("UAD_LOG", "请求TT全屏信息流广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfoModel);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求TT信息流广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("tt");
                        }
                    }

                    return;
                }
                // The express ad is wrapped as a full-screen capable object. sendWinNotification
                // and sendLossNotification later pick its express ad through getTtExpressAd.
                UnionAdWrapper feedAd = new UnionAdWrapper(list.get(0), adInfoModel);
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                // Live requests report a show at load time, right after the fill. Buffered ones do
                // not report a show here.
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }
                BLogger.d("UAD_FEED_LOG", "请求TT信息流视频广告成功:%s", adInfoModel.getBidPrice());
                // adInfo receives the ad only for buffered requests. A live request that also
                // carries adInfo still delivers to fullScreenListener, and nothing happens if that
                // listener is null.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(feedAd);
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(feedAd);
                    }
                }
            }
        });
    }

    /**
     * Self-rendered single-ad counterpart of loadExpressFeedAdForRequest, with the same guard,
     * params routing, duplicate rule and delivery. It differs in three ways: the error handler has
     * no try, the empty-list report is not split by the buffered flag, and the SDK receives an
     * image size of 640x320 instead of an express size.
     */
    public static void loadSelfRenderFeedAdForRequest(final UnionAdSlot slot, final RewardAdParams rewardAdParams) {
        if (rewardAdParams == null) return;

        // Same guard as the template variant: rewardListener gets 60006, and the report is split
        // into buffered and live, using 60006 or 60001.
        if ((slot == null || !initialized)) {
            if (rewardAdParams.rewardListener != null) {
                rewardAdParams.rewardListener.onError(60006, "请求TT自渲染全屏信息流广告错误");
            }
            if (rewardAdParams.isBuff)
                BuffAdEventReporter.reportSlotEvent(slot != null ? slot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");
            else AdEventReporter.reportAdError(slot != null ? slot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");

            BLogger.e("UAD_FEED_NATIVE_LOG", "请求TT自渲染全屏信息流广告错误 isBuff:%b", rewardAdParams.isBuff);
            return;
        }

        // Mutates the caller's slot, as in the template variant, so one ad is requested.
        slot.setAdCount(1);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(640, 320)
                .setAdCount(slot.getAdCount())
                .setAdLoadType(rewardAdParams.isBuff ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .build();
        // cacheSlot is recorded before the SDK call, with the buffered flag.
        AdEventReporter.cacheSlot(slot, "tt", rewardAdParams.isBuff);
        BLogger.d("UAD_FEED_NATIVE_LOG", "请求TT自渲染信息流广告 unitId=%s isBuff:%b", slot.getUnitId(), rewardAdParams.isBuff);

        TTAdManager manager = TTAdSdk.getAdManager();
        TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());

        mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int errCode, String errMsg) {
                // The slot error is reported only for live requests. Buffered failures reach only
                // the log and the callbacks below.
                BLogger.e("UAD_FEED_NATIVE_LOG", "请求TT自渲染全屏信息流广告失败 %d:%s isBuff:%b", errCode, errMsg, rewardAdParams.isBuff);
                if (!rewardAdParams.isBuff) {
                    AdEventReporter.reportSlotError(slot, "tt", 60007, errCode + ":" + errMsg);
                }
                // adInfo, when present, decides the fallback through its onLoadError return value.
                // fullScreenListener hears the error only when adInfo is null.
                if (rewardAdParams.adInfo != null) {
                    if (!rewardAdParams.adInfo.onLoadError(errCode, errMsg)) {
                        rewardAdParams.adInfo.onConfigSdkFailed("tt");
                    }
                } else {
                    if (rewardAdParams.fullScreenListener != null) {
                        rewardAdParams.fullScreenListener.onError(errCode, errMsg);
                    }
                }

            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                BLogger.d("UAD_FEED_NATIVE_LOG", "请求TT自渲染全屏信息流广告成功 isBuff:%b", rewardAdParams.isBuff);
                // An empty result is always reported through AdEventReporter with 60008, even for
                // buffered requests, and the report comes after the callbacks.
                if (list == null || list.isEmpty()) {
                    if (rewardAdParams.adInfo != null && !rewardAdParams.adInfo.isBackupExhausted()) {
                        rewardAdParams.adInfo.onConfigSdkFailed("tt");
                    } else {
                        if (rewardAdParams.fullScreenListener != null) {
                            rewardAdParams.fullScreenListener.onError(-1, "TT自渲染全屏信息流无返回数据");
                        }
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    return;
                }

                // Only the first TTFeedAd is taken. The wrapper and all checks below use this
                // single ad.
                TTFeedAd feedAd = list.get(0);
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtFeed(slot.getSlotId(), slot.getUnitId(), feedAd);
                adInfoModel.setOrigin(rewardAdParams.slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        Map<String, Object> mediaExtra = feedAd.getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.d("UAD_FEED_NATIVE_LOG", "TT自渲染全屏 cpm error:%s", e.getMessage());
                }
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setWfSort(slot.getWf_sort());
                adInfoModel.setEcpm("1");
                // Example: fetch started 400 ms ago, so the fill report carries 400. The field is
                // reset to 0 after the fill report.
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfoModel.setSlotType(slot.getReq_count());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setApp(slot.isIs_force());
                adInfoModel.setDrawMode(slot.getAd_online_staus());

                // Duplicate material is looked up with isSameFullAd, the same check the template
                // variant uses, keyed by slot id.
                boolean existType = AdSelector.isSameFullAd(slot.getSlotId(), feedAd);
                if (rewardAdParams.isBuff && existType) {
                    BLogger.d("UAD_FEED_NATIVE_LOG", "请求TT自渲染全屏信息流广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfoModel);
                    if (rewardAdParams.adInfo != null) {
                        if (!rewardAdParams.adInfo.onLoadError(60007, "TT自渲染全屏信息流存在相同物料")) {
                            rewardAdParams.adInfo.onConfigSdkFailed("tt");
                        }
                    }

                    return;
                }
                // Wrapped with the feed ad, so the notification methods reach it through
                // getTtFeedAd.
                UnionAdWrapper unionAdWrapper = new UnionAdWrapper(feedAd, adInfoModel);
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                if (!rewardAdParams.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }

                BLogger.d("UAD_FEED_NATIVE_LOG", "请求TT自渲染全屏信息流广告成功:%s", adInfoModel.getBidPrice());
                // Buffered requests with adInfo receive onAdLoaded. Otherwise fullScreenListener
                // gets onLoad, and nobody is told when both are absent.
                if (rewardAdParams.adInfo != null && rewardAdParams.isBuff) {
                    rewardAdParams.adInfo.onAdLoaded(unionAdWrapper);
                } else if (rewardAdParams.fullScreenListener != null) {
                    rewardAdParams.fullScreenListener.onLoad(unionAdWrapper);
                }

            }
        });
    }

    /**
     * 加载视频流广告
     *
     * @param slot         广告位
     * @param feedListener 回调
     */
    public static void loadDrawVideoAd(final UnionAdSlot slot, final RewardBackupCallback backupCallback, final UnionDrawVideoAd.UnionDrawVideoAdListener feedListener, final String slotId, final boolean isPreload) {
        // Guard before dispatch. The listener gets 60006, and the report is 60006 or 60001 as in
        // loadFeedAd. The backup callback is not used on this path.
        if (slot == null || !initialized) {
            if (feedListener != null)
                feedListener.onError(60006, "请求TT视频流广告错误");
            AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "tt", !initialized ? 60006 : 60001, "");

            BLogger.e("UAD_LOG", "请求TT视频流广告错误%d ", 60006);
            return;
        }
        BLogger.d("UAD_LOG", "请求TT视频流广告 adCount = %d", slot.getAdCount());
        // Slot type 1 picks self-rendered draw ads; any other value picks template draw ads.
        if (slot.getSlotType() == 1) {
            //自渲染
            loadSelfRenderDrawVideoAd(slot, backupCallback, feedListener, slotId, isPreload);
        } else {
            loadExpressDrawVideoAd(slot, backupCallback, feedListener, slotId, isPreload);
        }
    }

    /**
     * Self-rendered draw video load. Each TTDrawFeedAd returned becomes a DrawVideoAdImpl. The bid
     * price always comes from the slot's cpm, with no duplicate check and no media-extra price.
     */
    private static void loadSelfRenderDrawVideoAd(final UnionAdSlot slot, final RewardBackupCallback backupCallback, final UnionDrawVideoAd.UnionDrawVideoAdListener feedListener, final String slotId, final boolean isPreload) {

        // A width or height of 0 falls back to 1080 or 1920, and other values are cast to int,
        // dropping any fraction. Example: slot 720.6x0 asks for 720x1920. The same pair is sent as
        // both image and express size.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdLoadType(isPreload ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setImageAcceptedSize(slot.getExpressViewWidth() == 0 ? 1080 : (int) slot.getExpressViewWidth(), slot.getExpressViewHeight() == 0 ? 1920 : (int) slot.getExpressViewHeight())
                .setExpressViewAcceptedSize(
                        slot.getExpressViewWidth() == 0 ? 1080 : (int) slot.getExpressViewWidth(),
                        slot.getExpressViewHeight() == 0 ? 1920 : (int) slot.getExpressViewHeight()
                )
                .setAdCount(slot.getAdCount())
                .build();

        AdEventReporter.reportRealAdSlot(slot, "tt");

        TTAdManager manager = TTAdSdk.getAdManager();
        TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadDrawFeedAd(adSlot, new TTAdNative.DrawFeedAdListener() {
            @Override
            public void onError(int i, String s) {
                // The backup takes over when available. The slot error is reported only for live
                // requests and only after the callbacks.
                if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                } else {
                    if (feedListener != null) {
                        //返回广告锁对应的错误码和错误信息
                        feedListener.onError(i, s);
                    }
                }
                if (!isPreload) AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);

                BLogger.e("UAD_LOG", "请求TT视频流自渲染广告失败 %d :%s", i, s);
            }

            @Override
            public void onDrawFeedAdLoad(List<TTDrawFeedAd> list) {
                // The 60008 report is skipped for preloads here. The callback routing is the same
                // as for an SDK error.
                if (list == null || list.isEmpty()) {
                    if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                        backupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (feedListener != null) {
                            //返回广告锁对应的错误码和错误信息
                            feedListener.onError(-1, "请求TT视频流自渲染广告无返回数据");
                        }
                    }
                    if (!isPreload) AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    BLogger.e("UAD_LOG", "请求TT视频流自渲染广告无返回数据");
                    return;
                }
                List<UnionDrawVideoAd> ads = new ArrayList<>();
                // Each returned ad is added to the list even when feedListener is null, and each
                // is reported as a fill.
                for (int i = 0; i < list.size(); i++) {
                    UnionAdInfo adInfoModel = UnionAdInfo.fromTtFeed(slot.getSlotId(), slot.getUnitId(), list.get(i));
                    adInfoModel.setOrigin(slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    // Width and height go into the price and videoDuration fields, together with
                    // the slot's screen type. The template placed in playUrl is replaced by
                    // wf_switch a few steps later.
                    adInfoModel.setScreenType(slot.getScreenType());
                    adInfoModel.setPlayUrl(slot.getTemplate());
                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    adInfoModel.setBidPrice(slot.getCpm());
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    // Load time in ms since the slot's start fetch time. It is cleared to 0 right
                    // after the fill report.
                    adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                    UnionDrawVideoAd unionDrawVideoAd = new DrawVideoAdImpl(list.get(i), adInfoModel, slot);
                    ads.add(unionDrawVideoAd);
                    // The same info object passed to the constructor is set again through
                    // setAdInfo.
                    unionDrawVideoAd.setAdInfo(adInfoModel);

                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0);
                    BLogger.d("UAD_LOG", "请求TT视频流模版广告成功 %s", unionDrawVideoAd.toString());
                }
                if (feedListener != null) {
                    feedListener.onLoad(ads);
                }

            }
        });

    }

    /**
     * Template draw video load. The default size is the full screen: width in dp, and height
     * converted from screen pixels to dp. A non-zero slot value replaces each default after an int
     * cast. Example: slot 0x640.5 on a 392dp-wide screen asks for 392x640.
     */
    private static void loadExpressDrawVideoAd(final UnionAdSlot slot, final RewardBackupCallback backupCallback, final UnionDrawVideoAd.UnionDrawVideoAdListener feedListener, final String slotId, final boolean isPreload) {
        float expressWidth = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());

        int window = UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext());
        float expressHeight = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(), window);

        // The cast to int drops the fraction of a configured size, so 375.7 becomes 375. The
        // screen-derived defaults keep their fractions.
        expressWidth = slot.getExpressViewWidth() == 0 ? expressWidth : (int) slot.getExpressViewWidth();
        expressHeight = slot.getExpressViewHeight() == 0 ? expressHeight : (int) slot.getExpressViewHeight();
        BLogger.d("UAD_LOG", "tt draw width:%.2f  height:%.2f", expressWidth, expressHeight);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdLoadType(isPreload ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setAdCount(slot.getAdCount())
                .build();

        AdEventReporter.reportRealAdSlot(slot, "tt");

        TTAdManager manager = TTAdSdk.getAdManager();
        TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        // Uses the SDK's express draw loader. Success comes back as a list of TTNativeExpressAd,
        // not TTDrawFeedAd.
        mTTAdNative.loadExpressDrawFeedAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                // The backup takes over when available; otherwise the listener gets the SDK code.
                // The report covers live requests only.
                if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                } else {
                    if (feedListener != null) {
                        //返回广告锁对应的错误码和错误信息
                        feedListener.onError(i, s);
                    }
                }
                if (!isPreload) AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);

                BLogger.e("UAD_LOG", "请求TT视频流模版广告失败%d  : %s", i, s);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // An empty list is routed like an error, and the 60008 report is skipped for
                // preloads.
                if (list == null || list.isEmpty()) {
                    if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                        backupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (feedListener != null) {
                            //返回广告锁对应的错误码和错误信息
                            feedListener.onError(-1, "请求TT视频流模版广告无返回数据");
                        }
                    }

                    if (!isPreload) AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    BLogger.e("UAD_LOG", "请求TT视频流模版广告无返回数据");
                    return;
                }
                List<UnionDrawVideoAd> ads = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // The factory call receives 3 here, as in the full-screen request paths.
                    UnionAdInfo adInfoModel = UnionAdInfo.fromTtNativeExpress(slot.getSlotId(), slot.getUnitId(), 3, list.get(i));
                    adInfoModel.setOrigin(slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());

                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    adInfoModel.setScreenType(slot.getScreenType());
                    adInfoModel.setPlayUrl(slot.getTemplate());
                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    adInfoModel.setBidPrice(slot.getCpm());
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                    // Each express draw ad is wrapped in DrawVideoAdImpl, added, reported as a
                    // fill and then has its timestamp cleared. No duplicate check is made.
                    UnionDrawVideoAd unionDrawVideoAd = new DrawVideoAdImpl(list.get(i), adInfoModel, slot);
                    ads.add(unionDrawVideoAd);
                    unionDrawVideoAd.setAdInfo(adInfoModel);
                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0);
                    BLogger.d("UAD_LOG", "请求TT视频流模版广告成功 %s", unionDrawVideoAd.toString());
                }
                if (feedListener != null) {
                    feedListener.onLoad(ads);
                }
            }
        });

    }

    /**
     * Reward video load for the reward chain. With params.isBuff set, the request is skipped when
     * the unit already has a cached ad. Otherwise one ad is requested with a media extra and ext
     * string attached. The result becomes a RewardVideoAdImpl delivered to adInfo (buffered) or
     * rewardListener (live).
     */
    public static void loadRewardVideoAd(final UnionAdSlot pAdSlot, final RewardAdParams params) {
        if (params == null) return;

        // The guard is as in the other params loaders: rewardListener gets 60006, and the report
        // is split by isBuff with 60006 or 60001.
        if (pAdSlot == null || !initialized) {

            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求TT激励视频广告错误");
            }
            if (params.isBuff)
                BuffAdEventReporter.reportSlotEvent(pAdSlot != null ? pAdSlot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");
            else AdEventReporter.reportAdError(pAdSlot != null ? pAdSlot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");

            BLogger.e("UAD_LOG", "请求TT激励视频广告错误%d", 60006);
            return;
        }

        final UnionAdSlot slot = pAdSlot;

        // Forces a single ad on the caller's slot before the AdSlot reads the count.
        slot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求TT激励视频广告 unitId=%s", slot.getUnitId());


        // A buffered request for a unit AdCacheHelper already holds is never sent to the SDK.
        // adInfo receives onLoadError(60007, "<unitId>广告位已经存在缓存"), and onConfigSdkFailed follows
        // if that returns false. Nothing is reported.
        if (params.isBuff && AdCacheHelper.hasCachedUnitBuff(slot.getUnitId())) {
            if (params.adInfo != null) {
                if (!params.adInfo.onLoadError(60007, slot.getUnitId() + "广告位已经存在缓存")) {
                    params.adInfo.onConfigSdkFailed("tt");
                }
            }
            return;
        }

        // Builds the ext value as "unitId=" plus the unit id, for example "unitId=u1".
        StringBuilder unitId = new StringBuilder();
        unitId.append("unitId=").append(slot.getUnitId());


        // Image size is fixed at 1080x1920, the user id is the adx device id, and the media extra
        // comes from ExtraParamsUtils using the stored appId. Orientation maps a slot orientation
        // of 0 to 2 and any other value to 1.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdLoadType(params.isBuff ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setAdCount(slot.getAdCount())
                .setImageAcceptedSize(1080, 1920)
                .setUserID(AdTool.getAdTool().getDeviceId())
                .setMediaExtra(ExtraParamsUtils.getExtraParams(appId, slot))
                .setExt(unitId.toString())
                //设置视频播放方向
                .setOrientation(slot.getOrientation() == 0 ? 2 : 1)
                .build();
        // Recorded before the SDK call, with the buffered flag.
        AdEventReporter.cacheSlot(slot, "tt", params.isBuff);

        TTAdManager manager = TTAdSdk.getAdManager();
        final TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, final String s) {
                BLogger.e("UAD_LOG", "%s 请求TT激励视频广告失败%d  :%s ", slot.getUnitId(), i, s);
                // Every SDK error is reported as a third-party drop first, then as a slot error
                // through the buffered or the live reporter.
                AdEventReporter.reportAdDropThird(slot, "tt", i, s);
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "tt", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);
                }

                // adInfo, when present, handles the error and may pass the request on.
                // rewardListener is told only when there is no adInfo.
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(i, s)) {
                        params.adInfo.onConfigSdkFailed("tt");
                    }
                } else {
                    if (params.rewardListener != null) {
                        params.rewardListener.onError(i, s);
                    }
                }
            }

            @Override
            public void onRewardVideoAdLoad(final TTRewardVideoAd ttRewardVideoAd) {
                // A null ad is routed before it is reported. adInfo takes over unless exhausted,
                // otherwise rewardListener gets -1, and then 60008 goes to the buffered or live
                // reporter.
                if (ttRewardVideoAd == null) {
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("tt");
                    } else {
                        if (params.rewardListener != null) {
                            params.rewardListener.onError(-1, "请求TT激励视频广告无返回数据");
                        }
                    }

                    if (params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "tt", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    }

                    BLogger.e("UAD_LOG", "请求TT激励视频广告无返回数据");
                    return;
                }

                // Info built from the reward ad. Origin comes from params.slotId, not from the
                // slot.
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtRewardVideo(slot.getSlotId(), slot.getUnitId(), ttRewardVideoAd);
                adInfoModel.setOrigin(params.slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());

                try {
                    // Parses the media extra set on the AdSlot above and stores its "transUuid"
                    // value as the label. optString gives an empty string when the key is absent,
                    // and a parse failure leaves the label unset and only prints the stack trace.
                    JSONObject jsonObject = new JSONObject(adSlot.getMediaExtra());

                    String uuid = jsonObject.optString("transUuid");
                    adInfoModel.setLabel(uuid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Same price rule as the feed paths: with wf_switch "2", a media-extra price
                    // of 1234 becomes requestCount 1234 and bid price "12.34". Otherwise the
                    // slot's cpm is used.
                    if ("2".equals(slot.getWf_switch())) {
                        Map<String, Object> mediaExtra = ttRewardVideoAd.getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }

                } catch (Exception e) {
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setWfSort(slot.getWf_sort());
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                adInfoModel.setSlotType(slot.getReq_count());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setApp(slot.isIs_force());
                adInfoModel.setDrawMode(slot.getAd_online_staus());
                // Duplicate material is matched with isSameRewardAd for this slot id. A match
                // drops the ad only for buffered requests.
                boolean existType = AdSelector.isSameRewardAd(slot.getSlotId(), ttRewardVideoAd);
                if (params.isBuff && existType) {
                    BLogger.d("UAD_LOG", "请求TT激励视频广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfoModel);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求TT激励视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("tt");
                        }
                    }
                    return;
                }
                // RewardVideoAdImpl keeps the SDK ad, and sendWinNotification and
                // sendLossNotification reach it through getTtRewardVideoAd.
                UnionRewardVideoAd rewardVideoAd = new RewardVideoAdImpl(ttRewardVideoAd, adInfoModel);
                // Fill first, then the timestamp is cleared, then a show is reported for live
                // requests only. The show report therefore carries a timestamp of 0.
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }

                BLogger.d("UAD_LOG", "请求TT激励视频广告成功");
                // adInfo receives the ad only for buffered requests. Live requests go to
                // rewardListener even when adInfo is set.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(rewardVideoAd);
                } else {
                    if (params.rewardListener != null) {
                        params.rewardListener.onLoad(rewardVideoAd);
                    }

                }
            }

            // Both cache callbacks are empty, so the ad is handed on in onRewardVideoAdLoad,
            // before the SDK reports its video as cached.
            @Override
            public void onRewardVideoCached() {

            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttAd) {
            }


        });
    }

    /**
     * Full-screen video load for the reward/full-screen chain. It follows the same params rules as
     * loadRewardVideoAd but has no cached-unit check.
     */
    public static void loadFullScreenVideoAd(final UnionAdSlot pAdSlot, final RewardAdParams params) {
        // Returns silently for null params. The guard below reports to rewardListener, while later
        // outcomes use fullScreenListener or adInfo.
        if (params == null) return;

        if (pAdSlot == null || !initialized) {

            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求TT全屏视频广告错误");
            }

            if (params.isBuff)
                BuffAdEventReporter.reportSlotEvent(pAdSlot != null ? pAdSlot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");
            else AdEventReporter.reportAdError(pAdSlot != null ? pAdSlot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");

            BLogger.e("UAD_LOG", " 请求TT全屏视频广告错误%d isBuff:%b", 60006, params.isBuff);

            return;
        }

        final UnionAdSlot slot = pAdSlot;

        // Mutates the caller's slot to request one ad.
        slot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求TT全屏视频广告 unitId = %s isBuff:%b", slot.getUnitId(), params.isBuff);

        // Both image and express sizes are fixed at 1080x1920, whatever the slot's own view size.
        // Orientation maps 0 to 2 and any other value to 1, as in the reward path.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdLoadType(params.isBuff ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setAdCount(slot.getAdCount())
                .setImageAcceptedSize(1080, 1920)
                .setExpressViewAcceptedSize(1080, 1920)
                .setOrientation(slot.getOrientation() == 0 ? 2 : 1)
                .build();
        AdEventReporter.cacheSlot(slot, "tt", params.isBuff);


        TTAdManager manager = TTAdSdk.getAdManager();
        final TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, final String s) {

                // A third-party drop is reported on every error, followed by a buffered or live
                // slot error with 60007.
                AdEventReporter.reportAdDropThird(slot, "tt", i, s);
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "tt", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);
                }

                BLogger.e("UAD_LOG", "%s 请求TT全屏视频广告失败%d  :%s  isBuff:%b", slot.getUnitId(), i, s, params.isBuff);
                // adInfo handles the error when present. Otherwise fullScreenListener receives the
                // SDK's code and message.
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(i, s)) {
                        params.adInfo.onConfigSdkFailed("tt");
                    }
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(i, s);
                    }
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(final TTFullScreenVideoAd ttAd) {
                BLogger.d("UAD_LOG", "请求TT全屏视频广告isBuff:%b", params.isBuff);
                // A null ad is reported first, through the buffered or live reporter with 60008,
                // and routed in the block below.
                if (ttAd == null && params.isBuff) {
                    BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "tt", 60008, "");
                } else if (ttAd == null) {
                    AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                }
                if (ttAd == null) {
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("tt");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "请求TT全屏视频广告无返回数据 isBuff:" + params.isBuff);
                        }
                    }
                    return;
                }

                // The factory call receives 3, as in the other full-screen request paths.
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtFullScreenVideo(slot.getSlotId(), slot.getUnitId(), 3, ttAd);
                adInfoModel.setOrigin(params.slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        Map<String, Object> mediaExtra = ttAd.getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }

                } catch (Exception e) {
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setWfSort(slot.getWf_sort());
                // ecpm fixed to "1", as in the other full-screen request paths.
                adInfoModel.setEcpm("1");
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfoModel.setSlotType(slot.getReq_count());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setApp(slot.isIs_force());
                adInfoModel.setDrawMode(slot.getAd_online_staus());
                // Checked against full-screen ads held for this slot id. Only buffered requests
                // are dropped on a match.
                boolean existType = AdSelector.isSameFullAd(slot.getSlotId(), ttAd);
                if (params.isBuff && existType) {
                    BLogger.d("UAD_LOG", "请求TT全屏视频广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfoModel);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求TT激励视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("tt");
                        }
                    }
                    return;
                }
                // The wrapper keeps the full-screen ad, and the notification methods try
                // getTtFullScreenAd first.
                UnionAdWrapper unionFullScreenVideoAd = new UnionAdWrapper(ttAd, adInfoModel);
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }
                BLogger.d("UAD_LOG", "请求TT全屏视频广告成功");
                // Buffered requests with adInfo get onAdLoaded. Every other case goes to
                // fullScreenListener if it exists.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(unionFullScreenVideoAd);
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(unionFullScreenVideoAd);
                    }
                }
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(final TTFullScreenVideoAd ttAd) {
            }

        });
    }

    /**
     * Splash load with a direct listener. It works on a clone of the slot, so later changes to
     * pslot do not affect the callbacks or reports. The ad is delivered only on render success,
     * wrapped in MultiSourceSplashAd, and timeout is passed to the SDK as an int.
     */
    public static void loadSplashAd(final UnionAdSlot pslot, final UnionSplashAd.UnionSplashAdListener splashAdListener, RewardBackupCallback backupCallback, final String slotId, final long timeout, boolean isPreload) {
        UnionAdSlot slot = null;
        try {
            // A null pslot throws inside this try and is caught, leaving slot null, so a null
            // input and a failed clone both end in the guard below.
            slot = pslot.clone();
        } catch (Exception ignore) {
        }
        // Nothing is reported when splashAdListener is null. With a listener, a not-ready SDK with
        // a live backup passes the request on without any error report. Any other case sends 60006
        // to the listener and reports 60006 or 60001.
        if (slot == null || !initialized) {
            if (splashAdListener != null) {
                if (!initialized && backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                    BLogger.e("UAD_LOG", "请求TT开屏广告未初始化,进行补余");
                } else {
                    splashAdListener.onError(60006, "请求TT开屏广告错误");
                    AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "tt", !initialized ? 60006 : 60001, "");
                    BLogger.e("UAD_LOG", "请求TT开屏广告错误%d", 60006);

                }
            }
            return;
        }
        final UnionAdSlot finalSlot = slot;
        AdEventReporter.reportRealAdSlot(finalSlot, "tt");

        // Width is always the full screen. Height is the slot's express height when it is above 0,
        // otherwise the screen height in dp. The image height in pixels follows the same choice:
        // on a density-3 screen, a slot height of 600 gives 600dp and 1800px.
        float expressWidth = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
        int width = UIUtils.getScreenWidthInPx(AdUnionTool.getAdTool().getContext());
        int window = UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext());
        float expressHeight = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(), window);

        expressHeight = finalSlot.getExpressViewHeight() > 0 ? finalSlot.getExpressViewHeight() : expressHeight;
        window = finalSlot.getExpressViewHeight() > 0 ? UIUtils.dp2px(AdUnionTool.getAdTool().getContext(), expressHeight) : window;
        AdSlot adSlot = new AdSlot.Builder()
                //此处传入申请到的adid/代码位id
                .setCodeId(finalSlot.getUnitId())
                .setAdLoadType(isPreload ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(width, window)
                .build();
        // Final copy so the anonymous listener can use the backup callback passed in.
        final RewardBackupCallback finalBackupCallback = backupCallback;

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        BLogger.d("UAD_LOG", "请求tt开屏广告 unitId=%s timeout=%d", adSlot.getCodeId(), timeout);
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                //渲染成功方法
                if (csjSplashAd == null) {
                    if (finalBackupCallback != null && !finalBackupCallback.isBackupExhausted()) {
                        finalBackupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (splashAdListener != null) {
                            splashAdListener.onError(-1, "请求TT开屏广告无返回数据");
                        }
                    }
                    if (isPreload) {
                        BuffAdEventReporter.reportSlotEvent(finalSlot.getSlotId(), "tt", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(finalSlot.getSlotId(), "tt", 60008, "");
                    }
                    BLogger.e("UAD_LOG", "请求TT开屏广告无返回数据");
                    return;
                }
                // Info built from the rendered splash ad. unitId is also set explicitly a few
                // steps later.
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtSplash(finalSlot.getSlotId(), finalSlot.getUnitId(), csjSplashAd);
                adInfoModel.setOrigin(slotId);
                adInfoModel.setAppInfo(finalSlot.getAppInfo());
                adInfoModel.setWebInfo(finalSlot.getWebInfo());
                // Same price rule as the other paths, but a missing or non-Integer price here is
                // swallowed with no log.
                try {
                    if ("2".equals(finalSlot.getWf_switch())) {
                        Map<String, Object> mediaExtra = csjSplashAd.getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(finalSlot.getCpm());
                    }

                } catch (Exception e) {
                }
                adInfoModel.setWfSort(finalSlot.getWf_sort());
                adInfoModel.setPlayUrl(finalSlot.getWf_switch());
                adInfoModel.setUnitId(finalSlot.getUnitId());
                adInfoModel.setValidTime(finalSlot.getValid_time());
                adInfoModel.setTimestamp(System.currentTimeMillis() - finalSlot.getStartFetchTime());

                // No duplicate check and no show report on this path. The wrapper goes straight to
                // the listener after the fill report.
                final UnionSplashAd splashAd = new MultiSourceSplashAd(csjSplashAd, adInfoModel);
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                if (splashAdListener != null) {
                    splashAdListener.onLoad(splashAd);
                }
                // playUrl holds wf_switch, so "2" selects the bidding log line. Both lines print
                // the bid price and unit id.
                if ("2".equals(adInfoModel.getPlayUrl())) {
                    BLogger.d("UAD_LOG", "请求TT bidding开屏广告成功 cpm=%s unitId=%s", splashAd.getAdInfo().getBidPrice(), splashAd.getAdInfo().getUnitId());
                } else {
                    BLogger.d("UAD_LOG", "请求TT开屏广告成功 cpm=%s unitId=%s", splashAd.getAdInfo().getBidPrice(), splashAd.getAdInfo().getUnitId());
                }

            }

            // Render failure: reported by isPreload with 60007 and "code:msg", then the backup
            // takes over or the listener gets the SDK's code and message.
            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                //渲染失败方法
                if (isPreload) {
                    BuffAdEventReporter.reportAdSlotEvent(finalSlot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                } else {
                    AdEventReporter.reportSlotError(finalSlot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                }

                BLogger.e("UAD_LOG", "请求TT开屏广告失败%d  :%s ", csjAdError.getCode(), csjAdError.getMsg());
                if (finalBackupCallback != null && !finalBackupCallback.isBackupExhausted()) {
                    finalBackupCallback.onConfigSdkFailed("tt");
                } else {
                    if (splashAdListener != null) {
                        splashAdListener.onError(csjAdError.getCode(), csjAdError.getMsg());
                    }
                }
            }

            // Empty on purpose in this flow: the ad is handed on only after it renders, in
            // onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                //加载成功方法
            }

            // Load failure is handled the same way as render failure, so the caller cannot tell
            // which stage failed.
            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                //加载失败方法
                if (isPreload) {
                    BuffAdEventReporter.reportAdSlotEvent(finalSlot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                } else {
                    AdEventReporter.reportSlotError(finalSlot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                }
                BLogger.e("UAD_LOG", "请求TT开屏广告失败%d  : %s", csjAdError.getCode(), csjAdError.getMsg());
                if (finalBackupCallback != null && !finalBackupCallback.isBackupExhausted()) {
                    finalBackupCallback.onConfigSdkFailed("tt");
                } else {
                    if (splashAdListener != null) {
                        splashAdListener.onError(csjAdError.getCode(), csjAdError.getMsg());
                    }
                }
            }

        }, (int) timeout);
    }

    /**
     * Splash load for the params chain. It uses the adx manager's splash timeout, not a caller
     * value, and delivers a UnionAdWrapper carrying the splash ad to adInfo (buffered) or
     * fullScreenListener. Unlike loadSplashAd, it uses the slot directly without cloning it.
     */
    public static void loadExpressSplashAd(final UnionAdSlot slot, final RewardAdParams params) {
        if (params == null) return;

        // Does nothing at all when fullScreenListener is null. A not-ready SDK with a live adInfo
        // passes the request on without reporting; any other case reports 60006 or 60001 and tells
        // the listener.
        if (slot == null || !initialized) {
            if (params.fullScreenListener != null) {
                if (!initialized && params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("tt");
                    BLogger.e("UAD_SPLASH_LOG", "请求TT开屏广告未初始化,进行补余");
                } else {
                    params.fullScreenListener.onError(60006, "请求TT开屏广告错误");
                    AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "tt", !initialized ? 60006 : 60001, "");
                    BLogger.e("UAD_SPLASH_LOG", "请求TT开屏广告错误%d", 60006);
                }
            }
            return;
        }
        // Read on each call, so a timeout change in the adx manager applies to the next splash
        // request.
        long timeout = AdTool.getAdTool().getAdxManager().getSplashTimeout();
        // Prefix for every log line of this request. Example: slot id 12 and unit "u1" give "12
        // unitId:u1".
        final String logTag = slot.getSlotId() + " unitId:" + slot.getUnitId();


        AdEventReporter.reportRealAdSlot(slot, "tt");

        float expressWidth = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
        int width = UIUtils.getScreenWidthInPx(AdUnionTool.getAdTool().getContext());
        int window = UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext());
        float expressHeight = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(), window);
        // Same size rule as loadSplashAd: a positive slot height overrides the screen height, in
        // dp for express and converted to px for the image size.
        expressHeight = slot.getExpressViewHeight() > 0 ? slot.getExpressViewHeight() : expressHeight;
        window = slot.getExpressViewHeight() > 0 ? UIUtils.dp2px(AdUnionTool.getAdTool().getContext(), expressHeight) : window;
        AdSlot adSlot = new AdSlot.Builder()
                //此处传入申请到的adid/代码位id
                .setCodeId(slot.getUnitId())
                .setAdLoadType(params.isBuff ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(expressWidth, expressHeight)
                .setImageAcceptedSize(width, window)
                .build();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        BLogger.d("UAD_SPLASH_LOG", "%s请求tt开屏广告 unitId=%s", logTag, adSlot.getCodeId());

        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashRenderSuccess(final CSJSplashAd csjSplashAd) {
                //渲染成功方法
                if (csjSplashAd == null) {
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("tt");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "请求TT开屏广告无返回数据");
                        }
                    }
                    if (params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "tt", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    }
                    BLogger.e("UAD_SPLASH_LOG", "%s请求TT开屏广告无返回数据", logTag);
                    return;
                }
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtSplash(slot.getSlotId(), slot.getUnitId(), csjSplashAd);
                adInfoModel.setOrigin(params.slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        Map<String, Object> mediaExtra = csjSplashAd.getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }

                } catch (Exception e) {
                    BLogger.e("UAD_SPLASH_LOG", "%s tt cpm error:%s", logTag, e.getMessage());
                }
                adInfoModel.setWfSort(slot.getWf_sort());
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setUnitId(slot.getUnitId());
                // ecpm is fixed to "1", and unitId is set from the slot, as in loadSplashAd.
                adInfoModel.setEcpm("1");
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfoModel.setApp(slot.isIs_force());
                adInfoModel.setDrawMode(slot.getAd_online_staus());
                // Duplicate check against full-screen material for this slot id. Only buffered
                // requests are dropped, and adInfo is told through onLoadError and
                // onConfigSdkFailed.
                boolean existType = AdSelector.isSameFullAd(slot.getSlotId(), csjSplashAd);
                if (params.isBuff && existType) {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求TT全屏开屏广告成功、存在相同的物料，不做缓存", logTag);
                    AdEventReporter.reportAdFillSame(adInfoModel);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求TT开屏广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("tt");
                        }
                    }
                    return;
                }
                // This constructor takes the info and the source name, and the splash ad is
                // attached afterwards. The notification methods find it through getTtSplashAd.
                UnionAdWrapper splashAd = new UnionAdWrapper(adInfoModel, "tt");
                splashAd.setTtSplashAd(csjSplashAd);
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                // Live requests report a show right after the fill, with the timestamp already
                // reset to 0.
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }
                if ("2".equals(adInfoModel.getPlayUrl())) {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求TT bidding开屏广告成功 cpm=%s unitId=%s", logTag, splashAd.getAdInfo().getBidPrice(), splashAd.getAdInfo().getUnitId());
                } else {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求TT开屏广告成功 cpm=%s unitId=%s", logTag, splashAd.getAdInfo().getBidPrice(), splashAd.getAdInfo().getUnitId());
                }
                // Buffered requests with adInfo receive onAdLoaded. All others go to
                // fullScreenListener when it is set.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(splashAd);
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(splashAd);
                    }

                }

            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                //渲染失败方法
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                } else {
                    AdEventReporter.reportSlotError(slot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                }

                BLogger.e("UAD_SPLASH_LOG", "%s onSplashRenderFail请求TT开屏广告失败%d  :%s ", logTag, csjAdError.getCode(), csjAdError.getMsg());
                if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("tt");
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(csjAdError.getCode(), csjAdError.getMsg());
                    }
                }

            }

            // Only logs the media extra. The result is still delivered from onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                //加载成功方法
                BLogger.d("UAD_SPLASH_LOG", "%s请求TT开屏广告onSplashLoadSuccess %s", logTag, csjSplashAd.getMediaExtraInfo());

            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                //加载失败方法
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                } else {
                    AdEventReporter.reportSlotError(slot, "tt", 60007, csjAdError.getCode() + ":" + csjAdError.getMsg());
                }
                BLogger.e("UAD_SPLASH_LOG", "%s请求TT开屏广告失败%d  :%s", logTag, csjAdError.getCode(), csjAdError.getMsg());
                if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("tt");
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(csjAdError.getCode(), csjAdError.getMsg());
                    }
                }
            }

        }, (int) timeout);
    }

    /**
     * @param context 上下文
     * @return 返回app名字
     */
    private static String getAppName(Context context) {
        // Returns an empty string on any failure, including a label that is not a String, since
        // the cast of the CharSequence label would throw and be caught.
        String app_name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            app_name = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception ignore) {
        }
        return app_name;
    }


    /**
     * The config built by the last init call that got that far. It is kept static, and only init
     * reads or writes it.
     */
    private static TTAdConfig adConfig;

    /**
     * Ignored for an empty package name or a null info. A second call for the same package
     * replaces the earlier info, so only the latest ad is reported on install.
     */
    public static void addInstallListener(String packageName, UnionAdInfo adInfoModel) {
        if (TextUtils.isEmpty(packageName) || adInfoModel == null) return;
        if (pendingInstallAds == null) pendingInstallAds = new WeakHashMap<>();

        BLogger.d("UAD_LOG", "添加进TT安装监听队列%s ", packageName);
        pendingInstallAds.put(packageName, adInfoModel);
    }

    /**
     * Returns true only when an entry for this package existed. The entry is removed before the
     * install report, so each entry is reported at most once. A null or empty map and an unknown
     * package both return false.
     */
    public static boolean onInstallFinished(String packageName, int status) {
        BLogger.d("UAD_LOG", "tt installFinish packageName=" + packageName);
        if (pendingInstallAds == null || pendingInstallAds.isEmpty()) {
            BLogger.d("UAD_LOG", "tt installedApks == null");
            return false;
        } else {
            BLogger.d("UAD_LOG", "tt installedApks.size=" + pendingInstallAds.size());
        }
        // remove both reads and clears the entry, so a repeated install event for the same package
        // finds nothing and returns false.
        UnionAdInfo adInfoModel = pendingInstallAds.remove(packageName);
        if (adInfoModel != null) {
            BLogger.d("UAD_LOG", "安装TT广告事件上报%s ", packageName);
            AdEventReporter.reportInstalled(adInfoModel, status);
            return true;
        }
        return false;
    }

    /**
     * Registers one listener with the SDK's ad manager, unless DownloadUtils disallows the "tt"
     * source. Only event type 101 is handled. Its data is flattened to strings, stored in memory
     * and in SharedPreferences under "tt_download_<package>", reported, and forwarded to the union
     * install listener.
     */
    public static void registerInstallListener(final Context context){
        try {
            // 检查是否允许记录下载信息
            if (!DownloadUtils.isSourceAllowed("tt")) {
                return;
            }
            
            // Registration errors are caught by the outer try and only logged. Errors inside a
            // later event are caught by the inner try instead.
            TTAdSdk.getAdManager().register(new TTAdInteractionListener() {
                @Override
                public void onAdEvent(int i, Map map) {
                    BLogger.d("UAD_INSTALL_LOG", "installApk头条视频广告下载type:" + i + " map:" + map.toString());
                    // Every other event type is only logged.
                    if (i == 101) {
                        // If the event has no package name, the concatenation below yields the key
                        // "tt_download_null", and that text is also used for the memory entry and
                        // the report.
                        try {
                            // 获取包名
                            String packageName = (String) map.get("package_name");
                            // SharedPreferences的key
                            String key = "tt_download_" + packageName;

                            // 将整个Map转换为一个HashMap<String, String>
                            HashMap<String, String> downloadInfo = new HashMap<>();
                            // Copies each entry as strings and skips null keys or values. Example:
                            // {event_id=7, x=null} becomes {"event_id":"7"}.
                            for (Object keyObj : map.keySet()) {
                                Object value = map.get(keyObj);
                                if (keyObj != null && value != null) {
                                    downloadInfo.put(keyObj.toString(), value.toString());
                                }
                            }
                            // 添加下载来源和时间戳
                            downloadInfo.put("download_source", "tt");
                            // Source and timestamp are added after the copy, so they overwrite any
                            // SDK keys of the same names.
                            downloadInfo.put("download_timestamp", String.valueOf(System.currentTimeMillis()));
                            // 存储到内存中
                            DownloadUtils.addUninstallInfo(packageName, downloadInfo);
                            // 将整个HashMap存储到SharedPreferences
                            SharedPreferencesHelper.getInstance(context).putHashMap(key, downloadInfo);
                            BLogger.d("UAD_INSTALL_LOG", "installApk头条下载信息已保存：" + packageName);
                            // 上报下载信息事件
                            AdEventReporter.reportDownloadUninstall(downloadInfo, "tt", packageName);
                            // 转发给安装回调
                            AdUnionTool adTool = AdUnionTool.getAdTool();
                            // Forwarded with the raw event type 101 and the source "tt", after the
                            // data has been stored and reported.
                            if (adTool != null) {
                                InstallCallbackListener listener = adTool.getInstallListener();
                                if (listener != null) {
                                    listener.onAdEvent(i, "tt", downloadInfo);
                                }
                            }
                        } catch (Exception e) {
                            BLogger.e("UAD_INSTALL_LOG", "installApk处理头条下载事件异常：" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        }catch (Exception e){
            BLogger.d("UAD_INSTALL_LOG", "installApk头条激励视频广告下载error:" + e.getMessage());
        }
    }

    /**
     * Replays a stored download event to the SDK through handleEvent. isInstall true reads the
     * in-memory copy from DownloadUtils; false reads the SharedPreferences copy under
     * "tt_download_<package>". It returns early when the package name is empty or no data is
     * found, and any exception is logged.
     */
    public static void installApp(Context context, String packageName,boolean isInstall) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                BLogger.e("UAD_INSTALL_LOG", "安装头条应用失败：包名为空");
                return;
            }
            // SharedPreferences的key
            String key = "tt_download_" + packageName;
            // 从内存或SharedPreferences中读取下载信息
            HashMap<String, String> downloadInfo = isInstall ? DownloadUtils.getUninstallInfo(packageName): SharedPreferencesHelper.getInstance(context).getHashMap(key);

            // Missing and empty data are treated alike: nothing is sent and nothing is reported.
            if (downloadInfo == null || downloadInfo.isEmpty()) {
                BLogger.e("UAD_INSTALL_LOG", "安装头条应用失败：未找到包名 " + packageName + " 的下载信息");
                return;
            }
            BLogger.d("UAD_INSTALL_LOG", "安装头条应用：" + packageName + " 下载信息：" + downloadInfo.toString());
            // 构建事件参数
            Bundle params = new Bundle();
            // 安全地解析event_id，避免崩溃
            String eventIdStr = downloadInfo.get("event_id");
            // event_id defaults to 0 when absent, and a value that is not a number also yields 0
            // with a warning. Example: "abc" gives 0 and the flow continues.
            int eventIdInt = 0;
            try {
                eventIdInt = eventIdStr != null ? Integer.parseInt(eventIdStr) : 0;
            } catch (Exception e) {
                // 记录异常但不中断流程
                BLogger.w("UAD_INSTALL_LOG", "事件ID格式错误，使用默认值0：" + eventIdStr);
            }
            String eventToken = downloadInfo.get("event_token");
            
            // The Bundle carries the parsed id, the fixed type 101, the package name and the
            // stored token, which may be null. The same values then go to reportDownloadInstall.
            params.putInt("event_id", eventIdInt);
            params.putInt("event_type", 101);
            params.putString("package_name", packageName);
            params.putString("event_token", eventToken);
            TTAdSdk.getAdManager().handleEvent(params);
            AdEventReporter.reportDownloadInstall("tt", packageName, eventIdInt, 101, eventToken);

            BLogger.d("UAD_INSTALL_LOG", "头条应用安装请求已发送：" + packageName);

        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "安装头条应用异常：" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Template banner load. It has no null or ready check, so the slot must be non-null here. Each
     * returned ad becomes a UnionBannerAdImpl with source "tt", and live requests report a show
     * for each ad.
     */
    public static void loadBannerAd(final UnionAdSlot pAdSlot, final UnionBannerAd.UnionBannerAdListener listener, final RewardBackupCallback backupCallback, final String slotId, final boolean isPreload) {

        // A width of 0 falls back to the screen width in dp. The height goes to the SDK as the
        // slot gives it.
        float expressWidth = pAdSlot.getExpressViewWidth() == 0 ? UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext()) : pAdSlot.getExpressViewWidth();

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(pAdSlot.getUnitId())
                .setSupportDeepLink(true)
                .setAdCount(pAdSlot.getAdCount())
                .setAdLoadType(isPreload ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(expressWidth, pAdSlot.getExpressViewHeight())
                .build();
        AdEventReporter.reportRealAdSlot(pAdSlot, "tt");

        TTAdManager manager = TTAdSdk.getAdManager();
        TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int i, String s) {
                // The slot error is reported for live requests only, before the backup or listener
                // is chosen.
                if (!isPreload) {
                    AdEventReporter.reportSlotError(pAdSlot, "tt", 60007, i + ":" + s);
                }
                if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                } else {
                    if (listener != null) {
                        listener.onError(i, s);
                    }
                }

                BLogger.e("UAD_BANNER_LOG", "请求TT banner模版广告失败%d  :%s", i, s);

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // An empty list is routed like an error. 60008 is reported whether or not the
                // request was a preload.
                if (list == null || list.size() == 0) {
                    if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                        backupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (listener != null) {
                            listener.onError(-1, "请求banner模版广告无返回数据");
                        }
                    }

                    AdEventReporter.reportAdError(pAdSlot.getSlotId(), "tt", 60008, "");
                    BLogger.e("UAD_BANNER_LOG", "请求TT banner模版广告无返回数据");
                    return;
                }
                List<UnionBannerAd> unionFeedAds = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {

                    UnionAdInfo adInfoModel = UnionAdInfo.fromTtNativeExpress(pAdSlot.getSlotId(), pAdSlot.getUnitId(), 0, list.get(i));
                    adInfoModel.setOrigin(slotId);
                    adInfoModel.setAppInfo(pAdSlot.getAppInfo());
                    adInfoModel.setWebInfo(pAdSlot.getWebInfo());
                    adInfoModel.setPlayUrl(pAdSlot.getTemplate());
                    adInfoModel.setPrice(pAdSlot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(pAdSlot.getExpressViewHeight());
                    // Source is set to "tt" so sendLossNotification on another source can read it
                    // from this info.
                    adInfoModel.setSource("tt");
                    try {
                        // With wf_switch "2", a media-extra price of 250 gives requestCount 250
                        // and bid price "2.50". Otherwise the slot cpm is used.
                        if ("2".equals(pAdSlot.getWf_switch())) {
                            Map<String, Object> mediaExtra = list.get(i).getMediaExtraInfo();
                            int priceInt = (Integer) mediaExtra.get("price");
                            adInfoModel.setRequestCount(priceInt);
                            String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                            adInfoModel.setBidPrice(priceStr);
                        } else {
                            adInfoModel.setBidPrice(pAdSlot.getCpm());
                        }
                    } catch (Exception e) {
                        BLogger.e("UAD_BANNER_LOG", "tt setCpm error:%s", e.getMessage());
                    }
                    adInfoModel.setPlayUrl(pAdSlot.getWf_switch());
                    adInfoModel.setWfSort(pAdSlot.getWf_sort());
                    adInfoModel.setValidTime(pAdSlot.getValid_time());
                    adInfoModel.setTimestamp(System.currentTimeMillis() - pAdSlot.getStartFetchTime());

                    // slotType from req_count, sortOrder from rty_cn and app from is_force. The
                    // banner path does not set drawMode.
                    adInfoModel.setSlotType(pAdSlot.getReq_count());
                    adInfoModel.setSortOrder(pAdSlot.getRty_cn());
                    adInfoModel.setApp(pAdSlot.isIs_force());

                    UnionBannerAdImpl feedAd = new UnionBannerAdImpl(list.get(i), adInfoModel, pAdSlot);
                    // Added only when a listener exists, but every ad is still reported as a fill,
                    // and also as a show for live requests.
                    if (listener != null) {
                        unionFeedAds.add(feedAd);
                    }
                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0);
                    // Live banner requests report a show at load time with the timestamp already
                    // cleared.
                    if (!isPreload)
                        AdEventReporter.reportAdShow(adInfoModel);

                    BLogger.d("UAD_BANNER_LOG", "请求TT banner模版广告成功 cpm=%s wf_switch=%s", feedAd.getCpm(), adInfoModel.getPlayUrl());

                }
                if (listener != null) {
                    listener.onLoad(unionFeedAds);
                }
            }
        });


    }

    /**
     * Interaction ad load built on the SDK's full-screen video loader. One ad is requested, and
     * the result is wrapped in InteractionAdImpl and delivered as a one-element list.
     */
    public static void loadInteractionAd(final UnionAdSlot slot, final UnionInteractionAd.UnionInteractionAdListener listener, final RewardBackupCallback backupCallback, final String slotId, final boolean isPreload) {
        // The listener gets 60006, and the report is split by isPreload with 60006 or 60001. The
        // backup callback is not consulted in this guard.
        if (slot == null || !initialized) {
            if (listener != null)
                listener.onError(60006, "请求TT插屏视频广告错误");
            if (isPreload) {
                BuffAdEventReporter.reportSlotEvent(slot != null ? slot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(slot != null ? slot.getSlotId() : 0, "tt", !initialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "请求TT插屏视频广告错误%d isBuff:%b", 60006, isPreload);
            return;
        }
        // Mutates the caller's slot to one ad.
        slot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求TT插屏视频广告 unitId =%s  isBuff:%b", slot.getUnitId(), isPreload);


        // Express size fixed at 1080x1920, with orientation mapped 0 to 2 and any other value to
        // 1.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot.getUnitId())
                .setSupportDeepLink(true)
                .setAdLoadType(isPreload ? TTAdLoadType.PRELOAD : TTAdLoadType.LOAD)
                .setAdCount(slot.getAdCount())
                .setExpressViewAcceptedSize(1080, 1920)
                //设置视频播放方向
                .setOrientation(slot.getOrientation() == 0 ? 2 : 1)
                .build();

        AdEventReporter.reportRealAdSlot(slot, "tt");


        TTAdManager manager = TTAdSdk.getAdManager();
        final TTAdNative mTTAdNative = manager.createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, final String s) {
                // The backup takes over when available; otherwise the listener gets the SDK's
                // code. The 60007 report is then split by isPreload.
                if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("tt");
                } else {
                    final UnionInteractionAd.UnionInteractionAdListener finalListener = listener;
                    if (finalListener != null) {
                        //返回广告锁对应的错误码和错误信息
                        finalListener.onError(i, s);
                    }
                }
                if (isPreload) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "tt", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(slot, "tt", 60007, i + ":" + s);
                }
                BLogger.e("UAD_LOG", "请求TT新插屏视频广告失败%d  :%s  isBuff:%b", i, s, isPreload);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                if (ttFullScreenVideoAd == null) {
                    if (backupCallback != null && !backupCallback.isBackupExhausted()) {
                        backupCallback.onConfigSdkFailed("tt");
                    } else {
                        if (listener != null) {
                            //返回广告锁对应的错误码和错误信息
                            listener.onError(-1, "请求TT模版新插屏广告无返回数据");
                        }
                    }
                    // The 60008 report for a null ad is not split by isPreload.
                    AdEventReporter.reportAdError(slot.getSlotId(), "tt", 60008, "");
                    BLogger.e("UAD_LOG", "请求TT信模版新插屏广告无返回数据");
                    return;
                }
                List<UnionInteractionAd> list = new ArrayList<>();
                // The factory call receives 0 here, unlike the 3 used by loadFullScreenVideoAd.
                UnionAdInfo adInfoModel = UnionAdInfo.fromTtFullScreenVideo(slot.getSlotId(), slot.getUnitId(), 0, ttFullScreenVideoAd);
                adInfoModel.setOrigin(slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());
                adInfoModel.setPlayUrl(slot.getTemplate());
                adInfoModel.setPrice(slot.getExpressViewWidth());
                adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                try {
                    // Same price rule as the other paths: with wf_switch "2", the media-extra
                    // price in hundredths becomes the bid price string.
                    if ("2".equals(slot.getWf_switch())) {
                        Map<String, Object> mediaExtra = ttFullScreenVideoAd.getMediaExtraInfo();
                        int priceInt = (Integer) mediaExtra.get("price");
                        adInfoModel.setRequestCount(priceInt);
                        String priceStr = String.format("%.2f", priceInt / 100f).replace(",", ".");
                        adInfoModel.setBidPrice(priceStr);
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }

                } catch (Exception e) {
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setWfSort(slot.getWf_sort());
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                // isPreload is passed to the wrapper. There is no duplicate check, and a show is
                // reported only for live requests.
                InteractionAdImpl feedAd = new InteractionAdImpl(ttFullScreenVideoAd, adInfoModel, isPreload, slot);
                if (listener != null) {
                    list.add(feedAd);
                }
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                if (!isPreload)
                    AdEventReporter.reportAdShow(adInfoModel);

                BLogger.d("UAD_LOG", "请求TT新插屏模版广告成功%s ", feedAd.toString());
                // The one-element list is delivered only when a listener exists.
                if (listener != null) {
                    listener.onLoad(list);
                }
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {

            }

        });

    }

    /**
     * Tells the SDK ad that won an auction the price to report. Branches are checked in order and
     * the first type match wins. Each branch calls win with a comparison price multiplied by 100,
     * sets the ad's price from requestCount (the integer media-extra price), and reports the
     * comparison. Any exception becomes a reportThirdBiddingError.
     */
    public static void sendWinNotification(long slotId, Object winAd, Object lowestAd) {
        try {
            // The reward branch does not require lowestAd to be a reward ad. When it is not, the
            // average cpm is used below.
            if (winAd instanceof UnionRewardVideoAd) {
                if (winAd == null || ((UnionRewardVideoAd) winAd).getAdInfo() == null)
                    return;
                double winPrice;
                BLogger.d("UAD_BIDDING_LOG", "TT sendWinNotification ecpm=%d", ((UnionRewardVideoAd) winAd).getAdInfo().getRequestCount());
                if (lowestAd != null && lowestAd instanceof UnionRewardVideoAd) {
                    // Example: a lowest ad with bid price "1" takes the adx manager's lowest cpm
                    // for its slot, so 5 gives 500.0. A bid price of "12.34" gives 1234.0.
                    int lowest = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) lowestAd).getAdInfo().getSlotIdLong());
                    winPrice = Double.parseDouble("1".equals(((UnionRewardVideoAd) lowestAd).getAdInfo().getBidPrice()) ? lowest + "" : ((UnionRewardVideoAd) lowestAd).getAdInfo().getBidPrice()) * 100;

                    // When the report util names a source, its reportCpm replaces the price.
                    // Example: 8.5 gives 850.0, and the lowest ad's info records "8.5" in
                    // imageUrls and the source in ecpmLevel.
                    BiddingReportData winReportData = BiddingReportUtil.getWinReportData("tt", (UnionRewardVideoAd) winAd, (UnionRewardVideoAd) lowestAd);
                    if (!TextUtils.isEmpty(winReportData.getSource())) {
                        winPrice = winReportData.getReportCpm() * 100;
                        ((UnionRewardVideoAd) lowestAd).getAdInfo().setImageUrls(winPrice / 100 + "");
                        ((UnionRewardVideoAd) lowestAd).getAdInfo().setEcpmLevel(winReportData.getSource());
                    }

                } else {

                    // With no reward ad to compare, the slot's average cpm is used. Example: 3.2
                    // gives 320.0.
                    double avg = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    winPrice = avg * 100;
                }

                BLogger.d("UAD_BIDDING_LOG", "TT 竞价成功，第二高 reportPrice=%.2f", winPrice);
                BLogger.d("UAD_BIDDING_LOG", "TT sendWinNotification setPrice=%d", ((UnionRewardVideoAd) winAd).getAdInfo().getRequestCount());
                // 发送竞胜信息给头条
                ((RewardVideoAdImpl) winAd).getTtRewardVideoAd().win(winPrice);
                ((RewardVideoAdImpl) winAd).getTtRewardVideoAd().setPrice((double) ((UnionRewardVideoAd) winAd).getAdInfo().getRequestCount());
                // win and setPrice are sent on the inner reward ad just above, then the comparison
                // is reported with the lowest ad attached.
                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionRewardVideoAd) winAd).getAdInfo(), lowestAd, "third_bidding_win");

            } else if (winAd instanceof UnionSplashAd && lowestAd instanceof UnionSplashAd) {
                if (winAd == null || ((UnionSplashAd) winAd).getAdInfo() == null)
                    return;
                BLogger.d("UAD_BIDDING_LOG", "开屏TT sendWinNotification ecpm=%d", ((UnionSplashAd) winAd).getAdInfo().getRequestCount());
                // Price is the lowest splash ad's bid price times 100, so "4.50" gives 450.0. A
                // non-numeric bid price throws and is caught as a bidding error.
                double winPrice = Double.parseDouble(((UnionSplashAd) lowestAd).getAdInfo().getBidPrice()) * 100;

                // 发送竞胜信息给头条
                ((UnionSplashAd) winAd).getTTSplashAd().win(winPrice);
                ((UnionSplashAd) winAd).getTTSplashAd().setPrice((double) ((UnionSplashAd) winAd).getAdInfo().getRequestCount());
                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionSplashAd) winAd).getAdInfo(), lowestAd, "third_bidding_win");
            } else if (winAd instanceof UnionInteractionAd && lowestAd instanceof UnionInteractionAd) {
                if (winAd == null || ((UnionInteractionAd) winAd).getAdInfo() == null)
                    return;
                BLogger.d("UAD_BIDDING_LOG", "插屏TT sendWinNotification ecpm=%d", ((UnionInteractionAd) winAd).getAdInfo().getRequestCount());
                // Same rule for interaction ads, using the lowest ad's bid price times 100, with
                // no fallback to averages.
                double winPrice = Double.parseDouble(((UnionInteractionAd) lowestAd).getAdInfo().getBidPrice()) * 100;

                // 发送竞胜信息给头条
                ((UnionInteractionAd) winAd).getTTFullScreenVideoAd().win(winPrice);
                ((UnionInteractionAd) winAd).getTTFullScreenVideoAd().setPrice((double) ((UnionInteractionAd) winAd).getAdInfo().getRequestCount());
                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionInteractionAd) winAd).getAdInfo(), lowestAd, "third_bidding_win");
            } else if (winAd instanceof UnionBannerAd && lowestAd instanceof UnionBannerAd) {
                if (winAd == null || ((UnionBannerAd) winAd).getAdInfo() == null)
                    return;
                BLogger.d("UAD_BANNER_LOG", "TT banner sendWinNotification ecpm=%d", ((UnionBannerAd) winAd).getAdInfo().getRequestCount());
                // Banner win price uses the lowest banner's bid price times 100. win and setPrice
                // go to the inner template ad of UnionBannerAdImpl.
                double winPrice = Double.parseDouble(((UnionBannerAd) lowestAd).getAdInfo().getBidPrice()) * 100;

                // 发送竞胜信息给头条
                ((UnionBannerAdImpl) winAd).getTtAd().win(winPrice);
                ((UnionBannerAdImpl) winAd).getTtAd().setPrice((double) ((UnionBannerAd) winAd).getAdInfo().getRequestCount());
                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionBannerAd) winAd).getAdInfo(), lowestAd, "third_bidding_win");
            } else if (winAd instanceof UnionFeedAd && lowestAd instanceof UnionFeedAd) {
                if (winAd == null || ((UnionFeedAd) winAd).getAdInfo() == null)
                    return;
                // The price is parsed before the null checks below, so a bad bid price fails
                // before either SDK ad is told.
                double winPrice = Double.parseDouble(((UnionFeedAd) lowestAd).getAdInfo().getBidPrice()) * 100;

                BLogger.d("UAD_FEED_LOG", "tt feed sendWinNotification ecpm=%d", ((UnionFeedAd) winAd).getAdInfo().getRequestCount());

                // A template feed ad is preferred. A self-rendered TTFeedAd is used only when no
                // template ad is attached.
                if (((UnionFeedAd) winAd).getTtNativeExpressAd() != null) {
                    ((UnionFeedAd) winAd).getTtNativeExpressAd().win(winPrice);
                    ((UnionFeedAd) winAd).getTtNativeExpressAd().setPrice((double) ((UnionFeedAd) winAd).getAdInfo().getRequestCount());
                } else if (((UnionFeedAd) winAd).getTTFeedAd() != null) {
                    ((UnionFeedAd) winAd).getTTFeedAd().win(winPrice);
                    ((UnionFeedAd) winAd).getTTFeedAd().setPrice((double) ((UnionFeedAd) winAd).getAdInfo().getRequestCount());
                }

                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionFeedAd) winAd).getAdInfo(), lowestAd, "third_bidding_win");
            } else if (winAd instanceof UnionFullScreenVideoAd && lowestAd instanceof UnionFullScreenVideoAd) {
                if (winAd == null || ((UnionFullScreenVideoAd) winAd).getAdInfo() == null)
                    return;
                // Starts from the highest cpm cached across slots times 100, and a lowest ad with
                // info replaces it. Example: max 3.0 gives 300; lowest "2.5" gives 250; lowest "0"
                // gives 0, which falls to the average, so 4.0 gives 400.
                double winPrice = AdCacheHelper.getMaxCpmAcrossSlots() * 100;
                if (lowestAd != null && ((UnionFullScreenVideoAd) lowestAd).getAdInfo() != null) {
                    winPrice = Double.parseDouble(((UnionFullScreenVideoAd) lowestAd).getAdInfo().getBidPrice()) * 100;
                }
                if (winPrice <= 0) {
                    winPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }

                BLogger.d("UAD_FULL_LOG", "tt full sendWinNotification ecpm=%d", ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());

                // The first non-null inner ad, in the order full-screen, express, splash, feed,
                // receives win and setPrice. The comparison is reported after this chain whichever
                // one was found.
                if (((UnionAdWrapper) winAd).getTtFullScreenAd() != null) {
                    ((UnionAdWrapper) winAd).getTtFullScreenAd().win(winPrice);
                    ((UnionAdWrapper) winAd).getTtFullScreenAd().setPrice((double) ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                } else if (((UnionAdWrapper) winAd).getTtExpressAd() != null) {
                    ((UnionAdWrapper) winAd).getTtExpressAd().win(winPrice);
                    ((UnionAdWrapper) winAd).getTtExpressAd().setPrice((double) ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                }else if (((UnionAdWrapper) winAd).getTtSplashAd() != null) {
                    ((UnionAdWrapper) winAd).getTtSplashAd().win(winPrice);
                    ((UnionAdWrapper) winAd).getTtSplashAd().setPrice((double) ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                }else if (((UnionAdWrapper) winAd).getTtFeedAd() != null) {
                    ((UnionAdWrapper) winAd).getTtFeedAd().win(winPrice);
                    ((UnionAdWrapper) winAd).getTtFeedAd().setPrice((double) ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                }    AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionFullScreenVideoAd) winAd).getAdInfo(), lowestAd, "third_bidding_win");

            }
        } catch (Exception e) {
            AdEventReporter.reportThirdBiddingError("tt", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    /**
     * Tells the SDK ad that lost an auction who won and at what price. A branch matches when
     * either ad has its type, and the branches are checked in order. Loss calls pass the price
     * times 100, the code "102" or "100", and a bidder name. Any exception is logged and reported
     * as a bidding error.
     */
    public static void sendLossNotification(long slotId, Object winAd, Object lossAd, int lossReason) {
        try {
            if (winAd instanceof UnionRewardVideoAd || lossAd instanceof UnionRewardVideoAd) {
                double winPrice = 0;
                // A winner source of "gdt" becomes "ylh" and "ks" becomes "kuai"; any other source
                // keeps the initial empty bidder in this branch.
                String winBidder = "";//GDT = "ylh", KS = "kuai"
                if (winAd != null && ((UnionRewardVideoAd) winAd).getAdInfo() != null) {
                    int lowest = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) winAd).getAdInfo().getSlotIdLong());
                    // Same price rule as the win path: a winner bid price of "1" uses the slot's
                    // lowest cpm, so 6 gives 600. Otherwise "7.80" gives 780.0.
                    winPrice = Double.parseDouble("1".equals(((UnionRewardVideoAd) winAd).getAdInfo().getBidPrice()) ? lowest + "" : ((UnionRewardVideoAd) winAd).getAdInfo().getBidPrice()) * 100;

                    if ("gdt".equals(((UnionRewardVideoAd) winAd).getAdInfo().getSource())) {
                        winBidder = "ylh";
                    } else if ("ks".equals(((UnionRewardVideoAd) winAd).getAdInfo().getSource())) {
                        winBidder = "kuai";
                    }
                    BLogger.d("UAD_BIDDING_LOG", "TT sendLossNotification reportPrice=%.2f win_bidder=%s", winPrice, winBidder);
                    // A non-empty report source overrides both price and bidder. "gdt" and "ks"
                    // are mapped as above, any other source is used as is, and the losing ad
                    // records the price and source in its info.
                    BiddingReportData lossReportData = BiddingReportUtil.getLossReportData("tt", (UnionRewardVideoAd) winAd, (UnionRewardVideoAd) lossAd);
                    if (!TextUtils.isEmpty(lossReportData.getSource())) {
                        winPrice = lossReportData.getReportCpm() * 100;

                        if ("gdt".equals(lossReportData.getSource())) {
                            winBidder = "ylh";
                        } else if ("ks".equals(lossReportData.getSource())) {
                            winBidder = "kuai";
                        } else {
                            winBidder = lossReportData.getSource();
                        }

                        //记录竞败的cpm和来源
                        ((UnionRewardVideoAd) lossAd).getAdInfo().setImageUrls(winPrice / 100 + "");
                        ((UnionRewardVideoAd) lossAd).getAdInfo().setEcpmLevel(lossReportData.getSource());

                        BLogger.e("UAD_BIDDING_LOG", "TT sendLossNotification reportPrice2=%.2f win_bidder2=%s", winPrice, winBidder);
                    }

                    ((RewardVideoAdImpl) lossAd).getTtRewardVideoAd().loss(winPrice, "102", winBidder);
                    AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionRewardVideoAd) winAd).getAdInfo(), (UnionRewardVideoAd) lossAd, "third_bidding_loss");
                } else if (winAd == null && lossAd != null) {
                    double avg = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "TT sendLossNotification avgCpm=%.2f win_bidder=onLine", avg);
                    ((RewardVideoAdImpl) lossAd).getTtRewardVideoAd().loss(avg * 100, "100", winBidder);
                    AdEventReporter.reportBiddingCompare("tt", slotId, null, lossAd, "third_bidding_loss");
                }
            } else if (winAd instanceof UnionSplashAd || lossAd instanceof UnionSplashAd) {
                // 发送竞败信息给头条
                double winPrice = 0;
                String winBidder = "";//GDT = "ylh", KS = "kuai"
                // The splash branch reads the winner's bid price directly and multiplies it by
                // 100, so "5.2" gives 520.0.
                winPrice = Double.parseDouble(((UnionSplashAd) winAd).getAdInfo().getBidPrice()) * 100;

                if ("gdt".equals(((UnionSplashAd) winAd).getAdInfo().getSource())) {
                    winBidder = "ylh";
                } else if ("ks".equals(((UnionSplashAd) winAd).getAdInfo().getSource())) {
                    winBidder = "kuai";
                }
                BLogger.e("UAD_BIDDING_LOG", "开屏tt sendLossNotification reportPrice=%.2f", winPrice);
                ((UnionSplashAd) lossAd).getTTSplashAd().loss(winPrice, "102", winBidder);
                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionSplashAd) winAd).getAdInfo(), (UnionSplashAd) lossAd, "third_bidding_loss");
            } else if (winAd instanceof UnionInteractionAd || lossAd instanceof UnionInteractionAd) {
                // 发送竞败信息给头条
                double winPrice = 0;
                String winBidder = "";//GDT = "ylh", KS = "kuai"
                // When the winner is not an interaction ad, its info is null and the price falls
                // back to the slot's average cpm times 100. No bidder name is set then.
                UnionAdInfo winInfo = winAd instanceof UnionInteractionAd ? ((UnionInteractionAd) winAd).getAdInfo() : null;
                winPrice = (winInfo != null ? Double.parseDouble(winInfo.getBidPrice()) : AdTool.getAdTool().getAdxManager().getAvgCpm(slotId)) * 100;

                if (winInfo != null && "gdt".equals(winInfo.getSource())) {
                    winBidder = "ylh";
                } else if (winInfo != null && "ks".equals(winInfo.getSource())) {
                    winBidder = "kuai";
                }
                BLogger.e("UAD_BIDDING_LOG", "插屏tt sendLossNotification reportPrice=%.2f", winPrice);
                ((UnionInteractionAd) lossAd).getTTFullScreenVideoAd().loss(winPrice, "102", winBidder);
                AdEventReporter.reportBiddingCompare("tt", slotId, winInfo, (UnionInteractionAd) lossAd, "third_bidding_loss");
            } else if (winAd instanceof UnionBannerAd || lossAd instanceof UnionBannerAd) {
                // 发送竞败信息给头条
                double winPrice = 0;
                String winBidder = "";//GDT = "ylh", KS = "kuai"
                // Banner loss price is the winner's bid price times 100, and the bidder is mapped
                // from the winner's source.
                winPrice = Double.parseDouble(((UnionBannerAd) winAd).getAdInfo().getBidPrice()) * 100;

                if ("gdt".equals(((UnionBannerAd) winAd).getAdInfo().getSource())) {
                    winBidder = "ylh";
                } else if ("ks".equals(((UnionBannerAd) winAd).getAdInfo().getSource())) {
                    winBidder = "kuai";
                }
                BLogger.e("UAD_BANNER_LOG", "tt banner sendLossNotification reportPrice=%.2f", winPrice);
                ((UnionBannerAdImpl) lossAd).getTtAd().loss(winPrice, "102", winBidder);
                AdEventReporter.reportBiddingCompare("tt", slotId, ((UnionBannerAd) winAd).getAdInfo(), (UnionBannerAd) lossAd, "third_bidding_loss");
            } else if (winAd instanceof UnionFeedAd || lossAd instanceof UnionFeedAd) {
                double winPrice = 0;
                String winBidder = "";//GDT = "ylh", KS = "kuai"
                // As in the interaction branch, a winner of another type leaves winInfo null and
                // the average cpm is used.
                UnionAdInfo winInfo = winAd instanceof UnionFeedAd ? ((UnionFeedAd) winAd).getAdInfo() : null;
                winPrice = (winInfo != null ? Double.parseDouble(winInfo.getBidPrice()) : AdTool.getAdTool().getAdxManager().getAvgCpm(slotId)) * 100;

                if (winInfo != null && "gdt".equals(winInfo.getSource())) {
                    winBidder = "ylh";
                } else if (winInfo != null && "ks".equals(winInfo.getSource())) {
                    winBidder = "kuai";
                }
                BLogger.d("UAD_FEED_LOG", "tt feed sendLossNotification reportPrice=%.2f", winPrice);
                // A template feed ad is preferred, as in the win path. The comparison is reported
                // even when neither inner ad is present.
                if (((UnionFeedAd) lossAd).getTtNativeExpressAd() != null) {
                    ((UnionFeedAd) lossAd).getTtNativeExpressAd().loss(winPrice, "102", winBidder);
                } else if (((UnionFeedAd) lossAd).getTTFeedAd() != null) {
                    ((UnionFeedAd) lossAd).getTTFeedAd().loss(winPrice, "102", winBidder);
                }
                AdEventReporter.reportBiddingCompare("tt", slotId, winInfo, (UnionFeedAd) lossAd, "third_bidding_loss");
            } else if (winAd instanceof UnionFullScreenVideoAd || lossAd instanceof UnionFullScreenVideoAd) {
                // Starts from the highest cached cpm times 100 and is raised to the winner's bid
                // when that is higher. Example: max 3.0 gives 300; winner "4.2" gives 420; winner
                // "2" leaves 300. A result of 0 or less falls back to the average cpm.
                double winPrice = AdCacheHelper.getMaxCpmAcrossSlots() * 100;
                String winBidder = "";//GDT = "ylh", KS = "kuai"
                if (winAd != null && ((UnionFullScreenVideoAd) winAd).getAdInfo() != null) {
                   if(winPrice< Double.parseDouble(((UnionFullScreenVideoAd) winAd).getAdInfo().getBidPrice()) * 100){
                       winPrice = Double.parseDouble(((UnionFullScreenVideoAd) winAd).getAdInfo().getBidPrice()) * 100;
                   }

                    if ("gdt".equals(((UnionFullScreenVideoAd) winAd).getAdInfo().getSource())) {
                        winBidder = "ylh";
                    } else if ("ks".equals(((UnionFullScreenVideoAd) winAd).getAdInfo().getSource())) {
                        winBidder = "kuai";
                    }
                }
                if (winPrice <= 0) {
                    winPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }
                BLogger.d("UAD_FULL_LOG", "tt full sendLossNotification reportPrice=%.2f", winPrice);
                // The first non-null inner ad, in the order full-screen, express, splash, feed,
                // receives the loss.
                if (((UnionAdWrapper) lossAd).getTtFullScreenAd() != null) {
                    ((UnionAdWrapper) lossAd).getTtFullScreenAd().loss(winPrice, "102", winBidder);

                } else if (((UnionAdWrapper) lossAd).getTtExpressAd() != null) {
                    ((UnionAdWrapper) lossAd).getTtExpressAd().loss(winPrice, "102", winBidder);

                }else if (((UnionAdWrapper) lossAd).getTtSplashAd() != null) {
                    ((UnionAdWrapper) lossAd).getTtSplashAd().loss(winPrice, "102", winBidder);

                }else if (((UnionAdWrapper) lossAd).getTtFeedAd() != null) {
                    ((UnionAdWrapper) lossAd).getTtFeedAd().loss(winPrice, "102", winBidder);

                }
                // Without winner info, a new UnionAdInfo carries the price back in the original
                // unit. Example: 420 becomes bid price "4.2".
                UnionAdInfo winAdInfo= winAd == null ? null : ((UnionFullScreenVideoAd) winAd).getAdInfo();
                if(winAdInfo==null){
                    winAdInfo=new UnionAdInfo();
                    winAdInfo.setBidPrice(winPrice/100+"");
                }
                AdEventReporter.reportBiddingCompare("tt", slotId, winAdInfo, lossAd, "third_bidding_loss");
            }
        } catch (Exception e) {
            // The same message is logged and reported under "third_bidding_loss", so a failed loss
            // notice does not reach the caller.
            BLogger.e("UAD_BIDDING_LOG", "sendLossNotification error=%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("tt", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }
}
