/*
 * Wraps the Vivo ad SDK for the union ad layer. initSdk configures and starts the SDK, and after
 * that loadRewardVideo and loadFullScreenVideo request reward videos and full-screen
 * interstitials. Each load builds a wrapper (RewardVideoAdImpl or UnionAdWrapper) before the SDK
 * ad. The SDK listener fills a UnionAdInfo in onAdReady and hands the wrapper either to the
 * caller's UnionAdInfo chain (buffered loads) or to the listener in RewardAdParams. Later SDK
 * callbacks report impressions, clicks, closes and rewards through AdEventReporter and forward
 * them to the wrapper's interaction listener. showRewardVideo and showFullScreenVideo display a
 * loaded ad, while sendWinNotification and sendLossNotification pass bidding prices back to the
 * SDK ad; the static sdkInitialized flag gates both loads.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import java.util.WeakHashMap;

/**
 * All members are static, so the two fields below are shared by every load, callback and bidding
 * call in the process.
 */
public class VivoAdHelper {
    /**
     * Set by the init callback on success and on failure alike, so it records that init finished
     * rather than that it succeeded. It stays false until that asynchronous callback runs, so a
     * load issued right after initSdk is still rejected by the init check.
     */
    private static boolean sdkInitialized;
    /**
     * Created lazily by addInstallListener and keyed by package name. As a WeakHashMap it can drop
     * an entry once nothing else holds a strong reference to the key string.
     */
    private static WeakHashMap<String, UnionAdInfo> installListenerQueue;

    /**
     * Builds a VAdConfig from appId and the debug flag and starts the SDK with an Application.
     * Returns silently on an empty appId or when init has already finished, and only logs when no
     * Application can be found. An exception thrown during setup is reported as a failed init
     * carrying its message.
     */
    public static void initSdk(final Context context, final String appId, boolean enableDebug) {
        try {
            //-------------Vivo SDK广告--------------
            if (TextUtils.isEmpty(appId)) {
                return;
            }
            if (sdkInitialized) {
                return;
            }
            // The SDK is given an Application; toApplication accepts one directly or a Context
            // whose getApplicationContext yields one.
            Application application = toApplication(context);
            if (application == null) {
                BLogger.e("UAD_LOG", "Vivo SDK初始化失败:context非Application");
                return;
            }
            // Read once and captured by the controller below, so the controller keeps returning
            // this value even if the forbid-permission setting changes later.
            final boolean appPerm = !AdTool.getAdTool().getAdxManager().isForbidPerm();
            // Location, external writes, Android ID, IP, IMSI and the app list are allowed only
            // when appPerm is true. Phone state and MAC are always refused, and personalized
            // recommendation is always allowed.
            VAdConfig vAdConfig = new VAdConfig.Builder()
                    .setMediaId(appId)
                    .setDebug(enableDebug)
                    .setCustomController(new VCustomController() {
                        @Override
                        public boolean isCanUseLocation() {
                            return appPerm;
                        }

                        @Override
                        public VLocation getLocation() {
                            // No location object is supplied, even when isCanUseLocation returns
                            // true.
                            return null;
                        }

                        // 不能获取设备信息，传FALSE
                        @Override
                        public boolean isCanUsePhoneState() {
                            return false;
                        }

                        @Override
                        public String getImei() {
                            // IMEI and OAID come from GlobalConfig whatever appPerm is;
                            // isCanUsePhoneState still returns false.
                            return GlobalConfig.getImei();
                        }

                        @Override
                        public boolean isCanUseWriteExternal() {
                            return appPerm;
                        }

                        @Override
                        public boolean isCanUseAndroidId() {
                            return appPerm;
                        }

                        @Override
                        public String getOaid() {
                            return GlobalConfig.getOAID();
                        }

                        @Override
                        public boolean isCanUseMac() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseIp() {
                            return appPerm;
                        }

                        @Override
                        public boolean isCanUseImsi() {
                            return appPerm;
                        }

                        @Override
                        public boolean isCanPersonalRecommend() {
                            return true;
                        }

                        @Override
                        public boolean isCanUseApplist() {
                            return appPerm;
                        }
                    })
                    .build();

            // Init completes through this callback, and the init report uses 1 for success and 0
            // for failure.
            VivoAdManager.getInstance().init(application, vAdConfig, new VInitCallback() {
                @Override
                public void suceess() {
                    sdkInitialized = true;
                    AdEventReporter.reportAdInit("vv", 1, "");
                    BLogger.d("UAD_LOG", "vivo callback init suceess");
                }

                @Override
                public void failed(VivoAdError vivoAdError) {
                    sdkInitialized = true;
                    // The failure detail is code:msg, or an empty string when the SDK message is
                    // null.
                    AdEventReporter.reportAdInit("vv", 0, vivoAdError.getMsg() == null ? "" : vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                    BLogger.e("UAD_LOG", "vivo callback init failed %s", describeError(vivoAdError));
                }
            });

        } catch (Exception e) {
            // This catch does not set sdkInitialized, so unless a callback already ran, a later
            // initSdk call tries again.
            AdEventReporter.reportAdInit("vv", 0, e.getMessage() == null ? "" : e.getMessage());
            BLogger.e("UAD_LOG", "Vivo SDK初始化异常:%s", e.getMessage());
        }
    }

    /**
     * Returns null when context is null or when neither it nor its application context is an
     * Application.
     */
    private static Application toApplication(Context context) {
        if (context instanceof Application) {
            return (Application) context;
        }
        if (context != null && context.getApplicationContext() instanceof Application) {
            return (Application) context.getApplicationContext();
        }
        return null;
    }

    /**
     * Loads one Vivo reward video for adSlot. The result goes to params.adInfo when params.isBuff
     * is set and adInfo exists, otherwise to params.rewardListener. A null params is ignored with
     * no report.
     */
    public static void loadRewardVideo(final UnionAdSlot adSlot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        // A missing slot or unfinished init ends the load before any request. The failure goes to
        // the UnionAdInfo chain when adInfo exists and isBackupExhausted is false, otherwise to
        // rewardListener. The report code is 60006 when init is unfinished and 60001 when only the
        // slot is missing, with slot id 0 when there is no slot.
        if (adSlot == null || !sdkInitialized) {
            if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("vv");
            } else if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求vivo激励视频广告错误");
            }
            if (params.isBuff){
                BuffAdEventReporter.reportSlotEvent(adSlot != null ? adSlot.getSlotId() : 0L, "vv", !sdkInitialized ? 60006 : 60001, "");
            }else {
                AdEventReporter.reportAdError(adSlot != null ? adSlot.getSlotId() : 0L, "vv", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "请求vivo激励视频广告错误%d", 60006);
            return;
        }

        // Fixes the slot's ad count at 1, matching the single UnifiedVivoRewardVideoAd created
        // below, before adSlot is passed on to cacheSlot and the fill callback.
        adSlot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求vivo激励视频广告unitId:%s", adSlot.getUnitId());
        // Only isBuff loads check the cache. If this unit is already cached, no request is made.
        // When onLoadError returns false, the load falls back to the next source instead.
        if (params.isBuff && AdCacheHelper.hasCachedUnitBuff(adSlot.getUnitId())) {
            // 此广告位缓存中已经存在
            if (params.adInfo == null || params.adInfo.onLoadError(60007, adSlot.getUnitId() + "广告位已经存在缓存")) {

            } else {
                params.adInfo.onConfigSdkFailed("vv");
            }
            return;
        }

        // The SDK ad needs an Activity, and the current non-ad activity is used. Its absence is
        // routed like the init failure above, but it is always reported as 60001 through
        // AdEventReporter, even for buffered loads.
        final Activity activity = UnionActivityUtils.getInstance().getCurrentNotAdActivity();
        if (activity == null) {
            if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("vv");
            } else if (params.rewardListener != null) {
                params.rewardListener.onError(60001, "请求vivo激励视频广告错误:activity为空");
            }
            AdEventReporter.reportAdError(adSlot.getSlotId(), "vv", 60001, "activity is null");
            return;
        }
        // Records the slot with AdEventReporter under the vv key, flagged by isBuff, before the
        // request goes out.
        AdEventReporter.cacheSlot(adSlot, "vv", params.isBuff);

        // impl is created before the SDK ad so the listener can capture it. It receives the SDK ad
        // and its UnionAdInfo later.
        final RewardVideoAdImpl impl = new RewardVideoAdImpl(null, "vv");

        // AdParams carries only the unit id; every other request setting is left at the builder's
        // defaults.
        AdParams adParams = new AdParams.Builder(adSlot.getUnitId()).build();
        // The listener is an anonymous class, so each load has its own showTime and reportedClick.
        // It reads the SDK ad and UnionAdInfo back through impl.
        final UnifiedVivoRewardVideoAd vivoAdRewardVideo = new UnifiedVivoRewardVideoAd(activity, adParams, new UnifiedVivoRewardVideoAdListener() {
            // Set in onAdShow and used in onAdClose to compute exposure time; it stays 0 if the ad
            // closes without a show callback.
            long showTime = 0;
            // Limits the download-start report and install listener to one per ad, however many
            // clicks arrive.
            private boolean reportedClick;


            @Override
            public void onAdReady() {
                BLogger.d("UAD_LOG", "vivo callback reward onAdReady unitId=%s", adSlot.getUnitId());
                // impl already holds the SDK ad here, because setVivoRewardVideoAd runs before
                // loadAd.
                UnionAdInfo mediationAdEntity = UnionAdInfo.fromVivoRewardVideo(adSlot.getSlotId(), adSlot.getUnitId(), impl.getVivoRewardVideoAd());
                mediationAdEntity.setOrigin(params.slotId);
                mediationAdEntity.setAppInfo(adSlot.getAppInfo());
                mediationAdEntity.setWebInfo(adSlot.getWebInfo());
                try {
                    // For wf_switch 2 or 3 the price comes from the SDK ad; otherwise the slot's
                    // configured cpm is used. Example: getPrice returning 1234 gives requestCount
                    // 1234 and bid price "12.34". The comma replacement keeps a dot in locales
                    // whose default decimal separator is a comma. A failure here is only logged
                    // and the fill continues.
                    if ("2".equals(adSlot.getWf_switch()) || "3".equals(adSlot.getWf_switch())) {
                        int adPrice = impl.getVivoRewardVideoAd().getPrice();
                        mediationAdEntity.setRequestCount(adPrice);
                        mediationAdEntity.setBidPrice(String.format("%.2f", adPrice/100f).replace(",", "."));
                    } else {
                        mediationAdEntity.setBidPrice(adSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "vivo激励视频cpm:%s", e.getMessage());
                }
                // Copies slot settings onto UnionAdInfo through setters whose names differ from
                // the slot fields: wf_switch goes to setPlayUrl, req_count to setSlotType, rty_cn
                // to setSortOrder and is_force to setApp. Keep both sides in step when changing
                // either.
                mediationAdEntity.setPlayUrl(adSlot.getWf_switch());
                mediationAdEntity.setWfSort(adSlot.getWf_sort());
                mediationAdEntity.setValidTime(adSlot.getValid_time());
                // The timestamp holds the load duration only until reportAdFill reads it; it is
                // reset to 0 right after. Example: fetch started at 10000 ms and the ad was ready
                // at 10850 ms, so the fill report carries 850.
                mediationAdEntity.setTimestamp(System.currentTimeMillis() - adSlot.getStartFetchTime());
                mediationAdEntity.setSlotType(adSlot.getReq_count());
                mediationAdEntity.setSortOrder(adSlot.getRty_cn());
                mediationAdEntity.setApp(adSlot.isIs_force());
                // impl must get its UnionAdInfo before the result is delivered, because the show,
                // click and close callbacks read it through impl.getAdInfo.
                impl.setAdInfo(mediationAdEntity);

                AdEventReporter.reportAdFill(mediationAdEntity);
                mediationAdEntity.setTimestamp(0L);

                // Loads without isBuff report a show as soon as they fill.
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(mediationAdEntity);
                }
                BLogger.d("UAD_LOG", "请求vivo激励视频广告成功 cpm=%s", mediationAdEntity.getBidPrice());
                // If rewardListener is also null, the loaded impl is delivered nowhere.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(impl);
                } else if (params.rewardListener != null) {
                    params.rewardListener.onLoad(impl);
                }

            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                BLogger.e("UAD_LOG", "vivo callback reward onAdFailed unitId=%s %s", adSlot.getUnitId(), describeError(vivoAdError));
                // Load failures are reported as 60007 with code:msg, through the buffer reporter
                // or the normal one. Unlike the early checks, the error goes to adInfo whenever it
                // exists, without checking isBackupExhausted. When onLoadError returns false, the
                // chain is told that the vv source failed.
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(adSlot, "vv", 60007, vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                } else {
                    AdEventReporter.reportSlotError(adSlot, "vv", 60007, vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                }
                if (params.adInfo != null) {
                    if (params.adInfo.onLoadError(vivoAdError.getCode(), vivoAdError.getMsg())) {

                    } else {
                        params.adInfo.onConfigSdkFailed("vv");
                    }
                } else if (params.rewardListener != null) {
                    params.rewardListener.onError(vivoAdError.getCode(), vivoAdError.getMsg());
                }
            }

            @Override
            public void onAdShow() {
                BLogger.d("UAD_LOG", "vivo callback reward onAdShow unitId=%s", adSlot.getUnitId());
                // Recorded so onAdClose can measure exposure; a later show callback would
                // overwrite it.
                showTime = System.currentTimeMillis();
                AdEventReporter.reportAdImpress(impl.getAdInfo());

                // impl's interaction listener may be unset, so each forward checks for null.
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onAdClick() {
                BLogger.d("UAD_LOG", "vivo callback reward onAdClick unitId=%s", adSlot.getUnitId());
                AdEventReporter.reportAdClick(impl.getAdInfo());
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onAdVideoBarClick();
                }
                // Only draw-mode ads start the download report and install watch, and
                // reportedClick limits this to the first qualifying click.
                if (impl.getAdInfo() != null && impl.getAdInfo().isDrawMode() && !reportedClick) {
                    AdEventReporter.reportDownloadStart(impl.getAdInfo());
                    addInstallListener(impl.getAdInfo().getPackageName(), impl.getAdInfo());
                    reportedClick = true;
                }
            }

            @Override
            public void onAdClose() {
                BLogger.d("UAD_LOG", "vivo callback reward onAdClose unitId=%s", adSlot.getUnitId());
                // Reports close and exposure duration, offers the again-dialog, preloads further
                // video ads and stops keyboard checking. Any exception in these steps is
                // swallowed, so it cannot escape the SDK callback.
                try {
                    AdEventReporter.reportAdClose(impl.getAdInfo());
                    AdEventReporter.reportAdExposure(impl.getAdInfo(), System.currentTimeMillis() - showTime);

                    FeedDialogUtils.showAgainDialog(impl.getAdInteractionListener(), impl.getAdInfo());

                    final long slotId = adSlot.getSlotId();

                    BLogger.d("UAD_LOG", "vivo preloadUnionVideoAd slotId:%d", slotId);

                    // Preloading is driven from the UnionAdInfo of the ad that just closed.
                    AdSlotDispatcher.preloadVideoAds(impl.getAdInfo());
                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                } catch (Exception ignored) { }
            }

            @Override
            public void onRewardVerify() {
                BLogger.d("UAD_LOG", "vivo callback reward onRewardVerify unitId=%s ", adSlot.getUnitId());
                // The reward report always goes out. The listener's second argument is 2 when
                // AdCacheManager.rewardReported is set and 1 otherwise.
                AdEventReporter.reportRewardOnly(impl.getAdInfo());
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onRewardVerify(true, AdCacheManager.rewardReported ? 2 : 1, 0, "");
                }
            }
        });

        // The media callbacks only log, with two exceptions. Errors report 60009 and notify the
        // listener, and completion reports the finished video.
        vivoAdRewardVideo.setMediaListener(new MediaListener() {
            @Override
            public void onVideoStart() {
                BLogger.d("UAD_LOG", "vivo callback reward onVideoStart unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoPause() {
                BLogger.d("UAD_LOG", "vivo callback reward onVideoPause unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoPlay() {
                BLogger.d("UAD_LOG", "vivo callback reward onVideoPlay unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoError(VivoAdError vivoAdError) {
                AdEventReporter.reportAdError(adSlot.getSlotId(), "vv", 60009, vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                BLogger.e("UAD_LOG", "vivo callback reward onVideoError unitId=%s %s", adSlot.getUnitId(), describeError(vivoAdError));
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onVideoError();
                }
            }

            @Override
            public void onVideoCompletion() {
                BLogger.d("UAD_LOG", "vivo callback reward onVideoCompletion unitId=%s", adSlot.getUnitId());
                AdEventReporter.reportAdComplete(impl.getAdInfo());
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onVideoComplete();
                }
            }

            @Override
            public void onVideoCached() {
                BLogger.d("UAD_LOG", "vivo callback reward onVideoCached unitId=%s", adSlot.getUnitId());
            }
        });
        // This must run before loadAd, because onAdReady reads the SDK ad back from impl to build
        // UnionAdInfo and read its price.
        impl.setVivoRewardVideoAd(vivoAdRewardVideo);

        // Returns at once; the outcome arrives through onAdReady or onAdFailed.
        vivoAdRewardVideo.loadAd();

    }

    /**
     * Loads one Vivo full-screen interstitial video. It hands the UnionAdWrapper to params.adInfo
     * for buffered loads and to params.fullScreenListener otherwise. Unlike the reward path it
     * makes no cache check, and the early slot or init failure goes only to fullScreenListener,
     * never to the UnionAdInfo chain.
     */
    public static void loadFullScreenVideo(final UnionAdSlot adSlot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        if (adSlot == null || !sdkInitialized) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求vivo插屏视频广告错误");
            }

            // Same report codes as the reward path: 60006 when init is unfinished, otherwise
            // 60001.
            if (params.isBuff){
                BuffAdEventReporter.reportSlotEvent(adSlot != null ? adSlot.getSlotId() : 0L, "vv", !sdkInitialized ? 60006 : 60001, "");
            }else {
                AdEventReporter.reportAdError(adSlot != null ? adSlot.getSlotId() : 0L, "vv", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_FULL_LOG", "请求vivo插屏视频广告错误%d isBuff:%b", 60006, params.isBuff);
            return;
        }
        adSlot.setAdCount(1);
        BLogger.d("UAD_FULL_LOG", "请求vivo插屏视频广告unitId:%s isBuff:%b", adSlot.getUnitId(), params.isBuff);

        // Same activity requirement as the reward path; the chain gets the failure only when
        // isBackupExhausted is false.
        final Activity activity = UnionActivityUtils.getInstance().getCurrentNotAdActivity();
        if (activity == null) {
            if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("vv");
            } else if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求vivo插屏视频广告错误:activity为空");
            }
            AdEventReporter.reportAdError(adSlot.getSlotId(), "vv", 60001, "activity is null");
            return;
        }

        AdEventReporter.cacheSlot(adSlot, "vv", params.isBuff);

        // Created before the SDK ad so the listener can capture it; the interstitial and
        // UnionAdInfo are attached to it later.
        final UnionAdWrapper impl = new UnionAdWrapper(null, "vv");

        AdParams adParams = new AdParams.Builder(adSlot.getUnitId()).build();
        final UnifiedVivoInterstitialAd vivoInterstitialAd = new UnifiedVivoInterstitialAd(activity, adParams, new UnifiedVivoInterstitialAdListener() {
            long showTime = 0;
            private boolean reportedClick;

            @Override
            public void onAdReady() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onAdReady unitId=%s", adSlot.getUnitId());
                // impl already holds the interstitial here, because setVivoInterstitialAd runs
                // before loadVideoAd.
                UnionAdInfo mediationAdEntity = UnionAdInfo.fromVivoInterstitial(adSlot.getSlotId(), adSlot.getUnitId(), impl.getVivoInterstitialAd(), true);
                mediationAdEntity.setOrigin(params.slotId);
                mediationAdEntity.setAppInfo(adSlot.getAppInfo());
                mediationAdEntity.setWebInfo(adSlot.getWebInfo());
                try {
                    // Same price rule as the reward path: a price of 1234 becomes requestCount
                    // 1234 and bid price "12.34".
                    if ("2".equals(adSlot.getWf_switch()) || "3".equals(adSlot.getWf_switch())) {
                        int adPrice = impl.getVivoInterstitialAd().getPrice();
                        mediationAdEntity.setRequestCount(adPrice);
                        mediationAdEntity.setBidPrice(String.format("%.2f", adPrice/100f).replace(",", "."));
                    } else {
                        mediationAdEntity.setBidPrice(adSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_FULL_LOG", "vivo插屏cpm:%s", e.getMessage());
                }
                mediationAdEntity.setValidTime(adSlot.getValid_time());
                mediationAdEntity.setPlayUrl(adSlot.getWf_switch());
                mediationAdEntity.setWfSort(adSlot.getWf_sort());
                // Marks this UnionAdInfo as a full-screen interstitial, as opposed to a reward
                // video.
                mediationAdEntity.setEcpm("1");
                // The slot's online status is stored as text in the subtitle field.
                mediationAdEntity.setSubTitle(String.valueOf(adSlot.getAd_online_staus()));
                // Load duration for the fill report only; it is cleared right after reportAdFill,
                // as in the reward path.
                mediationAdEntity.setTimestamp(System.currentTimeMillis() - adSlot.getStartFetchTime());
                mediationAdEntity.setSlotType(adSlot.getReq_count());
                mediationAdEntity.setSortOrder(adSlot.getRty_cn());
                mediationAdEntity.setApp(adSlot.isIs_force());
                impl.setAdInfo(mediationAdEntity);

                AdEventReporter.reportAdFill(mediationAdEntity);
                mediationAdEntity.setTimestamp(0L);

                // Non-buffered loads report a show as soon as they fill, as in the reward path.
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(mediationAdEntity);
                }
                BLogger.d("UAD_FULL_LOG", "请求vivo插屏视频广告成功 cpm=%s", mediationAdEntity.getBidPrice());

                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(impl);
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(impl);
                }
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                // Same reporting and routing as the reward onAdFailed, wrapped so that exceptions
                // stay inside the callback.
                try {
                    BLogger.e("UAD_FULL_LOG", "vivo callback full onAdFailed unitId=%s isBuff=%b %s", adSlot.getUnitId(), params.isBuff, describeError(vivoAdError));
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(adSlot, "vv", 60007, vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                    } else {
                        AdEventReporter.reportSlotError(adSlot, "vv", 60007, vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                    }
                    if (params.adInfo != null) {
                        if (params.adInfo.onLoadError(vivoAdError.getCode(), vivoAdError.getMsg())) {

                        } else {
                            params.adInfo.onConfigSdkFailed("vv");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(vivoAdError.getCode(), vivoAdError.getMsg());
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void onAdShow() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onAdShow unitId=%s", adSlot.getUnitId());
                showTime = System.currentTimeMillis();
                AdEventReporter.reportAdImpress(impl.getAdInfo());

                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onAdClick() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onAdClick unitId=%s", adSlot.getUnitId());
                try {
                    AdEventReporter.reportAdClick(impl.getAdInfo());
                    if (impl.getAdInteractionListener() != null) {
                        impl.getAdInteractionListener().onAdVideoBarClick();
                    }

                    // Here the download path depends on impl.isApp rather than on draw mode;
                    // reportedClick still limits it to the first qualifying click.
                    if (impl.getAdInfo() != null && impl.isApp() && !reportedClick) {
                        AdEventReporter.reportDownloadStart(impl.getAdInfo());
                        addInstallListener(impl.getAdInfo().getPackageName(), impl.getAdInfo());
                        reportedClick = true;
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void onAdClose() {
                // expoTime is -1 when no show was seen and is only logged; interval uses 0 in that
                // case and is the value that gets reported. Example: shown at 5000 ms and closed
                // at 12000 ms gives 7000 for both.
                long expoTime = showTime > 0 ? System.currentTimeMillis() - showTime : -1;
                BLogger.d("UAD_FULL_LOG", "vivo callback full onAdClose unitId=%s expoTime=%d", adSlot.getUnitId(), expoTime);
                try {
                    long interval = showTime > 0 ? System.currentTimeMillis() - showTime : 0;
                    AdEventReporter.reportAdClose(impl.getAdInfo());
                    AdEventReporter.reportAdExposure(impl.getAdInfo(), interval);
                    // Completion is reported on close, because this ad's onVideoCompletion only
                    // logs.
                    AdEventReporter.reportAdComplete(impl.getAdInfo());

                    // Reward eligibility is decided by AdSelector from the exposure interval, and
                    // the result drives both the reward report and the listener's onRewardVerify.
                    boolean isReward = AdSelector.isRewardThresholdMet(impl.getAdInfo(), interval);
                    if (isReward) {
                        AdEventReporter.reportRewardOnly(impl.getAdInfo());
                    }
                    // The listener receives completion, then the reward verdict, then close, in
                    // that order.
                    if (impl.getAdInteractionListener() != null) {
                        impl.getAdInteractionListener().onVideoComplete();
                        BLogger.d("UAD_FULL_LOG", "vivo isReward:%b", isReward);
                        impl.getAdInteractionListener().onRewardVerify(isReward, 0, "");
                        impl.getAdInteractionListener().onAdClose();
                    }
                    AdSlotDispatcher.preloadVideoAds(impl.getAdInfo());
                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                } catch (Exception ignored) { }
            }

        });

        // Unlike the reward media listener, completion here only logs; errors report 60009 and
        // notify the listener.
        vivoInterstitialAd.setMediaListener(new MediaListener() {
            @Override
            public void onVideoStart() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onVideoStart unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoPause() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onVideoPause unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoPlay() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onVideoPlay unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoError(VivoAdError vivoAdError) {
                AdEventReporter.reportAdError(adSlot.getSlotId(), "vv", 60009, vivoAdError.getCode() + ":" + vivoAdError.getMsg());
                BLogger.e("UAD_FULL_LOG", "vivo callback full onVideoError unitId=%s %s", adSlot.getUnitId(), describeError(vivoAdError));
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onVideoError();
                }
            }

            @Override
            public void onVideoCompletion() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onVideoCompletion unitId=%s", adSlot.getUnitId());
            }

            @Override
            public void onVideoCached() {
                BLogger.d("UAD_FULL_LOG", "vivo callback full onVideoCached unitId=%s", adSlot.getUnitId());
            }
        });

        // This must run before loadVideoAd, because onAdReady reads the interstitial back from
        // impl.
        impl.setVivoInterstitialAd(vivoInterstitialAd);
        vivoInterstitialAd.loadVideoAd();

    }

    /**
     * If the ad or activity is missing, or showAd throws, nothing is shown and the case is
     * reported through reportAdNoShow.
     */
    public static void showRewardVideo(UnifiedVivoRewardVideoAd videoAd, Activity activity, UnionAdInfo adInfo) {
        try {
            if (videoAd != null && activity != null) {
                BLogger.d("UAD_LOG", "vivo reward show...");
                videoAd.showAd(activity);
            } else {
                AdEventReporter.reportAdNoShow(adInfo, "vv");
                BLogger.e("UAD_LOG", "vivo noShowRewardVideoAd");
            }
        } catch (Exception e) {
            AdEventReporter.reportAdNoShow(adInfo, "vv");
            BLogger.e("UAD_LOG", "vivo reward error:%s", e.getMessage());
        }
    }

    /**
     * Shows a loaded interstitial with showVideoAd. A missing ad or activity, or an exception from
     * the SDK, is reported through reportAdNoShow instead.
     */
    public static void showFullScreenVideo(UnifiedVivoInterstitialAd videoAd, Activity activity, UnionAdInfo adInfo) {
        try {
            if (videoAd != null && activity != null) {
                BLogger.d("UAD_FULL_LOG", "vivo full show...");
                videoAd.showVideoAd(activity);
            } else {
                AdEventReporter.reportAdNoShow(adInfo, "vv");
                BLogger.e("UAD_FULL_LOG", "vivo noShowFullScreenVideoAd");
            }
        } catch (Exception e) {
            AdEventReporter.reportAdNoShow(adInfo, "vv");
            BLogger.e("UAD_FULL_LOG", "vivo full error:%s", e.getMessage());
        }
    }

    /**
     * Stores adInfo under packageName and replaces any earlier entry for the same package. An
     * empty package name or a null adInfo is ignored.
     */
    public static void addInstallListener(String packageName, UnionAdInfo adInfo) {
        if (!TextUtils.isEmpty(packageName) && adInfo != null) {
            if (installListenerQueue == null) {
                installListenerQueue = new WeakHashMap<>();
            }
            BLogger.d("UAD_LOG", "添加进Vivo安装监听队列 %s", packageName);
            installListenerQueue.put(packageName, adInfo);
        }
    }


    /**
     * Sends the winning price to the Vivo ad in winObjAd and records a third_bidding_win
     * comparison. Nothing happens when the winner has no UnionAdInfo or is neither ad type. Any
     * exception, such as a bid price that Double.parseDouble rejects, is logged and reported as a
     * third-bidding error.
     */
    public static void sendWinNotification(long slotId, Object winObjAd, Object lossObjAd) {
        try {
            if (winObjAd instanceof UnionRewardVideoAd) {
                if (((UnionRewardVideoAd) winObjAd).getAdInfo() == null) {
                    return;
                }
                double ecpm;
                BiddingReportData reportData;
                // With a usable loser, the price starts from the loser's bid price, and the value
                // "1" is replaced by the ADX lowest cpm for its slot. When getWinReportData names
                // a source, its report cpm replaces that price and is written back onto the loser.
                // Example: a converted price of 1500 stores "15.0" through setImageUrls.
                if (lossObjAd instanceof UnionRewardVideoAd && ((UnionRewardVideoAd) lossObjAd).getAdInfo() != null) {
                    int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) lossObjAd).getAdInfo().getSlotIdLong());
                    ecpm = BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionRewardVideoAd) lossObjAd).getAdInfo().getBidPrice()) ? ""+ lowestCpm : ((UnionRewardVideoAd) lossObjAd).getAdInfo().getBidPrice()));
                    reportData = BiddingReportUtil.getWinReportData("vv", ((UnionRewardVideoAd) winObjAd), (UnionRewardVideoAd) lossObjAd);
                    if (!TextUtils.isEmpty(reportData.getSource())) {
                        ecpm = BiddingReportUtil.toCents(reportData.getReportCpm());
                        ((UnionRewardVideoAd) lossObjAd).getAdInfo().setImageUrls(ecpm/100+"");
                        ((UnionRewardVideoAd) lossObjAd).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                } else {
                    // Without a usable loser, the slot's average cpm is scaled by 100; for example
                    // 6.5 becomes 650.
                    ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }
                BLogger.d("UAD_BIDDING_LOG", "vivo sendWinNotification ecpm:%d reportPrice:%.2f", ((UnionRewardVideoAd) winObjAd).getAdInfo().getRequestCount(), ecpm);
                // The SDK takes an int, so the price is truncated: 1234.9 is sent as 1234.
                if (((RewardVideoAdImpl) winObjAd).getVivoRewardVideoAd() != null) {
                    ((RewardVideoAdImpl) winObjAd).getVivoRewardVideoAd().sendWinNotification((int) ecpm);
                }
                AdEventReporter.reportBiddingCompare("vv", slotId, ((UnionRewardVideoAd) winObjAd).getAdInfo(), lossObjAd, "third_bidding_win");
            } else if (winObjAd instanceof UnionFullScreenVideoAd) {
                if (((UnionFullScreenVideoAd) winObjAd).getAdInfo() == null) {
                    return;
                }
                // The interstitial price starts at the highest cached cpm across slots times 100
                // and is replaced by the loser's bid price when a loser exists. It falls back to
                // the average cpm times 100 if the result is not positive. Example: no loser and a
                // max cpm of 0 gives an average of 4.2 as 420.
                double ecpm = AdCacheHelper.getMaxCpmAcrossSlots() * 100;
                if (lossObjAd instanceof UnionFullScreenVideoAd && ((UnionFullScreenVideoAd) lossObjAd).getAdInfo() != null) {
                    ecpm = BiddingReportUtil.toCents(Double.parseDouble(((UnionFullScreenVideoAd) lossObjAd).getAdInfo().getBidPrice()));
                }
                if (ecpm <= 0) {
                    ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }
                BLogger.d("UAD_FULL_LOG", "vivo full sendWinNotification ecpm:%d reportPrice:%.2f", ((UnionFullScreenVideoAd) winObjAd).getAdInfo().getRequestCount(), ecpm);
                // Truncated to int before sending, as in the reward branch.
                if (((UnionAdWrapper) winObjAd).getVivoInterstitialAd() != null) {
                    ((UnionAdWrapper) winObjAd).getVivoInterstitialAd().sendWinNotification((int) ecpm);
                }
                AdEventReporter.reportBiddingCompare("vv", slotId, ((UnionFullScreenVideoAd) winObjAd).getAdInfo(), lossObjAd, "third_bidding_win");
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "vivo sendWinNotification error:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("vv", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    // Maps an ad source key to the source code reported in Vivo loss notifications
    private static int toSourceId(String source) {
        // Matching ignores case. Empty and unknown sources both give 10, "tt" and "gm" share 2,
        // and "vv" itself gives 1.
        if (TextUtils.isEmpty(source)) return 10;
        if ("tt".equalsIgnoreCase(source) || "gm".equalsIgnoreCase(source)) {
            return 2;
        } else if ("gdt".equalsIgnoreCase(source)) {
            return 3;
        } else if ("ks".equalsIgnoreCase(source)) {
            return 4;
        } else if ("ssp".equalsIgnoreCase(source)) {
            return 5;
        } else if ("vv".equalsIgnoreCase(source)) {
            return 1;
        } else if ("adx".equalsIgnoreCase(source)) {
            return 9;
        }
        return 10;
    }


    /**
     * Tells the Vivo ad in oldAd that it lost, with heightAd's price when there is one, and
     * records a third_bidding_loss comparison. The reward branch is chosen when either argument is
     * a reward video, otherwise the interstitial branch when either is an interstitial. Exceptions
     * are logged and reported as third-bidding errors.
     */
    public static  void sendLossNotification(long slotId, Object heightAd, Object oldAd) {
        try {
            if (heightAd instanceof UnionRewardVideoAd || oldAd instanceof UnionRewardVideoAd) {
                if (heightAd != null && ((UnionRewardVideoAd) heightAd).getAdInfo() != null) {
                    // The price rule mirrors sendWinNotification. It uses the winner's bid price,
                    // with "1" replaced by the ADX lowest cpm. When getLossReportData names a
                    // source, its report cpm overrides that price and is also stored on oldAd's
                    // UnionAdInfo.
                    int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) heightAd).getAdInfo().getSlotIdLong());
                    double ecpm = BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionRewardVideoAd) heightAd).getAdInfo().getBidPrice()) ? ""+ lowestCpm : ((UnionRewardVideoAd) heightAd).getAdInfo().getBidPrice()));
                    BiddingReportData reportData = BiddingReportUtil.getLossReportData("vv", ((UnionRewardVideoAd) heightAd), (UnionRewardVideoAd) oldAd);
                    if (!TextUtils.isEmpty(reportData.getSource())) {
                        ecpm = BiddingReportUtil.toCents(reportData.getReportCpm());
                        ((UnionRewardVideoAd) oldAd).getAdInfo().setImageUrls(ecpm/100+"");
                        ((UnionRewardVideoAd) oldAd).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                    BLogger.d("UAD_BIDDING_LOG", "vivo sendLossNotification reportPrice:%.2f", ecpm);
                    // The loss is sent with first argument 1, the price truncated to int, and the
                    // winner's source mapped through toSourceId.
                    if (((RewardVideoAdImpl) oldAd).getVivoRewardVideoAd() != null) {
                        ((RewardVideoAdImpl) oldAd).getVivoRewardVideoAd().sendLossNotification(1, (int) ecpm, toSourceId(((UnionRewardVideoAd) heightAd).getAdInfo().getSource()), "");
                    }
                    AdEventReporter.reportBiddingCompare("vv", slotId, ((UnionRewardVideoAd) heightAd).getAdInfo(), oldAd, "third_bidding_loss");
                } else if (heightAd == null && oldAd != null) {
                    double ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "vivo sendLossNotification avgCpm:%.2f", ecpm);
                    if (((RewardVideoAdImpl) oldAd).getVivoRewardVideoAd() != null) {
                        ((RewardVideoAdImpl) oldAd).getVivoRewardVideoAd().sendLossNotification(10001, (int) (ecpm * 100), 10, "");
                    }
                    AdEventReporter.reportBiddingCompare("vv", slotId, null, oldAd, "third_bidding_loss");
                }
            } else if (heightAd instanceof UnionFullScreenVideoAd || oldAd instanceof UnionFullScreenVideoAd) {
                UnionAdInfo adInfo = null;
                // The interstitial price is the highest cached cpm across slots times 100, raised
                // to the winner's converted bid price when that is higher. It is replaced by the
                // average cpm times 100 when it is still not positive. Example: a max cpm of 8.0
                // gives 800 before the winner's price is compared.
                double ecpm = AdCacheHelper.getMaxCpmAcrossSlots() * 100;
                if (heightAd != null && ((UnionFullScreenVideoAd) heightAd).getAdInfo() != null) {
                    adInfo = ((UnionFullScreenVideoAd) heightAd).getAdInfo();
                    if (ecpm < BiddingReportUtil.toCents(Double.parseDouble(((UnionFullScreenVideoAd) heightAd).getAdInfo().getBidPrice()))) {
                        ecpm = BiddingReportUtil.toCents(Double.parseDouble(((UnionFullScreenVideoAd) heightAd).getAdInfo().getBidPrice()));
                    }
                }
                if (ecpm <= 0) {
                    ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }
                BLogger.d("UAD_FULL_LOG", "vivo full sendLossNotification reportPrice:%.2f", ecpm);
                // The winner's source goes through toSourceId; with no winner it is null, which
                // maps to 10.
                if (((UnionAdWrapper) oldAd).getVivoInterstitialAd() != null) {
                    ((UnionAdWrapper) oldAd).getVivoInterstitialAd().sendLossNotification(1, (int) ecpm, toSourceId(adInfo == null ? null : adInfo.getSource()), "");
                }
                // With no winner, a placeholder UnionAdInfo carrying the reported price is passed
                // on, so the comparison report still has a bid price.
                if (adInfo == null) {
                    adInfo = new UnionAdInfo();
                    adInfo.setBidPrice(ecpm / 100 + "");
                }
                AdEventReporter.reportBiddingCompare("vv", slotId, adInfo, oldAd, "third_bidding_loss");
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "vivo sendLossNotification error:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("vv", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }
    
    /**
     * Builds a log string from the error's code, message and toString. A null error gives a fixed
     * text, so callers can pass whatever the SDK delivered.
     */
    private static String describeError(VivoAdError error) {
        if (error == null) {
            return "error=null";
        }
        return "code=" + error.getCode() + " msg=" + error.getMsg() + " error=" + error;
    }
}
