/*
 * Adapts the Baidu mobads SDK to the union ad layer. It starts the SDK once in the background,
 * loads splash, feed, express feed, interstitial, full-screen and reward-video ads, and sends
 * bidding win and loss notices back to the SDK. Each loader wraps the SDK ad in a union object
 * and, when the SDK reports a load or cache, fills a UnionAdInfo from the slot and the ad's ECPM
 * level. It reports fill and later show, click and close events, then hands the ad to a listener
 * or to a RewardBackupCallback or RewardAdParams.adInfo chain, which is asked for the next source
 * on failure. Five loaders refuse to request while sdkInited is false. Static state shared by all
 * calls holds the init flags, the stored app id, the dspName and ecpm sent with reward requests,
 * and a weak map of packages waiting for an install report.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.BDDialogParams;
import com.baidu.mobads.sdk.api.BaiduNativeManager;
import com.baidu.mobads.sdk.api.BiddingListener;
import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressInterstitialListener;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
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
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.InteractionAdImpl;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.intercept.IntentGuard;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.ExtraParamsUtils;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class BaiduAdAdapter {
    /**
     * Set inside the SDK's init success callback and read by the loaders, which may run on other
     * threads; volatile makes that write visible to them. loadTemplateFeedAd, loadNativeFeedAd,
     * loadRewardVideoAd, loadFullScreenVideoAd and loadExpressFeedAds return an error at once
     * while it is false. The splash loaders, loadFeedAd and loadInteractionAd do not check it.
     */
    private static volatile boolean sdkInited = false;

    /**
     * Set by the initSdk call that starts an init and cleared when that init fails, so only one
     * init runs at a time and a failed one can be started again.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);

    /**
     * One-digit code for the source of the highest-cpm cached reward ad, written by updateDspName.
     * loadRewardVideoAd sends it as custom extra "A", next to ecpm as "B", but only when both are
     * non-empty. Because it is static, a request with no cached reward ad sends whatever an
     * earlier request left here.
     */
    public static String dspName = "";
    /**
     * Written by the init thread once the SDK's init() call returns without throwing, whether or
     * not the init later succeeds. It stays null until then. loadRewardVideoAd passes it to
     * ExtraParamsUtils.getExtraParams.
     */
    private static String appId;
    /**
     * Bid price of the highest-cpm cached reward ad in hundredths, as whole-number text, written
     * by updateEcpmString; a bid price of "1.5" becomes "150". A price that fails to parse leaves
     * the previous value in place.
     */
    public static String ecpm = "";

    /**
     * Applies the privacy settings on every call with a non-empty appId, even after a successful
     * init, and then starts the SDK init at most once at a time. The init runs on a new thread, so
     * this method returns before the SDK is ready. Callers learn the outcome only through
     * sdkInited, the stored appId and the init report sent by AdEventReporter.
     */
    public static void initSdk(Context applicationContext, String appId, final boolean isDebug) {
        // When the ADX manager forbids permissions, location and device-info access are turned off
        // and the pk_change_rc extra below is sent as "false". Storage permission is granted
        // either way.
        final boolean isForbid = AdTool.getAdTool().getAdxManager().isForbidPerm();
        final boolean canPersonalRecom = !isForbid;
        try {
            if (!TextUtils.isEmpty(appId)) {
                MobadsPermissionSettings.setPermissionStorage(true);
                MobadsPermissionSettings.setPermissionLocation(canPersonalRecom);
                MobadsPermissionSettings.setPermissionDeviceInfo(canPersonalRecom);
                BLogger.i("UAD", "SSP isForbid:%b", isForbid);
            }
        } catch (Exception e) {

        }
        // sdkInited becomes true only inside success(). A call while an init is running returns
        // here; a call after a failed init starts another.
        if (sdkInited || TextUtils.isEmpty(appId) || !initStarted.compareAndSet(false, true)) {
            return;
        }
        BLogger.i("UAD", "SSP initSdk:%s", Thread.currentThread().getName());

        final String ssAppId = appId;
        final Context context = applicationContext;
        // The thread is started and not joined. initStarted stays set while it runs, so a second
        // initSdk call in that window returns at the guard above.
        Thread baiduInitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The config carries the app name, the app id as appsid, the
                    // personal-recommendation switch as the text "true" or "false", a download
                    // dialog style and the debug flag. The outcome arrives later through success()
                    // or fail() on the listener, or through the catch below if building or
                    // starting throws.
                    new BDAdConfig.Builder()
                            .setAppName(GlobalConfig.getAppName(context))
                            .setAppsid(ssAppId)
                            .putExtraParam("pk_change_rc", String.valueOf(canPersonalRecom))
                            .setDialogParams(new BDDialogParams.Builder().setDlDialogType(1).setDlDialogAnimStyle(0).build())
                            .setDebug(isDebug)
                            .setBDAdInitListener(new BDAdConfig.BDAdInitListener() {

                                @Override
                                public void success() {
                                    // From here on, initSdk returns at its guard without touching
                                    // initStarted, and the gated loaders start sending requests.
                                    sdkInited = true;
                                    AdEventReporter.reportAdInit("ssp", 1, "");

                                    BLogger.d("UAD_LOG", "百度SDK初始化成功");
                                }

                                @Override
                                public void fail() {
                                    // Clearing initStarted lets the next initSdk call try again.
                                    // sdkInited stays false, so the gated loaders keep failing at
                                    // once.
                                    initStarted.set(false);
                                    AdEventReporter.reportAdInit("ssp", 0, "");
                                    BLogger.d("UAD_LOG", "百度SDK初始化失败");
                                }
                            }).build(context).init();


                    // This line runs right after init() returns, whether the listener has fired
                    // yet or not. A failed init therefore still leaves appId set for
                    // loadRewardVideoAd.
                    BaiduAdAdapter.appId = ssAppId;

                    BLogger.i("UAD", "SSP endInit:%s", Thread.currentThread().getName());
                } catch (Exception e) {
                    // An exception while building or starting the config counts as a failed init.
                    // The flag is cleared for a retry, and the exception message, or an empty
                    // string when it has none, goes into the init report.
                    initStarted.set(false);
                    AdEventReporter.reportAdInit("ssp", 0, e.getMessage() == null ? "" : e.getMessage());
                    BLogger.e("UAD_LOG", "百度SDK初始化失败");

                    e.printStackTrace();
                }
            }
        }, "baiduInitThread");
        baiduInitThread.start();

    }

    /**
     * Requests a splash ad limited by timeout and returns it through splashListener.onLoad once
     * the SDK reports its creative cached, not when it is merely loaded. Failures go to
     * callback.onConfigSdkFailed while the backup chain still has sources, and otherwise to
     * splashListener.onError. Every later read uses slotRef, the result of slot.clone(), rather
     * than the caller's slot. isBuff only chooses which reporter logs a load failure.
     */
    public static void loadTimedSplashAd(final UnionAdSlot slot, final UnionSplashAd.UnionSplashAdListener splashListener, final RewardBackupCallback callback, final String origin, final long timeout, final boolean isBuff) {
        UnionAdSlot originSlot = null;
        try {
            originSlot = slot.clone();
        } catch (Exception e) {}
        final UnionAdSlot slotRef = originSlot;
        if (slotRef == null) {
            if (splashListener != null) {
                splashListener.onError(60001, "请求百度开屏广告错误");
            }
            // A null slot and a clone that throws both end here. The error is reported under slot
            // id 0 because slotRef is always null in this branch.
            AdEventReporter.reportAdError(slotRef == null ? 0 : slotRef.getSlotId(), "ssp", 60001, "");

            BLogger.e("UAD_LOG", "请求百度开屏广告错误 %d", 60001);
            return;
        }

        // Any exception from here on moves to the next source, or reaches splashListener when
        // there is none.
        try {
            // The request is recorded with reportRealAdSlot. The full-screen, reward and express
            // feed loaders use cacheSlot instead.
            AdEventReporter.reportRealAdSlot(slotRef, "ssp");

            BLogger.d("UAD_LOG", "请求百度开屏广告 unitId=%s timeout=%d", slotRef.getUnitId(), timeout);
            // The union splash is created before the SDK ad, so every listener method can capture
            // it. The SDK ad is attached with setBdSplashAd before load(), so onAdCacheSuccess can
            // read its ECPM level through getBdSplashAd.
            final UnionSplashAd splashAd = new MultiSourceSplashAd(null, "ssp");
            SplashAd bdSplashAd;
            SplashInteractionListener splashInteractionListener = new SplashInteractionListener() {

                // showTime is set in onAdPresent, and onAdExposed reports the time since then as
                // the exposure duration. clicked limits the draw-mode download report and install
                // queueing to the first click.
                private long showTime = 0;
                private boolean clicked;

                // Closing the landing page is reported and forwarded as a skip, the same as
                // onAdSkip below.
                @Override
                public void onLpClosed() {
                    BLogger.d("UAD_LOG", "lp页面关闭");
                    AdEventReporter.reportAdSkip(splashAd.getAdInfo());
                    if (splashAd.getInteractionListener() != null) {
                        splashAd.getInteractionListener().onAdSkip();
                    }
                }

                // The SDK's dismiss is reported as a time-over and reaches the app as
                // onAdTimeOver, not as a close.
                @Override
                public void onAdDismissed() {
                    BLogger.d("UAD_LOG", "onAdDismissed");
                    AdEventReporter.reportAdTimeover(splashAd.getAdInfo());
                    if (splashAd.getInteractionListener() != null) {
                        splashAd.getInteractionListener().onAdTimeOver();
                    }
                }

                @Override
                public void onAdSkip() {
                    AdEventReporter.reportAdSkip(splashAd.getAdInfo());
                    if (splashAd.getInteractionListener() != null) {
                        splashAd.getInteractionListener().onAdSkip();
                    }
                }

                // Only logs. The ad is built and delivered in onAdCacheSuccess.
                @Override
                public void onADLoaded() {
                    BLogger.d("UAD_LOG", "onADLoaded");
                }

                // Both reporters get code 60007 and the SDK's message. The splash listener hears
                // about the failure only when there is no callback or the callback's backups are
                // exhausted, so while the chain can still go on, the app sees no error from this
                // source.
                @Override
                public void onAdFailed(String error) {
                    if (isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slotRef, "ssp", 60007, error);
                    } else {
                        AdEventReporter.reportSlotError(slotRef, "ssp", 60007, error);
                    }

                    BLogger.e("UAD_LOG", "请求ssp开屏广告失败 %s", error);
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (splashListener != null) {
                            splashListener.onError(1, "请求ssp开屏广告失败 " + error);
                        }
                    }
                }

                // The app is told about the show with a null view argument, and then the
                // impression is reported.
                @Override
                public void onAdPresent() {

                    BLogger.d("UAD_LOG", "onAdPresent");
                    showTime = System.currentTimeMillis();

                    if (splashAd.getInteractionListener() != null) {
                        splashAd.getInteractionListener().onAdShow(null);
                    }
                    AdEventReporter.reportAdImpress(splashAd.getAdInfo());
                }

                @Override
                public void onAdExposed() {
                    AdEventReporter.reportAdExposure(splashAd.getAdInfo(), System.currentTimeMillis() - showTime);
                }

                // The click reaches the app with a null view argument. For a draw-mode ad, only on
                // the first click, a download start is reported and the package is queued in
                // GdtAdHelper's install queue, not in this class's pendingInstallAds.
                @Override
                public void onAdClick() {
                    BLogger.d("UAD_LOG", "onAdClick");
                    if (splashAd.getInteractionListener() != null) {
                        splashAd.getInteractionListener().onAdClick(null);
                    }
                    AdEventReporter.reportAdClick(splashAd.getAdInfo());
                    if (splashAd.getAdInfo() != null && splashAd.getAdInfo().isDrawMode() && !clicked) {
                        AdEventReporter.reportDownloadStart(splashAd.getAdInfo());
                        GdtAdHelper.addToInstallQueue(splashAd.getAdInfo().getPackageName(), splashAd.getAdInfo());
                        clicked = true;
                    }
                }

                // The splash counts as loaded only here. The info is built from the SDK splash and
                // the slot, attached to splashAd, reported as a fill, and then given to
                // splashListener.
                @Override
                public void onAdCacheSuccess() {
                    BLogger.d("UAD_LOG", "onAdCacheSuccess");
                    UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduSplash(slotRef.getSlotId(), slotRef.getUnitId(), splashAd.getBdSplashAd());
                    adInfoModel.setOrigin(origin);
                    try {
                        // wf_switch "2" takes the price from the ad's own ECPM level. For example,
                        // level "1234" gives int ecpm 1234 and bidPrice "12.34". The replace
                        // turns a locale comma ("12,34") into a dot, so the later
                        // Double.parseDouble calls in the bidding notices still parse. A level
                        // that is not an integer throws before bidPrice is set, and the catch
                        // leaves it unset.
                        if ("2".equals(slotRef.getWf_switch())) {
                            adInfoModel.setRequestCount(Integer.parseInt(splashAd.getBdSplashAd().getECPMLevel()));
                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(splashAd.getBdSplashAd().getECPMLevel()) / 100f).replace(",", "."));
                            adInfoModel.setExtraInfo(splashAd.getBdSplashAd().getECPMLevel());
                        } else {
                            adInfoModel.setBidPrice(slotRef.getCpm());
                        }
                    } catch (Exception ee) {
                    }
                    // playUrl holds the slot's wf_switch; the bidding notices read it back and
                    // turn it into the bid_t value in buildBiddingParams.
                    adInfoModel.setWfSort(slotRef.getWf_sort());
                    adInfoModel.setPlayUrl(slotRef.getWf_switch());
                    adInfoModel.setAppInfo(slotRef.getAppInfo());
                    adInfoModel.setWebInfo(slotRef.getWebInfo());

                    adInfoModel.setUnitId(slotRef.getUnitId());
                    adInfoModel.setValidTime(slotRef.getValid_time());
                    // The load time in milliseconds since the slot's fetch start is stored so that
                    // reportAdFill can include it. It is reset to 0 right after that report, so
                    // only the fill report carries it.
                    adInfoModel.setTimestamp(System.currentTimeMillis() - slotRef.getStartFetchTime());

                    splashAd.setAdInfo(adInfoModel);

                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0L);

                    // The fill is reported before the listener is called, so a listener that
                    // throws cannot stop the report. The outer catch would then send the load to
                    // the next source.
                    if (splashListener != null) {
                        splashListener.onLoad(splashAd);
                    }
                    if ("2".equals(adInfoModel.getPlayUrl())) {
                        BLogger.d("UAD_LOG", "请求SSP bidding开屏广告成功 cpm=%s", adInfoModel.getBidPrice());
                    } else {
                        BLogger.d("UAD_LOG", "请求SSP开屏广告成功 cpm=%s", adInfoModel.getBidPrice());
                    }
                }

                @Override
                public void onAdCacheFailed() {
                    BLogger.d("UAD_LOG", "onAdCacheFailed");
                }
            };

            // Request extras are strings. A timeout of 3000 is sent as "3000", and
            // displayDownloadInfo and use_dialog_frame are both "true".
            final RequestParameters.Builder bdBuilder = new RequestParameters.Builder();
            bdBuilder.addExtra("timeout", timeout + "");
            bdBuilder.addExtra("displayDownloadInfo", "true");
            bdBuilder.addExtra("use_dialog_frame", "true");

            // The height is converted from pixels, so both request sizes are in dp, truncated to
            // int.
            float widthDp = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
            int hPx = UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext());
            float hDp = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(), hPx);

            bdBuilder.setWidth((int) widthDp);
            bdBuilder.setHeight((int) hDp);

            // The SDK splash is created for the current activity that UnionActivityUtils reports
            // as not being an ad activity, and it uses the listener above for every callback.
            bdSplashAd = new SplashAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slotRef.getUnitId(), bdBuilder.build(), splashInteractionListener);

            splashAd.setBdSplashAd(bdSplashAd);
            bdSplashAd.load();
        } catch (Exception e) {
            if (callback != null && !callback.isBackupExhausted()) {
                callback.onConfigSdkFailed("ssp");
            } else if (splashListener != null) {
                splashListener.onError(60001, "请求百度开屏广告错误");
            }
        }
    }

    /**
     * Splash loaded in place of a full-screen ad. The result goes to params.adInfo when
     * params.isBuff is set, otherwise to params.fullScreenListener. A null params does nothing
     * and reports nothing.
     */
    public static void loadSplashAd(final UnionAdSlot slot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        // The report uses slot id 0 because slot is null in this branch. The listener is still
        // told even when params.isBuff is set.
        if (slot == null) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求百度开屏广告错误");
            }
            AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp", 60001, "");

            BLogger.e("UAD_SPLASH_LOG", "请求百度开屏广告错误 %d", 60001);
            return;
        }

        try {
            final RequestParameters.Builder bdBuilder = new RequestParameters.Builder();

            // Prefix for every log line of this load; for example slot id 7 and unit "u1" give "7
            // unitId:u1".
            final String preLog = slot.getSlotId() + " unitId:" + slot.getUnitId();
            AdEventReporter.reportRealAdSlot(slot, "ssp");

            BLogger.d("UAD_SPLASH_LOG", "%s请求百度开屏广告", preLog);
            // The SDK splash travels inside a UnionAdWrapper so it can stand where a full-screen
            // ad is expected. It is attached with setSspSplashAd before load(), and
            // onAdCacheSuccess reads it back for the ECPM level.
            final UnionAdWrapper wrapper = new UnionAdWrapper(null, "ssp");
            SplashAd bdSplashAd;
            SplashInteractionListener splashInteractionListener = new SplashInteractionListener() {

                private long showTime = 0;
                private boolean clicked;

                // Closing the landing page, a dismiss and a skip all end the ad in the same way.
                // Each sends an end report, calls onRewardVerify(true, 0, "") on the app listener,
                // preloads video ads, and tells the render listener onRenderFail with the event
                // name. The app therefore always gets a positive reward verification however the
                // splash ends.
                @Override
                public void onLpClosed() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp lp页面关闭", preLog);
                    AdEventReporter.reportAdClose(wrapper.getAdInfo());

                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdClose();
                        wrapper.getAdInteractionListener().onRewardVerify(true, 0, "");
                    }

                    // Preloading runs after the app callbacks and before the render listener is
                    // told, and it is passed the info even if that info is still null.
                    AdSlotDispatcher.preloadVideoAds(wrapper.getAdInfo());
                    if (wrapper.getRenderListener() != null) {
                        wrapper.getRenderListener().onRenderFail("ssp onLpClosed");
                    }
                }

                // A dismiss is reported both as a time-over and as a close, while the skip path
                // below reports only a skip.
                @Override
                public void onAdDismissed() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdDismissed", preLog);
                    AdEventReporter.reportAdTimeover(wrapper.getAdInfo());

                    AdEventReporter.reportAdClose(wrapper.getAdInfo());
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdClose();
                        wrapper.getAdInteractionListener().onRewardVerify(true, 0, "");
                    }

                    AdSlotDispatcher.preloadVideoAds(wrapper.getAdInfo());
                    if (wrapper.getRenderListener() != null) {
                        wrapper.getRenderListener().onRenderFail("ssp onAdDismissed");
                    }
                }

                // A skip reaches the app as onSkippedVideo instead of onAdClose, and it still
                // grants verification.
                @Override
                public void onAdSkip() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdSkip ", preLog);
                    AdEventReporter.reportAdSkip(wrapper.getAdInfo());
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onSkippedVideo();
                        wrapper.getAdInteractionListener().onRewardVerify(true, 0, "");
                    }
                    AdSlotDispatcher.preloadVideoAds(wrapper.getAdInfo());
                    if (wrapper.getRenderListener() != null) {
                        wrapper.getRenderListener().onRenderFail("ssp onAdSkip");
                    }
                }

                @Override
                public void onADLoaded() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onADLoaded", preLog);
                }

                // A failure is logged with the prefix and reported with code 60007 to the reporter
                // the buff flag chooses. It then goes to the chain's next source while backups
                // remain, and otherwise to fullScreenListener.
                @Override
                public void onAdFailed(String error) {
                    BLogger.e("UAD_SPLASH_LOG", "%s onAdFailed请求ssp开屏广告失败 %s", preLog, error);
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, error);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, error);
                    }

                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ssp");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(1, "请求ssp开屏广告失败 " + error);
                        }
                    }
                }

                // showTime starts here, and the app's onAdShow is called before the impression
                // report.
                @Override
                public void onAdPresent() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdPresent", preLog);
                    showTime = System.currentTimeMillis();

                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdShow();
                    }

                    AdEventReporter.reportAdImpress(wrapper.getAdInfo());
                }

                @Override
                public void onAdExposed() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdExposed", preLog);
                    AdEventReporter.reportAdExposure(wrapper.getAdInfo(), System.currentTimeMillis() - showTime);
                }

                // A splash click reaches the app as onAdVideoBarClick, the same callback the
                // full-screen and reward loaders use.
                @Override
                public void onAdClick() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdClick", preLog);
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdVideoBarClick();
                    }
                    AdEventReporter.reportAdClick(wrapper.getAdInfo());
                    if (wrapper.getAdInfo() != null && wrapper.getAdInfo().isDrawMode() && !clicked) {
                        AdEventReporter.reportDownloadStart(wrapper.getAdInfo());
                        GdtAdHelper.addToInstallQueue(wrapper.getAdInfo().getPackageName(), wrapper.getAdInfo());
                        clicked = true;
                    }
                }

                // The info is built as in loadTimedSplashAd, with two differences: the origin
                // comes from params.slotId, and ecpm is set to "1". A non-buff load also reports a
                // show right after the fill.
                @Override
                public void onAdCacheSuccess() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdCacheSuccess", preLog);
                    UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduSplash(slot.getSlotId(), slot.getUnitId(), wrapper.getSspSplashAd());
                    adInfoModel.setOrigin(params.slotId);

                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfoModel.setRequestCount(Integer.parseInt(wrapper.getSspSplashAd().getECPMLevel()));
                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(wrapper.getSspSplashAd().getECPMLevel()) / 100f).replace(",", "."));
                            adInfoModel.setExtraInfo(wrapper.getSspSplashAd().getECPMLevel());
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception ee) {
                    }

                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setEcpm("1");
                    adInfoModel.setWebInfo(slot.getWebInfo());

                    adInfoModel.setUnitId(slot.getUnitId());
                    adInfoModel.setValidTime(slot.getValid_time());
                    adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                    wrapper.setAdInfo(adInfoModel);

                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0L);

                    // Buff loads skip the show report here and are handed to params.adInfo below.
                    if (!params.isBuff) {
                        AdEventReporter.reportAdShow(adInfoModel);
                    }

                    if ("2".equals(adInfoModel.getPlayUrl())) {
                        BLogger.d("UAD_SPLASH_LOG", "%s请求SSP bidding开屏广告成功 cpm=%s", preLog, adInfoModel.getBidPrice());
                    } else {
                        BLogger.d("UAD_SPLASH_LOG", "%s请求SSP开屏广告成功 cpm=%s", preLog, adInfoModel.getBidPrice());
                    }


                    // When isBuff is set and adInfo is present, the ad goes to the cache chain.
                    // Otherwise it goes to fullScreenListener, if there is one.
                    if (params.adInfo != null && params.isBuff) {
                        params.adInfo.onAdLoaded(wrapper);
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(wrapper);
                    }
                }

                @Override
                public void onAdCacheFailed() {
                    BLogger.d("UAD_SPLASH_LOG", "%s ssp onAdCacheFailed", preLog);
                }
            };

            // No timeout extra is added here, unlike loadTimedSplashAd. The other extras and the
            // dp sizes are the same.
            bdBuilder.addExtra("displayDownloadInfo", "true");
            bdBuilder.addExtra("use_dialog_frame", "true");

            float widthDp = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
            int hPx = UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext());
            float hDp = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(), hPx);

            bdBuilder.setWidth((int) widthDp);
            bdBuilder.setHeight((int) hDp);

            bdSplashAd = new SplashAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slot.getUnitId(), bdBuilder.build(), splashInteractionListener);

            wrapper.setSspSplashAd(bdSplashAd);
            bdSplashAd.load();

        } catch (Exception e) {
            BLogger.e("UAD_SPLASH_LOG", "ssp splash error:%s", e.getMessage());
            if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("ssp");
            } else if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求百度开屏广告错误");
            }
        }
    }

    /**
     * Loads self-rendered feed ads without checking sdkInited, and returns every response at once
     * through feedListener.onLoad. Each response becomes a UnionFeedAdImpl with its own
     * UnionAdInfo. A fill is reported for each response even when no listener is there to receive
     * the ads.
     */
    public static void loadFeedAd(UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback callback, final String origin, final boolean isBuff) {
        // This stays false when getBdr throws, because the catch below ignores any Throwable,
        // errors included.
        boolean isAdReward = false;
        if (slot == null) {
            if (feedListener != null) {
                feedListener.onError(60001, "请求SSP信息流广告错误");
            }
            // slot is null in this branch, so the error is always reported under id 0.
            AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp", 60001, "");

            BLogger.e("UAD_LOG", "请求SSP信息流广告错误%d ", 60001);
            return;
        }

        AdEventReporter.reportRealAdSlot(slot, "ssp");
        final UnionAdSlot slotRef = slot;

        // The manager is built with AdUnionTool's context, not an activity, and with the slot's
        // unit id. The ad-reward flag is set on it before loadFeedAd is called.
        BaiduNativeManager baiduNativeManager = new BaiduNativeManager(AdUnionTool.getAdTool().getContext(), slot.getUnitId());
        try {
            isAdReward = AdTool.getAdTool().getAdxManager().getBdr(slot.getSlotId());
        } catch (Throwable e) {

        }
        baiduNativeManager.setAdReward(isAdReward);
        RequestParameters requestParameters = new RequestParameters.Builder().build();
        baiduNativeManager.loadFeedAd(requestParameters, new BaiduNativeManager.FeedAdListener() {
            @Override
            public void onLpClosed() {
            }

            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // A null or empty list is treated as a failure. The chain or listener is told
                // first, and then a 60008 error is reported for the slot, for buff and non-buff
                // loads alike.
                if (list == null || list.size() == 0) {
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (feedListener != null) {
                            feedListener.onError(-1, "请求SSP信息流模版广告无返回数据");
                        }
                    }
                    AdEventReporter.reportAdError(slotRef.getSlotId(), "ssp", 60008, "");
                    BLogger.e("UAD_LOG", "请求SSP信息流模版广告无返回数据");

                    return;
                }
                List<UnionFeedAd> dataList = new ArrayList<UnionFeedAd>();
                for (int m = 0; m < list.size(); m++) {
                    // fromBaiduNative fills the info from the response, and the slot fields set
                    // below add to it or override it.
                    final UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduNative(slotRef.getSlotId(), slotRef.getUnitId(), list.get(m));
                    adInfoModel.setOrigin(origin);
                    adInfoModel.setAppInfo(slotRef.getAppInfo());
                    adInfoModel.setWebInfo(slotRef.getWebInfo());
                    // playUrl is set again to wf_switch after the price step, and that later value
                    // is what the bidding notices read as the bid type.
                    adInfoModel.setPlayUrl(slotRef.getTemplate());

                    // price and videoDuration carry the slot's express view width and height, not
                    // a price or a duration.
                    adInfoModel.setPrice(slotRef.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slotRef.getExpressViewHeight());

                    try {
                        if ("2".equals(slotRef.getWf_switch())) {
                            adInfoModel.setRequestCount(Integer.parseInt(list.get(m).getECPMLevel()));
                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(list.get(m).getECPMLevel()) / 100f).replace(",", "."));
                            adInfoModel.setExtraInfo(list.get(m).getECPMLevel());
                        } else {
                            adInfoModel.setBidPrice(slotRef.getCpm());
                        }
                    } catch (Exception ee) {
                        BLogger.d("UAD_FEED_LOG", "FeedAd ssp cpm error:%s", ee.getMessage());
                    }
                    adInfoModel.setPlayUrl(slotRef.getWf_switch());
                    adInfoModel.setWfSort(slotRef.getWf_sort());
                    adInfoModel.setValidTime(slotRef.getValid_time());
                    adInfoModel.setSortOrder(slotRef.getRty_cn());

                    final UnionFeedAd feedAd = new UnionFeedAdImpl(list.get(m), adInfoModel, isBuff, slotRef);

                    // The ad is collected only when a listener exists, but its fill report below
                    // is sent either way.
                    if (feedListener != null) {
                        dataList.add(feedAd);
                    }
                    AdEventReporter.reportAdFill(adInfoModel);

                    BLogger.d("UAD_LOG", "请求SSP信息流模版广告成功 %s", feedAd.toString());
                }
                // The listener gets a single call with all the ads, in the SDK's order. Loaders
                // such as loadTemplateFeedAd instead deliver one ad per call.
                if (feedListener != null) {
                    feedListener.onLoad(dataList);
                }
            }

            // Fail and no-ad are handled the same way. The chain is asked for its next source
            // while backups remain. Only non-buff loads report a slot error, as code:message; for
            // example 403 and "no fill" give "403:no fill".
            @Override
            public void onNativeFail(int i, String s, NativeResponse nativeResponse) {
                if (callback != null && !callback.isBackupExhausted()) {
                    callback.onConfigSdkFailed("ssp");
                } else {
                    if (feedListener != null) {
                        feedListener.onError(i, s);
                    }
                }

                if (!isBuff) {
                    AdEventReporter.reportSlotError(slotRef, "ssp", 60007, "" + i + ":" + s);
                }
                BLogger.e("UAD_LOG", "请求SSP信息流模版广告失败 %d : %s", i, s);
            }

            @Override
            public void onNoAd(int i, String s, NativeResponse nativeResponse) {
                if (callback != null && !callback.isBackupExhausted()) {
                    callback.onConfigSdkFailed("ssp");
                } else {
                    if (feedListener != null) {
                        feedListener.onError(i, s);
                    }
                }
                if (!isBuff) {
                    AdEventReporter.reportSlotError(slotRef, "ssp", 60007, "" + i + ":" + s);
                }

                BLogger.e("UAD_LOG", "请求SSP信息流模版广告失败 %d : %s", i, s);
            }

            @Override
            public void onVideoDownloadSuccess() {
            }

            @Override
            public void onVideoDownloadFailed() {
            }
        });
    }

    /**
     * Loads express (template) feed ads for a full-screen placement. Each response is handed over
     * on its own, to params.adInfo.onAdLoaded for buff loads that have adInfo, and otherwise to
     * params.fullScreenListener.onLoad. A null params does nothing, and a null slot or an SDK that
     * is not yet initialised fails at once.
     */
    public static void loadTemplateFeedAd(final UnionAdSlot slot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        // The listener always gets 60006 here. The report tells the two cases apart: 60006 when
        // the SDK is not initialised, and 60001 when only the slot is null.
        if (slot == null || !sdkInited) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求ssp全屏信息流广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "ssp",
                        sdkInited ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp",
                        sdkInited ? 60001 : 60006, "");
            }
            BLogger.e("UAD_LOG", "sspFull 请求ssp全屏信息流广告错误%d isBuff:%b", 60006, params.isBuff);
            return;
        }

        // cacheSlot records the request with the buff flag before the manager is created, so a
        // request that never calls back is still recorded.
        AdEventReporter.cacheSlot(slot, "ssp", params.isBuff);

        BLogger.d("UAD_FEED_LOG", "请求ssp信息流广告 unitId = %s expressViewWidth=%.2f", slot.getUnitId(), slot.getExpressViewWidth());

        BaiduNativeManager baiduNativeManager = new BaiduNativeManager(AdUnionTool.getAdTool().getContext(), slot.getUnitId());
        RequestParameters requestParameters = new RequestParameters.Builder().build();

        baiduNativeManager.loadExpressAd(requestParameters, new BaiduNativeManager.ExpressAdListener() {
            @Override
            public void onLpClosed() {

            }

            // When adInfo exists, its onLoadError decides first, and the next source is asked for
            // only when it returns false. The whole handler is wrapped, so an exception in a
            // report or callback is dropped and never reaches the SDK.
            @Override
            public void onNoAd(int i, String s, ExpressResponse expressResponse) {
                try {
                    BLogger.e("UAD_FEED_LOG", "请求SSP信息流模版广告失败%d :%s  ", i, s);
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, "" + i + ":" + s);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                    // fullScreenListener is used only when there is no adInfo. A buff load with
                    // adInfo never reaches it here.
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(i, s)) {
                            params.adInfo.onConfigSdkFailed("ssp");
                        }
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(i, s);
                        }
                    }
                } catch (Exception ee) {
                }
            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoDownloadFailed() {

            }

            @Override
            public void onNativeFail(int i, String s, ExpressResponse expressResponse) {
                try {
                    BLogger.e("UAD_FEED_LOG", "请求ssp模板信息流广告失败 %d msg:%s isBuff:%b", i, s, params.isBuff);
                    // Unlike onNoAd, this path reports slot errors only for non-buff loads and
                    // sends nothing to BuffAdEventReporter.
                    if (!params.isBuff) {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(i, s)) {
                            params.adInfo.onConfigSdkFailed("ssp");
                        }
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(i, s);
                        }
                    }
                } catch (Exception ee) {
                }
            }

            // An empty list is routed through onLoadError and onConfigSdkFailed like the error
            // callbacks, and then a 60008 error is reported whatever the buff flag.
            @Override
            public void onNativeLoad(List<ExpressResponse> list) {
                if (list == null || list.size() == 0) {
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(-1, "请求SSP模板信息流广告无返回数据")) {
                            params.adInfo.onConfigSdkFailed("ssp");
                        }
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "请求SSP模板信息流广告无返回数据");
                        }
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ssp", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求SSP模板信息流广告无返回数据");
                    return;
                }
                // Each response is delivered as soon as it is built. A list of three responses
                // therefore calls onAdLoaded or onLoad three times, each time with its own
                // UnionAdWrapper.
                for (int m = 0; m < list.size(); m++) {
                    final UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduExpress(slot.getSlotId(), slot.getUnitId(), list.get(m));
                    adInfoModel.setOrigin(params.slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setPlayUrl(slot.getTemplate());

                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfoModel.setRequestCount(Integer.parseInt(list.get(m).getECPMLevel()));
                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(list.get(m).getECPMLevel()) / 100f).replace(",", "."));
                            adInfoModel.setExtraInfo(list.get(m).getECPMLevel());
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception ee) {
                        BLogger.d("UAD_FEED_LOG", "FeedAd ssp cpm error:%s", ee.getMessage());
                    }

                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    // The wrapper is built around the express response itself, which the bidding
                    // notices later find through getSspExpressResponse.
                    UnionAdWrapper feedAd = new UnionAdWrapper(list.get(m), adInfoModel);
                    AdEventReporter.reportAdFill(adInfoModel);

                    adInfoModel.setTimestamp(0L);

                    if (!params.isBuff) {
                        AdEventReporter.reportAdShow(adInfoModel);
                    }

                    BLogger.d("UAD_FEED_LOG", "请求SSP信息流模版广告成功:%s", adInfoModel.getBidPrice());

                    // Buff loads with adInfo go to the chain's cache. All other loads, including
                    // buff loads without adInfo, go to fullScreenListener when there is one.
                    if (params.adInfo != null && params.isBuff) {
                        params.adInfo.onAdLoaded(feedAd);
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onLoad(feedAd);
                    }
                }
            }
        });
    }

    /**
     * Loads self-rendered feed ads for a full-screen placement and uses only the first response in
     * the list. Gating and error routing follow loadTemplateFeedAd, with one difference: an empty
     * list goes to the chain through isBackupExhausted rather than onLoadError.
     */
    public static void loadNativeFeedAd(final UnionAdSlot slot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        if (slot == null || !sdkInited) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求SSP自渲染全屏信息流广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "ssp",
                        sdkInited ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp", sdkInited ? 60001 : 60006, "");
            }

            BLogger.e("UAD_FEED_NATIVE_LOG", "SSP自渲染全屏 请求错误 isBuff:%b", params.isBuff);

            return;
        }

        AdEventReporter.cacheSlot(slot, "ssp", params.isBuff);

        BLogger.d("UAD_FEED_NATIVE_LOG", "请求SSP自渲染信息流广告 unitId=%s isBuff:%b", slot.getUnitId(), params.isBuff);

        BaiduNativeManager baiduNativeManager = new BaiduNativeManager(AdUnionTool.getAdTool().getContext(), slot.getUnitId());
        RequestParameters requestParameters2 = new RequestParameters.Builder().build();

        baiduNativeManager.loadFeedAd(requestParameters2, new BaiduNativeManager.FeedAdListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // An empty list goes to the chain while backups remain, and otherwise to the
                // listener with -1. A 60008 error is then reported.
                if (list == null || list.isEmpty()) {
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ssp");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "SSP自渲染全屏信息流无返回数据");
                        }
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ssp", 60008, "");
                    return;
                }
                // Only index 0 is used; any further responses are not wrapped or reported.
                NativeResponse ad = list.get(0);

                UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduNative(slot.getSlotId(), slot.getUnitId(), ad);

                adInfoModel.setOrigin(params.slotId);

                adInfoModel.setAppInfo(slot.getAppInfo());
                adInfoModel.setWebInfo(slot.getWebInfo());

                // Unlike the other loaders, an empty ECPM level or a parse failure falls back to
                // the slot's cpm, so bidPrice is always set after this block. For example,
                // wf_switch "2" with an empty level gives the slot cpm as bidPrice and leaves
                // requestCount unset.
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        String ecpmLevel = ad.getECPMLevel();
                        if (!TextUtils.isEmpty(ecpmLevel)) {
                            adInfoModel.setRequestCount(Integer.parseInt(ecpmLevel));
                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(ecpmLevel) / 100f).replace(",", "."));
                            adInfoModel.setExtraInfo(ecpmLevel);
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } else {
                        adInfoModel.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ee) {
                    BLogger.d("UAD_FEED_NATIVE_LOG", "SSP自渲染全屏 cpm error:%s", ee.getMessage());
                    adInfoModel.setBidPrice(slot.getCpm());
                }
                adInfoModel.setPlayUrl(slot.getWf_switch());
                adInfoModel.setWfSort(slot.getWf_sort());
                adInfoModel.setValidTime(slot.getValid_time());
                adInfoModel.setSortOrder(slot.getRty_cn());
                adInfoModel.setEcpm("1");
                adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                // slotType takes req_count, app takes is_force and drawMode takes ad_online_staus,
                // as loadFullScreenVideoAd does. In the click handlers of the other loaders,
                // isDrawMode decides whether a download start is reported and an install queued.
                adInfoModel.setSlotType(slot.getReq_count());
                adInfoModel.setApp(slot.isIs_force());

                adInfoModel.setDrawMode(slot.getAd_online_staus());

                // The fill is reported with the elapsed time set just above, and the time is then
                // cleared, so only the fill report carries it.
                UnionAdWrapper feedAd = new UnionAdWrapper(ad, adInfoModel);
                AdEventReporter.reportAdFill(adInfoModel);
                adInfoModel.setTimestamp(0L);

                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfoModel);
                }

                BLogger.d("UAD_FEED_NATIVE_LOG", "请求SSP自渲染全屏信息流广告成功:%s", adInfoModel.getBidPrice());

                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(feedAd);
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(feedAd);
                }
            }

            @Override
            public void onNativeFail(int i, String s, NativeResponse nativeResponse) {
                BLogger.e("UAD_FEED_NATIVE_LOG", "SSP自渲染全屏信息流广告失败 %d:%s isBuff:%b", i, s, params.isBuff);
                if (!params.isBuff) {
                    AdEventReporter.reportSlotError(slot, "ssp", 60007, i + ":" + s);
                }
                // The error reaches fullScreenListener only when there is no adInfo.
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(i, s)) {
                        params.adInfo.onConfigSdkFailed("ssp");
                    }
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(i, s);
                    }
                }

            }

            // Routed the same as onNativeFail: non-buff loads report a slot error, and adInfo's
            // onLoadError is asked before the next source.
            @Override
            public void onNoAd(int i, String s, NativeResponse nativeResponse) {
                BLogger.e("UAD_FEED_NATIVE_LOG", "SSP自渲染全屏信息流无广告 %d:%s isBuff:%b", i, s, params.isBuff);
                if (!params.isBuff) {
                    AdEventReporter.reportSlotError(slot, "ssp", 60007, i + ":" + s);
                }
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(i, s)) {
                        params.adInfo.onConfigSdkFailed("ssp");
                    }
                } else {
                    if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(i, s);
                    }
                }
            }

            @Override
            public void onLpClosed() {

            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoDownloadFailed() {

            }
        });
    }

    /**
     * Loads a reward video and returns it through params.adInfo for buff loads, or through
     * params.rewardListener otherwise. Buff loads skip units that already have a cached ad and
     * drop material that AdSelector finds to be a duplicate. Before the request, the highest-cpm
     * cached reward ad for the slot is written into dspName and ecpm, which go with the request as
     * custom extras.
     */
    public static void loadRewardVideoAd(final UnionAdSlot slot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
        // A null slot and an SDK that is not initialised both report 60001 here. The full-screen
        // loaders report 60006 when the SDK is not initialised.
        if (slot == null || !sdkInited) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60001, "请求SSP激励视频广告错误");
            }
            AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp", 60001, "");
            BLogger.e("UAD_THIRD", "请求SSP激励视频广告错误 %d", 60001);
            return;
        }
        // Each request asks for one ad. The count is set on the caller's slot object itself.
        slot.setAdCount(1);
        if (params.isBuff) {
            // A buff load for a unit that already has a cached ad ends without a request. The
            // chain hears it as load error 60007, and when onLoadError returns false it moves on
            // to the next source.
            if (AdCacheHelper.hasCachedUnitBuff(slot.getUnitId())) {
                if (params.adInfo != null && !params.adInfo.onLoadError(60007, slot.getUnitId() + "广告位已经存在缓存")) {
                    params.adInfo.onConfigSdkFailed("ssp");
                }
                return;
            }
        }
        BLogger.d("UAD_LOG", "请求SSP激励视频广告 unitId=%s", slot.getUnitId());
        try {
            AdEventReporter.cacheSlot(slot, "ssp", params.isBuff);

            // The union reward ad starts empty. The SDK ad is attached below before load(), and
            // the info is attached in onAdLoaded, so callbacks that fire earlier see null info.
            final RewardVideoAdImpl rewardAd = new RewardVideoAdImpl(null, "ssp");

            // Built once from appId and the slot, passed to the SDK through setExtraInfo, and
            // parsed again in onAdLoaded to read transUuid into the info's label. If initSdk has
            // not stored appId yet, null is passed as it stands.
            final String extraInfo = ExtraParamsUtils.getExtraParams(appId, slot);

            final RewardVideoAd.RewardVideoAdListener rewardAdListener = new RewardVideoAd.RewardVideoAdListener() {
                private long showTime = 0;
                private boolean clicked;

                // The impression is reported and the app told, and then IntentGuard starts
                // watching the ad's package, but only once the info exists.
                @Override
                public void onAdShow() {
                    AdEventReporter.reportAdImpress(rewardAd.getAdInfo());
                    showTime = System.currentTimeMillis();
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onAdShow();
                    }

                    if (rewardAd.getAdInfo() != null) {
                        IntentGuard.startCheck(rewardAd.getAdInfo().getPackageName());
                    }
                }

                // The whole click handler is wrapped, so a click that comes before the info exists
                // throws at isDrawMode and is silently dropped after the app and click report have
                // run.
                @Override
                public void onAdClick() {
                    try {
                        if (rewardAd.getAdInteractionListener() != null) {
                            rewardAd.getAdInteractionListener().onAdVideoBarClick();
                        }
                        AdEventReporter.reportAdClick(rewardAd.getAdInfo());
                        // clicked limits the install queueing and the download-start report to the
                        // first click on a draw-mode ad.
                        if (rewardAd.getAdInfo().isDrawMode() && !clicked) {
                            BaiduAdAdapter.addToInstallQueue(rewardAd.getAdInfo().getPackageName(), rewardAd.getAdInfo());
                            AdEventReporter.reportDownloadStart(rewardAd.getAdInfo());
                            clicked = true;
                        }
                    } catch (Exception e) {

                    }
                }

                // Close and exposure are reported, with exposure measured from onAdShow. Then the
                // play-again dialog is shown through FeedDialogUtils, which gets the app listener,
                // and more video ads are preloaded. An exception stops the remaining steps without
                // a trace.
                @Override
                public void onAdClose(float v) {
                    try {
                        AdEventReporter.reportAdClose(rewardAd.getAdInfo());
                        AdEventReporter.reportAdExposure(rewardAd.getAdInfo(), System.currentTimeMillis() - showTime);
                        FeedDialogUtils.showAgainDialog(rewardAd.getAdInteractionListener(), rewardAd.getAdInfo());
                        AdSlotDispatcher.preloadVideoAds(rewardAd.getAdInfo());
                    } catch (Exception e) {

                    }
                }

                // A failure is reported with code 60007 and the SDK message to the reporter the
                // buff flag chooses.
                @Override
                public void onAdFailed(String s) {
                    BLogger.d("UAD_THIRD", "%s 百度激励视频 onAdFailed s=%s", slot.getUnitId(), s);

                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, s);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, s);
                    }
                    // When adInfo exists, onLoadError with 60007 decides before the next source is
                    // asked for. rewardListener is used only when there is no adInfo.
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(60007, s)) {
                            params.adInfo.onConfigSdkFailed("ssp");
                        }
                    } else {
                        if (params.rewardListener != null) {
                            params.rewardListener.onError(60007, s);
                        }
                    }
                }

                @Override
                public void onVideoDownloadSuccess() {
                    BLogger.d("UAD_THIRD", "百度激励视频 onVideoDownloadSuccess");
                }

                @Override
                public void onVideoDownloadFailed() {

                }

                // Playback completion is reported and then forwarded as onVideoComplete. This is
                // separate from reward verification, which arrives in onRewardVerify.
                @Override
                public void playCompletion() {
                    AdEventReporter.reportAdComplete(rewardAd.getAdInfo());
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onVideoComplete();
                    }
                }

                // This is the SDK's load point for reward videos; there is no separate cache
                // callback. The info is built, attached to rewardAd, checked for duplicates,
                // reported and delivered, in that order.
                @Override
                public void onAdLoaded() {
                    BLogger.e("UAD_THIRD", "百度激励视频 onAdLoaded");

                    final UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduRewardVideo(slot.getSlotId(), slot.getUnitId(), rewardAd.getSspRewardVideoAd());
                    adInfoModel.setOrigin(params.slotId);

                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());

                    try {
                        // extraInfo that is null or not valid JSON leaves the label unset and only
                        // logs. A missing transUuid gives optString's default value.
                        JSONObject extraParams = new JSONObject(extraInfo);
                        String setTransUuid = extraParams.optString("transUuid");
                        adInfoModel.setLabel(setTransUuid);
                        BLogger.d("UAD_THIRD", "百度激励视频 setTransUuid=%s", adInfoModel.getLabel());
                    } catch (Exception e) {
                        BLogger.e("UAD_THIRD", "百度激励视频 extraInfo 解析失败: %s", e.getMessage());
                    }
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfoModel.setRequestCount(Integer.parseInt(rewardAd.getSspRewardVideoAd().getECPMLevel()));
                            adInfoModel.setExtraInfo(rewardAd.getSspRewardVideoAd().getECPMLevel());

                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(rewardAd.getSspRewardVideoAd().getECPMLevel()) / 100f).replace(",", "."));
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception ee) {
                    }
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    // The elapsed time since the slot's fetch start is kept until the fill report,
                    // and then cleared.
                    adInfoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                    adInfoModel.setSlotType(slot.getReq_count());
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    adInfoModel.setApp(slot.isIs_force());
                    rewardAd.setAdInfo(adInfoModel);

                    // The duplicate check runs after rewardAd holds its info but before the fill
                    // report. A duplicate is therefore reported through reportAdFillSame instead
                    // of reportAdFill. Only isBuff loads drop duplicates; direct loads still
                    // deliver them.
                    boolean isSameAd = AdSelector.isSameRewardAd(slot.getSlotId(), rewardAd.getSspRewardVideoAd());
                    if (params.isBuff && isSameAd) {
                        BLogger.d("UAD_LOG", "请求SSP激励视频广告成功、存在相同的物料，不做缓存");
                        AdEventReporter.reportAdFillSame(adInfoModel);
                        if (params.adInfo != null && !params.adInfo.onLoadError(60007, "请求SSP激励视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("ssp");
                        }
                        return;
                    }

                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0L);

                    // A show is reported at load time only for direct loads. Buff loads go to the
                    // chain below.
                    if (!params.isBuff) {
                        AdEventReporter.reportAdShow(adInfoModel);
                    }

                    BLogger.d("UAD_THIRD", "请求SSP激励视频广告成功");
                    // The ad goes to the chain only when there is adInfo and the load is a buff
                    // load. Otherwise it goes to rewardListener when there is one.
                    if (params.adInfo != null && params.isBuff) {
                        params.adInfo.onAdLoaded(rewardAd);
                    } else if (params.rewardListener != null) {
                        params.rewardListener.onLoad(rewardAd);
                    }
                }

                @Override
                public void onAdSkip(float v) {
                    AdEventReporter.reportAdSkip(rewardAd.getAdInfo());
                    if (rewardAd.getAdInteractionListener() != null) {
                        rewardAd.getAdInteractionListener().onSkippedVideo();
                    }
                }

                @Override
                public void onRewardVerify(boolean b, Map<String, Object> map) {
                    if (rewardAd.getAdInteractionListener() != null) {
                        // The second argument is 2 when AdCacheManager.rewardReported is set,
                        // otherwise 1.
                        rewardAd.getAdInteractionListener().onRewardVerify(b, AdCacheManager.rewardReported ? 2 : 1, 0, "");
                    }
                    AdEventReporter.reportRewardVerify(rewardAd.getAdInfo(), b);
                }
            };

            RewardVideoAd sspRewardVideoAd = new RewardVideoAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slot.getUnitId(), rewardAdListener, false);

            rewardAd.setSspRewardVideoAd(sspRewardVideoAd);

            // The SDK's user id is the device id from GlobalConfig.
            sspRewardVideoAd.setUserId(GlobalConfig.getDeviceId(AdTool.getAdTool().getContext()));

            sspRewardVideoAd.setExtraInfo(extraInfo);
            // The highest-cpm cached reward ad for the same slot is looked up. When one exists,
            // reportDspEcpm rewrites dspName and ecpm before they are read below. When none
            // exists, the values from an earlier request are sent.
            UnionAdInfo maxAdInfo = AdCacheHelper.getMaxCpmRewardAdInfo(slot.getSlotId());
            if (maxAdInfo != null) {
                reportDspEcpm(maxAdInfo);
            }
            // Custom extra "S" always carries the OAID. "A" and "B" are added only when both
            // static values are non-empty.
            RequestParameters.Builder parameterBuilder = new RequestParameters.Builder()
                    .addCustExt("S", GlobalConfig.getOAID());

            if (!TextUtils.isEmpty(dspName) && !TextUtils.isEmpty(ecpm)) {
                parameterBuilder.addCustExt("A", dspName).addCustExt("B", ecpm);
            }
            // Parameters must be set before load() so the request carries them. load() then
            // answers through rewardAdListener.
            sspRewardVideoAd.setRequestParameters(parameterBuilder.build());
            sspRewardVideoAd.load();
        } catch (Exception e) {
            // Exceptions during setup are reported and then passed to the chain or rewardListener.
            AdEventReporter.reportAdErrorSsp(slot.getSlotId(), "ssp", e.getMessage());
            if (params.adInfo != null) {
                if (!params.adInfo.onLoadError(60001, "请求SSP激励视频广告错误")) {
                    params.adInfo.onConfigSdkFailed("ssp");
                }
            } else if (params.rewardListener != null) {
                params.rewardListener.onError(60001, "请求SSP激励视频广告错误");
            }
        }
    }

    /**
     * The SDK's skip confirmation dialog is turned off before the ad is shown. With no SDK ad, a
     * no-show is reported against adInfoModel instead.
     */
    public static void showRewardVideoAd(final RewardVideoAd opRewardAd, UnionAdInfo adInfoModel) {
        if (opRewardAd != null) {
            opRewardAd.setShowDialogOnSkip(false);
            opRewardAd.show();
        } else {
            AdEventReporter.reportAdNoShow(adInfoModel, "ssp");
        }
    }

    /**
     * Loads an express interstitial without checking sdkInited, and once the SDK reports it
     * cached, returns it to interactionListener as a one-item list. Failures use the
     * RewardBackupCallback chain while backups remain, and otherwise the listener. isBuff chooses
     * the reporter for failures and whether a show is reported at load.
     */
    public static void loadInteractionAd(final UnionAdSlot slot, final UnionInteractionAd.UnionInteractionAdListener interactionListener, final RewardBackupCallback callback, final String origin, final boolean isBuff) {
        if (slot == null) {
            if (interactionListener != null) {
                interactionListener.onError(60001, "请求SSP插屏1.0广告错误");
            }
            // The buff flag chooses the reporter. Both report slot id 0 with code 60001, because
            // slot is null here.
            if (isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "ssp", 60001, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp", 60001, "");
            }

            BLogger.e("UAD_LOG", "请求SSP插屏1.0广告错误%d", 60001);
            return;
        }

        AdEventReporter.reportRealAdSlot(slot, "ssp");

        // The SDK interstitial is attached to interactionAd before load(), so onAdCacheSuccess can
        // read its ECPM level through getBdExpressInterstitialAd.
        final UnionInteractionAd interactionAd = new InteractionAdImpl(null, "ssp");
        ExpressInterstitialListener adListener = new ExpressInterstitialListener() {

            private long showTime = 0;
            private boolean clicked;

            @Override
            public void onADLoaded() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onADLoaded");
            }

            @Override
            public void onAdClick() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onAdClick");
                if (interactionAd.getInteractionListener() != null) {
                    interactionAd.getInteractionListener().onAdClick(null);
                }
                AdEventReporter.reportAdClick(interactionAd.getAdInfo());
                if (interactionAd.getAdInfo() != null && interactionAd.getAdInfo().isDrawMode() && !clicked) {
                    AdEventReporter.reportDownloadStart(interactionAd.getAdInfo());
                    GdtAdHelper.addToInstallQueue(interactionAd.getAdInfo().getPackageName(), interactionAd.getAdInfo());
                    clicked = true;
                }
            }

            // The app is told about the close, then exposure (measured from onADExposed) and close
            // are reported, and then the interstitial waterfall for this same slot is preloaded.
            // An exception stops the remaining steps.
            @Override
            public void onAdClose() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onAdClose");
                try {
                    if (interactionAd.getInteractionListener() != null) {
                        interactionAd.getInteractionListener().onAdClose();
                    }

                    AdEventReporter.reportAdExposure(interactionAd.getAdInfo(), System.currentTimeMillis() - showTime);
                    AdEventReporter.reportAdClose(interactionAd.getAdInfo());
                    AdCacheManager.getInstance().preloadInteractionAdWf(slot);
                } catch (Exception e) {

                }
            }

            // A failure is logged with the buff flag and unit id and reported as code:message. It
            // then goes to the next source while backups remain, and otherwise to the listener
            // with the SDK's code. onNoAd below does the same.
            @Override
            public void onAdFailed(int i, String s) {
                try {
                    BLogger.e("UAD_LOG", "请求ssp插屏广告失败onAdFailed %d :%s  isBuff:%b unitId=%s", i, s, isBuff, slot.getUnitId());
                    if (isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, "" + i + ":" + s);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (interactionListener != null) {
                            interactionListener.onError(i, s);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNoAd(int i, String s) {
                try {
                    BLogger.e("UAD_LOG", "请求ssp插屏广告失败onNoAd %d : %s isBuff:%b unitId=%s", i, s, isBuff, slot.getUnitId());
                    if (isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, "" + i + ":" + s);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (interactionListener != null) {
                            interactionListener.onError(i, s);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // showTime starts at exposure here, not at a present event, so the duration reported
            // at close runs from exposure.
            @Override
            public void onADExposed() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onADExposed");
                showTime = System.currentTimeMillis();
                if (interactionAd.getInteractionListener() != null) {
                    interactionAd.getInteractionListener().onAdShow(null);
                }
                AdEventReporter.reportAdImpress(interactionAd.getAdInfo());
            }

            @Override
            public void onADExposureFailed() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onADExposureFailed");
            }

            // screenType, template and express view size are copied, and then playUrl is replaced
            // by wf_switch. A failed ECPM parse falls back to the slot's cpm, so bidPrice is
            // always set.
            @Override
            public void onAdCacheSuccess() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onAdCacheSuccess");

                UnionAdInfo infoModel = UnionAdInfo.fromBaiduExpressInterstitial(slot.getSlotId(), slot.getUnitId(), interactionAd.getBdExpressInterstitialAd());

                infoModel.setOrigin(origin);

                infoModel.setAppInfo(slot.getAppInfo());
                infoModel.setWebInfo(slot.getWebInfo());

                infoModel.setScreenType(slot.getScreenType());
                infoModel.setPlayUrl(slot.getTemplate());
                infoModel.setPrice(slot.getExpressViewWidth());
                infoModel.setVideoDuration(slot.getExpressViewHeight());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        infoModel.setRequestCount(Integer.parseInt(interactionAd.getBdExpressInterstitialAd().getECPMLevel()));
                        infoModel.setBidPrice(String.format("%.2f", Float.parseFloat(interactionAd.getBdExpressInterstitialAd().getECPMLevel()) / 100f).replace(",", "."));
                        infoModel.setExtraInfo(interactionAd.getBdExpressInterstitialAd().getECPMLevel());
                    } else {
                        infoModel.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ee) {
                    infoModel.setBidPrice(slot.getCpm());
                }
                infoModel.setPlayUrl(slot.getWf_switch());
                infoModel.setWfSort(slot.getWf_sort());
                infoModel.setValidTime(slot.getValid_time());
                infoModel.setSortOrder(slot.getRty_cn());
                infoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                interactionAd.setAdInfo(infoModel);

                AdEventReporter.reportAdFill(infoModel);
                infoModel.setTimestamp(0L);
                if (!isBuff) {
                    AdEventReporter.reportAdShow(infoModel);
                }

                // The listener gets a new list holding only this ad. Without a listener, the ad is
                // still reported as filled but is not delivered.
                if (interactionListener != null) {
                    List<UnionInteractionAd> dataList = new ArrayList<UnionInteractionAd>();
                    dataList.add(interactionAd);

                    interactionListener.onLoad(dataList);
                }
                BLogger.d("UAD_LOG", "请求百度插屏广告成功");
            }

            @Override
            public void onAdCacheFailed() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onAdCacheFailed");
                if (interactionAd.getInteractionListener() != null) {
                    // A cache failure reaches the app as a render failure with a null view, an
                    // empty message and code 0. The backup chain or load listener is told too.
                    interactionAd.getInteractionListener().onRenderFail(null, "", 0);
                }
                if (callback != null && !callback.isBackupExhausted()) {
                    callback.onConfigSdkFailed("ssp");
                } else if (interactionListener != null) {
                    interactionListener.onError(60007, "请求ssp插屏广告失败onAdCacheFailed");
                }
            }

            @Override
            public void onLpClosed() {
                BLogger.d("UAD_LOG", "ssp unifiedInterstitialAD onLpClosed");
            }
        };
        // The interstitial is tied to the current activity that is not an ad activity. The
        // listener is set and the ad stored on interactionAd before load(), which the cache
        // callback relies on.
        ExpressInterstitialAd bdExpressInterstitialAd = new ExpressInterstitialAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slot.getUnitId());
        bdExpressInterstitialAd.setLoadListener(adListener);

        interactionAd.setBdExpressInterstitialAd(bdExpressInterstitialAd);
        bdExpressInterstitialAd.load();
    }

    /**
     * The ad is shown only when the SDK reports it ready. An ad that is not ready is neither shown
     * nor reported, while a null ad is reported as a no-show.
     */
    public static void showInteractionAd(ExpressInterstitialAd unifiedAD, UnionAdInfo adInfoModel, Activity activity) {

        if (unifiedAD != null) {
            if (unifiedAD.isReady()) {
                BLogger.e("UAD_LOG", "unifiedInterstitialAD.isValid()");
                unifiedAD.show(activity);
            }
        } else {
            AdEventReporter.reportAdNoShow(adInfoModel, "ssp");
        }
    }

    /**
     * Uses an express interstitial as a full-screen video, delivered through params.adInfo for
     * buff loads or through params.fullScreenListener. On close it decides the reward from the
     * time shown, using AdSelector.isRewardThresholdMet, rather than from an SDK reward callback.
     */
    public static void loadFullScreenVideoAd(final UnionAdSlot slot, final RewardAdParams params) {
        // The listener always gets 60006. The report uses 60006 when the SDK is not initialised
        // and 60001 when only the slot is null, and the buff flag chooses the reporter.
        if (slot == null || !sdkInited) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求ssp全屏插屏视频广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "ssp",
                        sdkInited ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp",
                        sdkInited ? 60001 : 60006, "");
            }

            BLogger.e("UAD_LOG", "sspFull 请求ssp全屏插屏视频广告错误%d isBuff:%b", 60006, params.isBuff);
            return;
        }
        // One ad per request, set on the caller's slot object as in loadRewardVideoAd.
        slot.setAdCount(1);

        BLogger.d("UAD_LOG", "sspFull 请求ssp全屏插屏视频广告 unitId = %s isBuff:%b", slot.getUnitId(), params.isBuff);

        AdEventReporter.cacheSlot(slot, "ssp", params.isBuff);

        // The wrapper starts empty. The SDK interstitial is attached with setSspInterstitialAd
        // before load(), and the info is attached in onAdCacheSuccess.
        final UnionAdWrapper wrapper = new UnionAdWrapper(null, "ssp");
        ExpressInterstitialListener adListener = new ExpressInterstitialListener() {

            private long showTime = 0;

            private boolean clicked;

            @Override
            public void onADLoaded() {
                BLogger.d("UAD_LOG", "sspFull onADLoaded 广告加载成功%s", slot.getUnitId());
            }

            @Override
            public void onAdClick() {
                try {
                    BLogger.d("UAD_LOG", "sspFull onAdClick%s", slot.getUnitId());

                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onAdVideoBarClick();
                    }
                    AdEventReporter.reportAdClick(wrapper.getAdInfo());
                    if (wrapper.getAdInfo() != null && wrapper.getAdInfo().isDrawMode() && !clicked) {
                        AdEventReporter.reportDownloadStart(wrapper.getAdInfo());
                        BaiduAdAdapter.addToInstallQueue(wrapper.getAdInfo().getPackageName(), wrapper.getAdInfo());
                        clicked = true;
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onAdClose() {
                BLogger.d("UAD_LOG", "sspFull onAdClose %s", slot.getUnitId());
                try {
                    // A close with no earlier exposure gives a duration of 0 rather than the
                    // current clock time. That duration feeds both the exposure report and the
                    // reward decision.
                    long showDuration = showTime > 0 ? System.currentTimeMillis() - showTime : 0;
                    AdEventReporter.reportAdExposure(wrapper.getAdInfo(), showDuration);
                    AdEventReporter.reportAdClose(wrapper.getAdInfo());
                    // Every close is also reported as a completion, whether or not the reward
                    // threshold was met.
                    AdEventReporter.reportAdComplete(wrapper.getAdInfo());


                    // The reward decision comes from the info and the time shown. When it passes,
                    // a reward-only report is sent.
                    boolean isReward = AdSelector.isRewardThresholdMet(wrapper.getAdInfo(), showDuration);
                    if (isReward) {
                        AdEventReporter.reportRewardOnly(wrapper.getAdInfo());
                    }
                    // The app hears completion, then the reward result (true or false), then the
                    // close, in that order. The preload below runs whether or not a listener is
                    // set.
                    if (wrapper.getAdInteractionListener() != null) {
                        wrapper.getAdInteractionListener().onVideoComplete();
                        BLogger.d("UAD_LOG", "isReward=%b", isReward);
                        wrapper.getAdInteractionListener().onRewardVerify(isReward, 0, "");
                        wrapper.getAdInteractionListener().onAdClose();
                    }

                    AdSlotDispatcher.preloadVideoAds(wrapper.getAdInfo());
                } catch (Exception ee) {
                }
            }

            @Override
            public void onAdFailed(int i, String s) {
                try {
                    BLogger.d("UAD_LOG", "sspFull onAdFailed 广告加载失败:%s unitId:%s", s, slot.getUnitId());
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, "" + i + ":" + s);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ssp");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(i, s);
                        }
                    }
                } catch (Exception e2) {
                }
            }

            @Override
            public void onNoAd(int i, String s) {
                try {
                    BLogger.d("UAD_LOG", "sspFull onNoAd:%s unitId:%s", s, slot.getUnitId());
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(slot, "ssp", 60007, "" + i + ":" + s);
                    } else {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                    if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ssp");
                    } else {
                        if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(i, s);
                        }
                    }
                } catch (Exception e2) {
                }
            }

            // Exposure starts the clock used at close, and IntentGuard then watches the ad's
            // package once the info exists.
            @Override
            public void onADExposed() {
                BLogger.d("UAD_LOG", "sspFull onADExposed %s", slot.getUnitId());

                showTime = System.currentTimeMillis();
                if (wrapper.getAdInteractionListener() != null) {
                    wrapper.getAdInteractionListener().onAdShow();
                }
                AdEventReporter.reportAdImpress(wrapper.getAdInfo());
                if (wrapper.getAdInfo() != null) {
                    IntentGuard.startCheck(wrapper.getAdInfo().getPackageName());
                }
            }

            @Override
            public void onADExposureFailed() {
                BLogger.d("UAD_LOG", "sspFull onADExposureFailed %s", slot.getUnitId());
            }

            // The info is built from the SDK interstitial and the slot, with origin from
            // params.slotId and ecpm "1". A failed ECPM parse falls back to the slot's cpm.
            @Override
            public void onAdCacheSuccess() {
                UnionAdInfo infoModel = UnionAdInfo.fromBaiduExpressInterstitial(slot.getSlotId(), slot.getUnitId(), wrapper.getSspInterstitialAd());

                infoModel.setOrigin(params.slotId);
                infoModel.setAppInfo(slot.getAppInfo());
                infoModel.setWebInfo(slot.getWebInfo());

                infoModel.setScreenType(slot.getScreenType());

                // drawMode comes from the slot's ad_online_staus. onAdClick reads it to decide
                // whether to report a download start and queue an install through this class.
                infoModel.setDrawMode(slot.getAd_online_staus());

                infoModel.setPlayUrl(slot.getTemplate());
                infoModel.setPrice(slot.getExpressViewWidth());
                infoModel.setVideoDuration(slot.getExpressViewHeight());

                try {
                    if ("2".equals(slot.getWf_switch())) {
                        infoModel.setRequestCount(Integer.parseInt(wrapper.getSspInterstitialAd().getECPMLevel()));
                        infoModel.setExtraInfo(wrapper.getSspInterstitialAd().getECPMLevel());

                        infoModel.setBidPrice(String.format("%.2f", Float.parseFloat(wrapper.getSspInterstitialAd().getECPMLevel()) / 100f).replace(",", "."));
                    } else {
                        infoModel.setBidPrice(slot.getCpm());
                    }
                } catch (Exception ee) {
                    infoModel.setBidPrice(slot.getCpm());
                }

                infoModel.setPlayUrl(slot.getWf_switch());
                infoModel.setWfSort(slot.getWf_sort());
                infoModel.setValidTime(slot.getValid_time());
                infoModel.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());

                infoModel.setSlotType(slot.getReq_count());
                infoModel.setSortOrder(slot.getRty_cn());
                infoModel.setApp(slot.isIs_force());
                infoModel.setEcpm("1");

                wrapper.setAdInfo(infoModel);

                AdEventReporter.reportAdFill(infoModel);
                infoModel.setTimestamp(0L);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(infoModel);
                }

                BLogger.d("UAD_LOG", "sspFull请求SSP全屏插屏视频广告成功:%b unitId:%s cpm:%s slot:%d", params.isBuff, slot.getUnitId(), slot.getCpm(), slot.getSlotId());
                // Buff loads with adInfo go to the chain. Otherwise the ad goes to
                // fullScreenListener, and a direct load has already reported a show above.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(wrapper);
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(wrapper);
                }
            }

            // A cache failure counts as a load failure for this source. The next source is asked
            // for while backups remain; otherwise the listener gets 60007. No slot error is
            // reported here.
            @Override
            public void onAdCacheFailed() {

                BLogger.d("UAD_LOG", "sspFull onAdCacheFailed %s", slot.getUnitId());
                if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("ssp");
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onError(60007, "sspFull onAdCacheFailed");
                }

            }

            @Override
            public void onLpClosed() {

                BLogger.d("UAD_LOG", "sspFull onLpClosed %s", slot.getUnitId());
            }
        };
        ExpressInterstitialAd bdExpressInterstitialAd = new ExpressInterstitialAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slot.getUnitId());
        bdExpressInterstitialAd.setLoadListener(adListener);

        // The wrapper must hold the interstitial before load(), because onAdCacheSuccess reads it
        // back through getSspInterstitialAd.
        wrapper.setSspInterstitialAd(bdExpressInterstitialAd);
        bdExpressInterstitialAd.load();
    }

    /**
     * Queues an ad's info under its package name so that reportInstallEvent can report the install
     * later. Empty package names and null info are ignored, and a second ad for the same package
     * replaces the first. The map is created on first use.
     */
    public static void addToInstallQueue(String packageName, UnionAdInfo adInfo) {
        if (!TextUtils.isEmpty(packageName) && adInfo != null) {
            if (pendingInstallAds == null) {
                pendingInstallAds = new WeakHashMap<String, UnionAdInfo>();
            }
            BLogger.d("UAD_LOG", "添加进SSP安装监听队列 %s", packageName);

            // The map holds its keys weakly, so an entry can be dropped by garbage collection once
            // nothing else refers to the key string.
            pendingInstallAds.put(packageName, adInfo);
        }
    }

    /**
     * Removes and reports the entry for packageName, so each queued ad is reported at most once,
     * and returns true only when an entry was found. It finds only ads queued through this class's
     * addToInstallQueue, as the reward and full-screen loaders do; the splash and interstitial
     * loaders queue into GdtAdHelper.
     */
    public static boolean reportInstallEvent(String packageName, int installType) {
        if (pendingInstallAds == null || pendingInstallAds.isEmpty()) {
            return false;
        }
        // remove both looks up the entry and takes it out, so a second install event for the same
        // package returns false.
        UnionAdInfo info = pendingInstallAds.remove(packageName);
        if (info != null) {
            BLogger.d("UAD_LOG", "安装SSP广告事件上报 %s", packageName);
            AdEventReporter.reportInstalled(info, installType);
            return true;
        }
        return false;
    }

    public static void onActivityChanged(Activity currentAct) {
    }

    /**
     * Package name to ad info for ads waiting for an install report. It stays null until
     * addToInstallQueue first creates it.
     */
    private static WeakHashMap<String, UnionAdInfo> pendingInstallAds;

    /**
     * Tells the winning Baidu ad which price it beat. The type is chosen by instanceof in the
     * order reward video, splash, interstitial, feed, full-screen. For reward video only the
     * winner must match; for the other types both sides must match. Any exception, such as a bid
     * price that is not numeric, becomes a third-party bidding error report instead of reaching
     * the caller.
     */
    public static void sendWinNotification(long slotId, Object winData, Object loseData) {
        try {
            // adn starts as "10", the code toAdnCode gives for a source it does not recognise, and
            // bidEcpm starts empty, so a missing loser yields bid_t 4.
            String adn = "10";
            String bidEcpm = "";
            if (winData instanceof UnionRewardVideoAd) {
                if (winData != null && ((UnionRewardVideoAd) winData).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "SSP sendWinNotification setBidEcpm=%d", ((UnionRewardVideoAd) winData).getAdInfo().getRequestCount());

                    double ecpm;
                    // The loser must itself be a reward video with info. Otherwise the price comes
                    // from the slot's average cpm.
                    if (loseData != null && loseData instanceof UnionRewardVideoAd && ((UnionRewardVideoAd) loseData).getAdInfo() != null) {

                        int currCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) loseData).getAdInfo().getSlotIdLong());
                        String bidPrice = ((UnionRewardVideoAd) loseData).getAdInfo().getBidPrice();

                        // A loser bid price of exactly "1" is replaced by the slot's lowest cpm as
                        // text; for example a lowest cpm of 3 turns "1" into "3".
                        bidPrice = "1".equals(bidPrice) ? "" + currCpm : bidPrice;

                        ecpm = Double.parseDouble(bidPrice);
                        ecpm = BiddingReportUtil.toCents(ecpm);

                        // the highest cached eCPM may override the reported price
                        BiddingReportData data = BiddingReportUtil.getWinReportData("ssp", (UnionRewardVideoAd) winData, (UnionRewardVideoAd) loseData);
                        if (!TextUtils.isEmpty(data.getSource())) {
                            ecpm = BiddingReportUtil.toCents(data.getReportCpm());

                            ((UnionRewardVideoAd) loseData).getAdInfo().setImageUrls("" + ecpm / 100.0);
                            ((UnionRewardVideoAd) loseData).getAdInfo().setEcpmLevel(data.getSource());
                        }

                        // The loser's source becomes the adn code; for example "gdt" gives "2" and
                        // "ks" gives "3".
                        adn = toAdnCode(((UnionRewardVideoAd) loseData).getAdInfo().getSource());

                        // bidEcpm takes the loser's playUrl, which the loaders fill with
                        // wf_switch, and buildBiddingParams turns it into bid_t.
                        bidEcpm = ((UnionRewardVideoAd) loseData).getAdInfo().getPlayUrl();
                    } else {
                        // With no reward-video loser, the price is the slot's average cpm times
                        // 100; an average of 2.5 gives 250.0, sent as 250.
                        ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100.0;
                    }
                    ((RewardVideoAdImpl) winData).getSspRewardVideoAd().biddingSuccess(buildBiddingParams(ecpm, adn, bidEcpm), emptyBiddingListener());

                    // The comparison report names the winner's info and passes the loser as it was
                    // given, possibly null.
                    AdEventReporter.reportBiddingCompare("ssp", slotId, ((UnionRewardVideoAd) winData).getAdInfo(), loseData, "third_bidding_win");
                }
            } else {
                // Both sides must be splash ads, and the winner's SDK splash is taken from
                // getBdSplashAd.
                if (winData instanceof UnionSplashAd && loseData instanceof UnionSplashAd) {
                    if (winData != null && ((UnionSplashAd) winData).getAdInfo() != null) {
                        BLogger.d("UAD_BIDDING_LOG", "SSP开屏  sendWinNotification setBidEcpm=%d", ((UnionSplashAd) winData).getAdInfo().getRequestCount());
                        // For splash, interstitial, feed and full-screen ads, the loser's
                        // getRequestCount() value (its int ecpm) is sent as the price as it stands. It is not
                        // multiplied by 100 as in the reward video branch.
                        if (loseData != null && ((UnionSplashAd) loseData).getAdInfo() != null) {
                            // Only bidEcpm and adn come from the loser here. The price on the next
                            // line is read from the loser's requestCount.
                            bidEcpm = ((UnionSplashAd) loseData).getAdInfo().getPlayUrl();
                            adn = toAdnCode(((UnionSplashAd) loseData).getAdInfo().getSource());
                        }

                        ((UnionSplashAd) winData).getBdSplashAd().biddingSuccess(buildBiddingParams((double) ((UnionSplashAd) loseData).getAdInfo().getRequestCount(), adn, bidEcpm), emptyBiddingListener());

                        AdEventReporter.reportBiddingCompare("ssp", slotId, ((UnionSplashAd) winData).getAdInfo(), loseData, "third_bidding_win");
                    }

                } else {

                    if (winData instanceof UnionInteractionAd && loseData instanceof UnionInteractionAd) {
                        if (winData != null && ((UnionInteractionAd) winData).getAdInfo() != null) {
                            BLogger.d("UAD_BIDDING_LOG", "SSP插屏  sendWinNotification setBidEcpm=%d", ((UnionInteractionAd) winData).getAdInfo().getRequestCount());
                            if (loseData != null && ((UnionInteractionAd) loseData).getAdInfo() != null) {
                                bidEcpm = ((UnionInteractionAd) loseData).getAdInfo().getPlayUrl();
                                adn = toAdnCode(((UnionInteractionAd) loseData).getAdInfo().getSource());
                            }

                            ((UnionInteractionAd) winData).getBdExpressInterstitialAd().biddingSuccess(buildBiddingParams((double) ((UnionInteractionAd) loseData).getAdInfo().getRequestCount(), adn, bidEcpm), emptyBiddingListener());

                            AdEventReporter.reportBiddingCompare("ssp", slotId, ((UnionInteractionAd) winData).getAdInfo(), loseData, "third_bidding_win");
                        }
                    } else {
                        if (winData instanceof UnionFeedAd && loseData instanceof UnionFeedAd) {
                            if (winData != null && ((UnionFeedAd) winData).getAdInfo() != null) {
                                BLogger.d("UAD_FEED_LOG", "ssp feed sendWinNotification setBidEcpm=%d", ((UnionFeedAd) winData).getAdInfo().getRequestCount());
                                if (loseData != null && ((UnionFeedAd) loseData).getAdInfo() != null) {
                                    bidEcpm = ((UnionFeedAd) loseData).getAdInfo().getPlayUrl();
                                    adn = toAdnCode(((UnionFeedAd) loseData).getAdInfo().getSource());
                                }
                                int lossEcpm = ((UnionFeedAd) loseData).getAdInfo().getRequestCount();
                                // A self-rendered feed winner is notified through its native
                                // response, and an express one through its express response. A
                                // feed ad with neither gets no notice but is still reported.
                                if (((UnionFeedAd) winData).getSspFeedAd() != null) {
                                    ((UnionFeedAd) winData).getSspFeedAd().biddingSuccess(buildBiddingParams((double) lossEcpm, adn, bidEcpm), emptyBiddingListener());
                                } else if (((UnionFeedAd) winData).getSspExpressFeedAd() != null) {
                                    ((UnionFeedAd) winData).getSspExpressFeedAd().biddingSuccess(buildBiddingParams((double) lossEcpm, adn, bidEcpm), emptyBiddingListener());
                                }

                                AdEventReporter.reportBiddingCompare("ssp", slotId, ((UnionFeedAd) winData).getAdInfo(), loseData, "third_bidding_win");
                            }
                        } else {
                            if (winData instanceof UnionFullScreenVideoAd && loseData instanceof UnionFullScreenVideoAd) {
                                if (winData != null && ((UnionFullScreenVideoAd) winData).getAdInfo() != null) {
                                    BLogger.d("UAD_FULL_LOG", "ssp full sendWinNotification setBidEcpm=%d", ((UnionFullScreenVideoAd) winData).getAdInfo().getRequestCount());
                                    if (loseData != null && ((UnionFullScreenVideoAd) loseData).getAdInfo() != null) {
                                        bidEcpm = ((UnionFullScreenVideoAd) loseData).getAdInfo().getPlayUrl();
                                        adn = toAdnCode(((UnionFullScreenVideoAd) loseData).getAdInfo().getSource());
                                    }
                                    int lossEcpm = ((UnionFullScreenVideoAd) loseData).getAdInfo().getRequestCount();
                                    // The first non-null SDK object, in the order interstitial,
                                    // express response, splash, full-screen video, receives the
                                    // notice. The winner is cast to UnionAdWrapper to reach them.
                                    if (((UnionAdWrapper) winData).getSspInterstitialAd() != null) {
                                        ((UnionAdWrapper) winData).getSspInterstitialAd().biddingSuccess(buildBiddingParams((double) lossEcpm, adn, bidEcpm), emptyBiddingListener());
                                    } else if (((UnionAdWrapper) winData).getSspExpressResponse() != null) {
                                        ((UnionAdWrapper) winData).getSspExpressResponse().biddingSuccess(buildBiddingParams((double) lossEcpm, adn, bidEcpm), emptyBiddingListener());
                                    } else if (((UnionAdWrapper) winData).getSspSplashAd() != null) {
                                        ((UnionAdWrapper) winData).getSspSplashAd().biddingSuccess(buildBiddingParams((double) lossEcpm, adn, bidEcpm), emptyBiddingListener());
                                    } else if (((UnionAdWrapper) winData).getSspFullScreenVideoAd() != null) {
                                        ((UnionAdWrapper) winData).getSspFullScreenVideoAd().biddingSuccess(buildBiddingParams((double) lossEcpm, adn, bidEcpm), emptyBiddingListener());
                                    }

                                    AdEventReporter.reportBiddingCompare("ssp", slotId, ((UnionFullScreenVideoAd) winData).getAdInfo(), loseData, "third_bidding_win");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in every branch ends here, so a failed notice is only reported and
            // never thrown.
            AdEventReporter.reportThirdBiddingError("ssp", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    /**
     * Tells a losing Baidu ad who won and at what price. The reason sent is 203 when a winner is
     * known, and 201 when a reward video lost with no winner ad. The type is chosen when either
     * side matches, in the order reward video, splash, interstitial, feed, full-screen. As in
     * sendWinNotification, any exception becomes an error report.
     */
    public static void sendLossNotification(long slotId, Object winData, Object loseData, int reason) {

        try {
            // Default adn codes for when no winner info replaces them: "10" for the full-screen
            // branch and "1" for the others.
            String fullAdn = "10";
            String adn = "1";
            String bidType = "";
            // Entered when either side is a reward video. The first inner case needs winner info,
            // and the second needs a null winner and a non-null loser.
            if (winData instanceof UnionRewardVideoAd || loseData instanceof UnionRewardVideoAd) {

                if (winData != null && ((UnionRewardVideoAd) winData).getAdInfo() != null) {
                    int currentCPM = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) winData).getAdInfo().getSlotIdLong());

                    String bidPrice = ((UnionRewardVideoAd) winData).getAdInfo().getBidPrice();
                    // As in the win notice, a winner bid price of exactly "1" is replaced by the
                    // slot's lowest cpm before parsing.
                    bidPrice = "1".equals(bidPrice) ? "" + currentCPM : bidPrice;

                    double ecpm = Double.parseDouble(bidPrice);
                    ecpm = BiddingReportUtil.toCents(ecpm);


                    String playUrl = ((UnionRewardVideoAd) winData).getAdInfo().getPlayUrl();
                    String source = ((UnionRewardVideoAd) winData).getAdInfo().getSource();

                    // getLossReportData can name a different source and price than the winner's.
                    // When it does, both replace the winner's values below.
                    BiddingReportData data = BiddingReportUtil.getLossReportData("ssp", (UnionRewardVideoAd) winData, (UnionRewardVideoAd) loseData);
                    // The loser's info records the reported price in units in imageUrls, so 250.0
                    // is stored as "2.5", and the report source in ecpmLevel.
                    if (!TextUtils.isEmpty(data.getSource())) {
                        ecpm = BiddingReportUtil.toCents(data.getReportCpm());

                        ((UnionRewardVideoAd) loseData).getAdInfo().setImageUrls("" + ecpm / 100.0);
                        ((UnionRewardVideoAd) loseData).getAdInfo().setEcpmLevel(data.getSource());

                        source = data.getSource();
                    }

                    // The adn code is computed only after the source may have been replaced, so it
                    // follows the report data when that data names a source.
                    String adnCode = toAdnCode(source);
                    BLogger.d("UAD_BIDDING_LOG", "SSP sendLossNotification reportPrice=%.2f adn=%s", ecpm, adnCode);

                    ((RewardVideoAdImpl) loseData).getSspRewardVideoAd().biddingFail(buildBiddingParamsWithReason(ecpm, adnCode, playUrl, 203), emptyBiddingListener());

                    AdEventReporter.reportBiddingCompare("ssp", slotId, ((UnionRewardVideoAd) winData).getAdInfo(), loseData, "third_bidding_loss");

                } else if (winData == null && loseData != null) {
                    double ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    ecpm = ecpm * 100.0;

                    BLogger.d("UAD_BIDDING_LOG", "SSP sendLossNotification avgCpm=%.2f win_bidder=onLine", ecpm);
                    ((RewardVideoAdImpl) loseData).getSspRewardVideoAd().biddingFail(buildBiddingParamsWithReason(ecpm, "10", "", 201), emptyBiddingListener());

                    AdEventReporter.reportBiddingCompare("ssp", slotId, null, loseData, "third_bidding_loss");
                }
            } else {
                if (winData instanceof UnionSplashAd || loseData instanceof UnionSplashAd) {

                    UnionAdInfo winInfo = null;
                    // Starts from the slot's average times 100. It is replaced by the winner's bid
                    // price, via toCents, when a splash winner with info exists.
                    double ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    ecpm = ecpm * 100.0;
                    if (winData instanceof UnionSplashAd && winData != null && ((UnionSplashAd) winData).getAdInfo() != null) {
                        winInfo = ((UnionSplashAd) winData).getAdInfo();
                        ecpm = BiddingReportUtil.toCents(Double.parseDouble(winInfo.getBidPrice()));
                        bidType = winInfo.getPlayUrl();
                        adn = toAdnCode(winInfo.getSource());
                    }

                    BLogger.d("UAD_BIDDING_LOG", "SSP开屏 sendLossNotification reportPrice=%.2f", ecpm);

                    ((UnionSplashAd) loseData).getBdSplashAd().biddingFail(buildBiddingParamsWithReason(ecpm, adn, bidType, 203), emptyBiddingListener());
                    AdEventReporter.reportBiddingCompare("ssp", slotId, winInfo, loseData, "third_bidding_loss");
                } else {
                    if (winData instanceof UnionInteractionAd || loseData instanceof UnionInteractionAd) {
                        // Interstitial losses price from the winner's bid price times 100, so
                        // "1.5" becomes 150.0, or from the slot's average cpm without winner info.
                        double ecpm = winData instanceof UnionInteractionAd && ((UnionInteractionAd) winData).getAdInfo() != null ? Double.parseDouble(((UnionInteractionAd) winData).getAdInfo().getBidPrice()) : AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                        ecpm = BiddingReportUtil.toCents(ecpm);

                        BLogger.d("UAD_BIDDING_LOG", "SSP插屏 sendLossNotification reportPrice=%.2f", ecpm);

                        // Bid type and adn come from the winner only when it is an interstitial
                        // with info. Otherwise the defaults, "" and "1", are sent.
                        if (winData instanceof UnionInteractionAd && winData != null && ((UnionInteractionAd) winData).getAdInfo() != null) {
                            bidType = ((UnionInteractionAd) winData).getAdInfo().getPlayUrl();
                            adn = toAdnCode(((UnionInteractionAd) winData).getAdInfo().getSource());
                        }
                        ((UnionInteractionAd) loseData).getBdExpressInterstitialAd().biddingFail(buildBiddingParamsWithReason(ecpm, adn, bidType, 203), emptyBiddingListener());
                        AdEventReporter.reportBiddingCompare("ssp", slotId, winData instanceof UnionInteractionAd ? ((UnionInteractionAd) winData).getAdInfo() : null, loseData, "third_bidding_loss");
                    } else {
                        if (winData instanceof UnionFeedAd || loseData instanceof UnionFeedAd) {
                            // Feed losses price the same way as interstitial losses.
                            double ecpm = winData instanceof UnionFeedAd && ((UnionFeedAd) winData).getAdInfo() != null ? Double.parseDouble(((UnionFeedAd) winData).getAdInfo().getBidPrice()) : AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                            ecpm = BiddingReportUtil.toCents(ecpm);

                            BLogger.d("UAD_FEED_LOG", "ssp信息流 sendLossNotification reportPrice=%.2f", ecpm);
                            // When the winner has info, its playUrl becomes the bid type and its
                            // source the adn; otherwise the defaults stay.
                            if (winData != null && ((UnionFeedAd) winData).getAdInfo() != null) {
                                bidType = ((UnionFeedAd) winData).getAdInfo().getPlayUrl();
                                adn = toAdnCode(((UnionFeedAd) winData).getAdInfo().getSource());
                            }

                            // Self-rendered feed losers are told through the native response and
                            // express ones through the express response, the same order as the win
                            // notice.
                            if (((UnionFeedAd) loseData).getSspFeedAd() != null) {
                                ((UnionFeedAd) loseData).getSspFeedAd().biddingFail(buildBiddingParamsWithReason(ecpm, adn, bidType, 203), emptyBiddingListener());
                            } else if (((UnionFeedAd) loseData).getSspExpressFeedAd() != null) {
                                ((UnionFeedAd) loseData).getSspExpressFeedAd().biddingFail(buildBiddingParamsWithReason(ecpm, adn, bidType, 203), emptyBiddingListener());
                            }

                            AdEventReporter.reportBiddingCompare("ssp", slotId, winData instanceof UnionFeedAd ? ((UnionFeedAd) winData).getAdInfo() : null, loseData, "third_bidding_loss");
                        } else {
                            if (winData instanceof UnionFullScreenVideoAd || loseData instanceof UnionFullScreenVideoAd) {
                                UnionAdInfo winInfo = null;
                                // Starts from the highest cpm across all cached slots times 100,
                                // and keeps the larger of that and the winner's price in cents.
                                // For example, a cross-slot maximum of 3.0 gives 300.0, which
                                // stands unless the winner's price converts higher.
                                double ecpm = AdCacheHelper.getMaxCpmAcrossSlots() * 100.0;
                                String fullBidType;

                                // Only a full-screen winner with info sets the adn and bid type.
                                // Otherwise adn stays "10" and the bid type is empty.
                                if (winData != null && winData instanceof UnionFullScreenVideoAd && ((UnionFullScreenVideoAd) winData).getAdInfo() != null) {
                                    winInfo = ((UnionFullScreenVideoAd) winData).getAdInfo();
                                    if (ecpm < BiddingReportUtil.toCents(Double.parseDouble(winInfo.getBidPrice()))) {
                                        ecpm = BiddingReportUtil.toCents(Double.parseDouble(winInfo.getBidPrice()));
                                    }
                                    fullAdn = toAdnCode(winInfo.getSource());
                                    fullBidType = winInfo.getPlayUrl();
                                } else {
                                    fullBidType = "";
                                }

                                // A result of zero or less falls back to the slot's average cpm
                                // times 100.
                                double reportPrice = ecpm <= 0 ? AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100.0 : ecpm;
                                BLogger.d("UAD_FULL_LOG", "ssp full sendLossNotification reportPrice=%.2f", reportPrice);
                                // The loser is cast to UnionAdWrapper, and the first non-null SDK
                                // object in the same order as the win notice is told.
                                if (((UnionAdWrapper) loseData).getSspInterstitialAd() != null) {
                                    ((UnionAdWrapper) loseData).getSspInterstitialAd().biddingFail(buildBiddingParamsWithReason(reportPrice, fullAdn, fullBidType, 203), emptyBiddingListener());
                                } else if (((UnionAdWrapper) loseData).getSspExpressResponse() != null) {
                                    ((UnionAdWrapper) loseData).getSspExpressResponse().biddingFail(buildBiddingParamsWithReason(reportPrice, fullAdn, fullBidType, 203), emptyBiddingListener());
                                } else if (((UnionAdWrapper) loseData).getSspSplashAd() != null) {
                                    ((UnionAdWrapper) loseData).getSspSplashAd().biddingFail(buildBiddingParamsWithReason(reportPrice, fullAdn, fullBidType, 203), emptyBiddingListener());
                                } else if (((UnionAdWrapper) loseData).getSspFullScreenVideoAd() != null) {
                                    ((UnionAdWrapper) loseData).getSspFullScreenVideoAd().biddingFail(buildBiddingParamsWithReason(reportPrice, fullAdn, fullBidType, 203), emptyBiddingListener());
                                }

                                // With no winner, a new UnionAdInfo carrying the reported price in
                                // units goes to the comparison report; 250.0 becomes "2.5".
                                if (winInfo == null) {
                                    winInfo = new UnionAdInfo();
                                    winInfo.setBidPrice("" + reportPrice / 100.0);
                                }
                                AdEventReporter.reportBiddingCompare("ssp", slotId, winInfo, loseData, "third_bidding_loss");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "sendLossNotification error=%s", e.getMessage());
            // The error is both logged and reported, under the loss event name.
            AdEventReporter.reportThirdBiddingError("ssp", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }

    }

    /**
     * Maps a source name to the adn code used in bidding notices: tt gives "1", gdt "2", ks "3",
     * ssp "9", and anything else, null included, gives "10".
     */
    private static String toAdnCode(String source) {
        if ("tt".equals(source)) {
            return "1";
        } else if ("gdt".equals(source)) {
            return "2";
        } else if ("ks".equals(source)) {
            return "3";
        } else if ("ssp".equals(source)) {
            return "9";
        } else {
            return "10";
        }
    }

    /**
     * Builds the ordered map handed to the SDK's biddingSuccess and biddingFail: ecpm, adn,
     * ad_time and bid_t. The caller's double price is truncated to int, so 199.9 is sent as 199.
     * adn must be numeric text or Integer.valueOf throws, and the callers' catch turns that into
     * an error report.
     */
    private static LinkedHashMap<String, Object> buildBiddingParams(double ecpm, String adn, String bidType) {
        LinkedHashMap<String, Object> winParams = new LinkedHashMap<>();
        winParams.put("ecpm", (int) ecpm);
        winParams.put("adn", Integer.valueOf(adn));
        // timestamp in seconds
        winParams.put("ad_time", System.currentTimeMillis() / 1000L);
        // bid_t is 3 for bid type "2", 2 for "1", and 4 for anything else, including empty or
        // null.
        int bidType1 = 0;
        if (!TextUtils.isEmpty(bidType)) {
            if ("2".equals(bidType)) {
                bidType1 = 3;
            } else if ("1".equals(bidType)) {
                bidType1 = 2;
            } else {
                bidType1 = 4;
            }
        } else {
            bidType1 = 4;
        }
        winParams.put("bid_t", bidType1);
        return winParams;
    }

    /**
     * reason is added after the shared keys, so it is the last entry in insertion order.
     */
    private static LinkedHashMap<String, Object> buildBiddingParamsWithReason(double ecpm, String adn, String bidType, int reason) {
        LinkedHashMap<String, Object> winParams = buildBiddingParams(ecpm, adn, bidType);
        winParams.put("reason", reason);
        return winParams;
    }

    /**
     * Each notice gets a new listener that ignores the SDK's bidding result.
     */
    private static BiddingListener emptyBiddingListener() {
        return new BiddingListener() {
            @Override
            public void onBiddingResult(boolean b, String s, HashMap<String, Object> map) {
            }
        };
    }

    /**
     * Refreshes dspName and ecpm from infoModel before a reward request. The log then reads
     * infoModel directly; loadRewardVideoAd calls this only with non-null info.
     */
    public static void reportDspEcpm(UnionAdInfo infoModel) {
        updateDspName(infoModel);
        updateEcpmString(infoModel);
        BLogger.d("UAD_LOG", "百度上报的dsp=%s ecpm=%s unitId=%s cpm=%s", dspName, ecpm, infoModel.getUnitId(), infoModel.getBidPrice());
    }

    /**
     * Parses the bid price, multiplies by 100 and truncates, so "1.5" gives "150" and "0.999"
     * gives "99". A null or non-numeric price throws inside the try and leaves the previous ecpm.
     */
    private static void updateEcpmString(UnionAdInfo infoModel) {
        try {
            double ecpm = Double.parseDouble(infoModel.getBidPrice());
            ecpm = ecpm * 100.0;
            BaiduAdAdapter.ecpm = "" + (int) ecpm;
        } catch (Exception ee) {
        }
    }

    /**
     * Maps the source to the code sent as custom extra "A": tt gives "1", ssp "2", gdt "3", ks
     * "4", anything else "5". These codes differ from toAdnCode's. A null info leaves dspName
     * unchanged.
     */
    public static void updateDspName(UnionAdInfo infoModel) {
        if (infoModel != null) {
            if ("tt".equals(infoModel.getSource())) {
                BaiduAdAdapter.dspName = "1";
            } else if ("ssp".equals(infoModel.getSource())) {
                BaiduAdAdapter.dspName = "2";
            } else if ("gdt".equals(infoModel.getSource())) {
                BaiduAdAdapter.dspName = "3";
            } else if ("ks".equals(infoModel.getSource())) {
                BaiduAdAdapter.dspName = "4";
            } else {
                BaiduAdAdapter.dspName = "5";
            }
        }
    }

    /**
     * Loads express feed ads for an ordinary feed placement and returns them all in one
     * feedListener.onLoad call as UnionFeedAdImpl objects. It checks sdkInited like the
     * full-screen loaders but routes failures through RewardBackupCallback while backups remain.
     */
    public static void loadExpressFeedAds(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback callback, final String origin, final boolean isBuff) {
        // The listener always gets 60006. The report uses 60006 when the SDK is not initialised
        // and 60001 for a null slot, and the buff flag chooses the reporter.
        if (slot == null || !sdkInited) {
            if (feedListener != null) {
                feedListener.onError(60006, "请求ssp信息流广告错误");
            }
            if (isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "ssp", sdkInited ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ssp", sdkInited ? 60001 : 60006, "");
            }

            BLogger.e("UAD_LOG", "sspFull 请求ssp全屏信息流广告错误%d isBuff:%b", 60006, isBuff);

            return;
        }

        // The request is recorded with its buff flag before the manager is created.
        AdEventReporter.cacheSlot(slot, "ssp", isBuff);

        BLogger.d("UAD_FEED_LOG", "请求ssp信息流广告 unitId = %s expressViewWidth=%.2f", slot.getUnitId(), slot.getExpressViewWidth());

        BaiduNativeManager baiduNativeManager = new BaiduNativeManager(AdUnionTool.getAdTool().getContext(), slot.getUnitId());
        RequestParameters requestParameters = new RequestParameters.Builder().build();

        baiduNativeManager.loadExpressAd(requestParameters, new BaiduNativeManager.ExpressAdListener() {
            @Override
            public void onLpClosed() {

            }

            @Override
            public void onNoAd(int i, String s, ExpressResponse expressResponse) {
                try {
                    BLogger.e("UAD_FEED_LOG", "请求ssp模板信息流广告失败 %d msg: %s isBuff:%b ", i, s, isBuff);
                    // The chain or listener is told before the slot error is reported. Buff loads
                    // skip that report, and any exception in the handler is dropped.
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (feedListener != null) {
                            feedListener.onError(i, s);
                        }
                    }
                    if (!isBuff) {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                } catch (Exception ee) {
                }
            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoDownloadFailed() {

            }

            @Override
            public void onNativeFail(int i, String s, ExpressResponse expressResponse) {
                try {
                    BLogger.e("UAD_FEED_LOG", "请求ssp模板信息流广告失败%d  msg: %s isBuff:%b", i, s, isBuff);
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (feedListener != null) {
                            feedListener.onError(i, s);
                        }
                    }
                    if (!isBuff) {
                        AdEventReporter.reportSlotError(slot, "ssp", 60007, "" + i + ":" + s);
                    }
                } catch (Exception ee) {
                }
            }

            @Override
            public void onNativeLoad(List<ExpressResponse> list) {
                // An empty list goes to the chain while backups remain, and otherwise to the
                // listener with -1. A 60008 error is then reported whatever the buff flag.
                if (list == null || list.size() == 0) {
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("ssp");
                    } else {
                        if (feedListener != null) {
                            feedListener.onError(-1, "请求SSP信息流模版广告无返回数据");
                        }
                    }

                    AdEventReporter.reportAdError(slot.getSlotId(), "ssp", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求SSP信息流模版广告无返回数据");
                    return;
                }
                // Filled only when there is a listener. Fills and shows are reported for every
                // response regardless.
                List<UnionFeedAd> unionFeeds = new ArrayList<UnionFeedAd>();
                for (int m = 0; m < list.size(); m++) {
                    final UnionAdInfo adInfoModel = UnionAdInfo.fromBaiduExpress(slot.getSlotId(), slot.getUnitId(), list.get(m));
                    adInfoModel.setOrigin(origin);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setPlayUrl(slot.getTemplate());

                    adInfoModel.setPrice(slot.getExpressViewWidth());
                    adInfoModel.setVideoDuration(slot.getExpressViewHeight());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfoModel.setRequestCount(Integer.parseInt(list.get(m).getECPMLevel()));
                            adInfoModel.setBidPrice(String.format("%.2f", Float.parseFloat(list.get(m).getECPMLevel()) / 100f).replace(",", "."));
                            adInfoModel.setExtraInfo(list.get(m).getECPMLevel());
                        } else {
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception ee) {
                        BLogger.d("UAD_FEED_LOG", "FeedAd ssp cpm error:%s", ee.getMessage());
                    }

                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    // The UnionFeedAdImpl receives the express response, the info, the buff flag
                    // and the slot, the same constructor loadFeedAd uses with a native response.
                    UnionFeedAd unionFeedAd = new UnionFeedAdImpl(list.get(m), adInfoModel, isBuff, slot);
                    if (feedListener != null) {
                        unionFeeds.add(unionFeedAd);
                    }

                    AdEventReporter.reportAdFill(adInfoModel);

                    adInfoModel.setTimestamp(0L);
                    // Unlike loadFeedAd, a show is reported at load time for non-buff loads.
                    if (!isBuff) {
                        AdEventReporter.reportAdShow(adInfoModel);
                    }

                    BLogger.d("UAD_FEED_LOG", "请求SSP信息流模版广告成功:%s", adInfoModel.getBidPrice());
                }
                // One onLoad call with all the ads in the SDK's order, unlike loadTemplateFeedAd,
                // which delivers each ad on its own.
                if (feedListener != null) {
                    feedListener.onLoad(unionFeeds);
                }
            }
        });
    }
}
