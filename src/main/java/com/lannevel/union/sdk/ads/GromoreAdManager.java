/*
 * Wraps the Gromore mediation layer of the Pangle SDK (TTAdSdk) for this union SDK. init sets the
 * privacy controls and starts the SDK, and a synchronized readiness check records success once,
 * reports it and allows the post-init preload to run. The reward video, splash and feed loaders
 * each check readiness, build an AdSlot and request through a TTAdNative bound to the current
 * activity. Each routes its result either to a listener or to a RewardBackupCallback, which can
 * move on to another source through onConfigSdkFailed. Loaded ads become UnionAdInfo records built
 * from mediation ecpm data, and the show-time methods later overwrite those records with the ecpm
 * reported at display.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.UnionCustomController;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.utils.ExtraParamsUtils;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gromore(Pangle) 聚合 SDK 管理器。
 */
public class GromoreAdManager {

    /** 标记 Gromore SDK 是否已成功初始化 */
    private static boolean sdkInitialized;
    /** 应用 ID（初始化时保存，用于 extra 参数注入） */
    private static String appId;
    /** 自定义控制器（初始化时保存，用于上报初始化结束） */
    private static UnionCustomController customController;
    /** Pangle SDK 配置对象 */
    private static TTAdConfig adConfig;
    /** 主线程 Handler，用于延迟初始化检查和主线程 post */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 预加载标记：避免重复触发 GM 聚合预加载 */
    private static volatile boolean preloadStarted = false;

    /**
     * 初始化 Gromore(Pangle) SDK 聚合配置。
     */
    public static void init(Context context, String appId, boolean debug, final UnionCustomController customController) {
        // Returns at once for an empty appId or once the SDK reports ready. isSdkReady also
        // latches sdkInitialized and sends the success report, so a repeated init after startup
        // only confirms readiness. A second init while the first is still starting is not stopped
        // by this check.
        if (TextUtils.isEmpty(appId) || isSdkReady()) {
            return;
        }
        // Both values are kept statically because isSdkReady runs later, possibly from an SDK
        // callback, and uses them to report the init result and to notify customController.
        GromoreAdManager.appId = appId;
        GromoreAdManager.customController = customController;
        try {
            // isAlist is computed once here from the ADX manager's forbid-perm flag and captured
            // by the controller below. A later change of that flag therefore does not reach this
            // controller.
            final boolean isAlist = !AdTool.getAdTool().getAdxManager().isForbidPerm();
            // Mediation is switched on and multi-process support is off. The built config is kept
            // in the static adConfig field.
            adConfig = new TTAdConfig.Builder().appId(appId)
                    .debug(debug)
                    .useMediation(true)
                    .supportMultiProcess(false)
                    .allowShowNotify(true) //是否允许sdk展示通知栏提示
                    .build();
            // These are the privacy answers given to the SDK. Location, audio recording, Wi-Fi
            // state, phone state and Android ID access are always refused. External-storage
            // writing and the alist answer follow isAlist.
            adConfig.setCustomController(new TTCustomController() {
                @Override
                public boolean alist() {
                    return isAlist;
                }

                @Override
                public String getAndroidId() {
                    // The device identifiers returned to the SDK come from GlobalConfig. OAID,
                    // IMEI and MAC below do the same.
                    return GlobalConfig.getAndroidId();
                }

                @Override
                public String getDevOaid() {
                    return GlobalConfig.getOAID();
                }

                @Override
                public String getDevImei() {
                    return GlobalConfig.getImei();
                }

                @Override
                public String getMacAddress() {
                    return GlobalConfig.getMac();
                }

                @Override
                public Map<String, Object> userPrivacyConfig() {
                    // 不允许收集隐私权限的时候，不允许上报安装和卸载包
                    if (isAlist) {
                        // When permissions are allowed, the parent controller's default privacy
                        // map is returned unchanged.
                        return super.userPrivacyConfig();
                    } else {
                        // A fresh map holding this single entry is returned in place of the
                        // parent's map.
                        Map<String, Object> extraMap = new HashMap<>();
                        extraMap.put("installUninstallListen", "0");
                        return extraMap;
                    }
                }

                @Override
                public boolean isCanUseLocation() {
                    return false;
                }

                @Override
                public boolean isCanUsePermissionRecordAudio() {
                    return false;
                }

                @Override
                public boolean isCanUseWifiState() {
                    return false;
                }

                @Override
                public boolean isCanUsePhoneState() {
                    return false;
                }

                @Override
                public boolean isCanUseWriteExternal() {
                    return isAlist;
                }

                @Override
                public boolean isCanUseAndroidId() {
                    return false;
                }
            });
            // SDK 初始化是异步的，就绪后再上报结果和预加载
            TTAdSdk.init(context, adConfig);
            // start reports through this callback. success does not send a report itself, because
            // isSdkReady performs the one-time success report, and its result decides whether the
            // preload is queued.
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    // SDK 初始化成功回调：就绪后触发预加载
                    if (isSdkReady()) {
                        preloadWfVideoAfterInit();
                    }
                }

                @Override
                public void fail(int code, String msg) {
                    // A failure is reported with the SDK's own code and message. sdkInitialized
                    // stays false, so later load errors use 60006 unless the SDK turns ready
                    // afterwards.
                    AdEventReporter.reportAdInit("gm", code, msg);
                    BLogger.e("UAD_GM_LOG", "Gromore聚合SDK初始化失败 code=%d msg=%s", code, msg);
                }
            });

            // 作为兜底，5s 后再检查一次
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This is a fallback after 5000 ms: if the SDK is ready by then, the same
                    // guarded preload is requested, and a duplicate from both paths is dropped by
                    // preloadStarted. If the SDK is still not ready here, nothing else in this
                    // class queues the post-init preload. Later readiness checks from the load
                    // methods only latch the flag and send the report.
                    if (isSdkReady()) {
                        preloadWfVideoAfterInit();
                    }
                }
            }, 5000);
        } catch (Exception e) {
            // Any exception while building the config or starting the SDK is reported as code 0.
            // The message is empty when the exception carries none.
            AdEventReporter.reportAdInit("gm", 0, e.getMessage() == null ? "" : e.getMessage());
            BLogger.e("UAD_GM_LOG", "Gromore聚合SDK初始化异常:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 检查 Gromore SDK 是否已初始化完成且可用。
     */
    private static synchronized boolean isSdkReady() {
        // Once latched, readiness is never queried again and never reset. The method is
        // synchronized on the class, so the start callback, the delayed check and load calls that
        // race here cannot send the success report twice.
        if (sdkInitialized) {
            return true;
        }
        boolean ready;
        try {
            // An exception from the SDK query counts as not ready. sdkInitialized stays false, so
            // a later call asks again.
            ready = TTAdSdk.isSdkReady();
        } catch (Exception e) {
            return false;
        }
        if (!ready) {
            return false;
        }
        // The flag is set before notifying, and the whole block runs under the class lock. Only
        // the first caller that sees the SDK ready reports 'gm' init success, using the stored
        // appId or an empty string when there is none.
        sdkInitialized = true;
        // SDK 就绪后上报初始化结果
        if (customController != null) {
            customController.onInitEnd("gm");
        }
        AdEventReporter.reportAdInit("gm", 1, appId == null ? "" : appId);
        BLogger.d("UAD_GM_LOG", "Gromore聚合SDK初始化成功");
        return true;
    }

    /**
     * SDK 就绪后触发 GM 聚合预加载。
     * 触发点：SDK success 回调 或 5s 延迟兜底。
     */
    private static void preloadWfVideoAfterInit() {
        // preloadStarted is one-way and is never reset in this class. It is also set by
        // preloadMediation and by buff reward loads, so if either has already run, this post-init
        // preload is skipped.
        if (preloadStarted) return;
        preloadStarted = true;
        // 在主线程执行预加载
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The arguments are passed to the cache manager as they stand. A failure is
                    // only logged, and preloadStarted stays true, so no retry follows.
                    AdCacheManager.getInstance().preLoadWfVideoAd(0L, null, false);
                } catch (Exception e) {
                    BLogger.e("UAD_GM_LOG", "Gromore就绪后预加载失败:%s", e.getMessage());
                }
            }
        });
    }

    /**
     * 预加载 Gromore(Pangle) 聚合广告。
     */
    public static void preloadMediation(final UnionAdSlot slot, String unitId) {
        // The call is skipped silently when the SDK is not ready or unitId is empty. Passing this
        // check sets preloadStarted, so the post-init preload will no longer run even if the
        // activity check below ends the call.
        if (!isSdkReady() || TextUtils.isEmpty(unitId)) {
            return;
        }
        preloadStarted = true;
        BLogger.d("UAD_GM_LOG", "Gromore聚合预加载 slotId=%d unitId=%s", slot.getSlotId(), unitId);
        // The mediation preload needs an Activity, taken from UnionActivityUtils. When there is no
        // current one, the call ends after a debug log.
        final Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
        if (activity == null) {
            BLogger.d("UAD_GM_LOG", "Gromore聚合预加载跳过，activity为空 slotId=%d unitId=%s", slot.getSlotId(), unitId);
            return;
        }
        try {
            // If clone throws, cloned stays the caller's slot, so the unitId and ad count set next
            // change that slot in place.
            UnionAdSlot cloned = slot;
            try {
                cloned = slot.clone();
            } catch (Exception ignored) {
            }
            cloned.setUnitId(unitId);
            // The preload always asks for exactly one ad, whatever count the slot carried.
            cloned.setAdCount(1);
            // ExtraParamsUtils builds the extra string from the stored appId and the adjusted
            // slot. buildAdSlot attaches that string for the pangle, gdt and ks adapters.
            AdSlot csjSlot = buildAdSlot(cloned, unitId, ExtraParamsUtils.getExtraParams(appId, cloned, true));
            List<String> unitIds = new ArrayList<>();
            unitIds.add(unitId);
            // One request entry covering just this unitId is sent. The numeric arguments here and
            // in the preload call are passed to the mediation manager as they stand.
            MediationPreloadRequestInfo info = new MediationPreloadRequestInfo(7, csjSlot, unitIds);
            List<IMediationPreloadRequestInfo> preloadInfo = new ArrayList<>();
            preloadInfo.add(info);
            TTAdSdk.getMediationManager().preload(activity, preloadInfo, 2, 2);
        } catch (Exception e) {
            BLogger.e("UAD_GM_LOG", "Gromore聚合预加载错误%s", e.getMessage());
        }
    }

    /**
     * 加载 Gromore(Pangle) 聚合激励视频广告。
     */
    public static void loadRewardVideo(final UnionAdSlot slot, final RewardAdParams params) {
        // A null params ends the call with no callback and no report, since params holds every
        // listener.
        if (params == null) return;
        // With no slot or no ready SDK, the reward listener gets 60006. The report uses 60006 only
        // when sdkInitialized is false and 60001 otherwise, with slot id 0 for a null slot. Buff
        // requests report through BuffAdEventReporter.
        if (slot == null || !isSdkReady()) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求Gromore聚合激励视频广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "gm", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "gm", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_GM_LOG", "Gromore聚合请求激励视频广告错误%d", 60006);
            return;
        }
        // A buff load counts as a preload, so the post-init preload is suppressed from here on.
        if (params.isBuff) {
            preloadStarted = true;
        }
        // The caller's slot is changed in place so that it requests a single ad.
        slot.setAdCount(1);
        BLogger.d("UAD_GM_LOG", "Gromore聚合请求激励视频广告 unitId=%s, isBuff:%b hasRewardBuff:%b", slot.getUnitId(), params.isBuff, AdCacheHelper.hasCachedUnitBuff(slot.getUnitId()));
        // A buff request for a unit that already has a cached buff ad never reaches the SDK.
        // adInfo gets a 60007 load error, and if onLoadError returns false the chain moves on
        // through onConfigSdkFailed. No reward listener is called on this path.
        if (params.isBuff && AdCacheHelper.hasCachedUnitBuff(slot.getUnitId())) {
            if (params.adInfo != null && !params.adInfo.onLoadError(60007, slot.getUnitId() + "广告位已经存在缓存")) {
                params.adInfo.onConfigSdkFailed("gm");
            }
            return;
        }
        AdEventReporter.reportRealAdSlot(slot, "gm");
        // The wrapper is created before the request and captured by the callback. The callback
        // fills it with the SDK ad and the ad info only on a successful load.
        final RewardVideoAdImpl rewardVideoAd = new RewardVideoAdImpl(null, "gm");
        String extraParams = ExtraParamsUtils.getExtraParams(appId, slot, true);
        BLogger.d("UAD_GM_LOG", "Gromore聚合请求激励视频广告 extraParams unitId=%s extraParams=%s", slot.getUnitId(), extraParams);
        final AdSlot adSlot = buildAdSlot(slot, slot.getUnitId(), extraParams);
        // The native loader is bound to whatever activity UnionActivityUtils returns at request
        // time.
        TTAdNative ttan = TTAdSdk.getAdManager().createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        ttan.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Each SDK failure is reported as 60007 with a 'code:message' detail. For example,
                // code 20001 with message 'no fill' gives '20001:no fill'.
                BLogger.e("UAD_GM_LOG", "%s Gromore聚合请求激励视频广告失败%d  :%s ", slot.getUnitId(), code, message);
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "gm", 60007, code + ":" + message);
                } else {
                    AdEventReporter.reportSlotError(slot, "gm", 60007, code + ":" + message);
                }
                // A backup callback takes precedence when one exists. It gets the SDK error first,
                // and only if onLoadError returns false is onConfigSdkFailed called. The reward
                // listener is used only when adInfo is null.
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(code, message)) {
                        params.adInfo.onConfigSdkFailed("gm");
                    }
                } else if (params.rewardListener != null) {
                    params.rewardListener.onError(code, message);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                // An ad without a mediation manager counts as no data, because all the ecpm data
                // below comes from that manager.
                if (ttRewardVideoAd == null || ttRewardVideoAd.getMediationManager() == null) {
                    // The listener hears -1 only when there is no backup chain or the chain is
                    // exhausted. Otherwise the chain moves to its next source and the listener is
                    // not told.
                    if (params.adInfo == null || params.adInfo.isBackupExhausted()) {
                        if (params.rewardListener != null) {
                            params.rewardListener.onError(-1, "请求Gromore聚合激励视频广告无返回数据");
                        }
                    } else {
                        params.adInfo.onConfigSdkFailed("gm");
                    }
                    if (params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "gm", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "gm", 60008, "");
                    }
                    BLogger.e("UAD_GM_LOG", "Gromore聚合请求激励视频广告无返回数据");
                } else {
                    try {
                        rewardVideoAd.setGmRewardVideoAd(ttRewardVideoAd);
                        MediationBaseManager mediationManager = ttRewardVideoAd.getMediationManager();
                        // Every non-null entry of the mediation cache list is reported as a fill
                        // before the best entry is read. For example, a load with three cached
                        // entries sends three fill reports.
                        List<MediationAdEcpmInfo> cacheList = mediationManager.getCacheList();
                        if (cacheList != null && !cacheList.isEmpty()) {
                            for (MediationAdEcpmInfo cacheEcpmInfo : cacheList) {
                                if (cacheEcpmInfo == null) continue;
                                AdEventReporter.reportAdFill(buildAdInfo(cacheEcpmInfo, slot, params.slotId, adSlot, false));
                                logEcpmInfo("Gromore聚合 cacheList", cacheEcpmInfo);
                            }
                        }
                        MediationAdEcpmInfo bestEcpmInfo = mediationManager.getBestEcpm();
                        if (bestEcpmInfo != null) {
                            logEcpmInfo("Gromore聚合 bestEcpmInfo", bestEcpmInfo);
                        }
                        // bestEcpmInfo may be null, in which case the record carries only slot
                        // data and the source 'gm'. Passing false gives ad mode 3 in
                        // buildAdInfoWithType.
                        UnionAdInfo adInfoModel = buildAdInfo(bestEcpmInfo, slot, params.slotId, adSlot, false);
                        rewardVideoAd.setAdInfo(adInfoModel);
                        BLogger.d("UAD_GM_LOG", "Gromore聚合请求激励视频广告成功:%s", adInfoModel.getUnitId());
                        // The backup callback receives the ad only for buff requests. A non-buff
                        // request that has a backup callback still goes to the reward listener.
                        // When neither branch applies, the loaded ad is not delivered.
                        if (params.adInfo != null && params.isBuff) {
                            params.adInfo.onAdLoaded(rewardVideoAd);
                        } else if (params.rewardListener != null) {
                            params.rewardListener.onLoad(rewardVideoAd);
                        }
                    } catch (Exception e) {
                        // An exception while assembling the ad is only logged, and no error
                        // callback follows for this load.
                        BLogger.e("UAD_GM_LOG", "Gromore聚合 onRewardVideoAdLoad error:%s", e.getMessage());
                    }
                }
            }

            // Cache notifications are ignored, because the ad is handed over as soon as
            // onRewardVideoAdLoad runs.
            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
            }
        });
    }

    /**
     * 加载 Gromore(Pangle) 聚合开屏广告。
     */
    public static void loadSplashAd(final UnionAdSlot slot, final UnionSplashAd.UnionSplashAdListener listener, final RewardBackupCallback adInfo, final String origin, final long timeout, final boolean isBuff) {
        // The splash request works on a copy of the slot. A null slot makes clone throw a
        // NullPointerException, which is caught like any clone failure and leaves ad1 null, so the
        // error path below is taken.
        UnionAdSlot ad = null;
        try {
            ad = slot.clone();
        } catch (Exception ignored) {
        }
        final UnionAdSlot ad1 = ad;
        // When the SDK was never initialized and a backup source remains, the chain moves on
        // instead of failing. The whole error path, including the backup hand-off and the report,
        // sits inside the listener null check.
        if (ad1 == null || !isSdkReady()) {
            if (listener != null) {
                if (!sdkInitialized && adInfo != null && !adInfo.isBackupExhausted()) {
                    adInfo.onConfigSdkFailed("gm");
                    BLogger.e("UAD_GM_LOG", "Gromore聚合请求开屏广告未初始化,进行补余");
                    return;
                }
                listener.onError(60006, "请求Gromore聚合开屏广告错误");
                // The report uses 60006 or 60001 depending on sdkInitialized, while the listener
                // always gets 60006.
                AdEventReporter.reportAdError(ad1 == null ? 0 : ad1.getSlotId(), "gm", !sdkInitialized ? 60006 : 60001, "");
                BLogger.e("UAD_GM_LOG", "Gromore聚合请求开屏广告错误%d", 60006);
            }
            return;
        }
        AdEventReporter.reportRealAdSlot(ad1, "gm");
        // The express size is in dp and the image size in px. Width comes from the screen, and
        // height comes from the screen height converted to dp, unless the slot sets an express
        // height.
        float codeWidth = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
        int screenWidth = UIUtils.getScreenWidthInPx(AdUnionTool.getAdTool().getContext());
        int screenHeight = UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext());
        float codeHeight = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(), screenHeight);
        // A positive express height replaces the full-screen height, and the px height is
        // recomputed from it so that the image size describes the same height. Zero or a negative
        // value keeps the full screen.
        if (ad1.getExpressViewHeight() > 0) {
            codeHeight = ad1.getExpressViewHeight();
            screenHeight = UIUtils.dp2px(AdUnionTool.getAdTool().getContext(), codeHeight);
        }

        // Unlike buildAdSlot, this splash slot carries no ad count, ext string or extra params.
        // Its mediation slot only enables bid notification.
        final AdSlot adSlot = new AdSlot.Builder()
                // 设置广告位id: 请求广告的代码位id
                .setCodeId(ad1.getUnitId())
                // 设置是否支持深度链接
                .setSupportDeepLink(true)
                /*
                 * 设置模板渲染大小，单位是dp
                 * */
                .setExpressViewAcceptedSize(codeWidth, codeHeight)
                /*
                 * 设置图片的期望尺寸
                 */
                .setImageAcceptedSize(screenWidth, screenHeight)
                /*
                 * 设置mediation广告位的相关参数
                 * */
                .setMediationAdSlot(new com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot.Builder()
                        .setBidNotify(true)
                        .build())
                .build();
        // The loader is bound to the current activity at the moment the request is made.
        final TTAdNative ttan = TTAdSdk.getAdManager().createAdNative(UnionActivityUtils.getInstance().getCurrentActivity());
        BLogger.d("UAD_GM_LOG", "Gromore聚合请求开屏广告 unitId=%s timeout=%d", adSlot.getCodeId(), timeout);
        // The long timeout is narrowed with an int cast at the end of this call, so only its low
        // 32 bits reach the SDK.
        ttan.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            /*
             * 请求开屏广告失败回调
             * */
            @Override
            public void onSplashLoadFail(CSJAdError error) {
                // Load and render failures are handled the same way. Each is reported as 60007
                // with 'code:message', then handed to the backup chain while it has sources left,
                // and to the listener otherwise.
                if (isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(ad1, "gm", 60007, error.getCode() + ":" + error.getMsg());
                } else {
                    AdEventReporter.reportSlotError(ad1, "gm", 60007, error.getCode() + ":" + error.getMsg());
                }

                BLogger.e("UAD_GM_LOG", "Gromore聚合请求开屏广告失败%d  : %s", error.getCode(), error.getMsg());
                // This splash path checks isBackupExhausted directly and does not call
                // onLoadError, unlike the reward and feed paths.
                if (adInfo != null && !adInfo.isBackupExhausted()) {
                    adInfo.onConfigSdkFailed("gm");
                } else if (listener != null) {
                    listener.onError(error.getCode(), error.getMsg());
                }
            }

            /*
             * 开屏广告渲染成功回调
             * */
            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                // A missing ad or mediation manager counts as no data and follows the same
                // backup-or-listener rule as the reward path.
                if (ad == null || ad.getMediationManager() == null) {
                    if (adInfo == null || adInfo.isBackupExhausted()) {
                        if (listener != null) {
                            listener.onError(-1, "请求Gromore聚合开屏广告无返回数据");
                        }
                    } else {
                        adInfo.onConfigSdkFailed("gm");
                    }
                    if (isBuff) {
                        BuffAdEventReporter.reportSlotEvent(ad1.getSlotId(), "gm", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(ad1.getSlotId(), "gm", 60008, "");
                    }
                    BLogger.e("UAD_GM_LOG", "Gromore聚合请求开屏广告无返回数据");
                    return;
                }
                try {
                    // The splash is delivered only after rendering succeeds, wrapped in a
                    // MultiSourceSplashAd that carries the rendered CSJSplashAd.
                    UnionSplashAd unionSplashAd = new MultiSourceSplashAd(null, "gm");
                    unionSplashAd.setGromoreSplashAd(ad);
                    MediationBaseManager mediationManager = ad.getMediationManager();
                    List<MediationAdEcpmInfo> ecpmInfoList = mediationManager.getCacheList();
                    if (ecpmInfoList != null && !ecpmInfoList.isEmpty()) {
                        for (MediationAdEcpmInfo cacheEcpmInfo : ecpmInfoList) {
                            if (cacheEcpmInfo == null) continue;
                            // Each non-null cached ecpm entry is reported as a fill, with origin
                            // as the origin tag. Passing true makes buildAdInfoWithType use ad
                            // mode 2.
                            AdEventReporter.reportAdFill(buildAdInfo(cacheEcpmInfo, ad1, origin, adSlot, true));
                            logEcpmInfo("Gromore聚合开屏 cacheList", cacheEcpmInfo);
                        }
                    }
                    MediationAdEcpmInfo bestEcpmInfo = mediationManager.getBestEcpm();
                    UnionAdInfo adInfoModel = buildAdInfo(bestEcpmInfo, ad1, origin, adSlot, true);
                    unionSplashAd.setAdInfo(adInfoModel);
                    if (bestEcpmInfo != null) {
                        logEcpmInfo("Gromore聚合开屏 bestEcpmInfo", bestEcpmInfo);
                    }
                    if (listener != null) {
                        // Only the listener receives the splash, and the backup callback is not
                        // told of the success.
                        listener.onLoad(unionSplashAd);
                    }
                } catch (Exception e) {
                    // An assembly failure is logged under the bidding tag, and no callback fires.
                    BLogger.e("UAD_BIDDING_LOG", "Gromore聚合 开屏 setCpm error:%s", e.getMessage());
                }
            }

            /*
             * 开屏广告渲染失败回调
             * */
            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                if (isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(ad1, "gm", 60007, error.getCode() + ":" + error.getMsg());
                } else {
                    AdEventReporter.reportSlotError(ad1, "gm", 60007, error.getCode() + ":" + error.getMsg());
                }
                BLogger.e("UAD_GM_LOG", "Gromore聚合请求开屏广告失败%d  :%s ", error.getCode(), error.getMsg());
                if (adInfo != null && !adInfo.isBackupExhausted()) {
                    adInfo.onConfigSdkFailed("gm");
                } else if (listener != null) {
                    listener.onError(error.getCode(), error.getMsg());
                }
            }

            // Loading alone delivers nothing, because the ad is handed over from
            // onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
            }
        }, (int) timeout);
    }

    /**
     * 加载 Gromore(Pangle) 聚合信息流广告。
     */
    public static void loadFeedAd(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener listener, final RewardBackupCallback adInfo, final String origin, final boolean isBuff) {
        // The not-ready code is 60006 when sdkInitialized is false and 60001 otherwise. It is used
        // alike for the report, the listener and the log, and a null slot reports slot id 0.
        if (slot == null || !isSdkReady()) {
            if (isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "gm", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "gm", !sdkInitialized ? 60006 : 60001, "");
            }
            // The listener gets the error only when there is no backup chain or the chain is
            // exhausted. Otherwise the chain moves on through onConfigSdkFailed.
            if (adInfo == null || adInfo.isBackupExhausted()) {
                if (listener != null) {
                    listener.onError(!sdkInitialized ? 60006 : 60001, "请求Gromore聚合信息流广告错误");
                }
            } else {
                adInfo.onConfigSdkFailed("gm");
            }

            BLogger.e("UAD_GM_LOG", "Gromore聚合请求信息流广告错误%d", !sdkInitialized ? 60006 : 60001);
            return;
        }
        // A zero express width falls back to the screen width in dp. For example, 0 becomes the
        // screen width while 360 stays 360. The height is taken from the slot as it is, including
        // 0.
        float feedWidth = slot.getExpressViewWidth() == 0 ? UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext()) : slot.getExpressViewWidth();
        // The same extra string is attached for the pangle, gdt and ks adapters. The ad count is
        // taken from the slot unchanged, whereas the reward path forces it to 1.
        String extraParams = ExtraParamsUtils.getExtraParams(appId, slot, true);

        final AdSlot adSlot = new AdSlot.Builder()
                // 设置广告位id: 请求广告的代码位id
                .setCodeId(slot.getUnitId())
                // 设置是否支持深度链接
                .setSupportDeepLink(true)
                // 设置广告数量
                .setAdCount(slot.getAdCount())
                // 设置图片的期望尺寸
                .setImageAcceptedSize(640, 320)
                // 设置模板渲染大小，单位是dp
                .setExpressViewAcceptedSize(feedWidth, slot.getExpressViewHeight())
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setExtraObject("pangle", extraParams)
                        .setExtraObject("gdt", extraParams)
                        .setExtraObject("ks", extraParams)
                        .setBidNotify(true)
                        .build())
                .build();
        // The real-slot report is sent only after the request slot is built, just before the
        // request goes out.
        AdEventReporter.reportRealAdSlot(slot, "gm");
        BLogger.d("UAD_GM_LOG", "Gromore聚合请求信息流广告 unitId=%s adCount=%d isBuff=%b", slot.getUnitId(), slot.getAdCount(), isBuff);
        // 发起广告请求（异步）
        TTAdSdk.getAdManager().createAdNative(UnionActivityUtils.getInstance().getCurrentActivity())
                .loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                // 信息流广告请求错误回调
                @Override
                public void onError(int code, String message) {
                    // Failure handling mirrors the reward path. The failure is reported as 60007
                    // with 'code:message', and the error goes to adInfo first, with
                    // onConfigSdkFailed called when onLoadError returns false. The listener is
                    // used only when there is no adInfo.
                    if (isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "gm", 60007, code + ":" + message);
                    } else {
                        AdEventReporter.reportSlotError(slot, "gm", 60007, code + ":" + message);
                    }
                    BLogger.e("UAD_GM_LOG", "Gromore聚合请求信息流广告失败%d :%s", code, message);
                    if (adInfo != null) {
                        if (!adInfo.onLoadError(code, message)) {
                            adInfo.onConfigSdkFailed("gm");
                        }
                    } else if (listener != null) {
                        listener.onError(code, message);
                    }
                }

                // 信息流广告加载成功回调
                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    // A null or empty list ends in notifyFeedAdEmpty. So does a list whose every
                    // entry is null or fails to build.
                    if (ads == null || ads.size() == 0) {
                        notifyFeedAdEmpty(slot, listener, adInfo, isBuff);
                    } else {
                        List<UnionFeedAd> unionFeedAds = new ArrayList<>();
                        for (TTFeedAd ttfeedAd : ads) {
                            // Null entries are skipped, and an entry whose build throws is logged
                            // and dropped. The listener may therefore get fewer ads than the SDK
                            // returned: 3 returned with one failing gives a list of 2.
                            if (ttfeedAd == null) continue;
                            try {
                                final UnionFeedAd feedAd = buildFeedAd(ttfeedAd, slot, origin, adSlot, isBuff);
                                unionFeedAds.add(feedAd);
                            } catch (Exception e) {
                                BLogger.e("UAD_GM_LOG", "Gromore聚合信息流组装广告失败:%s", e.getMessage());
                            }
                        }
                        if (unionFeedAds.isEmpty()) {
                            notifyFeedAdEmpty(slot, listener, adInfo, isBuff);
                            return;
                        }
                        BLogger.d("UAD_GM_LOG", "Gromore聚合请求信息流广告成功 size=%d", unionFeedAds.size());
                        // Success goes only to the listener and adInfo is not told. With no
                        // listener, the ads are not delivered.
                        if (listener != null) {
                            listener.onLoad(unionFeedAds);
                        }
                    }
                }
            });
    }

    private static void notifyFeedAdEmpty(UnionAdSlot slot, UnionFeedAd.UnionFeedAdListener listener, RewardBackupCallback adInfo, boolean isBuff) {
        // Both empty outcomes of onFeedAdLoad end here. It reports 60008 and then applies the
        // backup-or-listener rule, giving the listener -1.
        if (isBuff) {
            BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "gm", 60008, "");
        } else {
            AdEventReporter.reportAdError(slot.getSlotId(), "gm", 60008, "");
        }
        BLogger.e("UAD_GM_LOG", "Gromore聚合请求信息流广告无返回数据");
        if (adInfo == null || adInfo.isBackupExhausted()) {
            if (listener != null) {
                listener.onError(-1, "请求Gromore聚合信息流广告无返回数据");
            }
        } else {
            adInfo.onConfigSdkFailed("gm");
        }
    }

    private static UnionFeedAd buildFeedAd(TTFeedAd ttfeedAd, UnionAdSlot slot, String origin, AdSlot adSlot, boolean isBuff) {
        MediationAdEcpmInfo ecpmInfo;
        // Each feed ad carries its own mediation manager, so every ad gets its own best ecpm. A
        // missing manager leaves the ecpm null and the source 'gm'.
        MediationNativeManager feedMediationManager = ttfeedAd.getMediationManager();
        ecpmInfo = feedMediationManager == null ? null : feedMediationManager.getBestEcpm();
        if (ecpmInfo != null) {
            logEcpmInfo("Gromore聚合信息流 bestEcpmInfo", ecpmInfo);
        }
        // Feed records use ad mode 0. Each ad is reported as a fill after its material is filled,
        // so there is one report per built ad.
        UnionAdInfo adInfoModel = buildAdInfoWithType(ecpmInfo, slot, origin, adSlot, 0);
        fillFeedMaterial(adInfoModel, ttfeedAd, slot);
        AdEventReporter.reportAdFill(adInfoModel);
        return UnionFeedAdImpl.create(ttfeedAd, adInfoModel, isBuff, slot);
    }

    private static void fillFeedMaterial(UnionAdInfo adInfoModel, TTFeedAd ttfeedAd, UnionAdSlot slot) {
        // A null argument leaves the record as it was built. The whole fill runs inside one try,
        // so an exception leaves the later fields unset and is only logged.
        if (adInfoModel == null || ttfeedAd == null) {
            return;
        }
        try {
            int interactionType = ttfeedAd.getInteractionType();
            adInfoModel.setInteractionType(interactionType);
            // 交互类型 4 视为下载类广告
            adInfoModel.setAppInstall(interactionType == TTAdConstant.INTERACTION_TYPE_DOWNLOAD);
            // The title prefers the compliance app name when that name is non-empty, and falls
            // back to the feed ad's own title otherwise.
            String targetTitle = ttfeedAd.getTitle();
            ComplianceInfo complianceInfo = ttfeedAd.getComplianceInfo();
            if (complianceInfo != null && !TextUtils.isEmpty(complianceInfo.getAppName())) {
                targetTitle = complianceInfo.getAppName();
            }
            adInfoModel.setTitle(targetTitle);
            // The slot's template, express width and express height are copied into the record's
            // playUrl, price and videoDuration fields as they stand.
            String template = slot.getTemplate();
            adInfoModel.setPlayUrl(template);
            adInfoModel.setPrice(slot.getExpressViewWidth());
            adInfoModel.setVideoDuration(slot.getExpressViewHeight());
            fillFeedExtra(adInfoModel, ttfeedAd, complianceInfo);
        } catch (Exception e) {
            BLogger.e("UAD_GM_LOG", "Gromore聚合信息流填充物料信息失败:%s", e.getMessage());
        }
    }

    private static void fillFeedExtra(UnionAdInfo adInfoModel, TTFeedAd ttfeedAd, ComplianceInfo complianceInfo) {
        try {
            // Each of the four extras sits in its own try that catches Throwable, so a failure in
            // one still lets the others run.
            Map<String, Object> mediaExtraInfo = ttfeedAd.getMediaExtraInfo();
            // The package name is read from the 'ad_package_name' media extra and converted with
            // String.valueOf, so a non-string value is stored as its string form.
            Object packageName = mediaExtraInfo == null ? null : mediaExtraInfo.get("ad_package_name");
            if (packageName != null && !TextUtils.isEmpty(String.valueOf(packageName))) {
                adInfoModel.setPackageName(String.valueOf(packageName));
            }
        } catch (Throwable ignored) {
        }
        try {
            if (complianceInfo != null && !TextUtils.isEmpty(complianceInfo.getAppName())) {
                adInfoModel.setAppName(complianceInfo.getAppName());
            }
        } catch (Throwable ignored) {
        }
        try {
            TTImage adImg = ttfeedAd.getIcon();
            // The icon and the main image are taken only when the TTImage reports valid and has a
            // non-empty URL. Only the first entry of the image list is used.
            if (adImg != null && adImg.isValid() && !TextUtils.isEmpty(adImg.getImageUrl())) {
                adInfoModel.setIconUrl(adImg.getImageUrl());
            }
        } catch (Throwable ignored) {
        }
        try {
            List<TTImage> imgs = ttfeedAd.getImageList();
            if (imgs != null && !imgs.isEmpty()) {
                TTImage img = imgs.get(0);
                if (img != null && img.isValid() && !TextUtils.isEmpty(img.getImageUrl())) {
                    adInfoModel.setImg(img.getImageUrl());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static UnionAdInfo buildAdInfo(MediationAdEcpmInfo ecpmInfo, UnionAdSlot slot, String origin, AdSlot adSlot, boolean isBuff) {
        // The boolean only selects the ad mode: true gives 2 and false gives 3. Reward loads pass
        // false and splash loads pass true, while feed ads call buildAdInfoWithType directly with
        // 0.
        return buildAdInfoWithType(ecpmInfo, slot, origin, adSlot, isBuff ? 2 : 3);
    }

    /**
     * GM 聚合广告 UnionAdInfo 构建
     */
    public static UnionAdInfo buildAdInfoWithType(MediationAdEcpmInfo ecpmInfo, UnionAdSlot slot, String origin, AdSlot adSlot, int adType) {
        // A null slot yields null, since the record's slot and unit ids come from it.
        if (slot == null) {
            return null;
        }
        UnionAdInfo info = new UnionAdInfo(slot.getSlotId(), slot.getUnitId());
        try {
            // Slot fields go in first and ecpm fields second, so ecpm values replace the unit id
            // set by the constructor and the playUrl copied from the slot. Without ecpm data, only
            // the source is set, to 'gm'. An exception is logged, and the partly filled record is
            // still returned.
            fillAdSlotFields(info, slot, origin, adSlot, adType);
            if (ecpmInfo != null) {
                fillEcpmFields(info, ecpmInfo);
            } else {
                info.setSource("gm");
            }
        } catch (Exception e) {
            BLogger.e("UAD_GM_LOG", "Gromore聚合 handleAdInfo error:%s", e.getMessage());
        }
        return info;
    }

    private static AdSlot buildAdSlot(UnionAdSlot slot, String unitId, String extraParams) {
        // The ext string is 'unitId=' followed by the id. For example, unit 102 gives
        // 'unitId=102'.
        StringBuilder extSb = new StringBuilder();
        extSb.append("unitId=").append(unitId);
        // The ad count comes from the slot, and the image size is fixed at 1080 by 1920. The user
        // id is the device id from AdTool, and orientation maps 0 to 2 and any other value to 1.
        return new AdSlot.Builder()
                .setCodeId(unitId)
                .setAdCount(slot.getAdCount())
                .setImageAcceptedSize(1080, 1920)
                .setUserID(AdTool.getAdTool().getDeviceId())
                // 追加自定义 ext 信息
                .setExt(extSb.toString())
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setBidNotify(true)
                        .setExtraObject("pangle", extraParams)
                        .setExtraObject("gdt", extraParams)
                        .setExtraObject("ks", extraParams)
                        .build())
                .setOrientation(slot.getOrientation() == 0
                        ? 2
                        : 1)
                .build();
    }

    private static void fillAdSlotFields(UnionAdInfo info, UnionAdSlot slot, String origin, AdSlot adSlot, int adType) {
        // The slot's values are copied into the record as they stand. The timestamp is reset to 0,
        // and interactive is always set.
        info.setAdModeValue(adType);
        info.setOrigin(origin);
        info.setInteractive(true);
        info.setAppInfo(slot.getAppInfo());
        info.setWebInfo(slot.getWebInfo());
        info.setWfSort(slot.getWf_sort());
        info.setPlayUrl(slot.getWf_switch());
        info.setValidTime(slot.getValid_time());
        info.setTimestamp(0L);
        info.setSlotType(slot.getReq_count());
        info.setSortOrder(slot.getRty_cn());
        info.setApp(slot.isIs_force());
        info.setDrawMode(slot.getAd_online_staus());
    }

    private static void fillEcpmFields(UnionAdInfo info, MediationAdEcpmInfo ecpmInfo) {
        // Unlike the show-time updates, these fields are set even when the ecpm values are empty
        // or null.
        info.setUnitId(ecpmInfo.getSlotId());
        info.setSource(mapSdkName(ecpmInfo.getSdkName()));
        info.setRequestId(ecpmInfo.getRequestId());
        info.setPlayUrl(mapBiddingType(ecpmInfo.getReqBiddingType()));
        fillEcpmValue(info, ecpmInfo.getEcpm());
    }

    private static String mapSdkName(String sdkName) {
        // Name matching ignores case, and any other name, null included, is returned unchanged.
        // For example, 'Pangle' gives 'tt' and 'gdt' stays 'gdt'.
        if ("baidu".equalsIgnoreCase(sdkName)) {
            return "ssp";
        } else if ("pangle".equalsIgnoreCase(sdkName)) {
            return "tt";
        } else if ("sigmob".equalsIgnoreCase(sdkName)) {
            return "smb";
        }
        return sdkName;
    }

    private static void fillEcpmValue(UnionAdInfo info, String ecpmStr) {
        // An empty or null ecpm string leaves every ecpm-derived field untouched.
        if (TextUtils.isEmpty(ecpmStr)) {
            return;
        }
        // The raw string is stored before parsing. A non-numeric value is therefore still kept,
        // while the numeric fields keep their old values.
        info.setExtraInfo(ecpmStr);
        try {
            // For example, '987.6' gives a rounded 988 in the request-count field. The bid price
            // is the value divided by 100 with two decimals, '9.88', and Locale.US makes the
            // separator always a dot.
            double v = Double.parseDouble(ecpmStr);
            info.setRequestCount((int) Math.round(v));
            info.setBidPrice(String.format(Locale.US, "%.2f", v / 100.0));
        } catch (Exception e) {
            BLogger.e("UAD_GM_LOG", "Gromore聚合 fillEcpmInfo NumberFormatException:%s", e.getMessage());
        }
    }

    /**
     * 展示时若有 bestEcpm，覆盖 adInfo 里的 unitId / source / requestId / ecpm / playUrl 字段；
     * bestEcpm 为 null 时保留加载时数据。
     */
    public static void updateBestEcpmOnShow(MediationBaseManager mediationManager, UnionAdInfo adInfo) {
        // A null argument ends the call with no change.
        if (mediationManager == null || adInfo == null) {
            return;
        }
        try {
            MediationAdEcpmInfo bestInfo = mediationManager.getBestEcpm();
            // Without a best entry, the load-time values stay, and only an empty source is filled
            // with 'gm'.
            if (bestInfo == null) {
                BLogger.e("UAD_GM_LOG", "Gromore聚合 show 时 getBestEcpm 返回 null，保留加载时数据");
                if (TextUtils.isEmpty(adInfo.getSource())) {
                    adInfo.setSource("gm");
                }
                return;
            }
            // Identity fields are replaced only when the new value is non-empty. playUrl is always
            // overwritten with the mapped bidding type, and the ecpm fields follow fillEcpmValue's
            // empty-string rule.
            if (!TextUtils.isEmpty(bestInfo.getSlotId())) {
                adInfo.setUnitId(bestInfo.getSlotId());
            }
            String sdkName = mapSdkName(bestInfo.getSdkName());
            if (!TextUtils.isEmpty(sdkName)) {
                adInfo.setSource(sdkName);
            }
            if (!TextUtils.isEmpty(bestInfo.getRequestId())) {
                adInfo.setRequestId(bestInfo.getRequestId());
            }
            adInfo.setPlayUrl(mapBiddingType(bestInfo.getReqBiddingType()));
            fillEcpmValue(adInfo, bestInfo.getEcpm());
            logEcpmInfo("Gromore bestEcpm(show)", bestInfo);
        } catch (Exception e) {
            BLogger.e("UAD_GM_LOG", "Gromore聚合 show 时更新 bestEcpm 失败:%s", e.getMessage());
        }
    }

    /**
     * 通过 {@link MediationBaseManager#getShowEcpm()} 获取展示的广告信息并更新 adInfo；
     * 为 null 时保持调用前的 adInfo 数据不动。
     */
    public static void updateShowEcpm(MediationBaseManager mediationManager, UnionAdInfo adInfo) {
        if (mediationManager == null || adInfo == null) {
            return;
        }
        try {
            // This works like updateBestEcpmOnShow but reads the entry that was shown. A null
            // entry changes nothing, not even an empty source, so values set earlier, such as by
            // updateBestEcpmOnShow, remain.
            MediationAdEcpmInfo showInfo = mediationManager.getShowEcpm();
            if (showInfo == null) {
                BLogger.e("UAD_GM_LOG", "Gromore聚合 getShowEcpm 返回 null，保留 show 时 bestEcpm 数据");
                return;
            }
            if (!TextUtils.isEmpty(showInfo.getSlotId())) {
                adInfo.setUnitId(showInfo.getSlotId());
            }
            String sdkName = mapSdkName(showInfo.getSdkName());
            if (!TextUtils.isEmpty(sdkName)) {
                adInfo.setSource(sdkName);
            }
            if (!TextUtils.isEmpty(showInfo.getRequestId())) {
                adInfo.setRequestId(showInfo.getRequestId());
            }
            adInfo.setPlayUrl(mapBiddingType(showInfo.getReqBiddingType()));
            fillEcpmValue(adInfo, showInfo.getEcpm());
            logEcpmInfo("Gromore showEcpm", showInfo);
        } catch (Exception e) {
            BLogger.e("UAD_GM_LOG", "Gromore聚合展示时更新adInfo失败:%s", e.getMessage());
        }
    }

    /**
     * 打印 ecpm 信息。
     */
    public static void logEcpmInfo(String tag, MediationAdEcpmInfo ecpmInfo) {
        // A null entry is ignored. Otherwise every field is logged at debug level under the given
        // tag, with the sdk name and bidding type left unmapped.
        if (ecpmInfo == null) {
            return;
        }
        BLogger.d("UAD_GM_LOG",
                "%s 请求标识getRequestId:%s 获取SDK名称:%s 自定义ADN名称:%s 代码位ID:%s "
                        + "多阶底价标签:%s 价格:%s bidding类型:%s 错误信息:%s 代码位类型:%s "
                        + "流量分组ID:%s 渠道:%s 子渠道:%s AB测试ID:%s 场景ID:%s custom:%s",
                tag,
                ecpmInfo.getRequestId(),
                ecpmInfo.getSdkName(),
                ecpmInfo.getCustomSdkName(),
                ecpmInfo.getSlotId(),
                ecpmInfo.getLevelTag(),
                ecpmInfo.getEcpm(),
                ecpmInfo.getReqBiddingType(),
                ecpmInfo.getErrorMsg(),
                ecpmInfo.getRitType(),
                ecpmInfo.getSegmentId(),
                ecpmInfo.getChannel(),
                ecpmInfo.getSubChannel(),
                ecpmInfo.getAbTestId(),
                ecpmInfo.getScenarioId(),
                ecpmInfo.getCustomData());
    }

    // reqBiddingType 为 1 或 2 时返回 "2"，其余返回 "1"
    private static String mapBiddingType(int biddingType) {
        // For example, 1 or 2 give '2', while 0, 3 or -1 give '1'.
        return (biddingType == 1 || biddingType == 2) ? "2" : "1";
    }
}
