/*
 * Wraps the GDT ad SDK for the union ad layer. It starts the SDK with privacy and channel
 * settings, then loads feed, express feed, full-screen feed, banner, reward video, splash,
 * interstitial and draw ads. Each loaded ad is rebuilt as a UnionAdInfo whose bid price comes
 * either from the ad's own ECPM or from the slot's configured cpm. The loaders send failures
 * either to a RewardBackupCallback or RewardAdParams.adInfo, so the waterfall can move to its next
 * source, or to the caller's listener, and they report fill, show, click and error events through
 * AdEventReporter. Clicks on download ads put the ad into a package-keyed install queue, and
 * sendWinNotification and sendLossNotification pass bidding outcomes back to the matching GDT
 * objects. The APK part caches GDT-downloaded apps, notifies once per new package and can start
 * their installation, and all paths share the static start flags, show timestamp, install queue
 * and APK caches.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.InstallCallbackListener;
import com.lannevel.adx.sdk.base.AdConstant;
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
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.cache.WaterfallOffsets;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.DrawVideoAdImpl;
import com.lannevel.union.sdk.feed.InteractionAdImpl;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardLoadListener;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.feed.UnionBannerAdImpl;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.intercept.IntentGuard;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.DownloadUtils;
import com.lannevel.union.sdk.utils.ExtraParamsUtils;
import com.lannevel.union.sdk.utils.PkgInstallUtils;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.dfa.GDTApk;
import com.qq.e.ads.dfa.GDTApkManager;
import com.qq.e.ads.dfa.IGDTApkListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广点通广告帮助类
 */
public class GdtAdHelper {
    /**
     * Becomes true only inside onStartSuccess, so init's early-return guard treats the SDK as
     * started only after the asynchronous start has reported success, not when start was merely
     * requested.
     */
    private static boolean sdkStarted;
    /**
     * App id of the last successful start. init compares it with a new appId to decide whether to
     * start again, and loadRewardVideoAd passes it into the server-side verification custom data.
     */
    private static String gdtAppId;
    /**
     * Main-looper handler shared by the APK manager setup, the delayed APK-download bookkeeping
     * and the one-second retry in showInteractionAd, so that work runs on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // 系统级事件：安装优量汇下载的应用时上报统计数据
    private static GDTApkManager apkManager;
    /**
     * Holds the GDTApk most recently passed through the delayed download handler in downloadApk;
     * each new download replaces it.
     */
    private static GDTApk currentApk;
    /**
     * Package of the last download that was cached and announced. Only the immediately previous
     * package is remembered: downloads A, A, B, A announce A, B, A, because the third A differs
     * from the stored B.
     */
    private static String lastReportedPackage = "";
    /**
     * Downloaded GDT apps keyed by package name. It is written from delayed main-thread runnables
     * and read by installApp, hasDownloadedApk and removeDownloadedApk. As a ConcurrentHashMap it
     * rejects null keys with a NullPointerException, which is why callers check or catch around
     * empty package names.
     */
    private static final ConcurrentHashMap<String, GDTApk> downloadedApks = new ConcurrentHashMap<>();
    /**
     * First time, in epoch milliseconds, a package was seen downloading. putIfAbsent keeps the
     * earliest value, and buildApkInfoMap reports it as download_timestamp.
     */
    private static final ConcurrentHashMap<String, Long> downloadTimes = new ConcurrentHashMap<>();

    /**
     * Applies privacy and channel settings to GDT on every call, then starts the SDK only when the
     * app id is new. Success and failure are each reported once through
     * AdEventReporter.reportAdInit with code 1 or 0 and the channel id as detail.
     */
    public static void init(Context context, String appId, boolean isAgreePrivacy) {
        try {
            // The forbid flag from the ADX manager is inverted: when permissions are forbidden,
            // install-status collection and every privacy key below are set to false.
            boolean isForbid = AdTool.getAdTool().getAdxManager().isForbidPerm();
            boolean isAgree = !isForbid;
            GlobalSetting.setEnableCollectAppInstallStatus(isAgree);

            // All seven keys get the same isAgree value, and the same map is handed to both
            // setAgreeReadPrivacyInfo and setConvOptimizeInfo, so the two settings cannot diverge.
            Map<String, Boolean> map = new HashMap<>();
            map.put("mac_address", isAgree);
            map.put("android_id", isAgree);
            map.put("device_id", isAgree);
            map.put("hieib", isAgree);
            map.put("cell_id", isAgree);
            map.put("mipaddr", isAgree);
            map.put("wipaddr", isAgree);

            GlobalSetting.setAgreeReadPrivacyInfo(map);
            GlobalSetting.setConvOptimizeInfo(map);

            // The channel is logged and is only passed to GDT when positive; 0 or a negative id
            // leaves the SDK's own channel untouched.
            final int channelId = AdTool.getAdTool().getAdxManager().getChannelId();
            BLogger.d("UAD_LOG", "广点通SDK初始化channelId:%d", channelId);
            if (channelId > 0) {
                GlobalSetting.setChannel(channelId);
            }
            // Skips the start when (appId is empty or the SDK already started) and (no app id was
            // stored yet or the stored one equals appId). Example: after "A" started, init("A")
            // returns here, but init("B") fails the second clause and restarts with "B". An empty
            // appId before any success also returns here. The privacy and channel settings above
            // have already been applied in every case.
            if ((TextUtils.isEmpty(appId) || sdkStarted) && (TextUtils.isEmpty(gdtAppId) || gdtAppId.equals(appId))) {
                return;
            }

            // initWithoutStart registers the app id and start begins the asynchronous start. The
            // static flags are only written in the callback, so a second init arriving before it
            // fires passes the guard again.
            GDTAdSdk.initWithoutStart(context, appId);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override
                public void onStartSuccess() {
                    // Recording the flag and the app id here, not before start, means a failed
                    // start leaves both unset, and the next init call tries again.
                    sdkStarted = true;
                    gdtAppId = appId;
                    BLogger.d("UAD_LOG", "广点通SDK初始化成功 isForbid:%b", isForbid);
                    AdEventReporter.reportAdInit("gdt", 1, String.valueOf(channelId));
                }

                @Override
                public void onStartFailed(Exception exception) {
                    // Failure detail is the channel id alone when the exception has no message;
                    // otherwise the message is appended directly, e.g. channel 12 and message "x"
                    // give "12x".
                    AdEventReporter.reportAdInit("gdt", 0, exception.getMessage() == null ? String.valueOf(channelId): channelId + exception.getMessage());
                    BLogger.e("UAD_LOG", "广点通SDK初始化失败");
                }
            });
        } catch (Exception exception2) {
            // Catches failures from the AdTool lookups and the synchronous SDK calls; the report
            // carries the exception message or an empty string.
            AdEventReporter.reportAdInit("gdt", 0, exception2.getMessage() == null ? "" : exception2.getMessage());
            BLogger.e("UAD_LOG", "广点通SDK初始化失败");
            exception2.printStackTrace();
        }
    }

    /**
     * Package name to ad info for download ads clicked at least once, created lazily by
     * addToInstallQueue. As a WeakHashMap it can drop an entry once the package-name string is no
     * longer strongly referenced elsewhere, and reportInstallEvent removes entries when it reports
     * them.
     */
    private static WeakHashMap<String, UnionAdInfo> installQueue;
    /**
     * Most recent NativeUnifiedAD created by loadFeedAd or loadDrawVideoAd; each load overwrites
     * it, which keeps the latest loader referenced while its request runs.
     */
    private static NativeUnifiedAD nativeFeedAd;
    /**
     * Start time, in epoch milliseconds, of the current full-screen show. It is written by the
     * reward onADShow and both interstitial onADOpened callbacks and read in their close
     * callbacks, so whichever ad opened last defines the duration.
     */
    private static long lastAdShowTime;

    /**
     * 拉取原生信息流广告
     */
    public static void loadFeedAd(UnionAdSlot slot, UnionFeedAd.UnionFeedAdListener feedListener, RewardBackupCallback backup, String waterfallSlotId, boolean isBuff) {
        // A null slot ends the request before any SDK call: the listener gets 60001 and the error
        // is reported with slot id 0.
        if (slot == null) {
            if (feedListener != null) {
                feedListener.onError(60001, "请求GDT信息流广告错误");
            }

            long slotId = 0;
            if (slot != null) {
                slotId = slot.getSlotId();
            }
            AdEventReporter.reportAdError(slotId, "gdt", 60001, "");

            BLogger.e("UAD_LOG", "请求GDT信息流广告错误 %d", 60001);
            return;
        }
        BLogger.d("UAD_FEED_LOG", "请求GDT信息流广告 adCount = %d", slot.getAdCount());
        float expressViewWidth = slot.getExpressViewWidth();
        if (expressViewWidth != 0) {
            expressViewWidth = slot.getExpressViewWidth();
        }
        // Reports the real request for this slot before the SDK call, so the fill or error
        // reported later can be matched to it.
        AdEventReporter.reportRealAdSlot(slot, "gdt");
        // Uses the current non-ad activity as context, and stores the loader in the static field
        // so it stays referenced until its callbacks run.
        nativeFeedAd = new NativeUnifiedAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                slot.getUnitId(), new NativeADUnifiedListener() {

            // Reassigned for every ad in a loaded batch; after the loop it points at the last
            // wrapped ad.
            private UnionFeedAdImpl feedAd;

            @Override
            public void onNoAD(AdError adError) {
                BLogger.d("UAD_FEED_LOG_DWF", "%d gdt onNoAD:%d msg:%s", slot.getSlotId(), adError.getErrorCode(), adError.getErrorMsg());
                // WaterfallOffsets sees the error code first, before control moves to the backup
                // or the listener.
                WaterfallOffsets.handleFeedError(slot, adError.getErrorCode(), adError.getErrorMsg(), "gdt");

                // Failure routing used by this and most loaders: while a backup exists and is not
                // exhausted, only the backup hears of it via onConfigSdkFailed and the listener
                // gets nothing. Once the backup is null or exhausted, the listener receives the
                // SDK's code and message.
                if (backup != null && !backup.isBackupExhausted()) {
                    backup.onConfigSdkFailed("gdt");
                } else if (feedListener != null) {
                    feedListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                }
                AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                BLogger.e("UAD_FEED_LOG", "请求GDT信息流广告失败 %d : %s", adError.getErrorCode(), adError.getErrorMsg());

            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                // A null or empty list is handled like a no-fill; otherwise every returned ad is
                // wrapped, filled with slot data and collected into one list for the listener.
                if (list != null && list.size() != 0) {
                    BLogger.d("UAD_FEED_LOG", "list.size():%d", list.size());
                    List<UnionFeedAd> result = new ArrayList();
                    for (int i = 0; i < list.size(); i++) {
                        feedAd = new UnionFeedAdImpl(list.get(i), null, slot);
                        // fromGdtNativeUnified builds the base info from the SDK data. The slot
                        // then supplies origin, app and web info, the express view width into the
                        // price field and the express view height into the video duration field.
                        UnionAdInfo adInfo = UnionAdInfo.fromGdtNativeUnified(slot.getSlotId(), slot.getUnitId(), list.get(i));
                        adInfo.setOrigin(waterfallSlotId);
                        adInfo.setAppInfo(slot.getAppInfo());
                        adInfo.setWebInfo(slot.getWebInfo());
                        adInfo.setPlayUrl(slot.getTemplate());
                        adInfo.setPrice(slot.getExpressViewWidth());
                        adInfo.setVideoDuration(slot.getExpressViewHeight());
                        try {
                            // When the slot's wf_switch is "2", the bid fields come from the ad
                            // itself: request count gets the raw ECPM, extra info its level, and
                            // bid price is ECPM divided by 100 with two decimals, e.g. 1550 gives
                            // "15.50". Otherwise the slot's configured cpm string is used.
                            if ("2".equals(slot.getWf_switch())) {
                                adInfo.setRequestCount(feedAd.getGdtFeedAd().getECPM());
                                adInfo.setExtraInfo(feedAd.getGdtFeedAd().getECPMLevel());
                                // String.format follows the default locale, which can write
                                // "15,50"; replacing the comma keeps the bid price parseable by
                                // Double.parseDouble in the bidding code.
                                adInfo.setBidPrice(String.format("%.2f", (feedAd.getGdtFeedAd().getECPM() / 100.0F)).replace(",", "."));
                            } else {
                                adInfo.setBidPrice(slot.getCpm());
                            }
                        } catch (Exception ecpm) {
                            BLogger.e("UAD_FEED_LOG", "feedAd self gdt cpm error:%s", ecpm.getMessage());
                        }
                        // Overwrites the template stored in playUrl above, so the final playUrl
                        // holds wf_switch; other code reads playUrl "2" as the bidding marker.
                        adInfo.setPlayUrl(slot.getWf_switch());
                        adInfo.setWfSort(slot.getWf_sort());
                        adInfo.setValidTime(slot.getValid_time());
                        adInfo.setSortOrder(slot.getRty_cn());
                        try {
                            NativeUnifiedADData nativeAdInfo = list.get(i);
                            // Fills title, icon and app name only when the base info left them
                            // empty. The title prefers the ad's description and falls back to its
                            // title, and the app name comes from the MIIT info when present.
                            if (TextUtils.isEmpty(adInfo.getTitle())) {
                                String title = nativeAdInfo.getDesc();
                                if (TextUtils.isEmpty(title)) {
                                    title = nativeAdInfo.getTitle();
                                }
                                adInfo.setTitle(title);
                            }
                            if (TextUtils.isEmpty(adInfo.getIconUrl())) {
                                adInfo.setIconUrl(nativeAdInfo.getIconUrl());
                            }

                            if (TextUtils.isEmpty(adInfo.getAppName())) {
                                try {
                                    NativeUnifiedADAppMiitInfo appMiitInfo = nativeAdInfo.getAppMiitInfo();
                                    if (appMiitInfo != null) {
                                        adInfo.setAppName(appMiitInfo.getAppName());
                                    }
                                } catch (Exception exception3) {
                                }
                            }
                        } catch (Exception exception) {
                            BLogger.e("UAD_FEED_LOG", "feedAd gdt supplement adInfo error:%s", exception.getMessage());
                        }
                        feedAd.setAdInfo(adInfo);
                        boolean isSame = false;
                        // AdSelector compares this material with what is already held for the
                        // slot; a match only matters when the request is for the buff cache.
                        isSame = AdSelector.isSameFeedAd(slot.getSlotId(), list.get(i));
                        // In buff mode a duplicate returns out of the whole onADLoaded callback,
                        // so feedListener.onLoad is not called for this batch, including ads
                        // collected before this one. The backup is told instead.
                        if (isBuff && isSame) {
                            BLogger.d("UAD_FEED_LOG", "请求GDT自渲染广告成功、存在相同的物料，不做缓存");
                            AdEventReporter.reportAdFillSame(adInfo);
                            if (backup != null) {
                                // onLoadError returning false hands the failure to
                                // onConfigSdkFailed with source "gdt"; returning true means the
                                // backup took care of it.
                                if (!backup.onLoadError(60007, "请求GDT自渲染广告成功、存在相同的物料，不做缓存")) {
                                    backup.onConfigSdkFailed("gdt");
                                }
                            }
                            return;
                        }
                        // Ads are collected only when a listener exists, but the fill report below
                        // runs for every ad either way.
                        if (feedListener != null) {
                            result.add(feedAd);
                        }
                        AdEventReporter.reportAdFill(adInfo);
                        // Cleared after the fill report so later events from this ad info do not
                        // carry a stale timestamp.
                        adInfo.setTimestamp(0);
                        BLogger.d("UAD_FEED_LOG", "请求GDT信息流广告成功%s ", feedAd.toString());
                    }
                    if (feedListener != null) {
                        feedListener.onLoad(result);
                    }
                } else {
                    // An empty or null list is reported as 60008 and then routed to the backup or
                    // the listener under the same rule as onNoAD, with code -1 for the listener.
                    AdEventReporter.reportAdError(slot.getSlotId(), "gdt", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求GDT信息流广告无返回数据");
                    if (backup != null && !backup.isBackupExhausted()) {
                        backup.onConfigSdkFailed("gdt");
                    } else if (feedListener != null) {
                        feedListener.onError(-1, "请求GDT信息流广告无返回数据");
                    }
                }
            }
        });
        // Requests as many ads as the slot's adCount; every one returned is delivered in the list
        // above.
        nativeFeedAd.loadData(slot.getAdCount());
    }

    /**
     * 拉取模板信息流广告
     */
    public static void loadFeedExpressAd(UnionAdSlot slot, UnionFeedAd.UnionFeedAdListener feedListener, RewardBackupCallback backup, String waterfallSlotId, boolean isBuff) {
        // A null slot ends the request with 60001 for the listener and an error report under slot
        // id 0.
        if (slot == null) {
            if (feedListener != null) {
                feedListener.onError(60001, "请求GDT信息流广告错误");
            }
            long slotId = 0;
            if (slot != null) {
                slotId = slot.getSlotId();
            }
            AdEventReporter.reportAdError(slotId, "gdt", 60001, "");

            BLogger.e("UAD_FEED_LOG", "请求GDT信息流广告错误 %d", 60001);
            return;
        }
        BLogger.d("UAD_FEED_LOG", "请求GDT模板信息流广告 adCount = %d", slot.getAdCount());
        float expressViewWidth = slot.getExpressViewWidth();
        // A width of 0 from the slot falls back to 300. The value becomes ADSize's width unless
        // full-width mode is on.
        if (expressViewWidth == 0) {
            expressViewWidth = 300f;
        } else {
            expressViewWidth = slot.getExpressViewWidth();
        }
        AdEventReporter.reportRealAdSlot(slot, "gdt");
        // -1 and -2 are ADSize's full-width and auto-height values. Example: isAdFullWidth false,
        // width 0 and height 250 give ADSize(300, 250).
        int adWidth = AdConstant.isAdFullWidth ? -1 : (int) expressViewWidth;
        int adHeight = AdConstant.isAdAutoHeight ? -2 : (int) slot.getExpressViewHeight();

        ADSize adSize = new ADSize(adWidth, adHeight);

        NativeExpressAD nativeExpressAD = new NativeExpressAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), adSize, slot.getUnitId(), new NativeExpressAD.NativeExpressADListener() {
            // Listener state shared by all callbacks: feedAd and adInfo track the view from
            // onADLoaded so render, exposure, click and close can report against it, and clicked
            // limits download handling to the first click.
            private UnionFeedAdImpl feedAd;
            private UnionAdInfo adInfo;
            private boolean clicked;

            @Override
            public void onNoAD(AdError adError) {
                BLogger.d("UAD_FEED_LOG", "请求GDT模板信息流广告失败 msg = %s  code =%d", adError.getErrorMsg(), adError.getErrorCode());
                WaterfallOffsets.handleFeedError(slot, adError.getErrorCode(), adError.getErrorMsg(), "gdt");

                if (backup != null && !backup.isBackupExhausted()) {
                    backup.onConfigSdkFailed("gdt");
                } else if (feedListener != null) {
                    feedListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                }
                // Slot errors are not reported for buff requests; the backup or listener is still
                // notified.
                if (!isBuff) {
                    AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
                BLogger.e("UAD_FEED_LOG", "请求GDT模板信息流广告失败 %d : %s", adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // Each returned view is wrapped; loadAD(1) below asks for one, so feedAd and
                // adInfo normally end up describing that single view.
                if (list != null && list.size() != 0) {
                    BLogger.d("UAD_FEED_LOG", "gdt fetchExpressFeedAd onADLoaded list.size:%d", list.size());
                    List<UnionFeedAd> result = new ArrayList();
                    for (int i = 0; i < list.size(); i++) {
                        NativeExpressADView gdtFeedAd = list.get(i);
                        feedAd = new UnionFeedAdImpl(gdtFeedAd, null);
                        // The false flag marks this as an ordinary express feed ad, where the
                        // full-screen loader passes true.
                        this.adInfo = UnionAdInfo.fromGdtNativeExpress(slot.getSlotId(), slot.getUnitId(), gdtFeedAd, false);
                        adInfo.setOrigin(waterfallSlotId);
                        adInfo.setAppInfo(slot.getAppInfo());
                        adInfo.setWebInfo(slot.getWebInfo());
                        adInfo.setPlayUrl(slot.getTemplate());
                        adInfo.setPrice(slot.getExpressViewWidth());
                        adInfo.setVideoDuration(slot.getExpressViewHeight());
                        try {
                            // Bid price rule as in loadFeedAd: with wf_switch "2" the ECPM divided
                            // by 100 is used, e.g. 820 gives "8.20", otherwise the slot cpm. A
                            // failure reading ECPM only logs and leaves the earlier value.
                            if ("2".equals(slot.getWf_switch())) {
                                adInfo.setRequestCount(feedAd.getGdtExpressFeedAd().getECPM());
                                adInfo.setExtraInfo(feedAd.getGdtExpressFeedAd().getECPMLevel());
                                String cpmString = String.format("%.2f", (feedAd.getGdtExpressFeedAd().getECPM() / 100.0F));
                                adInfo.setBidPrice(cpmString.replace(",", "."));
                            } else {
                                adInfo.setBidPrice(slot.getCpm());
                            }
                        } catch (Exception ecpm) {
                            BLogger.e("UAD_FEED_LOG", "feedAd gdt cpm error:%s", ecpm.getMessage());
                        }
                        adInfo.setPlayUrl(slot.getWf_switch());
                        adInfo.setWfSort(slot.getWf_sort());
                        adInfo.setValidTime(slot.getValid_time());
                        adInfo.setSortOrder(slot.getRty_cn());

                        // The ad info is attached and the ad collected only when a listener
                        // exists, so without a listener feedAd has no ad info attached.
                        if (feedListener != null) {
                            feedAd.setAdInfo(adInfo);
                            result.add(feedAd);
                        }
                        AdEventReporter.reportAdFill(adInfo);
                        BLogger.d("UAD_FEED_LOG", "请求GDT模板信息流广告成功%s ", feedAd.toString());
                    }
                    if (feedListener != null) {
                        feedListener.onLoad(result);
                    }
                } else {
                    // No data: routed to the backup or listener under the same rule as onNoAD,
                    // then reported as 60008.
                    if (backup != null && !backup.isBackupExhausted()) {
                        backup.onConfigSdkFailed("gdt");
                    } else if (feedListener != null) {
                        feedListener.onError(-1, "请求GDT模板信息流广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "gdt", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求GDT模板信息流广告无返回数据");
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告onRenderSuccess");
                // Rebuilds the ad info from the rendered view and re-applies the slot fields and
                // bid price, because some fields are only known after rendering. It reads feedAd
                // and adInfo set in onADLoaded.
                adInfo = UnionAdInfo.applyGdtNativeExpress(adInfo, nativeExpressADView);
                adInfo.setOrigin(waterfallSlotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                adInfo.setPlayUrl(slot.getTemplate());
                adInfo.setPrice(slot.getExpressViewWidth());
                adInfo.setVideoDuration(slot.getExpressViewHeight());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(feedAd.getGdtExpressFeedAd().getECPM());
                        adInfo.setExtraInfo(feedAd.getGdtExpressFeedAd().getECPMLevel());
                        String cpmString = String.format("%.2f", (feedAd.getGdtExpressFeedAd().getECPM() / 100.0F));
                        adInfo.setBidPrice(cpmString.replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ecpm) {
                    BLogger.e("UAD_FEED_LOG", "feedAd gdt的cpm error:%s", ecpm.getMessage());
                }
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setValidTime(slot.getValid_time());
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
            }

            // Forwards the exposure to the caller's interaction listener, tags the source as gdt,
            // reports show (non-buff only) and impression, and then asks the cache manager to
            // preload the next feed waterfall ad for this slot.
            @Override
            public void onADExposure(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告展示");
                if (feedAd != null && feedAd.getInteractionListener() != null) {
                    feedAd.getInteractionListener().onAdShow(ad);
                }
                if (adInfo != null) {
                    adInfo.setSource("gdt");
                }
                if (!isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }

                AdEventReporter.reportAdImpress(adInfo);
                AdCacheManager.getInstance().preloadFeedWf(slot);
            }

            @Override
            public void onADClicked(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告点击");
                if (feedAd != null && feedAd.getInteractionListener() != null) {
                    feedAd.getInteractionListener().onAdClick(ad);
                }
                // Each click is reported, even repeated ones; only the download handling below is
                // limited to the first click.
                AdEventReporter.reportAdClick(adInfo);
                // Only download ads, and only on the first click of this ad, report a download
                // start and join the install queue. The per-listener clicked flag keeps repeated
                // clicks from adding duplicates.
                if (adInfo != null && adInfo.isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(adInfo);
                    GdtAdHelper.addToInstallQueue(adInfo.getPackageName(), adInfo);
                    clicked = true;
                }
            }

            @Override
            public void onADClosed(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告onADClosed");
                FeedDialogUtils.dismissFeedDialog();
                if (feedAd != null && feedAd.getDislikeCallback() != null) {
                    // The dislike callback is only reached if the caller registered one on the
                    // wrapped ad.
                    feedAd.getDislikeCallback().onSelected(1, "", true);
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView ad) {
            }
        });
        // Video ads in the express feed use auto-play policy 0 and start muted.
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build();
        nativeExpressAD.setVideoOption(videoOption);
        // One ad is requested regardless of the slot's adCount, matching the single feedAd/adInfo
        // state in the listener.
        nativeExpressAD.loadAD(1);
    }

    /**
     * 广点通全屏信息流广告
     */
    public static void loadFullScreenFeedAd(UnionAdSlot slot, RewardAdParams params) {
        // Without params there is no listener or backup to notify, so the call returns silently
        // with no report.
        if (params == null) {
            return;
        }
        // A null slot reports 60001 under slot id 0, through BuffAdEventReporter for buff requests
        // and AdEventReporter otherwise.
        if (slot == null) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求GDT全屏信息流广告错误");
            }
            long slotId = 0;
            if (slot != null) {
                slotId = slot.getSlotId();
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slotId, "gdt", 60001, "");
            } else {
                AdEventReporter.reportAdError(slotId, "gdt", 60001, "");
            }

            BLogger.e("UAD_LOG", "请求GDT全屏信息流广告错误 %d", 60001);
            return;
        }
        // cacheSlot records the slot for this source with the buff flag, where the feed loaders
        // use reportRealAdSlot.
        AdEventReporter.cacheSlot(slot, "gdt", params.isBuff);
        // The wrapper exists before the request so the listener can reach render and interaction
        // listeners that callers attach to it after onLoad.
        final UnionAdWrapper adWrapper = new UnionAdWrapper(null, "gdt");
        float expressViewWidth = slot.getExpressViewWidth();
        // A width of 0 falls back to the screen width in dp, so the full-screen express ad spans
        // the display unless full-width mode applies.
        if (expressViewWidth == 0) {
            expressViewWidth = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
        } else {
            expressViewWidth = slot.getExpressViewWidth();
        }
        int adWidth = AdConstant.isAdFullWidth ? -1 : (int) expressViewWidth;
        int adHeight = AdConstant.isAdAutoHeight ? -2 : (int) slot.getExpressViewHeight();
        BLogger.d("UAD_FEED_LOG", "请求gdt信息流广告 unitId = %s expressViewWidth=%.2f", slot.getUnitId(), expressViewWidth);
        ADSize adSize = new ADSize(adWidth, adHeight);
        NativeExpressAD nativeExpressAD = new NativeExpressAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), adSize, slot.getUnitId(), new NativeExpressAD.NativeExpressADListener() {
            // Set on the first download-ad click so the download start and install queue entry
            // happen once per loaded ad.
            private boolean clicked;

            @Override
            public void onNoAD(AdError adError) {
                // The whole error path is wrapped in an empty catch, so an exception from
                // reporting or from the backup stops the chain silently.
                try {
                    BLogger.e("UAD_FEED_LOG", "请求GDT模板信息流广告失败%d msg: %s isBuff:%b", adError.getErrorCode(), adError.getErrorMsg(), params.isBuff);
                    if (!params.isBuff) {
                        AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                    }
                    // With a backup in params it alone is told, via onLoadError and, when that
                    // returns false, onConfigSdkFailed; the full-screen listener is used only when
                    // params.adInfo is null.
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(adError.getErrorCode(), adError.getErrorMsg())) {
                            params.adInfo.onConfigSdkFailed("gdt");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                    }
                } catch (Exception exception) {
                }
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                if (params == null) {
                    return;
                }
                if (list != null && list.size() != 0) {
                    // Only the first returned view is used; loadAD(1) asks for one.
                    UnionAdInfo adInfo = UnionAdInfo.fromGdtNativeExpress(slot.getSlotId(), slot.getUnitId(), list.get(0), true);
                    adInfo.setOrigin(params.slotId);
                    adInfo.setAppInfo(slot.getAppInfo());
                    adInfo.setWebInfo(slot.getWebInfo());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfo.setRequestCount(list.get(0).getECPM());
                            adInfo.setExtraInfo(list.get(0).getECPMLevel());
                            String cpmString = String.format("%.2f", (list.get(0).getECPM() / 100.0F));
                            adInfo.setBidPrice(cpmString.replace(",", "."));
                        } else {
                            adInfo.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception ignore) {
                    }
                    adInfo.setValidTime(slot.getValid_time());
                    adInfo.setPlayUrl(slot.getWf_switch());
                    adInfo.setWfSort(slot.getWf_sort());
                    // Ecpm "1", the online status as subtitle, the request count as slot type, the
                    // retry count as sort order and the force flag are copied so the cache and
                    // reporting code can read them from the ad info.
                    adInfo.setEcpm("1");
                    adInfo.setSubTitle(String.valueOf(slot.getAd_online_staus()));
                    // Load latency: e.g. fetch started at 1000 and loaded at 1350 gives 350 ms,
                    // which the fill report carries before the timestamp is cleared.
                    adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                    adInfo.setSlotType(slot.getReq_count());
                    adInfo.setSortOrder(slot.getRty_cn());
                    adInfo.setApp(slot.isIs_force());
                    //抽象一层广告
                    adWrapper.setAdInfo(adInfo);
                    adWrapper.setGdtExpressView(list.get(0));
                    boolean isSame = AdSelector.isSameFullAd(slot.getSlotId(), adWrapper.getGdtExpressView());
                    //选优同物料不做缓存
                    if (params.isBuff && isSame) {
                        BLogger.d("UAD_FEED_LOG", "请求GDT信息流视频广告成功、存在相同的物料，不做缓存");
                        AdEventReporter.reportAdFillSame(adInfo);
                        if (params.adInfo != null) {
                            if (!params.adInfo.onLoadError(60007, "请求GDT信息流视频广告成功、存在相同的物料，不做缓存")) {
                                params.adInfo.onConfigSdkFailed("gdt");
                            }
                            return;
                        }
                        return;
                    }
                    AdEventReporter.reportAdFill(adInfo);
                    adInfo.setTimestamp(0);
                    // For non-buff requests show is reported already at load time; onADExposure
                    // reports it again when the ad is displayed.
                    if (!params.isBuff) {
                        AdEventReporter.reportAdShow(adInfo);
                    }
                    BLogger.d("UAD_FEED_LOG", "请求gdt信息流视频广告成功:%s", adInfo.getBidPrice());
                    // Delivery: no backup in params, or a non-buff request, goes to the
                    // full-screen listener; only a buff request with a backup goes into the cache
                    // pool through onAdLoaded.
                    if (params.adInfo == null || !params.isBuff) {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onLoad(adWrapper);
                        }
                    } else {
                        //加入缓存池
                        params.adInfo.onAdLoaded(adWrapper);
                    }
                } else {
                    // Empty data mirrors onNoAD: backup first, listener otherwise, then a 60008
                    // report.
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(-1, "请求GDT模板信息流广告无返回数据")) {
                            params.adInfo.onConfigSdkFailed("gdt");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(-1, "请求GDT模板信息流广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "gdt", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求GDT模板信息流广告无返回数据");
                }
            }

            // Render results reach the caller only through the render listener attached to the
            // wrapper; if none is attached they are just logged.
            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告onRenderFail");
                if (adWrapper.getRenderListener() != null) {
                    adWrapper.getRenderListener().onRenderFail("gdt onRenderFail");
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告onRenderSuccess");
                if (adWrapper.getRenderListener() != null) {
                    adWrapper.getRenderListener().onRenderSuccess();
                }
            }

            @Override
            public void onADExposure(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告展示");
                // The show time is kept on the wrapper itself, not in the shared static field, so
                // this ad's duration is not affected by other ads.
                adWrapper.lastShowTime = System.currentTimeMillis();
                if (adWrapper.getAdInfo() != null) {
                    adWrapper.getAdInfo().setSource("gdt");
                }
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adWrapper.getAdInfo());
                }
                AdEventReporter.reportAdImpress(adWrapper.getAdInfo());
                if (adWrapper.getAdInfo() != null) {
                    // IntentGuard's check is started with the ad's package name when the ad is
                    // displayed.
                    IntentGuard.startCheck(adWrapper.getAdInfo().getPackageName());
                }
                if (adWrapper != null && adWrapper.getAdInteractionListener() != null) {
                    adWrapper.getAdInteractionListener().onAdShow();
                }

            }

            @Override
            public void onADClicked(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告点击");
                // A click reaches the caller as onAdVideoBarClick, the same callback the reward
                // and interstitial paths use.
                if (adWrapper.getAdInteractionListener() != null) {
                    adWrapper.getAdInteractionListener().onAdVideoBarClick();
                }
                AdEventReporter.reportAdClick(adWrapper.getAdInfo());
                if (adWrapper.getAdInfo() != null && adWrapper.getAdInfo().isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(adWrapper.getAdInfo());
                    GdtAdHelper.addToInstallQueue(adWrapper.getAdInfo().getPackageName(), adWrapper.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onADClosed(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告onADClosed");
                FeedDialogUtils.dismissFeedDialog();
            }

            @Override
            public void onADLeftApplication(NativeExpressADView ad) {
                BLogger.d("UAD_FEED_LOG", "广点通模板信息流广告onADLeftApplication");
            }
        });
        // Full-screen express video starts with sound, unlike the muted express feed.
        VideoOption videoOption = new VideoOption.Builder()
                //全屏广告默认开启声音
                .setAutoPlayMuted(false)
                .build();
        nativeExpressAD.setVideoOption(videoOption);
        nativeExpressAD.loadAD(1);
    }

    /**
     * 广点通自渲染信息流全屏广告
     */
    public static void renderFullScreenSelfAd(UnionAdSlot slot, RewardAdParams params) {
        // Same entry rules as the full-screen express loader: null params return silently, and a
        // null slot reports 60001 under slot id 0.
        if (params == null) {
            return;
        }
        if (slot == null) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求GDT自渲染全屏信息流广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(0, "gdt", 60001, "");
            } else {
                AdEventReporter.reportAdError(0, "gdt", 60001, "");
            }
            BLogger.e("UAD_FEED_NATIVE_LOG", "GDT自渲染全屏信息流广告 slot为空");
            return;
        }
        AdEventReporter.cacheSlot(slot, "gdt", params.isBuff);
        BLogger.d("UAD_FEED_NATIVE_LOG", "请求GDT自渲染信息流广告 unitId=%s isBuff:%b", slot.getUnitId(), params.isBuff);

        // A local loader, not the static nativeFeedAd field, so this request does not replace a
        // feed or draw loader held there.
        NativeUnifiedAD nativeAd = new NativeUnifiedAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                slot.getUnitId(), new NativeADUnifiedListener() {
            @Override
            public void onNoAD(AdError adError) {
                // Slot errors are reported only for non-buff requests; the failure then goes to
                // the params backup or the full-screen listener.
                BLogger.e("UAD_FEED_NATIVE_LOG", "GDT自渲染全屏信息流广告失败 %d:%s isBuff:%b", adError.getErrorCode(), adError.getErrorMsg(), params.isBuff);

                if (!params.isBuff) {
                    AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(adError.getErrorCode(), adError.getErrorMsg())) {
                        params.adInfo.onConfigSdkFailed("gdt");
                    }
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                }
            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                if (list != null && !list.isEmpty()) {
                    // Here adInfo is the SDK's NativeUnifiedADData and adInfoModel is the
                    // UnionAdInfo built from it.
                    NativeUnifiedADData adInfo = list.get(0);
                    UnionAdInfo adInfoModel = UnionAdInfo.fromGdtNativeUnified(slot.getSlotId(), slot.getUnitId(), adInfo);
                    adInfoModel.setOrigin(params.slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfoModel.setRequestCount(adInfo.getECPM());
                            adInfoModel.setExtraInfo(adInfo.getECPMLevel());
                            String cpmString = String.format("%.2f", (adInfo.getECPM() / 100.0F));
                            adInfoModel.setBidPrice(cpmString.replace(",", "."));
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception exception) {
                        BLogger.e("UAD_FEED_NATIVE_LOG", "GDT自渲染全屏 cpm error:%s", exception.getMessage());
                    }
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    adInfoModel.setEcpm("1");
                    adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                    adInfoModel.setSlotType(slot.getReq_count());
                    adInfoModel.setApp(slot.isIs_force());
                    adInfoModel.setSubTitle(String.valueOf(slot.getAd_online_staus()));
                    // The duplicate check uses the raw SDK data; a buff duplicate is reported and
                    // returned before any wrapper is built.
                    boolean isSame = AdSelector.isSameFullAd(slot.getSlotId(), adInfo);
                    if (params.isBuff && isSame) {
                        BLogger.d("UAD_FEED_NATIVE_LOG", "请求GDT自渲染全屏信息流广告成功、存在相同的物料，不做缓存");
                        AdEventReporter.reportAdFillSame(adInfoModel);
                        if (params.adInfo != null) {
                            if (!params.adInfo.onLoadError(60007, "GDT自渲染全屏同物料")) {
                                params.adInfo.onConfigSdkFailed("gdt");
                            }
                            return;
                        }
                        return;
                    }

                    // The wrapper carries both the SDK data and the model, so later rendering and
                    // bidding code can reach either.
                    UnionAdWrapper adWrapper = new UnionAdWrapper(adInfo, adInfoModel);
                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0);
                    if (!params.isBuff) {
                        AdEventReporter.reportAdShow(adInfoModel);
                    }
                    BLogger.d("UAD_FEED_NATIVE_LOG", "请求GDT自渲染全屏信息流广告成功:%s", adInfoModel.getBidPrice());
                    if (params.adInfo == null || !params.isBuff) {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onLoad(adWrapper);
                        }
                    } else {
                        //加入缓存池
                        params.adInfo.onAdLoaded(adWrapper);
                    }
                } else {
                    // Unlike onNoAD, an empty list asks isBackupExhausted instead of onLoadError
                    // before falling back to the listener, and then reports 60008.
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("gdt");
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(-1, "GDT自渲染全屏信息流无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "gdt", 60008, "");
                }
            }
        });
        // Requests a single self-rendered ad; only the first is used anyway.
        nativeAd.loadData(1);
    }

    /**
     * 加载广点通banner广告
     */
    public static void loadBannerAd(UnionAdSlot slot, UnionBannerAd.UnionBannerAdListener bannerListener, RewardBackupCallback rewardBackup, String slotId, boolean isBuff) {
        // A null slot reports 60001 under slot id 0 and returns before any view is created.
        if (slot == null) {
            if (bannerListener != null) {
                bannerListener.onError(60001, "请求GDT banner广告错误");
            }
            long onlineSlotId = 0;
            if (slot != null) {
                onlineSlotId = slot.getSlotId();
            }
            AdEventReporter.reportAdError(onlineSlotId, "gdt", 60001, "");
            BLogger.e("UAD_BANNER_LOG", "请求GDT banner广告错误 %d", 60001);

            return;
        }
        BLogger.d("UAD_BANNER_LOG", "请求GDT模板 banner广告 adCount = %d unitId=%s", slot.getAdCount(), slot.getUnitId());
        AdEventReporter.reportRealAdSlot(slot, "gdt");
        // The wrapper is built first so the listener can call bannerAd.getBannerView() in
        // onADReceive; the view is attached to it below before loadAD runs.
        UnionBannerAdImpl bannerAd = new UnionBannerAdImpl(slot);
        UnifiedBannerView bv = new UnifiedBannerView(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                slot.getUnitId(), new UnifiedBannerADListener() {
            // Stays null until onADReceive, so an impression, click or close arriving earlier is
            // reported with a null ad info.
            private UnionAdInfo adInfo;

            @Override
            public void onNoAD(AdError adError) {
                // The listener's hashCode in the log tells concurrent banner requests apart.
                BLogger.d("UAD_BANNER_LOG", "请求GDT模板 banner广告失败 msg = %s  code =%d hashCode:%d", adError.getErrorMsg(), adError.getErrorCode(), hashCode());

                // No-fill goes to the backup while it still has options, otherwise to the banner
                // listener; the slot error is reported either way.
                if (rewardBackup != null && !rewardBackup.isBackupExhausted()) {
                    rewardBackup.onConfigSdkFailed("gdt");
                } else if (bannerListener != null) {
                    bannerListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                }
                AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                BLogger.e("UAD_BANNER_LOG", "请求GDT模板 banner广告失败%d  : %s", adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADReceive() {
                // Built from the view held by bannerAd, which relies on setBannerView having run
                // before loadAD.
                adInfo = UnionAdInfo.fromGdtBanner(slot.getSlotId(), slot.getUnitId(), bannerAd.getBannerView());
                adInfo.setOrigin(slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                adInfo.setSource("gdt");
                try {
                    // With wf_switch "2" the banner's own ECPM is used, e.g. 980 gives "9.80",
                    // otherwise the slot cpm; a failure here only logs.
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(bannerAd.getBannerView().getECPM());
                        adInfo.setExtraInfo(bannerAd.getBannerView().getECPMLevel());
                        String cpmString = String.format("%.2f", bannerAd.getBannerView().getECPM() / 100.0F);
                        adInfo.setBidPrice(cpmString.replace(",", "."));
                        BLogger.e("UAD_BANNER_LOG", "gdt bd cpm=%s unitId=%s", cpmString, slot.getUnitId());
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ecpm) {
                    BLogger.e("UAD_BANNER_LOG", "gdt setCpm error:%s", ecpm.getMessage());
                }
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setValidTime(slot.getValid_time());
                // Load latency since the slot's fetch start goes into the fill report and is then
                // cleared.
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfo.setSlotType(slot.getReq_count());
                adInfo.setSortOrder(slot.getRty_cn());
                adInfo.setApp(slot.isIs_force());
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                // Non-buff banners report show at receive time; the impression is reported
                // separately on exposure.
                if (!isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                // The ad info is attached and the single-element list delivered only when a
                // listener exists.
                if (bannerListener != null) {
                    bannerAd.setAdInfo(adInfo);
                    List<UnionBannerAd> result = new ArrayList();
                    result.add(bannerAd);
                    bannerListener.onLoad(result);
                    BLogger.d("UAD_BANNER_LOG", "请求GDT banner广告成功 cpm=%s unitId=%s wf_switch=%s",
                            bannerAd.getAdInfo().getBidPrice(), bannerAd.getAdInfo().getUnitId(), bannerAd.getAdInfo().getPlayUrl());
                }

            }

            @Override
            public void onADExposure() {
                if (bannerAd != null && bannerAd.getInteractionListener() != null) {
                    bannerAd.getInteractionListener().onAdShow();
                }
                AdEventReporter.reportAdImpress(adInfo);

                // After each exposure the cache manager preloads the next banner waterfall ad for
                // this slot.
                AdCacheManager.getInstance().preloadBannerWf(slot);
            }

            @Override
            public void onADClosed() {
                // Close is reported before the caller's listener runs.
                AdEventReporter.reportAdClose(adInfo);
                if (bannerAd != null && bannerAd.getInteractionListener() != null) {
                    bannerAd.getInteractionListener().onAdClose();
                }
            }

            @Override
            public void onADClicked() {
                AdEventReporter.reportAdClick(adInfo);
                if (bannerAd != null && bannerAd.getInteractionListener() != null) {
                    bannerAd.getInteractionListener().onAdClick();
                }
            }

            @Override
            public void onADLeftApplication() {
            }
        });
        // Attaching the view before loadAD lets onADReceive find it through bannerAd.
        bannerAd.setBannerView(bv);
        bv.setRefresh(0);
        bv.loadAD();
    }

    /**
     * 加载广点通激励视频广告
     */
    public static void loadRewardVideoAd(UnionAdSlot slot, RewardAdParams params) {
        // Without params there is nobody to notify, so the call returns with no report.
        if (params == null) {
            return;
        }
        if (slot == null) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60001, "请求GDT激励视频广告错误");
            }
            long slotId = 0;
            if (slot != null) {
                slotId = slot.getSlotId();
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slotId, "gdt", 60001, "");
            } else {
                AdEventReporter.reportAdError(slotId, "gdt", 60001, "");
            }
            BLogger.e("UAD_LOG", "请求GDT激励视频广告错误 %d", 60001);
            return;
        }
        // A buff request for a unit already in the buff cache sends no SDK request: the backup is
        // told the unit is cached and the method returns before cacheSlot.
        if (params.isBuff) {
            if (AdCacheHelper.hasCachedUnitBuff(slot.getUnitId())) {
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(60007, slot.getUnitId() + "广告位已经存在缓存")) {
                        params.adInfo.onConfigSdkFailed("gdt");
                    }
                }
                return;
            }
        }
        // Records the slot for this source and buff mode before the request is created.
        AdEventReporter.cacheSlot(slot, "gdt", params.isBuff);
        BLogger.d("UAD_LOG", "请求GDT激励视频广告 unitId=%s", slot.getUnitId());
        // rewardAd and clicked used in these callbacks are members that RewardLoadListener
        // supplies. Before loadAD, the code below gives the RewardVideoAD to getRewardAd(), and
        // onADLoad reads the SDK ad back through rewardAd.getGdtRewardVideoAd().
        RewardLoadListener rewardLoadListener = new RewardLoadListener() {

            @Override
            public void onADLoad() {
                // Builds the ad info from the loaded reward video, then applies the slot fields
                // and the bid price the same way as the other loaders.
                UnionAdInfo adInfoModel = UnionAdInfo.fromGdtRewardVideo(slot.getSlotId(), slot.getUnitId(), rewardAd.getGdtRewardVideoAd());
                adInfoModel.setOrigin(params.slotId);
                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfoModel.setRequestCount(rewardAd.getGdtRewardVideoAd().getECPM());
                        adInfoModel.setExtraInfo(rewardAd.getGdtRewardVideoAd().getECPMLevel());
                        String cpmString = String.format("%.2f", (rewardAd.getGdtRewardVideoAd().getECPM() / 100.0F));
                        adInfoModel.setBidPrice(cpmString.replace(",", "."));
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }
                } catch (Exception exception) {
                }
                adInfoModel.setSubTitle(String.valueOf(slot.getAd_online_staus()));
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setWfSort(slot.getWf_sort());
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfoModel.setSlotType(slot.getReq_count());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setApp(slot.isIs_force());

                // The ad info is attached before the duplicate check, so a dropped duplicate still
                // has it.
                rewardAd.setAdInfo(adInfoModel);
                boolean isSame = AdSelector.isSameRewardAd(slot.getSlotId(), rewardAd.getGdtRewardVideoAd());

                // A buff duplicate is reported as fill-same, the backup is told via onLoadError or
                // onConfigSdkFailed, and nothing is delivered.
                if (params.isBuff && isSame) {
                    BLogger.d("UAD_LOG", "请求GDT激励视频广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfoModel);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求TT激励视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("gdt");
                        }
                    }
                    return;
                }

                // Fill is reported with the load latency, then the timestamp is cleared; non-buff
                // loads also report show here.
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }
                BLogger.d("UAD_LOG", "请求GDT激励视频广告成功%b", !params.isBuff);
                // Non-buff loads, or loads without a backup, go to the reward listener; a buff
                // load with a backup goes into the cache pool.
                if (params.adInfo == null || !params.isBuff) {
                    if (params.rewardListener != null) {
                        params.rewardListener.onLoad(rewardAd);
                    }
                } else {
                    //加入缓存池
                    params.adInfo.onAdLoaded(rewardAd);
                }
            }

            @Override
            public void onADShow() {
                // Written to the shared static field, and onADClose measures the exposure duration
                // from it.
                lastAdShowTime = System.currentTimeMillis();
                if (rewardAd.getAdInteractionListener() != null) {
                    rewardAd.getAdInteractionListener().onAdShow();
                }
            }

            // On exposure the cache time is copied into the ad info, the impression is reported,
            // keyboard checking starts and IntentGuard's check begins for the ad's package.
            @Override
            public void onADExpose() {
                if (rewardAd.getAdInfo() != null) {
                    rewardAd.getAdInfo().setCoverUrl(rewardAd.getCacheTime());
                }
                AdEventReporter.reportAdImpress(rewardAd.getAdInfo());

                // Started here and stopped in onADClose, so the keyboard check covers the time the
                // reward ad is on screen.
                SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                if (rewardAd.getAdInfo() != null) {
                    IntentGuard.startCheck(rewardAd.getAdInfo().getPackageName());
                }
            }

            @Override
            public void onReward(Map<String, Object> map) {
                if (rewardAd.getAdInteractionListener() != null) {
                    // The reward is always verified as true; the second argument is 2 when
                    // AdCacheManager.rewardReported is set and 1 otherwise.
                    rewardAd.getAdInteractionListener().onRewardVerify(true, AdCacheManager.rewardReported ? 2 : 1, 0, "");
                }
                // String concatenation turns a missing transId into the text "null" instead of
                // throwing.
                AdEventReporter.reportRewardTransId(rewardAd.getAdInfo(), "" + map.get("transId"));
            }

            @Override
            public void onVideoComplete() {
                if (rewardAd.getAdInteractionListener() != null) {
                    rewardAd.getAdInteractionListener().onVideoComplete();
                }
                // Completion is forwarded to the caller first, then reported.
                AdEventReporter.reportAdComplete(rewardAd.getAdInfo());
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADClick() {
                if (rewardAd.getAdInteractionListener() != null) {
                    rewardAd.getAdInteractionListener().onAdVideoBarClick();
                }
                AdEventReporter.reportAdClick(rewardAd.getAdInfo());

                // Only the first click on a download ad reports a download start and queues the
                // package for install tracking.
                if (rewardAd.getAdInfo() != null && rewardAd.getAdInfo().isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(rewardAd.getAdInfo());
                    GdtAdHelper.addToInstallQueue(rewardAd.getAdInfo().getPackageName(), rewardAd.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onADClose() {
                try {
                    // The show-again dialog comes before the close and exposure reports, all
                    // inside one try whose empty catch hides any failure.
                    FeedDialogUtils.showAgainDialog(rewardAd.getAdInteractionListener(), rewardAd.getAdInfo());

                    AdEventReporter.reportAdClose(rewardAd.getAdInfo());
                    // Exposure duration from the shared show time, e.g. shown at 10,000 and closed
                    // at 40,000 gives 30,000 ms.
                    AdEventReporter.reportAdExposure(rewardAd.getAdInfo(), System.currentTimeMillis() - lastAdShowTime);
                    BLogger.d("UAD_LOG", "preLoadWfVideoAd slotId=%d", slot.getSlotId());

                    // Closing triggers preloading of the next video ads for this ad info.
                    AdSlotDispatcher.preloadVideoAds(rewardAd.getAdInfo());

                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                } catch (Exception exception) {
                }
            }

            @Override
            public void onError(AdError adError) {
                BLogger.e("UAD_LOG", "%s 请求GDT激励视频广告失败 %d : %s", slot.getUnitId(), adError.getErrorCode(), adError.getErrorMsg());
                // Buff failures go to BuffAdEventReporter and others to AdEventReporter; every
                // failure is also reported as a third-party drop.
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                } else {
                    AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
                AdEventReporter.reportAdDropThird(slot, "gdt", adError.getErrorCode(), adError.getErrorMsg());
                // The params backup, when present, takes the failure; the reward listener hears of
                // it only without one.
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(adError.getErrorCode(), adError.getErrorMsg())) {
                        params.adInfo.onConfigSdkFailed("gdt");
                    }
                } else if (params.rewardListener != null) {
                    params.rewardListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                }
            }
        };
        // Created with the current non-ad activity and the listener above; the ad is only
        // requested after the options are set.
        RewardVideoAD rewardVideoAD = new RewardVideoAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slot.getUnitId(), rewardLoadListener);
        try {
            // Server-side verification carries the device id as user id and extra params built
            // from the started app id and the slot; if building them throws, loading continues
            // without these options.
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setUserId(GlobalConfig.getDeviceId(AdTool.getAdTool().getContext()))
                    .setCustomData(ExtraParamsUtils.getExtraParams(gdtAppId, slot))
                    .build();
            rewardVideoAD.setServerSideVerificationOptions(options);
        } catch (Exception exception) {
        }
        // Must run before loadAD so onADLoad can read the SDK ad back through the reward ad.
        rewardLoadListener.getRewardAd().setGdtRewardVideoAd(rewardVideoAD);
        rewardVideoAD.loadAD();
    }

    /**
     * Shows the loaded reward video; a null ad is reported as not shown for this ad info.
     */
    public static void showRewardVideoAd(RewardVideoAD rewardVideoAD, UnionAdInfo adInfoModel) {
        if (rewardVideoAD != null) {
            BLogger.d("UAD_LOG", "rewardVideoAD.showAD()");
            rewardVideoAD.showAD();
        } else {
            BLogger.e("UAD_LOG", "noShowRewardVideoAd2");
            AdEventReporter.reportAdNoShow(adInfoModel, "gdt");
        }
    }

    /**
     * Loads a full-screen GDT splash for the params-driven flow; it is fetched without showing and
     * displayed later through showFullScreenSplashAd.
     */
    public static void loadSplashAd(UnionAdSlot slot, RewardAdParams params) {
        if (params == null) {
            return;
        }
        if (slot == null) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求GDT全屏开屏广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(0, "gdt", 60001, "");
            } else {
                AdEventReporter.reportAdError(0, "gdt", 60001, "");
            }
            BLogger.e("UAD_SPLASH_LOG", "请求GDT全屏开屏广告错误 %d", 60001);
            return;
        }
        // Timeout comes from the ADX manager and is cast to int for SplashAD, so values above
        // Integer.MAX_VALUE would wrap.
        long timeout = AdTool.getAdTool().getAdxManager().getSplashTimeout();
        String logKey = slot.getSlotId() + " unitId:" + slot.getUnitId();
        AdEventReporter.cacheSlot(slot, "gdt", params.isBuff);
        BLogger.d("UAD_SPLASH_LOG", "%s请求GDT全屏开屏广告", logKey);
        // The wrapper is shared with the listener so callbacks can reach the SDK splash and the
        // caller's listeners.
        final UnionAdWrapper adWrapper = new UnionAdWrapper(null, "gdt");
        // Unlike the other loaders this one uses the current activity, not the current non-ad
        // activity.
        SplashAD splashAD = new SplashAD(UnionActivityUtils.getInstance().getCurrentActivity(),
                slot.getUnitId(), new SplashADListener() {
            private boolean clicked;

            @Override
            public void onADDismissed() {
                BLogger.d("UAD_SPLASH_LOG", "%s gdt onADDismissed", logKey);
                AdEventReporter.reportAdClose(adWrapper.getAdInfo());
                AdEventReporter.reportAdExposure(adWrapper.getAdInfo(), System.currentTimeMillis() - showStartTime);
                if (adWrapper.getAdInteractionListener() != null) {
                    adWrapper.getAdInteractionListener().onAdClose();
                    adWrapper.getAdInteractionListener().onRewardVerify(true, 0, "");
                }
                // The render listener also hears onRenderFail on dismissal, so a caller waiting on
                // rendering is released when the splash goes away.
                if (adWrapper.getRenderListener() != null) {
                    adWrapper.getRenderListener().onRenderFail("gdt onADDismissed");
                }
                AdSlotDispatcher.preloadVideoAds(adWrapper.getAdInfo());
            }

            @Override
            public void onNoAD(AdError adError) {
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                } else {
                    AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
                BLogger.e("UAD_SPLASH_LOG", "%s gdt onNoAD fail: %d : %s", logKey, adError.getErrorCode(), adError.getErrorMsg());

                // No-fill goes to the params backup while it still has options; otherwise the
                // full-screen listener gets the code with a prefixed message.
                if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("gdt");
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onError(adError.getErrorCode(), "请求GDT全屏开屏广告失败 " + adError.getErrorMsg());
                }
            }

            // Set in onADPresent and read in onADDismissed to measure how long the splash stayed
            // up.
            private long showStartTime = 0;

            @Override
            public void onADPresent() {
                showStartTime = System.currentTimeMillis();
                BLogger.d("UAD_SPLASH_LOG", "%s gdt onADPresent", logKey);
                if (adWrapper.getAdInteractionListener() != null) {
                    adWrapper.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onADClicked() {
                BLogger.d("UAD_SPLASH_LOG", "%s gdt onADClicked", logKey);
                if (adWrapper.getAdInteractionListener() != null) {
                    adWrapper.getAdInteractionListener().onAdVideoBarClick();
                }
                AdEventReporter.reportAdClick(adWrapper.getAdInfo());

                if (adWrapper.getAdInfo() != null && adWrapper.getAdInfo().isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(adWrapper.getAdInfo());
                    GdtAdHelper.addToInstallQueue(adWrapper.getAdInfo().getPackageName(), adWrapper.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                BLogger.d("UAD_SPLASH_LOG", "%s gdt onADTick:%d", logKey, millisUntilFinished);
            }

            @Override
            public void onADExposure() {
                BLogger.d("UAD_SPLASH_LOG", "%s gdt onADExposure", logKey);
                AdEventReporter.reportAdImpress(adWrapper.getAdInfo());
            }

            @Override
            public void onADLoaded(long expireTimestamp) {
                BLogger.d("UAD_SPLASH_LOG", "%s gdt onADLoaded:%d", logKey, expireTimestamp);
                // Reads the SplashAD from the wrapper, which setGdtSplashAd stores before the
                // fetch starts.
                UnionAdInfo adInfo = UnionAdInfo.fromGdtSplash(slot.getSlotId(), slot.getUnitId(), adWrapper.getGdtSplashAd());
                adInfo.setOrigin(params.slotId);
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(adWrapper.getGdtSplashAd().getECPM());
                        adInfo.setExtraInfo(adWrapper.getGdtSplashAd().getECPMLevel());
                        String cpmString = String.format("%.2f", (adWrapper.getGdtSplashAd().getECPM() / 100.0F));
                        adInfo.setBidPrice(cpmString.replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception exception) {
                    BLogger.e("UAD_SPLASH_LOG", "%s gdt setCpm error:%s", logKey, exception.getMessage());
                }
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setEcpm("1");
                adInfo.setWebInfo(slot.getWebInfo());
                // The unit id is set explicitly from the slot after the info is built.
                adInfo.setUnitId(slot.getUnitId());
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adWrapper.setAdInfo(adInfo);
                // Buff duplicates are reported as fill-same, the backup is told, and the load ends
                // without delivery.
                boolean isSame = AdSelector.isSameFullAd(slot.getSlotId(), adWrapper.getGdtSplashAd());
                //选优同物料不做缓存
                if (params.isBuff && isSame) {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求GDT开屏视频广告成功、存在相同的物料，不做缓存", logKey);
                    AdEventReporter.reportAdFillSame(adInfo);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求GDT开屏视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("gdt");
                        }
                    }
                    return;
                }
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                // The log line only differs by whether playUrl, which now holds wf_switch, is "2".
                if ("2".equals(adInfo.getPlayUrl())) {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求GDT bidding全屏开屏广告成功 cpm=%s", logKey, adInfo.getBidPrice());
                } else {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求GDT全屏开屏广告成功 cpm=%s", logKey, adInfo.getBidPrice());
                }
                // Delivery follows the other params loaders: listener for non-buff or no-backup
                // loads, cache pool for buff loads with a backup.
                if (params.adInfo == null || !params.isBuff) {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(adWrapper);
                    }
                } else {
                    //加入缓存池
                    params.adInfo.onAdLoaded(adWrapper);
                }
            }
        }, (int) timeout);
        // Stored before the fetch so onADLoaded can build the ad info from it.
        adWrapper.setGdtSplashAd(splashAD);
        // Fetches the full-screen splash without showing it.
        splashAD.fetchFullScreenAdOnly();
    }

    /**
     * Loads a splash for the listener-based flow on a clone of the slot; unlike loadSplashAd it
     * has no duplicate check and always hands a loaded ad to the listener.
     */
    public static void loadSplashAdUnion(UnionAdSlot slot, UnionSplashAd.UnionSplashAdListener splashListener, RewardBackupCallback rewardBackup, String waterfallSlotId, long timeout, boolean isBuff) {
        //复制下
        UnionAdSlot clone = null;
        // A null slot throws here and is caught, so it reaches the same 60001 error path as a
        // failed clone.
        try {
            clone = slot.clone();
        } catch (Exception exception) {
        }
        // On a missing clone the listener gets 60001 and the error is reported under slot id 0.
        if (clone == null) {
            if (splashListener != null) {
                splashListener.onError(60001, "请求GDT开屏广告错误");
            }

            long slotId = 0;
            if (clone != null) {
                slotId = clone.getSlotId();
            }
            AdEventReporter.reportAdError(slotId, "gdt", 60001, "");
            BLogger.e("UAD_LOG", "请求GDT开屏广告错误 %d", 60001);
            return;
        }
        AdEventReporter.reportRealAdSlot(clone, "gdt");
        BLogger.d("UAD_LOG", "请求GDT开屏广告 unitId=%s timeout=%d", clone.getUnitId(), timeout);
        // MultiSourceSplashAd is the wrapper returned to the caller; the SplashAD is attached to
        // it below.
        final UnionSplashAd splashAd = new MultiSourceSplashAd(null, "gdt");
        // clone is assigned twice, so it is not effectively final; this final copy lets the
        // anonymous listener use the cloned slot.
        final UnionAdSlot slotReport = clone;
        SplashAD splash = new SplashAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), clone.getUnitId(), new SplashADListener() {
            private boolean clicked;

            @Override
            public void onADDismissed() {
                // Dismissal is reported as time-over and forwarded as onAdTimeOver.
                AdEventReporter.reportAdTimeover(splashAd.getAdInfo());
                if (splashAd.getInteractionListener() != null) {
                    splashAd.getInteractionListener().onAdTimeOver();
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                if (isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slotReport, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                } else {
                    AdEventReporter.reportSlotError(slotReport, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
                BLogger.e("UAD_LOG", "请求GDT开屏广告失败 %d : %s", adError.getErrorCode(), adError.getErrorMsg());

                if (rewardBackup != null && !rewardBackup.isBackupExhausted()) {
                    rewardBackup.onConfigSdkFailed("gdt");
                } else if (splashListener != null) {
                    splashListener.onError(adError.getErrorCode(), "请求GDT开屏广告失败 " + adError.getErrorMsg());
                }
            }

            @Override
            public void onADPresent() {
                if (splashAd.getInteractionListener() != null) {
                    // Show and click reach the caller's listener with a null view argument.
                    splashAd.getInteractionListener().onAdShow(null);
                }
            }

            @Override
            public void onADClicked() {
                if (splashAd.getInteractionListener() != null) {
                    splashAd.getInteractionListener().onAdClick(null);
                }
                AdEventReporter.reportAdClick(splashAd.getAdInfo());

                if (splashAd.getAdInfo() != null && splashAd.getAdInfo().isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(splashAd.getAdInfo());
                    GdtAdHelper.addToInstallQueue(splashAd.getAdInfo().getPackageName(), splashAd.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onADTick(long millisUntilFinished) {
            }

            @Override
            public void onADExposure() {
                AdEventReporter.reportAdImpress(splashAd.getAdInfo());
            }

            // Builds the ad info from the SplashAD held by the wrapper, applies the bid price and
            // slot fields, and reports fill with load latency.
            @Override
            public void onADLoaded(long expireTimestamp) {
                UnionAdInfo adInfo = UnionAdInfo.fromGdtSplash(slotReport.getSlotId(), slotReport.getUnitId(), splashAd.getSplashAD());
                adInfo.setOrigin(waterfallSlotId);
                try {
                    if ("2".equals(slotReport.getWf_switch())) {
                        adInfo.setRequestCount(splashAd.getSplashAD().getECPM());
                        adInfo.setExtraInfo(splashAd.getSplashAD().getECPMLevel());
                        String cpmString = String.format("%.2f", (splashAd.getSplashAD().getECPM() / 100.0F));
                        adInfo.setBidPrice(cpmString.replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slotReport.getCpm());
                    }
                } catch (Exception ignore) {
                }
                adInfo.setWfSort(slotReport.getWf_sort());
                adInfo.setPlayUrl(slotReport.getWf_switch());
                adInfo.setAppInfo(slotReport.getAppInfo());
                adInfo.setWebInfo(slotReport.getWebInfo());
                adInfo.setUnitId(slotReport.getUnitId());
                adInfo.setValidTime(slotReport.getValid_time());
                adInfo.setTimestamp(System.currentTimeMillis() - slotReport.getStartFetchTime());
                splashAd.setAdInfo(adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                // The listener is called before the success log, whatever the buff flag.
                if (splashListener != null) {
                    splashListener.onLoad(splashAd);
                }
                if ("2".equals(adInfo.getPlayUrl())) {
                    BLogger.d("UAD_LOG", "请求GDT bidding开屏广告成功 cpm=%s", adInfo.getBidPrice());
                } else {
                    BLogger.d("UAD_LOG", "请求GDT开屏广告成功 cpm=%s", adInfo.getBidPrice());
                }
            }
        }, (int) timeout);
        // Stored before fetchAdOnly so onADLoaded can read it back from the wrapper.
        splashAd.setSplashAd(splash);
        // Fetches without showing; showSplashAd later displays it in a container.
        splash.fetchAdOnly();
    }

    /**
     * Shows a splash fetched by loadSplashAdUnion in the given container; a null splash is
     * reported as not shown.
     */
    public static void showSplashAd(final ViewGroup container, final SplashAD splashAd, UnionAdInfo adInfoModel) {
        if (splashAd != null) {
            splashAd.showAd(container);
        } else {
            AdEventReporter.reportAdNoShow(adInfoModel, "gdt");
        }
    }

    /**
     * The full-screen splash is shown only when still valid; otherwise a no-show is reported with
     * no ad info.
     */
    public static void showFullScreenSplashAd(final ViewGroup container, final SplashAD splashAD) {
        if (splashAD != null && splashAD.isValid()) {
            splashAD.showFullScreenAd(container);
        } else {
            AdEventReporter.reportAdNoShow((UnionAdInfo) null, "gdt");
        }
    }

    /**
     * 添加至安装队列
     */
    public static void addToInstallQueue(String packageName, UnionAdInfo adInfoModel) {
        // Empty package names and null infos are ignored, so only download ads with a known
        // package are tracked.
        if (TextUtils.isEmpty(packageName) || adInfoModel == null) {
            return;
        }
        // Created on first use, so reportInstallEvent returns false until some download ad has
        // been clicked.
        if (installQueue == null) {
            installQueue = new WeakHashMap<>();
        }
        BLogger.d("UAD_LOG", "添加进GDT安装监听队列 %s", packageName);
        // A later click on another ad with the same package replaces the earlier ad info.
        installQueue.put(packageName, adInfoModel);
    }

    /**
     * Reports an install for a queued package once and removes it, returning true; returns false
     * when the queue is empty or the package was never queued, e.g. a second call for the same
     * package.
     */
    public static boolean reportInstallEvent(String packageName, int downloadCode) {
        if (installQueue == null || installQueue.isEmpty()) {
            return false;
        }
        // Removing, not reading, is what keeps a package from being reported as installed twice.
        UnionAdInfo adInfoModel = installQueue.remove(packageName);
        if (adInfoModel == null) {
            return false;
        }
        BLogger.d("UAD_LOG", "安装GDT广告事件上报 %s", packageName);
        AdEventReporter.reportInstalled(adInfoModel, downloadCode);
        return true;
    }

    /**
     * Loads a full-screen GDT interstitial for the params-driven flow; null params return silently
     * and a null slot reports 60001 under slot id 0.
     */
    public static void loadInterstitialAd(UnionAdSlot slot, RewardAdParams params) {
        if (params == null) {
            return;
        }
        if (slot == null) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求GDT全屏插屏广告错误");
            }
            long slotId = 0;
            if (slot != null) {
                slotId = slot.getSlotId();
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slotId, "gdt", 60001, "");
            } else {
                AdEventReporter.reportAdError(slotId, "gdt", 60001, "");
            }

            BLogger.e("UAD_LOG", "请求GDT全屏插屏广告错误 %d", 60001);
            return;
        }
        AdEventReporter.cacheSlot(slot, "gdt", params.isBuff);
        //抽象一层广告
        UnionAdWrapper interstitialAdWrapper = new UnionAdWrapper(null, "gdt");
        // Created with the current non-ad activity; the wrapper receives this object below before
        // loading starts.
        UnifiedInterstitialAD iad = new UnifiedInterstitialAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                slot.getUnitId(), new UnifiedInterstitialADListener() {
            private boolean clicked;

            @Override
            public void onADReceive() {

                // The true flag marks the full-screen form; the interaction loader passes false
                // for the same builder.
                UnionAdInfo adInfo = UnionAdInfo.fromGdtInterstitial(slot.getSlotId(), slot.getUnitId(), interstitialAdWrapper.getGdtInterstitialAd(), true);
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(interstitialAdWrapper.getGdtInterstitialAd().getECPM());
                        adInfo.setExtraInfo(interstitialAdWrapper.getGdtInterstitialAd().getECPMLevel());
                        String cpmString = String.format("%.2f", (interstitialAdWrapper.getGdtInterstitialAd().getECPM() / 100.0F));
                        adInfo.setBidPrice(cpmString.replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ignore) {
                }
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setEcpm("1");
                adInfo.setSubTitle(String.valueOf(slot.getAd_online_staus()));
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfo.setSlotType(slot.getReq_count());
                adInfo.setSortOrder(slot.getRty_cn());
                adInfo.setApp(slot.isIs_force());

                interstitialAdWrapper.setAdInfo(adInfo);
                // Compares the interstitial with material already cached for the slot; buff
                // duplicates are reported as fill-same and handed back to the backup.
                boolean isSame = AdSelector.isSameFullAd(slot.getSlotId(), interstitialAdWrapper.getGdtInterstitialAd());

                //选优同物料不做缓存
                if (params.isBuff && isSame) {
                    BLogger.d("UAD_LOG", "请求GDT全屏视频广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfo);
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, "请求GDT全屏视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("gdt");
                        }
                    }
                    return;
                }
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_LOG", "请求GDT全屏视频广告成功%b", !params.isBuff);
                // Non-buff or no-backup loads go to the full-screen listener; buff loads with a
                // backup go to the cache pool.
                if (params.adInfo == null || !params.isBuff) {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(interstitialAdWrapper);
                    }
                } else {
                    //加入缓存池
                    params.adInfo.onAdLoaded(interstitialAdWrapper);
                }


            }

            // Errors are reported through the buff or normal reporter, then sent to the backup or
            // listener, all inside an empty catch.
            @Override
            public void onNoAD(AdError adError) {
                try {
                    BLogger.e("UAD_LOG", "请求GDT全屏视频广告失败 %d : %s isBuff:%b", adError.getErrorCode(), adError.getErrorMsg(), params.isBuff);
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                    } else {
                        AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                    }
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(adError.getErrorCode(), adError.getErrorMsg())) {
                            params.adInfo.onConfigSdkFailed("gdt");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADOpened() {
                // Writes the shared show time that onADClosed uses for the exposure duration.
                lastAdShowTime = System.currentTimeMillis();
                if (interstitialAdWrapper.getAdInteractionListener() != null) {
                    interstitialAdWrapper.getAdInteractionListener().onAdShow();
                }
            }

            // Exposure reports the impression, starts keyboard checking and starts IntentGuard's
            // check for the ad's package.
            @Override
            public void onADExposure() {
                AdEventReporter.reportAdImpress(interstitialAdWrapper.getAdInfo());
                //startCheckKeyboardStatus
                SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                if (interstitialAdWrapper.getAdInfo() != null) {
                    IntentGuard.startCheck(interstitialAdWrapper.getAdInfo().getPackageName());
                }
            }

            @Override
            public void onADClicked() {
                if (interstitialAdWrapper.getAdInteractionListener() != null) {
                    interstitialAdWrapper.getAdInteractionListener().onAdVideoBarClick();
                }
                AdEventReporter.reportAdClick(interstitialAdWrapper.getAdInfo());

                // Download start and install queueing happen only on the first click of a download
                // ad.
                if (interstitialAdWrapper.getAdInfo() != null && interstitialAdWrapper.getAdInfo().isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(interstitialAdWrapper.getAdInfo());
                    GdtAdHelper.addToInstallQueue(interstitialAdWrapper.getAdInfo().getPackageName(), interstitialAdWrapper.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onADClosed() {
                try {
                    // Duration is 0 when no show time was recorded, e.g. shown at 5,000 and closed
                    // at 20,000 gives 15,000 ms.
                    long showDuration = lastAdShowTime > 0 ? System.currentTimeMillis() - lastAdShowTime : 0;
                    AdEventReporter.reportAdComplete(interstitialAdWrapper.getAdInfo());
                    AdEventReporter.reportAdExposure(interstitialAdWrapper.getAdInfo(), showDuration);
                    AdEventReporter.reportAdClose(interstitialAdWrapper.getAdInfo());

                    // AdSelector decides from the ad info and duration whether the reward
                    // threshold was met; if so the reward is reported.
                    boolean reward = AdSelector.isRewardThresholdMet(interstitialAdWrapper.getAdInfo(), showDuration);
                    if (reward) {
                        AdEventReporter.reportRewardOnly(interstitialAdWrapper.getAdInfo());
                    }
                    // The caller hears completion, then the reward result, then close, in that
                    // order.
                    if (interstitialAdWrapper.getAdInteractionListener() != null) {
                        interstitialAdWrapper.getAdInteractionListener().onVideoComplete();
                        BLogger.d("UAD_LOG", "isReward=%b", reward);
                        interstitialAdWrapper.getAdInteractionListener().onRewardVerify(reward, 0, "");
                        interstitialAdWrapper.getAdInteractionListener().onAdClose();
                    }

                    // Closing preloads the next video ads and stops keyboard checking.
                    AdSlotDispatcher.preloadVideoAds(interstitialAdWrapper.getAdInfo());
                    //stopCheckKeyboardStatus
                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onRenderSuccess() {
            }

            @Override
            public void onRenderFail() {
            }

            @Override
            public void onADLeftApplication() {
            }
        });
        // Attached before loading so onADReceive can read it back through the wrapper.
        interstitialAdWrapper.setGdtInterstitialAd(iad);
        VideoOption videoOption = new VideoOption.Builder()
                //全屏广告默认开启声音
                .setAutoPlayMuted(false)
                .build();
        iad.setVideoOption(videoOption);
        // Loads the full-screen form; showInterstitialAd displays it.
        iad.loadFullScreenAD();
    }

    /**
     * Shows a loaded full-screen interstitial; null is reported as not shown with no ad info.
     */
    public static void showInterstitialAd(UnifiedInterstitialAD iad, Activity activity) {
        if (iad != null) {
            iad.showFullScreenAD(activity);
        } else {
            AdEventReporter.reportAdNoShow((UnionAdInfo) null, "gdt");
        }
    }

    /**
     * Loads a non-full-screen interstitial for the listener-based flow; the ad is only handed over
     * once rendering succeeds.
     */
    public static void loadInteractionAd(UnionAdSlot slot, UnionInteractionAd.UnionInteractionAdListener interactionListener, RewardBackupCallback backup, String slotId, boolean isBuff) {
        if (slot == null) {
            if (interactionListener != null) {
                interactionListener.onError(60001, "请求GDT插屏1.0广告错误");
            }
            long onlineSlotId = 0;
            if (slot != null) {
                onlineSlotId = slot.getSlotId();
            }
            // A null slot reports 60001 under slot id 0 through the buff or normal reporter.
            if (isBuff) {
                BuffAdEventReporter.reportSlotEvent(onlineSlotId, "gdt", 60001, "");
            } else {
                AdEventReporter.reportAdError(onlineSlotId, "gdt", 60001, "");
            }

            BLogger.e("UAD_LOG", "请求GDT插屏1.0广告错误%d ", 60001);
            return;
        }
        // Reports the real slot request before the SDK object is created.
        AdEventReporter.reportRealAdSlot(slot, "gdt");
        //抽象一层广告
        UnionInteractionAd unionInteractionAd = new InteractionAdImpl(null, "gdt");
        // Uses the current non-ad activity; the SDK object is attached to the wrapper below before
        // loadAD.
        UnifiedInterstitialAD iad = new UnifiedInterstitialAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                slot.getUnitId(), new UnifiedInterstitialADListener() {
            private boolean clicked;

            // Receipt alone does nothing here; the ad info is built and delivered in
            // onRenderSuccess.
            @Override
            public void onADReceive() {

            }

            @Override
            public void onVideoCached() {

            }

            boolean reported = false;

            // No-fill is reported, then sent to the backup while it has options or to the
            // listener, inside an empty catch.
            @Override
            public void onNoAD(AdError adError) {
                try {
                    BLogger.e("UAD_LOG", "请求GDT插屏1.0广告失败 %d : %s isBuff:%b unitId=%s", adError.getErrorCode(), adError.getErrorMsg(), isBuff, slot.getUnitId());
                    if (isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                    } else {
                        AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                    }
                    // The backup takes the failure first; the listener only hears of it when there
                    // is no backup or it is exhausted.
                    if (backup != null && !backup.isBackupExhausted()) {
                        backup.onConfigSdkFailed("gdt");
                    } else if (interactionListener != null) {
                        interactionListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                    }

                } catch (Exception ignore) {
                }
            }

            @Override
            public void onADOpened() {
                // Writes the shared static show time used in onADClosed.
                lastAdShowTime = System.currentTimeMillis();
                if (unionInteractionAd.getInteractionListener() != null) {
                    unionInteractionAd.getInteractionListener().onAdShow(null);
                }
            }

            @Override
            public void onADExposure() {
                AdEventReporter.reportAdImpress(unionInteractionAd.getAdInfo());
            }

            @Override
            public void onADClicked() {
                if (unionInteractionAd.getInteractionListener() != null) {
                    unionInteractionAd.getInteractionListener().onAdClick(null);
                }
                AdEventReporter.reportAdClick(unionInteractionAd.getAdInfo());

                if (unionInteractionAd.getAdInfo() != null && unionInteractionAd.getAdInfo().isAppInstall() && !clicked) {
                    AdEventReporter.reportDownloadStart(unionInteractionAd.getAdInfo());
                    GdtAdHelper.addToInstallQueue(unionInteractionAd.getAdInfo().getPackageName(), unionInteractionAd.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onADClosed() {
                try {
                    if (unionInteractionAd.getInteractionListener() != null) {
                        unionInteractionAd.getInteractionListener().onAdClose();
                    }
                    // Exposure duration uses the shared show time, so it reflects whichever ad
                    // last wrote it.
                    AdEventReporter.reportAdExposure(unionInteractionAd.getAdInfo(), System.currentTimeMillis() - lastAdShowTime);
                    AdEventReporter.reportAdClose(unionInteractionAd.getAdInfo());
                    // Closing preloads the next interaction waterfall ad for this slot.
                    AdCacheManager.getInstance().preloadInteractionAdWf(slot);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onRenderSuccess() {
                // Delivery happens here, after rendering, so the listener receives an ad that has
                // already rendered.
                BLogger.e("UAD_LOG", "unifiedInterstitialAD onRenderSuccess");
                UnionAdInfo adInfo = UnionAdInfo.fromGdtInterstitial(slot.getSlotId(), slot.getUnitId(), unionInteractionAd.getUnifiedInterstitialAD(), false);
                adInfo.setOrigin(slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                // Screen type, template, width and height are copied from the slot; playUrl is
                // later overwritten with wf_switch.
                adInfo.setScreenType(slot.getScreenType());
                adInfo.setPlayUrl(slot.getTemplate());
                adInfo.setPrice(slot.getExpressViewWidth());
                adInfo.setVideoDuration(slot.getExpressViewHeight());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(unionInteractionAd.getUnifiedInterstitialAD().getECPM());
                        adInfo.setExtraInfo(unionInteractionAd.getUnifiedInterstitialAD().getECPMLevel());
                        String cpmString = String.format("%.2f", (unionInteractionAd.getUnifiedInterstitialAD().getECPM() / 100.0F));
                        adInfo.setBidPrice(cpmString.replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ignore) {
                }
                // The final playUrl is wf_switch, matching the other loaders.
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setSortOrder(slot.getRty_cn());
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                unionInteractionAd.setAdInfo(adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if (!isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                // The single-element list is delivered only when a listener exists; fill is
                // reported either way.
                if (interactionListener != null) {
                    List<UnionInteractionAd> result = new ArrayList();
                    result.add(unionInteractionAd);
                    interactionListener.onLoad(result);
                }
                BLogger.d("UAD_LOG", "请求GDT插屏1.0广告成功");
            }

            @Override
            public void onRenderFail() {
                if (unionInteractionAd.getInteractionListener() != null) {
                    // Render failures reach the caller's listener with a null view, empty message
                    // and code 0.
                    unionInteractionAd.getInteractionListener().onRenderFail(null, "", 0);
                }
            }

            @Override
            public void onADLeftApplication() {
            }
        });
        // Attached before loading so onRenderSuccess can read it back from the wrapper.
        unionInteractionAd.setUnifiedInterstitialAD(iad);
        VideoOption videoOption = new VideoOption.Builder()
                //全屏广告默认开启声音
                .setAutoPlayMuted(false)
                .build();
        iad.setVideoOption(videoOption);
        // loadAD here is the non-full-screen load, unlike loadFullScreenAD in loadInterstitialAd.
        iad.loadAD();
    }

    /**
     * Shows an interaction ad, retrying once after a delay when it is not yet valid; a null ad is
     * reported as not shown.
     */
    public static void showInteractionAd(UnifiedInterstitialAD iad, UnionAdInfo adInfoModel, Activity activity) {
        if (iad != null) {
            // A valid ad is shown at once.
            if (iad.isValid()) {
                BLogger.e("UAD_LOG", "unifiedInterstitialAD.isValid");
                iad.show(activity);
            } else {
                // An invalid ad gets one more show attempt 1000 ms later on the main thread, with
                // any exception ignored.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BLogger.e("UAD_LOG", "unifiedInterstitialAD.is not Valid");
                            iad.show(activity);
                        } catch (Exception ignore) {
                        }
                    }
                }, 1000);
            }
        } else {
            AdEventReporter.reportAdNoShow(adInfoModel, "gdt");
        }
    }

    /**
     * Loads draw video ads; every returned ad becomes a DrawVideoAdImpl delivered together in one
     * list.
     */
    public static void loadDrawVideoAd(UnionAdSlot slot, RewardBackupCallback backup, UnionDrawVideoAd.UnionDrawVideoAdListener drawListener, String slotId, boolean isBuff) {
        if (slot == null) {
            if (drawListener != null) {
                drawListener.onError(60001, "请求GDT draw广告错误");
            }
            long onlineSlotId = 0;
            if (slot != null) {
                onlineSlotId = slot.getSlotId();
            }
            AdEventReporter.reportAdError(onlineSlotId, "gdt", 60001, "");

            BLogger.e("UAD_LOG", "请求GDT draw广告错误 %d", 60001);
            return;
        }
        BLogger.d("UAD_LOG", "请求GDT draw广告 adCount = %d", slot.getAdCount());
        AdEventReporter.reportRealAdSlot(slot, "gdt");
        // Overwrites the same static loader field that loadFeedAd uses, so only the latest of the
        // two stays referenced there.
        nativeFeedAd = new NativeUnifiedAD(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                slot.getUnitId(), new NativeADUnifiedListener() {

            @Override
            public void onNoAD(AdError adError) {
                if (backup != null && !backup.isBackupExhausted()) {
                    backup.onConfigSdkFailed("gdt");
                } else if (drawListener != null) {
                    drawListener.onError(adError.getErrorCode(), adError.getErrorMsg());
                }
                if (!isBuff) {
                    AdEventReporter.reportSlotError(slot, "gdt", 60007, adError.getErrorCode() + ":" + adError.getErrorMsg());
                }
                BLogger.e("UAD_LOG", "请求GDT信息流广告失败 %d : %s", adError.getErrorCode(), adError.getErrorMsg());
            }

            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                if (list != null && list.size() != 0) {
                    BLogger.d("GDTHelper", "list.size():%d", list.size());
                    List<UnionDrawVideoAd> result = new ArrayList();
                    for (int i = 0; i < list.size(); i++) {
                        // The true flag is passed to the draw info builder together with each ad's
                        // data.
                        UnionAdInfo adInfo = UnionAdInfo.fromGdtNativeDraw(slot.getSlotId(), slot.getUnitId(), true, list.get(i));
                        adInfo.setOrigin(slotId);
                        adInfo.setAppInfo(slot.getAppInfo());
                        adInfo.setWebInfo(slot.getWebInfo());
                        adInfo.setPrice(slot.getExpressViewWidth());
                        adInfo.setVideoDuration(slot.getExpressViewHeight());
                        adInfo.setScreenType(slot.getScreenType());
                        adInfo.setPlayUrl(slot.getTemplate());
                        adInfo.setPrice(slot.getExpressViewWidth());
                        adInfo.setVideoDuration(slot.getExpressViewHeight());
                        // Draw ads always take the slot's cpm as bid price; there is no ECPM
                        // branch here.
                        adInfo.setBidPrice(slot.getCpm());
                        adInfo.setPlayUrl(slot.getWf_switch());
                        adInfo.setWfSort(slot.getWf_sort());
                        adInfo.setValidTime(slot.getValid_time());
                        adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                        // Each draw ad is built with its data, info, the slot's scene and the slot
                        // itself.
                        DrawVideoAdImpl drawVideoAd = new DrawVideoAdImpl(list.get(i), adInfo, slot.getScene(), slot);
                        result.add(drawVideoAd);
                        AdEventReporter.reportAdFill(adInfo);
                        adInfo.setTimestamp(0);
                        BLogger.d("UAD_LOG", "请求GDT信息流广告成功%s ", drawVideoAd.toString());

                    }
                    if (drawListener != null) {
                        drawListener.onLoad(result);
                    }
                } else {
                    if (backup != null && !backup.isBackupExhausted()) {
                        backup.onConfigSdkFailed("gdt");
                    } else if (drawListener != null) {
                        drawListener.onError(-1, "请求GDT draw广告无返回数据");
                    }
                    // No-data errors are reported only for non-buff requests; the backup or
                    // listener is notified either way.
                    if (!isBuff) {
                        AdEventReporter.reportAdError(slot.getSlotId(), "gdt", 60008, "");
                    }
                    BLogger.e("UAD_LOG", "请求GDT draw广告无返回数据");
                }
            }
        });
        // Requests as many ads as the slot's adCount.
        nativeFeedAd.loadData(slot.getAdCount());

    }

    /**
     * Reports a bidding win to the GDT object inside winAd, chosen by ad type. The reward branch
     * needs only winAd to match, while every other branch needs winAd and lossAd of the same type.
     */
    public static void sendWinNotification(long slotId, Object winAd, Object lossAd) {
        try {
            // The first matching instanceof decides the branch, so reward types are checked before
            // interaction, splash, banner, feed and full-screen types.
            if (winAd instanceof UnionRewardVideoAd) {
                if (winAd != null && ((UnionRewardVideoAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "gdt sendWinNotification ecpm=%d", ((UnionRewardVideoAd) winAd).getAdInfo().getRequestCount());
                    double winPrice = 0;
                    // With a reward loser, the highest loss price comes from the loser's bid;
                    // without one, from the slot's average cpm.
                    if (lossAd != null && lossAd instanceof UnionRewardVideoAd) {
                        int maxLossPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) lossAd).getAdInfo().getSlotIdLong());
                        // A loser bid of exactly "1" is replaced by the lowest cpm of the loser's
                        // slot; any other bid string is parsed as the price.
                        String adPriceStr = "1".equals(((UnionRewardVideoAd) lossAd).getAdInfo().getBidPrice()) ? "" + maxLossPrice : ((UnionRewardVideoAd) lossAd).getAdInfo().getBidPrice();
                        // BiddingReportUtil.toCents converts the parsed price into the unit GDT
                        // receives.
                        winPrice = BiddingReportUtil.toCents(Double.parseDouble(adPriceStr));

                        BiddingReportData reportData = BiddingReportUtil.getWinReportData("gdt", (UnionRewardVideoAd) winAd, (UnionRewardVideoAd) lossAd);
                        BLogger.d("UAD_BIDDING_LOG", "GDT sendWinNotification win price=%.2f", winPrice);
                        // When the report data names a source, its report cpm overrides the price,
                        // and the loser's info stores the price divided by 100 and the source.
                        if (!TextUtils.isEmpty(reportData.getSource())) {
                            winPrice = BiddingReportUtil.toCents(reportData.getReportCpm());
                            ((UnionRewardVideoAd) lossAd).getAdInfo().setImageUrls("" + winPrice / 100);
                            ((UnionRewardVideoAd) lossAd).getAdInfo().setEcpmLevel(reportData.getSource());
                            BLogger.e("UAD_BIDDING_LOG", "GDT sendWinNotification win price2=%.2f", winPrice);
                        }
                    } else {
                        // Without a loser the average cpm is multiplied by 100, e.g. 8.5 gives
                        // 850.
                        winPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                    }

                    // expectCostPrice is the winner's request count, which holds its ECPM from
                    // load time when wf_switch was "2"; highestLossPrice is the computed price
                    // truncated to int.
                    Map<String, Object> map = new HashMap<>();
                    map.put("expectCostPrice", ((UnionRewardVideoAd) winAd).getAdInfo().getRequestCount());
                    map.put("highestLossPrice", (int) winPrice);
                    ((RewardVideoAdImpl) winAd).getGdtRewardVideoAd().sendWinNotification(map);
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionRewardVideoAd) winAd).getAdInfo(), lossAd, "third_bidding_win");
                }
            } else if (winAd instanceof UnionInteractionAd && lossAd instanceof UnionInteractionAd) {
                // Interaction wins send the winner's request count straight to its GDT
                // interstitial.
                if (winAd != null && ((UnionInteractionAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "gdt sendWinNotification2 ecpm=%d", ((UnionInteractionAd) winAd).getAdInfo().getRequestCount());
                    ((InteractionAdImpl) winAd).getUnifiedInterstitialAD().sendWinNotification(((UnionInteractionAd) winAd).getAdInfo().getRequestCount());
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionInteractionAd) winAd).getAdInfo(), lossAd, "third_bidding_win");
                }
            } else if (winAd instanceof UnionSplashAd && lossAd instanceof UnionSplashAd) {
                // Splash wins send the winner's request count to its SplashAD.
                if (winAd != null && ((UnionSplashAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "开屏gdt sendWinNotification ecpm=%d" + ((UnionSplashAd) winAd).getAdInfo().getRequestCount());
                    ((UnionSplashAd) winAd).getSplashAD().sendWinNotification(((UnionSplashAd) winAd).getAdInfo().getRequestCount());
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionSplashAd) winAd).getAdInfo(), lossAd, "third_bidding_win");
                }
            } else if (winAd instanceof UnionBannerAd && lossAd instanceof UnionBannerAd) {
                // Banner wins send the winner's request count to its banner view.
                if (winAd != null && ((UnionBannerAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BANNER_LOG", "gdt banner sendWinNotification ecpm=%d" + ((UnionBannerAd) winAd).getAdInfo().getRequestCount());
                    ((UnionBannerAdImpl) winAd).getBannerView().sendWinNotification(((UnionBannerAd) winAd).getAdInfo().getRequestCount());
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionBannerAd) winAd).getAdInfo(), lossAd, "third_bidding_win");
                }
            } else if (winAd instanceof UnionFeedAd && lossAd instanceof UnionFeedAd) {
                // A feed ad may hold an express view, a native ad or both; each present one is
                // notified.
                if (winAd != null && ((UnionFeedAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_FEED_LOG", "gdt feed sendWinNotification ecpm=%d", ((UnionFeedAd) winAd).getAdInfo().getRequestCount());
                    // The express view is notified first, and the native ad is also notified if
                    // present.
                    if (((UnionFeedAd) winAd).getGdtExpressFeedAd() != null) {
                        ((UnionFeedAd) winAd).getGdtExpressFeedAd().sendWinNotification(((UnionFeedAd) winAd).getAdInfo().getRequestCount());
                    }
                    if (((UnionFeedAd) winAd).getGdtFeedAd() != null) {
                        ((UnionFeedAd) winAd).getGdtFeedAd().sendWinNotification(((UnionFeedAd) winAd).getAdInfo().getRequestCount());
                    }
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionFeedAd) winAd).getAdInfo(), lossAd, "third_bidding_win");
                }
            } else if (winAd instanceof UnionFullScreenVideoAd && lossAd instanceof UnionFullScreenVideoAd) {
                // For full-screen wins the wrapper is checked for interstitial, express view,
                // splash and native ad in that order, and only the first present one is notified.
                if (winAd != null && ((UnionFullScreenVideoAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_FULL_LOG", "gdt full sendWinNotification ecpm=%d", ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());

                    // The interstitial takes the price directly; the other three take a map keyed
                    // winPrice.
                    if (((UnionAdWrapper) winAd).getGdtInterstitialAd() != null) {
                        ((UnionAdWrapper) winAd).getGdtInterstitialAd().sendWinNotification(((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                    } else if (((UnionAdWrapper) winAd).getGdtExpressView() != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("winPrice", ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                        ((UnionAdWrapper) winAd).getGdtExpressView().sendWinNotification(map);
                    } else if (((UnionAdWrapper) winAd).getGdtSplashAd() != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("winPrice", ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                        ((UnionAdWrapper) winAd).getGdtSplashAd().sendWinNotification(map);
                    } else if (((UnionAdWrapper) winAd).getGdtNativeAd() != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("winPrice", ((UnionFullScreenVideoAd) winAd).getAdInfo().getRequestCount());
                        ((UnionAdWrapper) winAd).getGdtNativeAd().sendWinNotification(map);
                    }
                    // Every branch ends with a bidding-compare report tagged third_bidding_win.
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionFullScreenVideoAd) winAd).getAdInfo(), lossAd, "third_bidding_win");
                }
            }
        } catch (Exception exception) {
            // Any exception, including a ClassCastException from the casts, is reported as a
            // third-party bidding error.
            AdEventReporter.reportThirdBiddingError("gdt", slotId, "third_bidding_win", exception.getLocalizedMessage());
        }
    }

    /**
     * Reports a bidding loss to the GDT object inside lossAd. Unlike the win path, a branch
     * matches when either ad has the type, and inside it a winner present or absent chooses the
     * price source.
     */
    public static void sendLossNotification(long slotId, Object winAd, Object lossAd, int reason) {
        try {
            // Either ad being a reward ad selects this branch; a null winner with a loser takes
            // the average-cpm path below.
            if (winAd instanceof UnionRewardVideoAd || lossAd instanceof UnionRewardVideoAd) {
                // With a winner, the price is its bid, or the lowest cpm of its slot when the bid
                // is "1".
                if (winAd != null && ((UnionRewardVideoAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "gdt sendLossNotification ecpm=%.2f", Double.parseDouble(((UnionRewardVideoAd) winAd).getAdInfo().getBidPrice()) * 100);
                    int maxPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) winAd).getAdInfo().getSlotIdLong());
                    // Example: a winner bid "12.30" is parsed as 12.30, while "1" becomes the
                    // slot's lowest cpm before the cents conversion.
                    String adPriceStr = "1".equals(((UnionRewardVideoAd) winAd).getAdInfo().getBidPrice()) ? "" + maxPrice : ((UnionRewardVideoAd) winAd).getAdInfo().getBidPrice();
                    double reportPrice = BiddingReportUtil.toCents(Double.parseDouble(adPriceStr));
                    BiddingReportData reportData = BiddingReportUtil.getLossReportData("gdt", (UnionRewardVideoAd) winAd, (UnionRewardVideoAd) lossAd);
                    if (!TextUtils.isEmpty(reportData.getSource())) {
                        reportPrice = BiddingReportUtil.toCents(reportData.getReportCpm());
                        ((UnionRewardVideoAd) lossAd).getAdInfo().setImageUrls("" + reportPrice / 100);
                        ((UnionRewardVideoAd) lossAd).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                    // The map carries the winning price as int, the loss reason, and adnId 1 when
                    // the winner's source is gdt or 2 otherwise.
                    Map<String, Object> map = new HashMap<>();
                    map.put("winPrice", (int) reportPrice);
                    map.put("lossReason", reason);
                    // adnId tells GDT whether it lost to itself or to another source.
                    if ("gdt".equals(((UnionRewardVideoAd) winAd).getAdInfo().getSource())) {
                        try {
                            map.put("adnId", 1);
                        } catch (Exception exception) {
                        }
                    } else {
                        map.put("adnId", 2);
                    }
                    //广点通竞价失败上报
                    ((RewardVideoAdImpl) lossAd).getGdtRewardVideoAd().sendLossNotification(map);
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionRewardVideoAd) winAd).getAdInfo(), lossAd, "third_bidding_loss");
                } else if (winAd == null && lossAd != null) {
                    // The average is looked up for the slot id passed in.
                    double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "gdt sendLossNotification avgCpm=%.2f", reportPrice);
                    ((RewardVideoAdImpl) lossAd).getGdtRewardVideoAd().sendLossNotification((int) (reportPrice * 100), reason, "");
                    AdEventReporter.reportBiddingCompare("gdt", slotId, null, lossAd, "third_bidding_loss");
                }
            } else if (winAd instanceof UnionInteractionAd || lossAd instanceof UnionInteractionAd) {
                // Interaction losses use the winner's price with the "1" rule and pass "1" or "2"
                // as the source string.
                if (winAd != null && ((UnionInteractionAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "gdt插屏 sendLossNotification ecpm=%.2f", Double.parseDouble(((UnionInteractionAd) winAd).getAdInfo().getBidPrice()) * 100);
                    int maxPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionInteractionAd) winAd).getAdInfo().getSlotIdLong());
                    String adPriceStr = "1".equals(((UnionInteractionAd) winAd).getAdInfo().getBidPrice()) ? "" + maxPrice : ((UnionInteractionAd) winAd).getAdInfo().getBidPrice();
                    double reportPrice = BiddingReportUtil.toCents(Double.parseDouble(adPriceStr));
                    // The source is "1" for a gdt winner and "2" otherwise.
                    String adnSource = "1";
                    if (!"gdt".equals(((UnionInteractionAd) winAd).getAdInfo().getSource())) {
                        adnSource = "2";
                    }
                    ((UnionInteractionAd) lossAd).getUnifiedInterstitialAD().sendLossNotification((int) reportPrice, reason, adnSource);
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionInteractionAd) winAd).getAdInfo(), lossAd, "third_bidding_loss");
                } else if (winAd == null && lossAd != null) {
                    // No winner: average cpm times 100 with an empty source.
                    double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "gdt插屏 sendLossNotification avgCpm=%.2f", reportPrice);
                    ((UnionInteractionAd) lossAd).getUnifiedInterstitialAD().sendLossNotification((int) (reportPrice * 100), reason, "");
                    AdEventReporter.reportBiddingCompare("gdt", slotId, null, lossAd, "third_bidding_loss");
                }
            } else if (winAd instanceof UnionSplashAd || lossAd instanceof UnionSplashAd) {
                //开屏广告
                Map<String, Object> winMap = new HashMap<>();
                // Splash losses take the winner's bid in cents directly; there is no "1"
                // substitution or null check here.
                double reportPrice = BiddingReportUtil.toCents(Double.parseDouble(((UnionSplashAd) winAd).getAdInfo().getBidPrice()));
                winMap.put("lossReason", reason);
                // adnId is 1 only when the winner is gdt and its bid is higher than the loser's,
                // e.g. 5.00 against 4.00; any other case gives 2.
                if ("gdt".equals(((UnionSplashAd) winAd).getAdInfo().getSource()) && Double.parseDouble(((UnionSplashAd) winAd).getAdInfo().getBidPrice()) > Double.parseDouble(((UnionSplashAd) lossAd).getAdInfo().getBidPrice())) {
                    winMap.put("adnId", 1);
                } else {
                    winMap.put("adnId", 2);
                }
                // The price is truncated to int before it goes into the map.
                winMap.put("winPrice", (int) reportPrice);
                BLogger.d("UAD_BIDDING_LOG", "开屏 gdt sendLossNotification reportPrice=%.2f", reportPrice);
                //广点通竞价失败上报
                ((UnionSplashAd) lossAd).getSplashAD().sendLossNotification(winMap);
                AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionSplashAd) winAd).getAdInfo(), (UnionSplashAd) lossAd, "third_bidding_loss");
            } else if (winAd instanceof UnionBannerAd || lossAd instanceof UnionBannerAd) {
                // Banner losses follow the same winner or no-winner rule as interaction losses.
                if (winAd != null && ((UnionBannerAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_BANNER_LOG", "gdt banner sendLossNotification ecpm=%.2f", Double.parseDouble(((UnionBannerAd) winAd).getAdInfo().getBidPrice()) * 100);
                    int maxPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionBannerAd) winAd).getAdInfo().getSlotIdLong());
                    String adPriceStr = "1".equals(((UnionBannerAd) winAd).getAdInfo().getBidPrice()) ? "" + maxPrice : ((UnionBannerAd) winAd).getAdInfo().getBidPrice();
                    double reportPrice = BiddingReportUtil.toCents(Double.parseDouble(adPriceStr));
                    String adnSource = "1";
                    if (!"gdt".equals(((UnionBannerAd) winAd).getAdInfo().getSource())) {
                        adnSource = "2";
                    }
                    ((UnionBannerAdImpl) lossAd).getBannerView().sendLossNotification((int) reportPrice, reason, adnSource);
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionBannerAd) winAd).getAdInfo(), lossAd, "third_bidding_loss");
                } else if (winAd == null && lossAd != null) {
                    double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "gdt banner sendLossNotification avgCpm=%.2f", reportPrice);
                    ((UnionBannerAdImpl) lossAd).getBannerView().sendLossNotification((int) (reportPrice * 100), reason, "");
                    AdEventReporter.reportBiddingCompare("gdt", slotId, null, lossAd, "third_bidding_loss");
                }
            } else if (winAd instanceof UnionFeedAd || lossAd instanceof UnionFeedAd) {
                // Feed losses use the winner's price with the "1" rule, truncated to int once for
                // both possible targets.
                if (winAd != null && ((UnionFeedAd) winAd).getAdInfo() != null) {
                    BLogger.d("UAD_FEED_LOG", "gdt feed sendLossNotification ecpm=%.2f", Double.parseDouble(((UnionFeedAd) winAd).getAdInfo().getBidPrice()) * 100);
                    int maxPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionFeedAd) winAd).getAdInfo().getSlotIdLong());
                    String adPriceStr = "1".equals(((UnionFeedAd) winAd).getAdInfo().getBidPrice()) ? "" + maxPrice : ((UnionFeedAd) winAd).getAdInfo().getBidPrice();
                    // Truncation drops the fraction, e.g. 1234.9 becomes 1234.
                    int reportPrice = (int) (BiddingReportUtil.toCents(Double.parseDouble(adPriceStr)));
                    // The express view is notified if present, otherwise the native ad; only one
                    // is notified.
                    if (((UnionFeedAd) lossAd).getGdtExpressFeedAd() != null) {
                        String adnSource = "1";
                        if (!"gdt".equals(((UnionFeedAd) winAd).getAdInfo().getSource())) {
                            adnSource = "2";
                        }
                        ((UnionFeedAd) lossAd).getGdtExpressFeedAd().sendLossNotification(reportPrice, reason, adnSource);
                    } else if (((UnionFeedAd) lossAd).getGdtFeedAd() != null) {
                        String adnSource = "1";
                        if (!"gdt".equals(((UnionFeedAd) winAd).getAdInfo().getSource())) {
                            adnSource = "2";
                        }
                        ((UnionFeedAd) lossAd).getGdtFeedAd().sendLossNotification(reportPrice, reason, adnSource);
                    }
                    AdEventReporter.reportBiddingCompare("gdt", slotId, ((UnionFeedAd) winAd).getAdInfo(), lossAd, "third_bidding_loss");
                } else if (winAd == null && lossAd != null) {
                    // No winner: average cpm times 100, sent to the express view if present or
                    // else to the native ad.
                    double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_FEED_LOG", "gdt feed sendLossNotification avgCpm=%.2f", reportPrice);
                    if (((UnionFeedAd) lossAd).getGdtExpressFeedAd() != null) {
                        ((UnionFeedAd) lossAd).getGdtExpressFeedAd().sendLossNotification((int) (reportPrice * 100), reason, "");
                    } else if (((UnionFeedAd) lossAd).getGdtFeedAd() != null) {
                        ((UnionFeedAd) lossAd).getGdtFeedAd().sendLossNotification((int) (reportPrice * 100), reason, "");
                    }
                    AdEventReporter.reportBiddingCompare("gdt", slotId, null, lossAd, "third_bidding_loss");
                }
            } else if (winAd instanceof UnionFullScreenVideoAd || lossAd instanceof UnionFullScreenVideoAd) {
                // Full-screen losses start from the highest cpm across slots times 100; a winner's
                // price replaces it below.
                double tempPrice = AdCacheHelper.getMaxCpmAcrossSlots() * 100;
                UnionAdInfo tempAdInfoModel = null;
                // A winner's bid, or the lowest cpm of its slot when the bid is "1", replaces the
                // default price.
                if (winAd != null && ((UnionFullScreenVideoAd) winAd).getAdInfo() != null) {
                    tempAdInfoModel = ((UnionFullScreenVideoAd) winAd).getAdInfo();
                    int maxPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(tempAdInfoModel.getSlotIdLong());
                    String adPriceStr = "1".equals(tempAdInfoModel.getBidPrice()) ? "" + maxPrice : tempAdInfoModel.getBidPrice();
                    tempPrice = BiddingReportUtil.toCents(Double.parseDouble(adPriceStr));
                }
                // The source is "1" only when a winner exists and its source is gdt; no winner or
                // another source gives "2".
                String adnSource = "1";
                if (winAd != null && ((UnionFullScreenVideoAd) winAd).getAdInfo() != null) {
                    if (!"gdt".equals(((UnionFullScreenVideoAd) winAd).getAdInfo().getSource())) {
                        adnSource = "2";
                    }
                } else {
                    adnSource = "2";
                }
                // A price of 0 or less falls back to the slot's average cpm times 100, e.g. 4.5
                // gives 450.
                if (tempPrice <= 0) {
                    tempPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }

                // Here adnId goes in as a string, while the reward and splash branches put an int.
                Map<String, Object> map = new HashMap<>();
                map.put("winPrice", (int) tempPrice);
                map.put("lossReason", reason);
                map.put("adnId", adnSource);
                // The wrapper's GDT objects are tried in the order interstitial, express view,
                // splash, native ad; the first present one gets the map.
                if (((UnionAdWrapper) lossAd).getGdtInterstitialAd() != null) {
                    ((UnionAdWrapper) lossAd).getGdtInterstitialAd().sendLossNotification(map);
                } else if (((UnionAdWrapper) lossAd).getGdtExpressView() != null) {
                    ((UnionAdWrapper) lossAd).getGdtExpressView().sendLossNotification(map);
                } else if (((UnionAdWrapper) lossAd).getGdtSplashAd() != null) {
                    ((UnionAdWrapper) lossAd).getGdtSplashAd().sendLossNotification(map);
                } else if (((UnionAdWrapper) lossAd).getGdtNativeAd() != null) {
                    ((UnionAdWrapper) lossAd).getGdtNativeAd().sendLossNotification(map);
                }
                // With no winner a temporary info is built so the compare report still has a
                // price, e.g. 450 becomes "4.5".
                if (tempAdInfoModel == null) {
                    tempAdInfoModel = new UnionAdInfo();
                    tempAdInfoModel.setBidPrice("" + tempPrice / 100);
                }
                BLogger.d("UAD_FULL_LOG", "gdt full sendLossNotification ecpm=%.2f", tempPrice);
                AdEventReporter.reportBiddingCompare("gdt", slotId, tempAdInfoModel, lossAd, "third_bidding_loss");
            }
        } catch (Exception exception) {
            // Errors are logged and reported as third-party bidding errors tagged
            // third_bidding_loss.
            BLogger.e("UAD_BIDDING_LOG", "gdt sendLossNotification error=%s", exception.getMessage());
            AdEventReporter.reportThirdBiddingError("gdt", slotId, "third_bidding_loss", exception.getLocalizedMessage());

        }
    }

    /**
     * 系统级事件：安装优量汇下载的应用时上报统计数据
     **/
    public static void downloadApk(final Activity activity) {
        // Sets up GDT's APK manager for downloaded apps, if the gdt download source is allowed,
        // and triggers a scan once it exists.
        try {
            // The source check runs before any manager is created, so a disallowed source leaves
            // apkManager untouched.
            if (!DownloadUtils.isSourceAllowed("gdt")) {
                return;
            }
            // Manager creation and the first scan run together on the main thread, so loadGdtApk
            // always sees the new manager.
            mainHandler.post(() -> {
                // The new manager replaces any earlier one; each downloadApk call registers a
                // fresh listener.
                apkManager = new GDTApkManager(activity, new IGDTApkListener() {
                    @Override
                    public void onApkLoad(GDTApk gdtApk) {
                        // Each loaded APK is marked as downloaded at once, then cached and
                        // announced after a configured delay.
                        try {
                            final String packageName = gdtApk.getPackageName();
                            BLogger.d("UAD_INSTALL_LOG", "优量汇下载完成：appName=%s packageName=%s",
                                    gdtApk.getAppName(), packageName);
                            // The download flag is cached immediately, before the delay.
                            PkgInstallUtils.cacheDownloadInfo(packageName, true);
                            // The delay is the installed-status time from the ADX manager, in
                            // milliseconds as postDelayed expects.
                            long delay = AdTool.getAdTool().getAdxManager().getInstalledStatusTime();
                            // After the delay the APK becomes current and is cached for installApp
                            // even if its announcement is skipped below.
                            mainHandler.postDelayed(() -> {
                                currentApk = gdtApk;
                                // 缓存已下载的apk，以便后续安装
                                downloadedApks.put(gdtApk.getPackageName(), gdtApk);
                                // 防止重复上报同一个应用的下载统计
                                if (!lastReportedPackage.equals(packageName)) {
                                    // The first sighting time is kept; repeated downloads of the
                                    // same package do not move it.
                                    downloadTimes.putIfAbsent(gdtApk.getPackageName(), System.currentTimeMillis());
                                    // 缓存下载信息
                                    cacheDownloadInfo(gdtApk, packageName);
                                    // Updated before notifying, so a second callback for the same
                                    // package during the notification is already skipped.
                                    lastReportedPackage = packageName;
                                    // 通知优量汇下载监听器
                                    notifyDownloadComplete(gdtApk);
                                } else {
                                    BLogger.d("UAD_INSTALL_LOG", "%s 已上报过，跳过重复上报", packageName);
                                }
                            }, delay);
                        } catch (Exception e) {
                            BLogger.e("UAD_INSTALL_LOG", "处理优量汇下载完成异常：%s", e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // Load errors are only logged; nothing is cached or reported.
                    @Override
                    public void onError(AdError adError) {
                        BLogger.d("UAD_INSTALL_LOG", "installApk gdt视频广告下载onError:%d msg:%s",
                                adError.getErrorCode(), adError.getErrorMsg());
                    }
                });
                loadGdtApk();
            });
        } catch (Exception exception) {
            BLogger.d("UAD_INSTALL_LOG", "installApk gdt视频广告下载Exception:%s", exception.getMessage());
        }
    }

    /**
     * Asks the current manager to scan for downloaded GDT APKs; it does nothing when the source is
     * not allowed or downloadApk has not created the manager yet.
     */
    public static void loadGdtApk() {
        if (!DownloadUtils.isSourceAllowed("gdt")) {
            return;
        }
        BLogger.d("UAD_INSTALL_LOG", "installApk gdt视频广告loadGDTApk:%b", apkManager != null);
        // A null manager means downloadApk has not run its main-thread setup yet.
        if (apkManager != null) {
            apkManager.loadGDTApk();
        }
    }

    /**
     * 安装优量汇下载的应用
     *
     * @param packageName 应用包名
     */
    public static void installApp(String packageName) {
        // Starts installing a GDT-downloaded app by package name, provided the manager exists and
        // the APK was cached by the delayed download handler.
        if (TextUtils.isEmpty(packageName)) {
            BLogger.e("UAD_INSTALL_LOG", "安装优量汇应用失败：包名为空");
            return;
        }
        try {
            // 检查gdtApkManager是否已初始化
            if (apkManager == null) {
                // Without a manager there is nothing to install through, so the call only logs.
                BLogger.e("UAD_INSTALL_LOG", "安装优量汇应用失败：gdtApkManager未初始化，请先调用onDownload方法");
                return;
            }
            // 获取缓存的GDTApk
            GDTApk cachedApk = null;
            // The lookup is wrapped because ConcurrentHashMap rejects null keys; packageName was
            // already checked to be non-empty.
            try {
                cachedApk = downloadedApks.get(packageName);
            } catch (Exception ignore) {
            }
            // An APK not yet cached, for example one still inside the post-download delay, cannot
            // be installed.
            if (cachedApk == null) {
                BLogger.e("UAD_INSTALL_LOG", "安装优量汇应用失败：未找到GDTApk（pkg=%s）", packageName);
                return;
            }
            // 使用缓存的GDTApk开始安装
            BLogger.d("UAD_INSTALL_LOG", "准备安装优量汇应用，使用GDTApk package=%s title=%s",
                    cachedApk.getPackageName(), cachedApk.getTitle());
            // Install starts before the report, which sends -1 for both numeric fields.
            apkManager.startInstall(cachedApk);
            // The install request is reported for the gdt source and this package.
            AdEventReporter.reportDownloadInstall("gdt", packageName, -1, -1, "");

            BLogger.d("UAD_INSTALL_LOG", "优量汇应用安装请求已发送：%s", packageName);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "安装优量汇应用异常：%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 构建应用信息Map
     *
     * @param gdtApk 下载的应用
     * @return 应用信息Map
     */
    private static HashMap<String, String> buildApkInfoMap(GDTApk gdtApk) {
        // Builds the app description map shared by the three cache stores and the install
        // listener; a failure partway returns the keys added so far.
        HashMap<String, String> appInfo = new HashMap<>();
        try {
            String packageName = gdtApk.getPackageName();
            // 应用名
            appInfo.put("app_name", gdtApk.getAppName());
            // 包名
            appInfo.put("package_name", packageName);
            // 应用icon
            appInfo.put("app_icon_url", gdtApk.getLogoUrl());
            // 应用标题
            appInfo.put("app_title", gdtApk.getTitle());
            // 应用描述
            appInfo.put("app_desc", gdtApk.getDesc());
            // 下载时间
            Long downloadTime = downloadTimes.get(packageName);
            // Uses the first recorded download time, or the current time when none was recorded,
            // as epoch milliseconds in text form.
            appInfo.put("download_timestamp", String.valueOf(downloadTime != null ? downloadTime : System.currentTimeMillis()));
            // 下载来源
            appInfo.put("download_source", "gdt");
        } catch (Exception exception) {
            BLogger.d("UAD_INSTALL_LOG", "优量汇下载信息error：%s", exception.getMessage());
        }
        return appInfo;
    }

    /**
     * 缓存下载信息到多个存储位置
     *
     * @param gdtApk      下载的应用
     * @param packageName 包名
     */
    private static void cacheDownloadInfo(GDTApk gdtApk, String packageName) {
        // Stores the APK in memory, in DownloadUtils' uninstalled-app list and in
        // SharedPreferences, so later code can find it by package name.
        try {
            // 构建应用信息Map
            HashMap<String, String> appInfo = buildApkInfoMap(gdtApk);
            // 缓存到内存Map（用于快速查找）
            downloadedApks.put(packageName, gdtApk);
            // 缓存到DownloadUtils
            DownloadUtils.addUninstallInfo(gdtApk.getPackageName(), appInfo);
            // 缓存到SharedPreferences（用于持久化存储）
            String sharedPreName = "gdt" + "_download_" + packageName;
            // The preference name is "gdt_download_" plus the package, e.g.
            // "gdt_download_com.example.app".
            SharedPreferencesHelper.getInstance(AdTool.getAdTool().getContext()).putHashMap(sharedPreName, appInfo);
            BLogger.d("UAD_INSTALL_LOG", "优量汇下载信息已保存：%s", packageName);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "保存优量汇下载信息异常：%s", e.getMessage());
        }
    }

    /**
     * 通知优量汇下载监听器
     *
     * @param gdtApk 下载的应用
     */
    private static void notifyDownloadComplete(GDTApk gdtApk) {
        // Tells the app's install listener about a finished download, but only when the app is not
        // installed yet and the union tool exists.
        try {
            String packageName = gdtApk.getPackageName();
            // 已安装则不通知
            if (PkgInstallUtils.isAPKInstalled(packageName)) {
                // An already-installed package needs no install prompt, so no event is sent.
                return;
            }
            AdUnionTool adTool = AdUnionTool.getAdTool();
            if (adTool == null) {
                return;
            }
            // Without a registered listener nothing is reported or sent.
            InstallCallbackListener installCallbackListener = adTool.getInstallListener();
            if (installCallbackListener != null) {
                // 构建应用信息Map
                HashMap<String, String> appInfo = buildApkInfoMap(gdtApk);
                BLogger.d("UAD_INSTALL_LOG", "优量汇下载完成，通知监听器：appName=%s packageName=%s",
                        gdtApk.getAppName(), packageName);
                AdEventReporter.reportDownloadUninstall(appInfo, "gdt", packageName);
                // The uninstalled-download report goes out first, then the listener receives event
                // 101 with the gdt source and the app map.
                installCallbackListener.onAdEvent(101, "gdt", appInfo);
            }
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "通知优量汇下载监听器异常：%s", e.getMessage());
        }
    }

    /**
     * 检查是否已下载该应用
     *
     * @param packageName 包名
     * @return true表示已下载
     */
    public static boolean hasDownloadedApk(String packageName) {
        // Empty names return false before the map lookup, which would throw on null.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // Returns true only after the delayed download handler has cached the package, and until
        // removeDownloadedApk clears it.
        return downloadedApks.containsKey(packageName);
    }

    /**
     * 移除已下载的apk缓存
     *
     * @param packageName 包名
     */
    public static void removeDownloadedApk(String packageName) {
        // A null package name makes the map throw; the empty catch turns that into a no-op.
        try {
            downloadedApks.remove(packageName);
        } catch (Exception ignore) {
        }
    }
}
