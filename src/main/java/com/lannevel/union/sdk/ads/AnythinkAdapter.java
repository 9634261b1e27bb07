/*
 * Connects the AnyThink ad SDK (ATSDK) to the union ad layer under the source tag "tpo". It starts
 * the SDK once, loads and shows rewarded video and interstitial ads, and sends bidding win and
 * loss notices to the SDK's ADX handler. Both loaders do nothing useful until initSdk has set
 * sdkInitialized. Each load builds a wrapper (RewardVideoAdImpl or UnionAdWrapper) and attaches an
 * anonymous SDK listener. On load, that listener fills a UnionAdInfo from the slot and the SDK's
 * top ad info, then hands the wrapper to params.adInfo (the isBuff path) or to the caller's
 * listener. Later playback callbacks report through AdEventReporter and forward events to the
 * wrapper's interaction listener; the show and bidding methods then work on the SDK objects held
 * by those wrappers.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.ATUserDeviceInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.basead.adx.api.ATAdxSetting;
import com.anythink.core.basead.adx.api.IATAdxHandler;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.intercept.IntentGuard;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, so sdkInitialized is shared by every caller in the process.
 */
public class AnythinkAdapter {

    /**
     * Becomes true only after ATSDK.init and ATSDK.start both return. An attempt that throws
     * leaves it false, so a later call can try again.
     */
    private static boolean sdkInitialized = false;

    /**
     * Proceeds only when appId splits on "&" into exactly two non-empty parts. For example,
     * "123&abc" gives appID "123" and appKey "abc", while "123" or "123&abc&x" returns with no
     * report. Device ids from GlobalConfig are passed to the SDK before init. Any exception is
     * reported as an init with status 0 and the message, or an empty string when the message is
     * null.
     */
    public static void initSdk(Context context, String appId, boolean isDebug) {
        try {
            // An empty appId or an earlier success returns before any report, so repeated calls
            // have no effect.
            if (TextUtils.isEmpty(appId) || sdkInitialized) {
                return;
            }
            // expected format: "<appId>&<appKey>"
            String[] split = appId.split("&");
            if (split != null && split.length == 2) {
                String appID = split[0];
                String appKey = split[1];
                if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appKey)) {
                    return;
                }
                // Personalized status and device info are set before ATSDK.init, so they are in
                // place when the SDK starts.
                ATSDK.setPersonalizedAdStatus(2);
                ATUserDeviceInfo deviceInfo = new ATUserDeviceInfo();
                deviceInfo.setDevOaid(GlobalConfig.getOAID());
                deviceInfo.setDevImei(GlobalConfig.getImei());
                ATSDK.setATUserDeviceInfo(deviceInfo);
                // When the ADX manager forbids permissions, the SDK is told not to upload the
                // listed device fields; this too has to happen before init.
                if (AdTool.getAdTool().getAdxManager().isForbidPerm()) {
                    ATSDK.deniedUploadDeviceInfo("android_id", "model", "mac",
                            "imei", "oaid");
                }
                ATSDK.init(context, appID, appKey);
                ATSDK.start();
                // The flag is set before the success report, so loads are allowed from this point
                // even if reporting later fails.
                sdkInitialized = true;
                AdEventReporter.reportAdInit("tpo", 1, "");
                BLogger.d("UAD_LOG", "anythink tpoSDK初始化成功", true);
            }

        } catch (Exception e) {
            AdEventReporter.reportAdInit("tpo", 0, e.getMessage() != null ? e.getMessage() : "");
            BLogger.e("UAD_LOG", "anythink tpo初始化失败:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requests one rewarded video and returns at once; the result arrives later through the SDK
     * listener. A null params returns with no callback. A null slot or an uninitialized SDK gives
     * rewardListener.onError 60006, and the report code is 60001 when the SDK is up (so the slot
     * was null) or 60006 otherwise. When there is no current non-ad activity, no ad is created and
     * no listener is called.
     */
    public static void loadRewardVideo(UnionAdSlot adSlot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        if (adSlot == null || !sdkInitialized) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求tpo激励视频广告错误");
            }
            // When isBuff is set, the error goes to the slot-event reporter. Otherwise it is
            // reported as a plain ad error. The load callbacks below follow the same split.
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(adSlot != null ? adSlot.getSlotId() : 0, "tpo", sdkInitialized ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(adSlot != null ? adSlot.getSlotId() : 0, "tpo", sdkInitialized ? 60001 : 60006, "");
            }
            BLogger.e("UAD_LOG", "anythink 请求tpo激励视频广告错误60006", true);
            return;
        }
        // Limits the slot to a single ad before it is cached for event reporting.
        adSlot.setAdCount(1);
        BLogger.d("UAD_LOG", "anythink 请求tpo激励视频广告 unitId=" + adSlot.getUnitId());
        AdEventReporter.cacheSlot(adSlot, "tpo", params.isBuff);
        // The wrapper starts without ad info. The load callback fills it, and the SDK ad is
        // attached to it just before load().
        final RewardVideoAdImpl rewardAd = new RewardVideoAdImpl(null, "tpo");
        // Puts this unit id into the SDK's ADX network mode before the ad object is created.
        ATAdxSetting.getInstance().openAdxNetworkMode(adSlot.getUnitId());
        if (UnionActivityUtils.getInstance().getCurrentNotAdActivity() != null) {
            final ATRewardVideoAd rewardVideoAd = new ATRewardVideoAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), adSlot.getUnitId());
            rewardVideoAd.setAdListener(new ATRewardVideoListener() {

                // Start time of playback in milliseconds, set on play start and subtracted on
                // close to get the exposure duration.
                private long playStartTime = 0;
                // Read and set only in the click callback, where it limits the draw-mode download
                // report and install queueing to once per listener.
                public boolean rewardGranted = false;

                @Override
                public void onRewardedVideoAdLoaded() {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告加载成功");
                    // A load counts as a fill only when the SDK returns top ad info. Otherwise the
                    // else branch treats it as empty, with code 60008.
                    if (rewardVideoAd != null && rewardVideoAd.checkAdStatus() != null && rewardVideoAd.checkAdStatus().getATTopAdInfo() != null) {
                        // rewardAd.getAtRewardVideoAd() is the same object as rewardVideoAd,
                        // because it was attached before load() was called.
                        UnionAdInfo data = UnionAdInfo.fromTopOnRewardVideo(adSlot.getSlotId(), adSlot.getUnitId(), rewardAd.getAtRewardVideoAd());
                        data.setOrigin(params.slotId);
                        data.setAppInfo(adSlot.getAppInfo());
                        data.setWebInfo(adSlot.getWebInfo());
                        try {
                            // With wf_switch "2", the price comes from the SDK's live eCPM. For
                            // eCPM 1.2345, requestCount is 123 because the cast truncates, and
                            // bidPrice is "1.23", with a locale decimal comma turned into a dot.
                            // Any other wf_switch uses the slot's configured cpm.
                            if ("2".equals(adSlot.getWf_switch())) {
                                data.setRequestCount((int) (rewardVideoAd.checkAdStatus().getATTopAdInfo().getEcpm() * 100));
                                data.setBidPrice(String.format("%.2f", (float) rewardVideoAd.checkAdStatus().getATTopAdInfo().getEcpm()).replace(",", "."));
                            } else {
                                data.setBidPrice(adSlot.getCpm());
                            }
                            // The request id is set for both branches, but inside the try, so a
                            // failure in pricing skips it.
                            data.setRequestId(rewardVideoAd.checkAdStatus().getATTopAdInfo().getRequestId());
                        } catch (Exception e) {
                            // A pricing failure is only logged. The ad is still delivered with
                            // whatever fields were already set.
                            BLogger.e("UAD_LOG", "anythink setCpm error:" + e.getMessage());
                        }
                        // Slot fields go into UnionAdInfo setters whose names differ from them:
                        // wf_switch into playUrl, req_count into slotType, rty_cn into sortOrder,
                        // is_force into app, and ad_online_staus into drawMode. Code that reads
                        // them must use the matching getters.
                        data.setPlayUrl(adSlot.getWf_switch());
                        data.setWfSort(adSlot.getWf_sort());
                        data.setValidTime(adSlot.getValid_time());
                        // The timestamp first holds the load latency. For example, a fetch started
                        // at 1000 and loaded at 1800 gives 800. This value goes out with the fill
                        // report and is reset to 0 afterwards.
                        data.setTimestamp(System.currentTimeMillis() - adSlot.getStartFetchTime());
                        data.setSlotType(adSlot.getReq_count());
                        data.setSortOrder(adSlot.getRty_cn());
                        data.setApp(adSlot.isIs_force());
                        data.setDrawMode(adSlot.getAd_online_staus());
                        rewardAd.setAdInfo(data);
                        // Compares this ad with the ads already held for the same slot id. The
                        // result matters only when isBuff is set.
                        boolean isSame = AdSelector.isSameRewardAd(adSlot.getSlotId(), rewardAd.getAtRewardVideoAd());
                        // Duplicate material is only checked when isBuff is set. A duplicate is
                        // not delivered or cached. It goes through onLoadError with 60007 and
                        // falls back to the next source when onLoadError returns false. With no
                        // adInfo, nobody is notified.
                        if (params.isBuff && isSame) {
                            BLogger.d("UAD_LOG", "请求tpo激励视频广告成功、存在相同的物料，不做缓存");
                            AdEventReporter.reportAdFillSame(data);
                            if (params.adInfo != null) {
                                if (!params.adInfo.onLoadError(60007, "请求tpo激励视频广告成功、存在相同的物料，不做缓存")) {
                                    params.adInfo.onConfigSdkFailed("tpo");
                                }
                            }
                            return;
                        }
                        // The fill report is sent before the timestamp is cleared, so it carries
                        // the latency.
                        AdEventReporter.reportAdFill(data);
                        data.setTimestamp(0);
                        // When isBuff is not set, the ad is treated as going straight to display,
                        // so a show event is reported at fill time.
                        if (!params.isBuff) {
                            AdEventReporter.reportAdShow(data);
                        }
                        BLogger.d("UAD_LOG", "anythink 请求tpo激励视频广告成功", !params.isBuff);
                        // Delivery goes to adInfo.onAdLoaded only when isBuff is set and adInfo
                        // exists. Otherwise it goes to rewardListener.onLoad, if one is present.
                        if (params.adInfo != null && params.isBuff) {
                            params.adInfo.onAdLoaded(rewardAd);
                        } else if (params.rewardListener != null) {
                            params.rewardListener.onLoad(rewardAd);
                        }
                    } else {
                        // On an empty load, control goes to the next source while backups remain.
                        // The caller's listener gets -1 only when adInfo is missing or exhausted,
                        // and no one is told if both are absent.
                        if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                            params.adInfo.onConfigSdkFailed("tpo");
                        } else if (params.rewardListener != null) {
                            params.rewardListener.onError(-1, "请求tpo激励视频广告无返回数据");
                        }
                        if (params.isBuff) {
                            BuffAdEventReporter.reportSlotEvent(adSlot.getSlotId(), "tpo", 60008, "");
                        } else {
                            AdEventReporter.reportAdError(adSlot.getSlotId(), "tpo", 60008, "");
                        }
                        BLogger.e("UAD_LOG", "anythink 请求TPO激励视频广告无返回数据");
                    }
                }

                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    // Always reported with code 60007, whatever the SDK code is. For the
                    // callbacks, the SDK's code string is parsed as an int. Unlike the success
                    // path, adInfo takes precedence whenever it is set, regardless of isBuff.
                    BLogger.e("UAD_LOG", "anythink tpo激励广告加载失败:" + adError.getFullErrorInfo());
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(adSlot, "tpo", 60007, adError.getFullErrorInfo());
                    } else {
                        AdEventReporter.reportSlotError(adSlot, "tpo", 60007, adError.getFullErrorInfo());
                    }
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(Integer.parseInt(adError.getCode()), adError.getFullErrorInfo())) {
                            params.adInfo.onConfigSdkFailed("tpo");
                        }
                    } else if (params.rewardListener != null) {
                        params.rewardListener.onError(Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
                    }
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告开始播放");
                    // An impression is reported on every play start, using the ad info set at load
                    // time.
                    AdEventReporter.reportAdImpress(rewardAd.getAdInfo());
                    playStartTime = System.currentTimeMillis();
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onAdShow();
                    }
                    // The keyboard status check started here is stopped in the close callback. The
                    // package check runs only once ad info exists.
                    SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                    if (rewardAd.getAdInfo() != null) {
                        IntentGuard.startCheck(rewardAd.getAdInfo().getPackageName());
                    }
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告播放结束");
                    AdEventReporter.reportAdComplete(rewardAd.getAdInfo());
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onVideoComplete();
                    }
                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告播放失败");
                    // Playback failures use code 60009, apart from the load codes 60007 and 60008.
                    // The slot id is read from the ad info set at load.
                    AdEventReporter.reportAdError(rewardAd.getAdInfo().getSlotIdLong(), "tpo", 60009, adError.getFullErrorInfo());
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onVideoError();
                    }
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告关闭:" + atAdInfo.toString());
                    // The close steps run in order inside one try. An exception ends the remaining
                    // steps, including preloading and stopping the keyboard check, and is
                    // discarded.
                    try {
                        AdEventReporter.reportAdClose(rewardAd.getAdInfo());
                        // Exposure is the current time minus playStartTime. For example, play at
                        // 10000 and close at 25000 gives 15000 ms.
                        AdEventReporter.reportAdExposure(rewardAd.getAdInfo(), System.currentTimeMillis() - playStartTime);
                        // Offers the again dialog with the same interaction listener, then asks
                        // AdSlotDispatcher to preload video ads based on this ad info.
                        FeedDialogUtils.showAgainDialog(rewardAd.getAdInteractionListener(), rewardAd.getAdInfo());
                        BLogger.d("UAD_LOG", "anythink tpo preloadUnionVideoAd slotId:" + adSlot.getSlotId());
                        AdSlotDispatcher.preloadVideoAds(rewardAd.getAdInfo());
                        SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告点击");
                    AdEventReporter.reportAdClick(rewardAd.getAdInfo());
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onAdVideoBarClick();
                    }
                    // For draw-mode ads, only the first click reports a download start and queues
                    // the package for install; later clicks report only the click.
                    if (rewardAd.getAdInfo() != null && rewardAd.getAdInfo().isDrawMode() && !rewardGranted) {
                        AdEventReporter.reportDownloadStart(rewardAd.getAdInfo());
                        GdtAdHelper.addToInstallQueue(rewardAd.getAdInfo().getPackageName(), rewardAd.getAdInfo());
                        rewardGranted = true;
                    }
                }

                @Override
                public void onReward(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo激励广告发奖励");
                    // The reward report is sent even when no interaction listener is attached.
                    AdEventReporter.reportRewardOnly(rewardAd.getAdInfo());
                    if (rewardAd.getAdInteractionListener() != null) {
                        // The second argument is 2 when AdCacheManager.rewardReported is set,
                        // and 1 otherwise.
                        rewardAd.getAdInteractionListener().onRewardVerify(true, AdCacheManager.rewardReported ? 2 : 1, 0, "");
                    }
                }
            });
            // The ad is attached before load() so the load callback can reach it through rewardAd.
            rewardAd.setAtRewardVideoAd(rewardVideoAd);
            rewardVideoAd.load();
        }
    }

    /**
     * Shows the ad only when the SDK says it is ready. When it is not ready, or when show throws,
     * a no-show is reported for adInfoModel. On the not-ready path its unit id is logged, so
     * adInfoModel must be non-null there.
     */
    public static void showRewardVideo(Activity activity, ATRewardVideoAd rewardVideoAd, UnionAdInfo adInfoModel) {
        try {
            if (rewardVideoAd != null && rewardVideoAd.isAdReady()) {
                BLogger.d("UAD_LOG", "anythink reward show");
                rewardVideoAd.show(activity);
            } else {
                BLogger.d("UAD_LOG", "anythink noShowRewardVideoAd:" + adInfoModel.getUnitId());
                AdEventReporter.reportAdNoShow(adInfoModel, "tpo");
            }
        } catch (Exception e) {
            AdEventReporter.reportAdNoShow(adInfoModel, "tpo");
            BLogger.d("UAD_LOG", "anythink reward error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as loadRewardVideo, using ATInterstitial and UnionAdWrapper. On the
     * early error path the listener gets 60001. The report code is 60006 when the SDK is not
     * initialized and 60001 when the slot was null. With no current non-ad activity, nothing is
     * loaded and no listener is called.
     */
    public static void loadFullScreenVideo(UnionAdSlot adSlot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        if (adSlot == null || !sdkInitialized) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求tpo全屏插屏广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(adSlot != null ? adSlot.getSlotId() : 0, "tpo", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(adSlot != null ? adSlot.getSlotId() : 0, "tpo", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "anythink 请求tpo全屏插屏广告错误 60001", true);
            return;
        }
        BLogger.d("UAD_LOG", "anythink 请求tpo全屏插屏广告unionAdSlot: " + adSlot.getSlotId() + " unitId:" + adSlot.getUnitId());
        adSlot.setAdCount(1);
        AdEventReporter.cacheSlot(adSlot, "tpo", params.isBuff);
        // Like rewardAd above, this starts empty, gets its ad info on load and has the
        // interstitial attached before load().
        final UnionAdWrapper wrapper = new UnionAdWrapper(null, "tpo");
        ATAdxSetting.getInstance().openAdxNetworkMode(adSlot.getUnitId());
        if (UnionActivityUtils.getInstance().getCurrentNotAdActivity() != null) {
            final ATInterstitial atInterstitial = new ATInterstitial(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), adSlot.getUnitId());
            atInterstitial.setAdListener(new ATInterstitialListener() {

                // Time of the latest show callback. It stays 0 until a show, which makes the
                // exposure 0 on close.
                private long showTime = 0;
                // Makes the draw-mode download report and install queueing happen on the first
                // click only.
                private boolean clickRewarded = false;
                // Shared by the show and video-start callbacks, so only the first of them to
                // arrive reports the impression.
                private boolean impressReported = false;

                @Override
                public void onInterstitialAdLoaded() {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告加载成功");
                    if (atInterstitial != null && atInterstitial.checkAdStatus() != null && atInterstitial.checkAdStatus().getATTopAdInfo() != null) {
                        UnionAdInfo data = UnionAdInfo.fromTopOnInterstitial(adSlot.getSlotId(), adSlot.getUnitId(), wrapper.getTopOnInterstitial());
                        data.setOrigin(params.slotId);
                        data.setAppInfo(adSlot.getAppInfo());
                        data.setWebInfo(adSlot.getWebInfo());
                        try {
                            // Here the request id is set only in the wf_switch "2" branch. With
                            // any other switch it stays unset, unlike the rewarded path. Pricing
                            // works the same way: for eCPM 0.8, requestCount is 80 and bidPrice is
                            // "0.80".
                            if ("2".equals(adSlot.getWf_switch())) {
                                data.setRequestCount((int) (atInterstitial.checkAdStatus().getATTopAdInfo().getEcpm() * 100));
                                data.setBidPrice(String.format("%.2f", (float) atInterstitial.checkAdStatus().getATTopAdInfo().getEcpm()).replace(",", "."));
                                data.setRequestId(atInterstitial.checkAdStatus().getATTopAdInfo().getRequestId());
                            } else {
                                data.setBidPrice(adSlot.getCpm());
                            }
                        } catch (Exception e) {
                            BLogger.e("UAD_LOG", "anythink full setCpm error:" + e.getMessage());
                        }
                        data.setValidTime(adSlot.getValid_time());
                        data.setPlayUrl(adSlot.getWf_switch());
                        data.setWfSort(adSlot.getWf_sort());
                        // ecpm is fixed to "1" for every interstitial fill and is separate from
                        // bidPrice.
                        data.setEcpm("1");
                        data.setDrawMode(adSlot.getAd_online_staus());
                        data.setTimestamp(System.currentTimeMillis() - adSlot.getStartFetchTime());
                        data.setSlotType(adSlot.getReq_count());
                        data.setSortOrder(adSlot.getRty_cn());
                        data.setApp(adSlot.isIs_force());
                        wrapper.setAdInfo(data);
                        boolean isSame = AdSelector.isSameFullAd(adSlot.getSlotId(), wrapper.getTopOnInterstitial());
                        // Duplicate material is handled the same way as for rewarded video: no
                        // delivery, onLoadError with 60007, then fallback.
                        if (params.isBuff && isSame) {
                            BLogger.d("UAD_LOG", "请求tpo全屏视频广告成功、存在相同的物料，不做缓存");
                            AdEventReporter.reportAdFillSame(data);
                            if (params.adInfo != null) {
                                if (!params.adInfo.onLoadError(60007, "请求tpo全屏视频广告成功、存在相同的物料，不做缓存")) {
                                    params.adInfo.onConfigSdkFailed("tpo");
                                }
                            }
                            return;
                        }
                        AdEventReporter.reportAdFill(data);
                        data.setTimestamp(0);
                        if (!params.isBuff) {
                            AdEventReporter.reportAdShow(data);
                        }
                        BLogger.d("UAD_LOG", "anythink请求tpo全屏视频广告成功", !params.isBuff);
                        if (params.adInfo != null && params.isBuff) {
                            params.adInfo.onAdLoaded(wrapper);
                        } else if (params.fullScreenListener != null) {
                            params.fullScreenListener.onLoad(wrapper);
                        }
                    } else {
                        // The empty-load report is sent before the fallback or listener call, the
                        // reverse of the rewarded path. The listener message also includes isBuff.
                        if (params.isBuff) {
                            BuffAdEventReporter.reportSlotEvent(adSlot.getSlotId(), "tpo", 60008, "");
                        } else {
                            AdEventReporter.reportAdError(adSlot.getSlotId(), "tpo", 60008, "");
                        }
                        if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                            params.adInfo.onConfigSdkFailed("tpo");
                        } else if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "请求tpo全屏视频广告无返回数据 isBuff:" + params.isBuff);
                        }
                    }
                }

                @Override
                public void onInterstitialAdLoadFail(AdError adError) {
                    // All failure handling is wrapped. A non-numeric SDK code or a reporter
                    // exception is discarded, so no fallback or callback happens.
                    try {
                        BLogger.d("UAD_LOG", "anythink tpo全屏广告加载失败:" + adError.getFullErrorInfo());
                        if (params.isBuff) {
                            BuffAdEventReporter.reportAdSlotEvent(adSlot, "tpo", 60007, adError.getFullErrorInfo());
                        } else {
                            AdEventReporter.reportSlotError(adSlot, "tpo", 60007, adError.getFullErrorInfo());
                        }
                        if (params.adInfo != null) {
                            if (!params.adInfo.onLoadError(Integer.parseInt(adError.getCode()), adError.getFullErrorInfo())) {
                                params.adInfo.onConfigSdkFailed("tpo");
                            }
                        } else if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(Integer.parseInt(adError.getCode()), adError.getFullErrorInfo());
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告点击");
                    AdEventReporter.reportAdClick(wrapper.getAdInfo());
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdVideoBarClick();
                    }
                    // For draw-mode ads, only the first click queues the install, as in the
                    // rewarded listener.
                    if (wrapper.getAdInfo() != null && wrapper.getAdInfo().isDrawMode() && !clickRewarded) {
                        AdEventReporter.reportDownloadStart(wrapper.getAdInfo());
                        GdtAdHelper.addToInstallQueue(wrapper.getAdInfo().getPackageName(), wrapper.getAdInfo());
                        clickRewarded = true;
                    }
                }

                @Override
                public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告展示");
                    // Every show resets showTime, so the exposure on close is measured from the
                    // latest show.
                    showTime = System.currentTimeMillis();
                    if (!impressReported) {
                        impressReported = true;
                        AdEventReporter.reportAdImpress(wrapper.getAdInfo());
                    }
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdShow();
                    }
                }

                @Override
                public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告关闭");
                    try {
                        // Exposure is computed once and used both for the report and for the
                        // reward decision. AdSelector.isRewardThresholdMet decides whether a reward is
                        // granted from that time.
                        long exposureTime = showTime > 0 ? System.currentTimeMillis() - showTime : 0;
                        AdEventReporter.reportAdExposure(wrapper.getAdInfo(), exposureTime);
                        AdEventReporter.reportAdClose(wrapper.getAdInfo());
                        boolean isReward = AdSelector.isRewardThresholdMet(wrapper.getAdInfo(), exposureTime);
                        if (isReward) {
                            AdEventReporter.reportRewardOnly(wrapper.getAdInfo());
                        }
                        if (wrapper.getAdInteractionListener() != null) {
                            BLogger.d("UAD_LOG", "anythink tpo isReward=" + isReward);
                            // The interstitial uses the three-argument onRewardVerify, and
                            // onAdClose follows it, so listeners see the reward result before the
                            // close.
                            wrapper.getAdInteractionListener().onRewardVerify(isReward, 0, "");
                            wrapper.getAdInteractionListener().onAdClose();
                        }
                        // Preloading and stopping the keyboard check run even without an
                        // interaction listener. A failure earlier in the try skips them.
                        AdSlotDispatcher.preloadVideoAds(wrapper.getAdInfo());
                        SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                    } catch (Exception e) {
                        BLogger.d("UAD_LOG", "anythink tpo全屏广告关闭 Exception：" + e.getMessage());
                    }
                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告开始播放");
                    // onInterstitialAdShow may already have reported the impression; the shared
                    // flag keeps it to one.
                    if (!impressReported) {
                        impressReported = true;
                        AdEventReporter.reportAdImpress(wrapper.getAdInfo());
                    }
                    // The keyboard check and package check start only when video playback starts,
                    // not on a plain show.
                    SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                    if (wrapper.getAdInfo() != null) {
                        IntentGuard.startCheck(wrapper.getAdInfo().getPackageName());
                    }
                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告播放结束");
                    AdEventReporter.reportAdComplete(wrapper.getAdInfo());
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onVideoComplete();
                    }
                }

                @Override
                public void onInterstitialAdVideoError(AdError adError) {
                    BLogger.d("UAD_LOG", "anythink tpo全屏广告播放失败");
                    // Uses 60009 for playback failures, as the rewarded listener does. The slot id
                    // comes from the ad info set at load.
                    AdEventReporter.reportAdError(wrapper.getAdInfo().getSlotIdLong(), "tpo", 60009, adError.getFullErrorInfo());
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onVideoError();
                    }
                }
            });
            // The interstitial is attached before load() so the load callback can read it through
            // wrapper.getTopOnInterstitial().
            wrapper.setTopOnInterstitial(atInterstitial);
            atInterstitial.load();
        }
    }

    /**
     * Shows the interstitial only when the SDK reports it ready. Otherwise, or when show throws, a
     * no-show is reported for adInfoModel.
     */
    public static void showFullScreenVideo(Activity activity, ATInterstitial atInterstitial, UnionAdInfo adInfoModel) {
        try {
            if (atInterstitial != null && atInterstitial.isAdReady()) {
                BLogger.d("UAD_LOG", "anythink tpo full show");
                atInterstitial.show(activity);
            } else {
                BLogger.d("UAD_LOG", "anythink tpo showFullScreenVideoAd:" + adInfoModel.getUnitId());
                AdEventReporter.reportAdNoShow(adInfoModel, "tpo");
            }
        } catch (Exception e) {
            AdEventReporter.reportAdNoShow(adInfoModel, "tpo");
            BLogger.d("UAD_LOG", "anythink tpo full error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Tells the SDK's ADX handler that self won, passing a second price multiplied by 100 and the
     * rival's source. After the interface check, self is cast to RewardVideoAdImpl or
     * UnionAdWrapper, and a cast failure ends in the error report. A self of any other type does
     * nothing. Any exception is logged and reported as a third-bidding error.
     */
    public static void sendWinNotification(long slotId, Object self, Object oppoAd) {
        try {
            if (self instanceof UnionRewardVideoAd) {
                if (self != null && ((UnionRewardVideoAd) self).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "anythink tpo sendWinNotification ecpm:" + ((UnionRewardVideoAd) self).getAdInfo().getRequestCount());
                    double reportPrice;
                    String source = "";
                    // When the rival is priced, a bid of "1" is replaced by the slot's lowest cpm.
                    // For example, lowest cpm 3 gives 300.0, while a bid of "2.5" gives 250.0.
                    if (oppoAd != null && oppoAd instanceof UnionRewardVideoAd && ((UnionRewardVideoAd) oppoAd).getAdInfo() != null) {
                        int defValue = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) oppoAd).getAdInfo().getSlotIdLong());
                        reportPrice = Double.parseDouble("1".equals(((UnionRewardVideoAd) oppoAd).getAdInfo().getBidPrice()) ? defValue + "" :
                                ((UnionRewardVideoAd) oppoAd).getAdInfo().getBidPrice()) * 100;
                        BLogger.d("UAD_BIDDING_LOG", "anythink tpo sendWinNotification reportPrice:" + reportPrice);
                        BiddingReportData reportData = BiddingReportUtil.getWinReportData("tpo", (UnionRewardVideoAd) self, (UnionRewardVideoAd) oppoAd);
                        // A non-empty source from the bidding report overrides the price. For
                        // example, reportCpm 3.2 becomes 320.0, and 3.2 and the source are also
                        // written into the rival's imageUrls and ecpmLevel.
                        if (!TextUtils.isEmpty(reportData.getSource())) {
                            reportPrice = reportData.getReportCpm() * 100.0;
                            ((UnionRewardVideoAd) oppoAd).getAdInfo().setImageUrls((reportPrice / 100) + "");
                            ((UnionRewardVideoAd) oppoAd).getAdInfo().setEcpmLevel(reportData.getSource());
                            BLogger.d("UAD_BIDDING_LOG", "anythink tpo sendWinNotification price:" + reportPrice, true);
                        }
                        source = ((UnionRewardVideoAd) oppoAd).getAdInfo().getSource();
                    } else {
                        // With no rival rewarded ad, the slot's average cpm × 100 is used, and
                        // bidding_name stays empty.
                        reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100.0;
                    }
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("second_price", reportPrice);
                    extra.put("bidding_name", source);
                    ATRewardVideoAd atRewardVideoAd = ((RewardVideoAdImpl) self).getAtRewardVideoAd();
                    if (atRewardVideoAd != null && atRewardVideoAd.checkAdStatus() != null && atRewardVideoAd.checkAdStatus().getATTopAdInfo() != null
                            && atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler() != null) {
                        atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler().notifyWin(extra);
                    }
                    AdEventReporter.reportBiddingCompare("tpo", slotId, ((UnionRewardVideoAd) self).getAdInfo(), oppoAd, "third_bidding_win");
                }
            } else if (self instanceof UnionFullScreenVideoAd) {
                if (self != null && ((UnionFullScreenVideoAd) self).getAdInfo() != null) {
                    // The default price is the highest cpm across slots × 100. A rival's bid
                    // replaces it; for example, a bid of "1.8" gives 180.0.
                    double reportPrice = AdCacheHelper.getMaxCpmAcrossSlots() * 100.0;
                    String source = "";
                    if (oppoAd != null && oppoAd instanceof UnionFullScreenVideoAd && ((UnionFullScreenVideoAd) oppoAd).getAdInfo() != null) {
                        reportPrice = Double.parseDouble(((UnionFullScreenVideoAd) oppoAd).getAdInfo().getBidPrice()) * 100;
                        source = ((UnionFullScreenVideoAd) oppoAd).getAdInfo().getSource();
                        BLogger.d("UAD_LOG", "anythink tpo full sendWinNotification price:" + reportPrice);
                    }
                    // If the price is still zero or negative, the slot's average cpm × 100 is used
                    // instead.
                    if (reportPrice <= 0) {
                        reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100.0;
                        BLogger.d("UAD_FULL_LOG", "anythink tpo full sendWinNotification price2:" + reportPrice);
                    }
                    BLogger.d("UAD_FULL_LOG", "anythink tpo full sendWinNotification ecpm:" + ((UnionFullScreenVideoAd) self).getAdInfo().getRequestCount(), true);
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("second_price", reportPrice);
                    extra.put("bidding_name", source);
                    ATInterstitial atInterstitial = ((UnionAdWrapper) self).getTopOnInterstitial();
                    if (atInterstitial != null && atInterstitial.checkAdStatus() != null && atInterstitial.checkAdStatus().getATTopAdInfo() != null
                            && atInterstitial.checkAdStatus().getATTopAdInfo().getAdxHandler() != null) {
                        atInterstitial.checkAdStatus().getATTopAdInfo().getAdxHandler().notifyWin(extra);
                    }
                    AdEventReporter.reportBiddingCompare("tpo", slotId, ((UnionFullScreenVideoAd) self).getAdInfo(), oppoAd, "third_bidding_win");
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "anythink tpo sendWinNotification error:" + e.getMessage());
            AdEventReporter.reportThirdBiddingError("tpo", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    /**
     * The losing AnyThink ad is oppoAd: its ADX handler is told of the loss and then destroyed.
     * self is the winner, and its price is the reported price. The rewarded branch is taken when
     * either argument is a rewarded ad. Exceptions, including bad casts and non-numeric prices,
     * are logged and reported as a third-bidding error.
     */
    public static void sendLossNotification(long slotId, Object self, Object oppoAd) {
        try {
            if (self instanceof UnionRewardVideoAd || oppoAd instanceof UnionRewardVideoAd) {
                // oppoAd is cast before any check, so anything other than a RewardVideoAdImpl
                // throws here and goes to the error report.
                ATRewardVideoAd atRewardVideoAd = ((RewardVideoAdImpl) oppoAd).getAtRewardVideoAd();
                if (self != null && ((UnionRewardVideoAd) self).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "anythink tpo  sendLossNotification ecpm:" + ((UnionRewardVideoAd) self).getAdInfo().getRequestCount(), true);
                    int defValue = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) self).getAdInfo().getSlotIdLong());
                    // self's bid is scaled like a rival bid in the win path. For example, "1" with
                    // lowest cpm 2 gives 200.0, and "4.5" gives 450.0. A non-empty bidding-report
                    // source then overrides it with reportCpm × 100.
                    double reportPrice = Double.parseDouble("1".equals(((UnionRewardVideoAd) self).getAdInfo().getBidPrice()) ? defValue + "" :
                            ((UnionRewardVideoAd) self).getAdInfo().getBidPrice()) * 100;

                    BiddingReportData reportData = BiddingReportUtil.getLossReportData("tpo", (UnionRewardVideoAd) self, (UnionRewardVideoAd) oppoAd);
                    if (!TextUtils.isEmpty(reportData.getSource())) {
                        reportPrice = reportData.getReportCpm() * 100.0;
                        ((UnionRewardVideoAd) oppoAd).getAdInfo().setImageUrls((reportPrice / 100) + "");
                        ((UnionRewardVideoAd) oppoAd).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("bidding_name", ((UnionRewardVideoAd) self).getAdInfo().getSource());
                    if (atRewardVideoAd != null && atRewardVideoAd.checkAdStatus() != null && atRewardVideoAd.checkAdStatus().getATTopAdInfo() != null &&
                            atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler() != null) {
                        // destroy follows the loss notice only when the handler exists, so a
                        // handler that did not receive the notice is left in place.
                        atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler().notifyLose(IATAdxHandler.LOSS_REASON.LOSS_TO_HIGHER_BID,
                                reportPrice, extra);
                        BLogger.d("UAD_BIDDING_LOG", "anythink tpo rwd竞败，destroy");
                        atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler().destroy();
                    }

                    AdEventReporter.reportBiddingCompare("tpo", slotId, ((UnionRewardVideoAd) self).getAdInfo(), oppoAd, "third_bidding_loss");
                } else if (self == null && oppoAd != null) {
                    // The average cpm is kept unscaled here and multiplied by 100 only in the
                    // notifyLose call, so the log shows the raw value.
                    double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "anythink tpo  sendLossNotification avgCpm:" + reportPrice, true);
                    Map<String, Object> extra = new HashMap<>();
                    extra.put("bidding_name", "");
                    if (atRewardVideoAd != null && atRewardVideoAd.checkAdStatus() != null && atRewardVideoAd.checkAdStatus().getATTopAdInfo() != null &&
                            atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler() != null) {
                        atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler().notifyLose(IATAdxHandler.LOSS_REASON.LOSS_TO_HIGHER_BID,
                                reportPrice * 100, extra);
                        BLogger.d("UAD_BIDDING_LOG", "anythink tpo rwd avg竞败，destroy");
                        atRewardVideoAd.checkAdStatus().getATTopAdInfo().getAdxHandler().destroy();
                    }
                    AdEventReporter.reportBiddingCompare("tpo", slotId, null, oppoAd, "third_bidding_loss");
                }
            } else if (self instanceof UnionFullScreenVideoAd || oppoAd instanceof UnionFullScreenVideoAd) {
                // The reported price is the larger of the highest cross-slot cpm × 100 and self's
                // bid × 100. For example, 1.5 and "2.0" give 200.0. If the result is zero or
                // below, the slot's average cpm × 100 is used.
                double reportPrice = AdCacheHelper.getMaxCpmAcrossSlots() * 100.0;
                UnionAdInfo adInfo = null;
                if (self != null && ((UnionFullScreenVideoAd) self).getAdInfo() != null) {
                    adInfo = ((UnionFullScreenVideoAd) self).getAdInfo();
                    if (reportPrice < Double.parseDouble(adInfo.getBidPrice()) * 100) {
                        reportPrice = Double.parseDouble(adInfo.getBidPrice()) * 100;
                        BLogger.d("UAD_FULL_LOG", "anythink tpo  full sendLossNotification reportPrice:" + reportPrice);
                    }
                }
                if (reportPrice <= 0) {
                    reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100.0;
                    BLogger.d("UAD_FULL_LOG", "anythink tpo full sendLossNotification reportPrice2:" + reportPrice);
                }
                // Without self's ad info, a placeholder carries the price (value ÷ 100), so the
                // comparison report still has an ad info. Its source is whatever a new UnionAdInfo
                // holds.
                if (adInfo == null) {
                    adInfo = new UnionAdInfo();
                    adInfo.setBidPrice(reportPrice / 100 + "");
                    BLogger.d("UAD_FULL_LOG", "anythink tpo full sendLossNotification adInfo null");
                }
                Map<String, Object> extra = new HashMap<>();
                extra.put("bidding_name", adInfo.getSource());
                // oppoAd must be a UnionAdWrapper; a null or any other type throws and ends in the
                // error report.
                ATInterstitial atInterstitial = ((UnionAdWrapper) oppoAd).getTopOnInterstitial();
                if (atInterstitial != null && atInterstitial.checkAdStatus() != null && atInterstitial.checkAdStatus().getATTopAdInfo() != null &&
                        atInterstitial.checkAdStatus().getATTopAdInfo().getAdxHandler() != null) {
                    // reportPrice is already multiplied by 100 here, unlike the rewarded branch
                    // where self is null.
                    atInterstitial.checkAdStatus().getATTopAdInfo().getAdxHandler().notifyLose(IATAdxHandler.LOSS_REASON.LOSS_TO_HIGHER_BID, reportPrice, extra);
                    BLogger.d("UAD_BIDDING_LOG", "anythink tpo 全屏竞败，destroy");
                    atInterstitial.checkAdStatus().getATTopAdInfo().getAdxHandler().destroy();
                }
                // The comparison report gets self's ad info, or the placeholder built above when
                // self had none.
                AdEventReporter.reportBiddingCompare("tpo", slotId, adInfo, oppoAd, "third_bidding_loss");
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "anythink tpo sendLossNotification error:" + e.getMessage());
            AdEventReporter.reportThirdBiddingError("tpo", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }


}
