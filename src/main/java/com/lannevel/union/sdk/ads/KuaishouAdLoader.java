/*
 * Turns a union ad slot into a KS SDK request for each ad format (splash, reward video,
 * full-screen interstitial, template and self-rendered feed, draw video, interstitial) and wraps
 * the SDK's reply in the union SDK's own ad objects. Every loader first requires the static
 * sdkInitialized flag, which only the start callback of init sets. It then parses the slot's unit
 * id into a KsScene, loads, fills a UnionAdInfo from slot fields and the ad's eCPM, and reports
 * the fill. Failures go to a backup chain (a RewardBackupCallback or params.adInfo) that can move
 * on to the next SDK, or else to a listener. In the RewardAdParams requests, isBuff routes a
 * loaded ad to the chain and holds back the show report. After an auction, sendWinNotification and
 * sendLossNotification push prices into the KS objects those loaders wrapped.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsCustomController;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.SdkConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.utils.InstalledAppsUtil;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.DrawVideoAdImpl;
import com.lannevel.union.sdk.feed.InteractionAdImpl;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.utils.ExtraParamsUtils;
import com.lannevel.union.sdk.utils.PxUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Loads Kuaishou (KS) SDK ads for the union SDK and reports bidding results back to the KS SDK.
 */
public class KuaishouAdLoader {

    /**
     * Set only by the init success callback and never cleared here. Every loader checks it first
     * and rejects while it is false. A request made before the SDK has answered its start callback
     * therefore fails, even if init was already called.
     */
    private static boolean sdkInitialized;
    /**
     * App id passed to the last init that reached KsAdSDK.start(). It is stored whether or not the
     * start later succeeds. init compares against it to decide whether to re-initialise, and
     * loadRewardVideoRequest hands it to ExtraParamsUtils.
     */
    private static String lastAppId;

    /**
     * Initialises and starts the KS SDK when needed. The outcome arrives later through the start
     * callback, not through a return value. An exception thrown while building the config or
     * starting is caught, reported as init code 0 and printed, and sdkInitialized stays as it was.
     */
    public static void init(final Context context, String appId, boolean debug){
        try {
            // Init runs in two cases: a non-empty appId before any successful start, or any appId
            // unequal to the last one used. Trace: init("A") starts; after success, a repeat
            // init("A") skips, since the flag is true and the ids match; init("B") starts again.
            // If the first start failed, init("A") retries because the flag is still false.
            if((!TextUtils.isEmpty(appId) && !sdkInitialized) || (!TextUtils.isEmpty(lastAppId) && !lastAppId.equals(appId))){
                KsAdSDK.init(context, new SdkConfig.Builder()
                        .appId(appId)
                        .appName(context.getPackageName())
                        .showNotification(true)
                        .customController(new KsCustomController() {
                            // Every can* method of this controller returns false, so the SDK is
                            // told not to read location, MAC, network state, OAID, phone state or
                            // installed packages by itself. The getters below hand it identifiers
                            // held in GlobalConfig instead.
                            @Override
                            public boolean canReadLocation() {
                                return false;
                            }

                            @Override
                            public boolean canUseMacAddress() {
                                return false;
                            }

                            @Override
                            public boolean canUseNetworkState() {
                                return false;
                            }

                            @Override
                            public boolean canUseOaid() {
                                return false;
                            }

                            @Override
                            public boolean canUsePhoneState() {
                                return false;
                            }

                            @Override
                            public String getOaid() {
                                return GlobalConfig.getOAID();
                            }

                            @Override
                            public String getImei() {
                                return GlobalConfig.getImei();
                            }

                            @Override
                            public String getAndroidId() {
                                return GlobalConfig.getAndroidId();
                            }

                            @Override
                            public String getMacAddress() {
                                return GlobalConfig.getMac();
                            }

                            // Supplies the list from InstalledAppsUtil for the given context. It
                            // does so independently of the canReadInstalledPackages answer below.
                            @Override
                            public List<String> getInstalledPackages() {
                                return InstalledAppsUtil.getInstance().getInstalledPackages(context);
                            }

                            @Override
                            public boolean canReadInstalledPackages() {
                                return false;
                            }
                        })
                        .setStartCallback(new KsInitCallback() {
                            @Override
                            public void onSuccess() {
                                // This is the only place the flag turns true. The init event is
                                // reported with code 1 and an empty message.
                                sdkInitialized = true;
                                AdEventReporter.reportAdInit("ks", 1, "");
                                BLogger.d("UAD_LOG", "快手SDK初始化成功");
                            }

                            @Override
                            public void onFail(int i, String s) {
                                // Failure reports the SDK's own code and message and leaves
                                // sdkInitialized false. The next init call with the same non-empty
                                // appId therefore tries again.
                                AdEventReporter.reportAdInit("ks", i, s);
                                BLogger.e("UAD_LOG", "快手SDK初始化失败%d ：%s", i, s);
                            }
                        })
                        .debug(debug)
                        .build());
                // start() is called right after init(). lastAppId is then recorded before the
                // start callback has fired.
                KsAdSDK.start();
                lastAppId = appId;
            }
        } catch (Exception e) {
            // getMessage() can be null, so an empty string is reported in its place.
            AdEventReporter.reportAdInit("ks", 0, e.getMessage() == null ? "" : e.getMessage());
            BLogger.e("UAD_LOG", "快手SDK初始化失败");
            e.printStackTrace();
        }
    }

    /**
     * Loads one splash ad for the listener-based waterfall. On failure the backup callback is told
     * to move to the next SDK when it is present and not exhausted; otherwise the listener gets
     * the error. On success the listener always receives a MultiSourceSplashAd. isBuff only picks
     * which reporter records errors.
     */
    public static void loadSplashAd(UnionAdSlot slot, final UnionSplashAd.UnionSplashAdListener splashListener, final RewardBackupCallback rewardBackupCallback, String sourceTag, long timeout, final boolean isBuff){
        UnionAdSlot clonedSlot = null;
        // The rest of the method works on the clone() result. If clone() throws, realSlot stays
        // null and the request is rejected as if no slot had been given.
        try {
            clonedSlot = slot.clone();
        } catch (Exception e) {

        }
        final UnionAdSlot realSlot = clonedSlot;
        // The listener is always told 60006, while the report separates the two causes: 60006 when
        // the SDK is not initialised, 60001 when only the slot is missing. The backup callback is
        // not consulted on this path.
        if(realSlot == null || !sdkInitialized) {
            if(splashListener != null) {
                splashListener.onError(60006, "请求KS开屏广告错误");
            }
            AdEventReporter.reportAdError(realSlot != null ? realSlot.getSlotId() : 0, "ks", !sdkInitialized ? 60006 : 60001, "");
            BLogger.e("UAD_LOG", "请求KS开屏广告错误%d", 60006);
            return;
        }
        AdEventReporter.reportRealAdSlot(realSlot, "ks");
        long unitId = 0;
        // A unit id that is null or not a number leaves unitId at 0, and the request still goes
        // out with position id 0.
        try{
            unitId = Long.parseLong(realSlot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId).build();
        // getLoadManager() is checked before use, and a null result ends the request with 60007
        // and no chain hand-off.
        if(KsAdSDK.getLoadManager() == null) {
            splashListener.onError(60007, "ks sdk not init");
            return;
        }
        BLogger.d("UAD_LOG", "请求KS开屏广告：%d", scene.getPosId());
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int i, String s) {
                // isBuff decides only which reporter records the error. The routing after it is
                // the same either way.
                if(isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(realSlot, "ks", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(realSlot, "ks", 60007, i + ":" + s);
                }
                BLogger.e("UAD_LOG", "请求KS开屏广告失败 %d : %s", i, s);
                // The chain comes first. A chain that is not exhausted absorbs the failure through
                // onConfigSdkFailed("ks"), and the listener hears nothing. Only when the chain is
                // absent or exhausted does the listener get the SDK's code and message.
                if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                    rewardBackupCallback.onConfigSdkFailed("ks");
                } else if(splashListener != null) {
                    splashListener.onError(i, s);
                }
            }

            @Override
            public void onRequestResult(int i) {

            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
                // A success callback with a null ad is handled like a failure, with report code
                // 60008 and listener code -1.
                if(ksSplashScreenAd == null) {
                    if(isBuff) {
                        BuffAdEventReporter.reportSlotEvent(realSlot.getSlotId(), "ks", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(realSlot.getSlotId(), "ks", 60008, "");
                    }
                    BLogger.e("UAD_LOG", "请求KS开屏广告无返回数据");
                    if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                        rewardBackupCallback.onConfigSdkFailed("ks");
                    } else if(splashListener != null) {
                        splashListener.onError(-1, "请求KS开屏广告无返回数据");
                    }
                    return;
                }
                // The ad info is filled from the slot so that later reporting and bidding can work
                // from it alone. The origin is the caller's sourceTag; app and web info come from
                // the slot.
                UnionAdInfo adInfo = UnionAdInfo.fromKsSplash(realSlot.getSlotId(), realSlot.getUnitId(), ksSplashScreenAd);
                adInfo.setOrigin(sourceTag);
                adInfo.setAppInfo(realSlot.getAppInfo());
                adInfo.setWebInfo(realSlot.getWebInfo());
                try {
                    // wf_switch "2" selects eCPM bidding. requestCount keeps the raw eCPM integer,
                    // which the win notification later passes to setBidEcpm. bidPrice becomes that
                    // value over 100 with two decimals: getECPM() 1234 gives 12.34 and the string
                    // "12.34". In a locale with a comma decimal mark, format yields "12,34", and
                    // the replace turns it back into "12.34". Other slots keep the configured cpm
                    // string.
                    if ("2".equals(realSlot.getWf_switch())) {
                        adInfo.setRequestCount(ksSplashScreenAd.getECPM());
                        adInfo.setBidPrice(String.format("%.2f", ksSplashScreenAd.getECPM() / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(realSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfo.setWfSort(realSlot.getWf_sort());
                // playUrl is given the wf_switch value. The success log reads it back through
                // getPlayUrl to tell bidding fills from waterfall fills.
                adInfo.setPlayUrl(realSlot.getWf_switch());
                adInfo.setUnitId(realSlot.getUnitId());
                adInfo.setValidTime(realSlot.getValid_time());
                // timestamp briefly holds the load time in milliseconds since the slot's fetch
                // start, so reportAdFill can send it. It is reset to 0 right after that report.
                // Example: a fetch started at 1000 with the ad arriving at 1450 sends 450.
                adInfo.setTimestamp(System.currentTimeMillis() - realSlot.getStartFetchTime());
                UnionSplashAd splashAd = new MultiSourceSplashAd(ksSplashScreenAd, adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if(splashListener != null) {
                    splashListener.onLoad(splashAd);
                }
                if ("2".equals(adInfo.getPlayUrl())) {
                    BLogger.d("UAD_LOG", "请求KS bidding开屏广告成功 cpm=%s", splashAd.getAdInfo().getBidPrice());
                } else {
                    BLogger.d("UAD_LOG", "请求KS开屏广告成功 cpm=%s", splashAd.getAdInfo().getBidPrice());
                }
            }
        });
    }

    /**
     * Full-screen splash driven by RewardAdParams: params.adInfo is the backup chain and
     * fullScreenListener the receiver. A null params ends the call silently. Unlike loadSplashAd,
     * it uses the slot itself without clone(), tags the origin with params.slotId and returns a
     * UnionAdWrapper.
     */
    public static void loadSplashAdRequest(final UnionAdSlot slot, final RewardAdParams params){
        if(params == null) {
            return;
        }
        // Rejection tells only the listener, never the chain. It always reports through
        // AdEventReporter, whatever isBuff is.
        if(slot == null || !sdkInitialized) {

            if(params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求KS全屏开屏广告错误");
            }
            long adId = 0;
            if(slot != null) {
                adId = slot.getSlotId();
            }
            AdEventReporter.reportAdError(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            BLogger.e("UAD_SPLASH_LOG", "请求KS全屏开屏广告错误%d", 60006);
            return;
        }
        AdEventReporter.reportRealAdSlot(slot, "ks");
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId).build();
        if(KsAdSDK.getLoadManager() == null) {
            params.fullScreenListener.onError(60007, "ks sdk not init");
            return;
        }
        // Slot id and unit id prefix every log line of this request, so that lines from
        // interleaved requests can be told apart.
        final String logPrefix = slot.getSlotId() + " unitId:" + slot.getUnitId();
        BLogger.d("UAD_SPLASH_LOG", "%s请求KS开屏广告：%d", logPrefix, scene.getPosId());
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int i, String s) {
                BLogger.e("UAD_SPLASH_LOG", "%s ks onError", logPrefix);
                // params.isBuff selects the second reporter for slot events; otherwise the first
                // reporter records the error.
                if(params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "ks", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                BLogger.e("UAD_SPLASH_LOG", "%s请求KS开屏广告失败 %d : %s", logPrefix, i, s);
                if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("ks");
                } else if(params.fullScreenListener != null) {
                    params.fullScreenListener.onError(i, s);
                }
            }

            @Override
            public void onRequestResult(int i) {
                // onRequestResult is only logged. The ad itself arrives through
                // onSplashScreenAdLoad.
                BLogger.e("UAD_SPLASH_LOG", "%s ks onRequestResult:%d", logPrefix, i);
            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd ksSplashScreenAd) {
                BLogger.e("UAD_SPLASH_LOG", "%s ks onSplashScreenAdLoad", logPrefix);
                if(ksSplashScreenAd == null) {
                    if(params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "ks", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    }
                    BLogger.e("UAD_SPLASH_LOG", "%s请求KS开屏广告无返回数据", logPrefix);
                    if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ks");
                    } else if(params.fullScreenListener != null) {
                        params.fullScreenListener.onError(-1, "请求KS开屏广告无返回数据");
                    }
                    return;
                }
                UnionAdInfo adInfo = UnionAdInfo.fromKsSplash(slot.getSlotId(), slot.getUnitId(), ksSplashScreenAd);
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(ksSplashScreenAd.getECPM());
                        adInfo.setBidPrice(String.format("%.2f", ksSplashScreenAd.getECPM() / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_SPLASH_LOG", "%s setCpm error:%s", logPrefix, e.getMessage());
                }
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setPlayUrl(slot.getWf_switch());
                // ecpm is set to the fixed string "1" here. The price that bidding uses lives in
                // bidPrice and requestCount instead.
                adInfo.setEcpm("1");
                adInfo.setUnitId(slot.getUnitId());
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                // The wrapper is tagged "ks" and carries the splash ad, so its getKsSplashAd()
                // returns that ad later. The full-screen branches of both bidding notifications
                // probe for it.
                UnionAdWrapper adWrapper = new UnionAdWrapper(adInfo, "ks");
                adWrapper.setKsSplashAd(ksSplashScreenAd);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                // With isBuff off the ad is considered shown as soon as it loads, so the show
                // event is reported here. With isBuff on, the show is left to whoever takes the
                // ad from the chain.
                if(!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                if ("2".equals(adInfo.getPlayUrl())) {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求KS bidding开屏广告成功 cpm=%s", logPrefix, adWrapper.getAdInfo().getBidPrice());
                } else {
                    BLogger.d("UAD_SPLASH_LOG", "%s请求KS开屏广告成功 cpm=%s", logPrefix, adWrapper.getAdInfo().getBidPrice());
                }
                // A loaded ad goes to the chain only when isBuff is on. With isBuff off, or
                // without a chain, it goes to the listener, so a chain present with isBuff off is
                // bypassed.
                if(params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(adWrapper);
                } else if(params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(adWrapper);
                }
            }
        });
    }

    /**
     * Loads one KS reward video. With isBuff on, an already cached unit or a duplicate creative
     * ends the request without delivering an ad.
     */
    public static void loadRewardVideoRequest(final UnionAdSlot slot, final RewardAdParams params) {
        // A null params returns at once, without any report or callback.
        if(params == null) {
            return;
        }
        // Rejection tells the reward listener 60006 but does not consult the chain. The report
        // goes to BuffAdEventReporter when isBuff is set, otherwise to AdEventReporter.
        if(slot == null || !sdkInitialized) {

            if(params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求KS激励视频广告错误");
            }
            long adId = 0;
            if(slot != null) {
                adId = slot.getSlotId();
            }
            if(params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "请求KS激励视频广告错误%d", 60006);
            return;
        }
        // With isBuff, a unit that already has a buffered ad is not loaded again. The chain's
        // onLoadError decides what follows: true means it handled the error, false sends the
        // request on to the next SDK. The reward listener is told nothing either way.
        if(params.isBuff && AdCacheHelper.hasCachedUnitBuff(slot.getUnitId())) {
            if(params.adInfo != null && !params.adInfo.onLoadError(60007, slot.getUnitId() + "广告位已经存在缓存")) {
                params.adInfo.onConfigSdkFailed("ks");
            }
            return;
        }

        // Forces a count of one on the caller's slot object itself, before the request. Only the
        // first returned ad is used below.
        slot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求KS激励视频广告 adCount = %d", slot.getAdCount());
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        // The reward callback extra data carries a thirdUserId (the device id from GlobalConfig)
        // and an extraData string built by ExtraParamsUtils from lastAppId and the slot. The scene
        // is final so that the load callback can read the same map back and pull transUuid out of
        // it.
        Map<String,String> extraData = new HashMap<>();
        extraData.put("thirdUserId", GlobalConfig.getDeviceId(AdTool.getAdTool().getContext()));
        String extraParams;

        extraParams =  ExtraParamsUtils.getExtraParams(lastAppId, slot);
        extraData.put("extraData", extraParams);
        final KsScene rewardScene = new KsScene.Builder(unitId).rewardCallbackExtraData(extraData).build();
        // cacheSlot runs before the load-manager check, so a request that ends there has already
        // been recorded.
        AdEventReporter.cacheSlot(slot, "ks", params.isBuff);
        // A missing load manager goes to the chain first here. The listener gets 60007 only when
        // the chain is absent or exhausted.
        if(KsAdSDK.getLoadManager() == null) {
            if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("ks");
            } else if(params.rewardListener != null) {
                params.rewardListener.onError(60007, "ks sdk not init");
            }
            return;
        }
        KsAdSDK.getLoadManager().loadRewardVideoAd(rewardScene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                if(params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "ks", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                // The third-party drop report is sent on every SDK error, regardless of isBuff.
                AdEventReporter.reportAdDropThird(slot, "ks", i, s);
                BLogger.e("UAD_LOG", "%s 请求KS激励视频广告失败 %d : %s", slot.getUnitId(), i, s);
                // On an SDK error the chain decides through onLoadError. When it returns true
                // nothing more happens here; when it returns false the next SDK is tried. With no
                // chain, the listener gets the SDK's own code and message.
                if(params.adInfo != null) {
                    if (params.adInfo.onLoadError(i, s)) {

                    } else {
                        params.adInfo.onConfigSdkFailed("ks");
                    }
                } else if(params.rewardListener != null) {
                    params.rewardListener.onError(i, s);
                }
            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
                // An empty or null list is answered before it is reported. The chain moves on if
                // it is not exhausted, otherwise the listener gets -1; then the 60008 report goes
                // through the reporter that isBuff selects.
                if(list == null || list.size() == 0) {
                    if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ks");
                    } else if(params.rewardListener != null) {
                        params.rewardListener.onError(-1, "请求KS激励视频广告无返回数据");
                    }
                    if(params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "ks", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    }
                    BLogger.e("UAD_LOG", "请求KS激励视频广告无返回数据");
                    return;
                }
                // Only the first ad is used; any further ads in the list are ignored.
                UnionAdInfo adInfo = UnionAdInfo.fromKsRewardVideo(slot.getSlotId(), slot.getUnitId(), list.get(0));
                // Reads the extraData string back from the scene and stores its transUuid field as
                // the label. A missing or non-JSON string throws; the exception is printed and the
                // label is left unset. optString gives an empty string when transUuid is absent.
                if (rewardScene != null && rewardScene.getRewardCallbackExtraData() != null) {
                    try {
                        String extra = (String) rewardScene.getRewardCallbackExtraData().get("extraData");
                        JSONObject object = new JSONObject(extra);
                        adInfo.setLabel(object.optString("transUuid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Slot fields are copied into adInfo setters whose names differ: ad_online_staus
                // goes to drawMode, req_count to slotType, rty_cn to sortOrder and is_force to
                // app. The bidding notifications later pass requestCount (the eCPM) to setBidEcpm.
                adInfo.setDrawMode(slot.getAd_online_staus());
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                try {
                    // Same bidding rule as the splash loaders: for wf_switch "2" the raw eCPM goes
                    // to requestCount and its value over 100 to bidPrice.
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(list.get(0).getECPM());
                        adInfo.setBidPrice(String.format("%.2f", list.get(0).getECPM() / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfo.setSlotType(slot.getReq_count());
                adInfo.setSortOrder(slot.getRty_cn());
                adInfo.setApp(slot.isIs_force());
                // The duplicate check runs on every load but only matters with isBuff on. Then a
                // duplicate is reported as a same-creative fill and never cached or delivered.
                boolean sameCompared = AdSelector.isSameRewardAd(slot.getSlotId(), list.get(0));
                if(params.isBuff && sameCompared) {//是否重复
                    BLogger.d("UAD_LOG", "请求KS激励视频广告成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfo);
                    if(params.adInfo != null) {
                        if (params.adInfo.onLoadError(60007, "请求KS激励视频广告成功、存在相同的物料，不做缓存")) {

                        } else {
                            params.adInfo.onConfigSdkFailed("ks");
                        }
                    }
                    return;
                }
                // Only an ad that is not a duplicate, or any ad when isBuff is off, reaches this
                // point and is wrapped.
                RewardVideoAdImpl rewardVideoAd = new RewardVideoAdImpl(list.get(0), adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                // Same rule as the splash request: with isBuff off the load itself counts as the
                // show.
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_LOG", "请求KS激励视频广告成功");
                // With isBuff on but no chain, the condition fails and the ad falls through to the
                // reward listener instead.
                if(params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(rewardVideoAd);
                } else if(params.rewardListener != null) {
                    params.rewardListener.onLoad(rewardVideoAd);
                }
            }

            // Results arrive through onRewardVideoAdLoad; this callback is left empty.
            @Override
            public void onRewardVideoResult(List<KsRewardVideoAd> list) {

            }
        });
    }

    /**
     * Full-screen video backed by the KS interstitial API. The request goes through
     * loadInterstitialAd, and the result is wrapped so that getKsInterstitialAd() returns it.
     * Routing matches loadRewardVideoRequest, except that there is no buffered-unit check and no
     * reward extra data.
     */
    public static void loadFullScreenVideoRequest(UnionAdSlot slot, final RewardAdParams params) {
        if(params == null) {
            return;
        }
        if(slot == null || !sdkInitialized) {

            if(params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求KS全屏视频广告错误");
            }
            long adId = 0;
            if(slot != null) {
                adId = slot.getSlotId();
            }
            if(params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "请求KS全屏视频广告错误%d", 60006);
            return;
        }
        // Sets the caller's slot to one ad. The scene below is built from the unit id alone.
        slot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求KS全屏视频广告(新插屏) adCount = %d", slot.getAdCount());
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId).build();
        AdEventReporter.cacheSlot(slot, "ks", params.isBuff);
        if(KsAdSDK.getLoadManager() == null) {
            if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("ks");
            } else if(params.fullScreenListener != null) {
                params.fullScreenListener.onError(60007, "ks sdk LoadManager is null");
            }
            return;
        }
        KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
            @Override
            public void onError(int i, String s) {
                if(params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(slot, "ks", 60007, i + ":" + s);
                } else {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                BLogger.e("UAD_LOG", "请求KS全屏视频广告(新插屏)失败 %d : %s", i, s);
                if(params.adInfo != null) {
                    if (params.adInfo.onLoadError(i, s)) {

                    } else {
                        params.adInfo.onConfigSdkFailed("ks");
                    }
                } else if(params.fullScreenListener != null) {
                    params.fullScreenListener.onError(i, s);
                }
            }

            @Override
            public void onRequestResult(int i) {
                BLogger.d("UAD_LOG", "请求KS全屏视频广告(新插屏) onRequestResult=%d", i);
            }

            @Override
            public void onInterstitialAdLoad(List<KsInterstitialAd> list) {
                if(list == null || list.size() == 0) {
                    if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ks");
                    } else if(params.fullScreenListener != null) {
                        params.fullScreenListener.onError(-1, "请求KS全屏视频广告无返回数据");
                    }
                    if(params.isBuff) {
                        BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "ks", 60008, "");
                    } else {
                        AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    }
                    BLogger.e("UAD_LOG", "请求KS全屏视频广告(新插屏)无返回数据");
                    return;
                }
                // Only the first interstitial is wrapped.
                KsInterstitialAd ksInterstitialAd = list.get(0);
                UnionAdInfo adInfo = UnionAdInfo.fromKsInterstitial(slot.getSlotId(), slot.getUnitId(), ksInterstitialAd);

                adInfo.setDrawMode(slot.getAd_online_staus());
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(ksInterstitialAd.getECPM());
                        adInfo.setBidPrice(String.format("%.2f", ksInterstitialAd.getECPM() / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setEcpm("1");
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfo.setSlotType(slot.getReq_count());
                adInfo.setSortOrder(slot.getRty_cn());
                adInfo.setApp(slot.isIs_force());
                // Duplicates are dropped only with isBuff on, exactly as for reward videos.
                boolean sameCompared = AdSelector.isSameFullAd(slot.getSlotId(), ksInterstitialAd);
                if(params.isBuff && sameCompared) {//是否重复
                    BLogger.d("UAD_LOG", "请求KS全屏视频广告(新插屏)成功、存在相同的物料，不做缓存");
                    AdEventReporter.reportAdFillSame(adInfo);

                    if(params.adInfo != null) {
                        if (params.adInfo.onLoadError(60007, "请求KS全屏视频广告成功、存在相同的物料，不做缓存")) {

                        } else {
                            params.adInfo.onConfigSdkFailed("ks");
                        }
                    }
                    return;
                }
                // Wrapping the interstitial directly makes getKsInterstitialAd() non-null. That
                // getter is the first one the full-screen win and loss branches check.
                UnionAdWrapper adWrapper = new UnionAdWrapper(ksInterstitialAd, adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_LOG", "请求KS全屏视频广告(新插屏)成功");
                if(params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(adWrapper);
                } else if(params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(adWrapper);
                }
            }
        });
    }

    /**
     * Maps a package name to the ad info whose install should be reported, and is created on first
     * add. As a WeakHashMap it holds its String keys weakly, so an entry can vanish once no other
     * strong reference to that key string remains. The map has no synchronisation.
     */
    private static WeakHashMap<String, UnionAdInfo> installListeners;

    /**
     * An empty package name or a null ad info is ignored. A second add for the same package
     * replaces the earlier ad info, so only the latest one is reported.
     */
    public static void addInstallListener(String packageName, UnionAdInfo adInfo) {
        if(TextUtils.isEmpty(packageName) || adInfo == null) {
            return;
        }
        if(installListeners == null) {
            installListeners = new WeakHashMap<>();
        }
        BLogger.d("UAD_LOG", "添加进KS安装监听队列 %s", packageName);
        installListeners.put(packageName, adInfo);
    }

    /**
     * The entry is removed before it is reported, so each registration is reported at most once; a
     * second call for the same package returns false. Returns true only when an entry existed and
     * was reported with the given status. An absent or empty map returns false at once.
     */
    public static boolean reportInstallEvent(String packageName, int status) {
        if(installListeners == null || installListeners.isEmpty()) {
            return false;
        }
        UnionAdInfo removedInstallAd = installListeners.remove(packageName);
        if(removedInstallAd != null) {
            BLogger.d("UAD_LOG", "安装KS广告事件上报 %s", packageName);
            AdEventReporter.reportInstalled(removedInstallAd, status);
            return true;
        }
        return false;
    }

    /**
     * Feed entry point for the listener-based waterfall. Rejection always goes to the listener and
     * to AdEventReporter, regardless of isBuff and without consulting the backup callback.
     */
    public static void loadFeedAd(UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback rewardBackupCallback, String sourceTag,
                                  final boolean isBuff){
        if(slot == null || !sdkInitialized) {
            if(feedListener != null) {
                feedListener.onError(60006, "请求KS信息流广告错误");
            }
            AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "ks", !sdkInitialized ? 60006 : 60001, "");
            BLogger.e("UAD_FEED_LOG", "请求KS信息流广告错误%d ", 60006);
            return;
        }
        BLogger.d("UAD_FEED_LOG", "请求KS信息流广告 adCount=%d unitId=%s slotType=%d", slot.getAdCount(), slot.getUnitId(), slot.getSlotType());
        // slot type 1 is the self-rendered (native) feed, everything else is the template feed
        if(slot.getSlotType() == 1) {
            loadNativeFeedAd(slot, feedListener, rewardBackupCallback, sourceTag, isBuff);
        } else {
            loadTemplateFeedAd(slot, feedListener, rewardBackupCallback, sourceTag, isBuff);
        }
    }

    /**
     * Self-rendered feed. Several ads can come back; each is wrapped and fill-reported on its own,
     * and all are delivered together in one onLoad call.
     */
    private static void loadNativeFeedAd(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback rewardBackupCallback, final String sourceTag,
                                         final boolean isBuff){

        float expressViewWidth;
        // A width of 0 means none was configured, so the screen width in dp is used. The value is
        // then truncated to whole dp and converted to pixels. Example: a 1080-pixel screen at
        // density 3 gives 360.5 dp, which is cast to 360 before dpToPx.
        if (slot.getExpressViewWidth() == 0) {
            expressViewWidth = getDefaultExpressWidth(AdUnionTool.getAdTool().getContext());
        } else {
            expressViewWidth = slot.getExpressViewWidth();
        }
        //转换px
        expressViewWidth = PxUtils.dpToPx(AdUnionTool.getAdTool().getContext(), (int) expressViewWidth);
        BLogger.d("UAD_FEED_LOG", "请求KS自渲染信息流广告 unitId=%s width=%d adCount=%d", slot.getUnitId(), (int)expressViewWidth, slot.getAdCount());
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId)
                .width((int)expressViewWidth)
                .adNum(slot.getAdCount()).build();
        AdEventReporter.reportRealAdSlot(slot, "ks");
        // A missing load manager reports 60006 to the listener only, with no chain hand-off and no
        // event report.
        if(KsAdSDK.getLoadManager() == null) {
            if(feedListener != null) {
                feedListener.onError(60006, "KS LoadManager null");
            }
            return;
        }
        KsAdSDK.getLoadManager().loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
            @Override
            public void onError(int i, String s) {
                // The chain comes first and the listener second. The slot error is reported only
                // when isBuff is off, and only after that notification.
                if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                    rewardBackupCallback.onConfigSdkFailed("ks");
                } else if(feedListener != null) {
                    feedListener.onError(i, s);
                }
                if(!isBuff) {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                BLogger.e("UAD_FEED_LOG", "请求KS信息流自渲染广告失败 %d : %s", i, s);
            }

            @Override
            public void onNativeAdLoad(List<KsNativeAd> list) {
                // Empty results use the same chain-then-listener order. The 60008 report goes
                // through AdEventReporter even with isBuff on.
                if(list == null || list.size() == 0) {
                    if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                        rewardBackupCallback.onConfigSdkFailed("ks");
                    } else if(feedListener != null) {
                        feedListener.onError(-1, "请求KS信息流自渲染广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求KS信息流自渲染广告无返回数据");
                    return;
                }
                List<UnionFeedAd> listAd = new ArrayList<>();
                // Each returned ad gets its own UnionAdInfo built from the same slot fields, and
                // its fill is reported once. When there is no listener, the ads are still built
                // and reported but not collected.
                for(int i = 0; i < list.size(); i++){
                    KsNativeAd ksNativeAd = list.get(i);
                    UnionAdInfo adInfo = UnionAdInfo.fromKsNative(slot.getSlotId(), slot.getUnitId(), ksNativeAd);
                    adInfo.setOrigin(sourceTag);
                    adInfo.setAppInfo(slot.getAppInfo());
                    adInfo.setWebInfo(slot.getWebInfo());

                    // playUrl first receives the template, but it is set again to wf_switch
                    // further down, so wf_switch is the value that remains. price and
                    // videoDuration take the slot's configured width and height as they stand.
                    adInfo.setPlayUrl(slot.getTemplate());
                    adInfo.setPrice(slot.getExpressViewWidth());
                    adInfo.setVideoDuration(slot.getExpressViewHeight());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfo.setRequestCount(ksNativeAd.getECPM());
                            adInfo.setBidPrice(String.format("%.2f", ksNativeAd.getECPM() / 100f).replace(",", "."));
                        } else {
                            adInfo.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception e) {
                        BLogger.e("UAD_FEED_LOG", "feedAd ks native cpm error:%s", e.getMessage());
                    }
                    adInfo.setPlayUrl(slot.getWf_switch());
                    adInfo.setWfSort(slot.getWf_sort());
                    adInfo.setValidTime(slot.getValid_time());
                    adInfo.setSortOrder(slot.getRty_cn());
                    // The feed wrapper receives isBuff and the slot as well as the ad and its
                    // info.
                    UnionFeedAdImpl feedAd = new UnionFeedAdImpl(ksNativeAd, adInfo, isBuff, slot);
                    if(feedListener != null) {
                        listAd.add(feedAd);
                    }
                    AdEventReporter.reportAdFill(adInfo);
                    BLogger.d("UAD_LOG", "请求KS信息流自渲染广告成功 %s", feedAd.toString());
                }
                if(feedListener != null) {
                    feedListener.onLoad(listAd);
                }
            }
        });
    }

    /**
     * Template feed. It works like the native path, but the scene also carries a pixel height, and
     * the ads come from loadConfigFeedAd as KsFeedAd objects.
     */
    private static void loadTemplateFeedAd(final UnionAdSlot slot, final UnionFeedAd.UnionFeedAdListener feedListener, final RewardBackupCallback rewardBackupCallback, final String sourceTag,
                                           final boolean isBuff){

        float expressViewWidth;
        if (slot.getExpressViewWidth() == 0) {
            expressViewWidth = getDefaultExpressWidth(AdUnionTool.getAdTool().getContext());
        } else {
            expressViewWidth = slot.getExpressViewWidth();
        }
        //转换px
        int widthPx = PxUtils.dpToPx(AdUnionTool.getAdTool().getContext(), (int) expressViewWidth);
        float expressViewHeight = slot.getExpressViewHeight();
        // The configured height in dp is converted the same way. A height of 0 goes to dpToPx as
        // it is, with no default applied.
        int heightPx = PxUtils.dpToPx(AdUnionTool.getAdTool().getContext(), (int) expressViewHeight);
        BLogger.d("UAD_FEED_LOG", "请求KS信息流模版广告 unitId = %s expressViewWidth=%.2f width=%d height=%d", slot.getUnitId(), expressViewWidth, widthPx, heightPx);
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId)
                .width(widthPx)
                .height(heightPx)
                .adNum(slot.getAdCount())
                .build();
        AdEventReporter.reportRealAdSlot(slot, "ks");
        KsAdSDK.getLoadManager().loadConfigFeedAd(scene, new KsLoadManager.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                    rewardBackupCallback.onConfigSdkFailed("ks");
                } else if(feedListener != null) {
                    feedListener.onError(i, s);
                }
                if(!isBuff) {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                BLogger.e("UAD_FEED_LOG", "请求KS信息流模版广告失败 %d : %s", i, s);
            }

            @Override
            public void onFeedAdLoad(List<KsFeedAd> list) {
                if (list == null || list.size() == 0) {
                    if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                        rewardBackupCallback.onConfigSdkFailed("ks");
                    } else if(feedListener != null) {
                        feedListener.onError(-1, "请求KS信息流模版广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求KS信息流模版广告无返回数据");
                    return;
                }
                List<UnionFeedAd> listAd = new ArrayList<>();
                // Each returned feed ad gets its own UnionAdInfo, priced from its own eCPM when
                // the slot bids and from the slot cpm otherwise.
                for (int i = 0 ; i < list.size(); i++) {
                    UnionAdInfo adInfo = UnionAdInfo.fromKsFeed(slot.getSlotId(), slot.getUnitId(), list.get(i));
                    adInfo.setOrigin(sourceTag);
                    adInfo.setAppInfo(slot.getAppInfo());
                    adInfo.setWebInfo(slot.getWebInfo());

                    adInfo.setPlayUrl(slot.getTemplate());
                    adInfo.setPrice(slot.getExpressViewWidth());
                    adInfo.setVideoDuration(slot.getExpressViewHeight());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfo.setRequestCount(list.get(i).getECPM());
                            adInfo.setBidPrice(String.format("%.2f", list.get(i).getECPM() / 100f).replace(",", "."));
                        } else {
                            adInfo.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception e) {
                        BLogger.e("UAD_FEED_LOG", " feedAd ks cpm error:%s", e.getMessage());
                    }
                    adInfo.setPlayUrl(slot.getWf_switch());
                    adInfo.setWfSort(slot.getWf_sort());
                    adInfo.setValidTime(slot.getValid_time());
                    adInfo.setSortOrder(slot.getRty_cn());

                    UnionFeedAdImpl feedAd = new UnionFeedAdImpl(list.get(i), adInfo, isBuff, slot);
                    if(feedListener != null) {
                        listAd.add(feedAd);
                    }
                    AdEventReporter.reportAdFill(adInfo);
                    BLogger.d("UAD_LOG", "请求KS信息流模版广告成功 %s", feedAd.toString());
                }
                if(feedListener != null) {
                    feedListener.onLoad(listAd);
                }
            }
        });
    }

    /**
     * Single feed ad for the RewardAdParams flow. The first template feed ad is wrapped in a
     * UnionAdWrapper. With isBuff it goes to the chain; otherwise it goes to the full-screen
     * listener.
     */
    public static void loadFeedRequest(UnionAdSlot slot, final RewardAdParams params){
        if(params == null) {
            return;
        }
        if(slot == null || !sdkInitialized) {
            if(params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求KS全屏信息流广告错误");
            }
            long adId = 0;
            if(slot != null) {
                adId = slot.getSlotId();
            }
            if(params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(adId, "ks", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_FEED_LOG", "KSFull 请求KS全屏信息流广告错误%d isBuff:%b", 60006, params.isBuff);
            return;
        }
        float expressViewWidth;
        if (slot.getExpressViewWidth() == 0) {
            expressViewWidth = getDefaultExpressWidth(AdUnionTool.getAdTool().getContext());
        } else {
            expressViewWidth = slot.getExpressViewWidth();
        }
        int widthPx = PxUtils.dpToPx(AdUnionTool.getAdTool().getContext(), (int) expressViewWidth);
        float expressViewHeight = slot.getExpressViewHeight();
        int heightPx = PxUtils.dpToPx(AdUnionTool.getAdTool().getContext(), (int) expressViewHeight);
        BLogger.d("UAD_FEED_LOG", "请求KS信息流广告 unitId = %s expressViewWidth=%.2f width=%d height=%d", slot.getUnitId(), expressViewWidth, widthPx, heightPx);
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        // The scene here is built from width and count only.
        KsScene scene = new KsScene.Builder(unitId)
                .width(widthPx)
                .adNum(slot.getAdCount()).build();
        AdEventReporter.cacheSlot(slot, "ks", params.isBuff);
        KsAdSDK.getLoadManager().loadConfigFeedAd(scene, new KsLoadManager.FeedAdListener() {
            @Override
            public void onError(int i, String s) {
                // Reporting and callbacks alike run inside a try whose catch is empty. An
                // exception in this handler therefore ends it without any trace.
                try {
                    BLogger.e("UAD_FEED_LOG", "请求KS信息流模版广告失败 %d : %s", i, s);
                    if (!params.isBuff) {
                        AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                    }
                    if (params.adInfo != null) {
                        if (params.adInfo.onLoadError(i, s)) {

                        } else {
                            params.adInfo.onConfigSdkFailed("ks");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(i, s);
                    }
                } catch (Exception e){

                }
            }

            @Override
            public void onFeedAdLoad(List<KsFeedAd> list) {
                if(list == null || list.size() == 0) {
                    // Here an empty result asks the chain's onLoadError instead of checking
                    // isBackupExhausted. A false answer moves on to the next SDK.
                    if(params.adInfo != null) {
                        if (params.adInfo.onLoadError(-1, "请求KS模板信息流广告无返回数据")) {

                        } else {
                            params.adInfo.onConfigSdkFailed("ks");
                        }
                    } else if(params.fullScreenListener != null) {
                        params.fullScreenListener.onError(-1, "请求KS模板信息流广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求KS模板信息流广告无返回数据");
                    return;
                }
                // Only the first feed ad is wrapped, whatever count adNum asked for.
                UnionAdInfo adInfo = UnionAdInfo.fromKsFeed(slot.getSlotId(), slot.getUnitId(), list.get(0));
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());

                adInfo.setPlayUrl(slot.getTemplate());
                adInfo.setPrice(slot.getExpressViewWidth());
                adInfo.setVideoDuration(slot.getExpressViewHeight());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(list.get(0).getECPM());
                        adInfo.setBidPrice(String.format("%.2f", list.get(0).getECPM() / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.d("UAD_FEED_LOG", " feedAd ks cpm error:%s", e.getMessage());
                }
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setSortOrder(slot.getRty_cn());

                // A wrapper around a KsFeedAd answers getKsFeedAd(). The full-screen bidding
                // branches reach that getter after checking the interstitial and full-screen ones.
                UnionAdWrapper feedAd = new UnionAdWrapper(list.get(0), adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_FEED_LOG", "请求KS信息流视频广告成功:%s", adInfo.getBidPrice());

                if(params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(feedAd);
                } else if(params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(feedAd);
                }
            }
        });
    }

    /**
     * Self-rendered full-screen ad: a native ad request whose first result is wrapped in a
     * UnionAdWrapper and routed through params the same way as in loadFeedRequest.
     */
    public static void loadSelfRenderFullScreenRequest(final UnionAdSlot slot, final RewardAdParams params){
        if(params == null) {
            return;
        }
        if(slot == null || !sdkInitialized) {

            if(params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求KS自渲染全屏信息流广告错误");
            }
            long adId = 0;
            if(slot != null) {
                adId = slot.getSlotId();
            }
            if(params.isBuff) {
                // The ternary is written the other way round from the other loaders but yields the
                // same codes: 60001 when the SDK is initialised, so the slot was null, and 60006
                // otherwise.
                BuffAdEventReporter.reportSlotEvent(adId, "ks", sdkInitialized ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(adId, "ks", sdkInitialized ? 60001 : 60006, "");
            }
            BLogger.e("UAD_FEED_NATIVE_LOG", "KS自渲染全屏 请求错误 isBuff:%b", params.isBuff);
            return;
        }
        float expressViewWidth;

        if (slot.getExpressViewWidth() == 0) {
            expressViewWidth = getDefaultExpressWidth(AdUnionTool.getAdTool().getContext());
        } else {
            expressViewWidth = slot.getExpressViewWidth();
        }
        //转换px
        expressViewWidth = PxUtils.dpToPx(AdUnionTool.getAdTool().getContext(), (int) expressViewWidth);
        BLogger.d("UAD_FEED_NATIVE_LOG", "请求KS自渲染信息流广告 unitId=%s isBuff:%b", slot.getUnitId(), params.isBuff);
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId)
                .width((int)expressViewWidth)
                .adNum(slot.getAdCount()).build();
        AdEventReporter.cacheSlot(slot, "ks",params.isBuff);
        KsAdSDK.getLoadManager().loadNativeAd(scene, new KsLoadManager.NativeAdListener() {
            @Override
            public void onError(int i, String s) {
                BLogger.e("UAD_FEED_NATIVE_LOG", "KS自渲染全屏信息流广告失败 %d:%s isBuff:%b", i, s, params.isBuff);
                if (!params.isBuff) {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                // The next SDK is tried only when a chain exists and onLoadError returns false.
                // Without a chain the listener is told, if present.
                if (params.adInfo != null) {
                    if (!params.adInfo.onLoadError(i, s)) {
                        params.adInfo.onConfigSdkFailed("ks");
                    }
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onError(i, s);
                }
            }

            @Override
            public void onNativeAdLoad(List<KsNativeAd> list) {
                // An empty list checks isBackupExhausted before moving on. It reports 60008
                // through AdEventReporter whatever isBuff is, and logs nothing.
                if(list == null || list.isEmpty()) {
                    if(params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                        params.adInfo.onConfigSdkFailed("ks");
                    } else if(params.fullScreenListener != null) {
                        params.fullScreenListener.onError(-1, "KS自渲染全屏信息流无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    return;
                }
                // Only the first native ad is used, although the scene asked for the slot's ad
                // count.
                KsNativeAd ksNativeAd = list.get(0);
                UnionAdInfo adInfo = UnionAdInfo.fromKsNative(slot.getSlotId(), slot.getUnitId(), ksNativeAd);
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(slot.getAppInfo());
                adInfo.setWebInfo(slot.getWebInfo());
                try {
                    if ("2".equals(slot.getWf_switch())) {
                        adInfo.setRequestCount(ksNativeAd.getECPM());
                        adInfo.setBidPrice(String.format("%.2f", ksNativeAd.getECPM() / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(slot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.d("UAD_FEED_NATIVE_LOG", "KS自渲染全屏 cpm error:%s", e.getMessage());
                }
                adInfo.setPlayUrl(slot.getWf_switch());
                adInfo.setWfSort(slot.getWf_sort());
                adInfo.setValidTime(slot.getValid_time());
                adInfo.setSortOrder(slot.getRty_cn());
                adInfo.setEcpm("1");
                adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                adInfo.setSlotType(slot.getReq_count());
                adInfo.setApp(slot.isIs_force());
                adInfo.setDrawMode(slot.getAd_online_staus());

                // Wrapping the native ad makes getKsNativeAd() non-null. That is the last getter
                // the full-screen bidding branches check.
                UnionAdWrapper feedAd = new UnionAdWrapper(ksNativeAd, adInfo);

                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_FEED_NATIVE_LOG", "请求KS自渲染全屏信息流广告成功:%s", adInfo.getBidPrice());

                if(params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(feedAd);
                } else if(params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(feedAd);
                }
            }
        });
    }

    /**
     * Returns the screen width in dp for slots with no configured width. A null context gives 640,
     * and a density of 0 or less counts as 1 so that the division stays defined. The added 0.5
     * makes the callers' int cast round to nearest: 1080 pixels at density 2.75 is 392.7 dp, plus
     * 0.5 is 393.2, which becomes 393.
     */
    private static float getDefaultExpressWidth(Context context) {
        if(context == null) {
            return 640;
        }
        float density = context.getResources().getDisplayMetrics().density;
        if(density <= 0) {
            density = 1;
        }
        return context.getResources().getDisplayMetrics().widthPixels / density + 0.5f;
    }

    /**
     * Draw ads: every returned ad is wrapped as a DrawVideoAdImpl and delivered in one list.
     * Prices always come from the slot cpm; no eCPM is read and no show event is reported at load.
     */
    public static void loadDrawVideoAd(final UnionAdSlot slot, final RewardBackupCallback rewardBackupCallback, final UnionDrawVideoAd.UnionDrawVideoAdListener drawVideoAdListener, final String sourceTag,
                                       final boolean isBuff){
        if(slot == null || !sdkInitialized) {
            if(drawVideoAdListener != null) {
                drawVideoAdListener.onError(60006, "请求KS视频流广告错误");
            }
            if(isBuff) {
                BuffAdEventReporter.reportSlotEvent(slot != null ? slot.getSlotId() : 0, "ks", !sdkInitialized ? 60006 : 60001, "");
            } else {
                AdEventReporter.reportAdError(slot != null ? slot.getSlotId() : 0, "ks", !sdkInitialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "请求KS视频流广告错误 %d", 60006);
            return;
        }
        AdEventReporter.reportRealAdSlot(slot, "ks");
        BLogger.d("UAD_LOG", "请求KS视频流广告 adCount = %d unitId = %s", slot.getAdCount(), slot.getUnitId());
        // A unit id that fails to parse leaves -1 here, rather than the 0 the other loaders use.
        long unitId = -1;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        // adNum takes the slot's ad count, so several ads may come back.
        KsScene scene = new KsScene.Builder(unitId).adNum(slot.getAdCount()).build();
        KsAdSDK.getLoadManager().loadDrawAd(scene, new KsLoadManager.DrawAdListener() {
            @Override
            public void onError(int i, String s) {
                if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                    rewardBackupCallback.onConfigSdkFailed("ks");
                } else if(drawVideoAdListener != null) {
                    drawVideoAdListener.onError(i, s);
                }
                if(!isBuff) {
                    AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                }
                BLogger.e("UAD_LOG", "请求KS视频流模版广告失败 %d : %s", i, s);
            }

            @Override
            public void onDrawAdLoad(List<KsDrawAd> list) {
                if(list == null || list.isEmpty()) {
                    if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                        rewardBackupCallback.onConfigSdkFailed("ks");
                    } else if(drawVideoAdListener != null) {
                        drawVideoAdListener.onError(-1, "请求KS视频流模版广告无返回数据");
                    }
                    // An empty result is reported only with isBuff off. Both failure callbacks use
                    // the same chain-then-listener order.
                    if(!isBuff) {
                        AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    }
                    BLogger.e("UAD_LOG", "请求KS视频流模版广告无返回数据");
                    return;
                }
                List<UnionDrawVideoAd> listAd = new ArrayList<>();
                for(int i = 0; i < list.size(); i ++) {
                    // Every ad in the list is wrapped. price, videoDuration and playUrl are each
                    // set twice below and the later values win, so playUrl ends as wf_switch.
                    UnionAdInfo adInfo = UnionAdInfo.fromKsDraw(slot.getSlotId(), slot.getUnitId(), 0, list.get(i));
                    adInfo.setOrigin(sourceTag);

                    adInfo.setAppInfo(slot.getAppInfo());
                    adInfo.setWebInfo(slot.getWebInfo());

                    adInfo.setPrice(slot.getExpressViewWidth());
                    adInfo.setVideoDuration(slot.getExpressViewHeight());
                    adInfo.setScreenType(slot.getScreenType());

                    adInfo.setPlayUrl(slot.getTemplate());
                    adInfo.setPrice(slot.getExpressViewWidth());
                    adInfo.setVideoDuration(slot.getExpressViewHeight());
                    // bidPrice is always the configured cpm here, even when wf_switch is "2", so
                    // this method never sets requestCount.
                    adInfo.setBidPrice(slot.getCpm());
                    adInfo.setPlayUrl(slot.getWf_switch());
                    adInfo.setWfSort(slot.getWf_sort());
                    adInfo.setValidTime(slot.getValid_time());
                    adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                    // The wrapper also receives the slot's scene and the slot itself. Unlike the
                    // feed loaders, the list is filled even when there is no listener.
                    DrawVideoAdImpl drawVideoAd = new DrawVideoAdImpl(list.get(i), adInfo, slot.getScene(), slot);
                    listAd.add(drawVideoAd);
                    AdEventReporter.reportAdFill(adInfo);
                    adInfo.setTimestamp(0);

                    BLogger.d("UAD_LOG", "请求KS视频流模版广告成功 %s", drawVideoAd.toString());
                }
                if(drawVideoAdListener != null) {
                    drawVideoAdListener.onLoad(listAd);
                }
            }
        });
    }

    /**
     * Template interstitial. It always requests one ad and rejects with 60006 while the slot is
     * null or sdkInitialized is false.
     */
    public static void loadInteractionAd(final UnionAdSlot slot, final UnionInteractionAd.UnionInteractionAdListener interactionListener, final RewardBackupCallback rewardBackupCallback, final String sourceTag,
                                         final boolean isBuff){

        // This rejection consults the backup callback first: a live chain moves on to the next
        // SDK, and otherwise the listener gets 60006. The report always goes through
        // AdEventReporter.
        if(slot == null || !sdkInitialized) {
            if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                rewardBackupCallback.onConfigSdkFailed("ks");
            } else if(interactionListener != null) {
                interactionListener.onError(60006, "请求KS插屏广告错误");
            }
            AdEventReporter.reportAdError(slot != null ? slot.getSlotId() : 0, "ks", !sdkInitialized ? 60006 : 60001, "");
            BLogger.e("UAD_LOG", "请求KS插屏广告错误%d", 60006);
            return;
        }
        BLogger.d("UAD_LOG", "请求KS插屏广告 adCount = %d unitId = %s", slot.getAdCount(), slot.getUnitId());
        long unitId = 0;
        try{
            unitId = Long.parseLong(slot.getUnitId());
        }catch (Exception e) {

        }
        KsScene scene = new KsScene.Builder(unitId).adNum(1).build();
        AdEventReporter.reportRealAdSlot(slot, "ks");
        KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
            @Override
            public void onError(int i, String s) {
                // SDK errors follow the same order, chain first and listener second.
                if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                    rewardBackupCallback.onConfigSdkFailed("ks");
                } else if(interactionListener != null) {
                    interactionListener.onError(i, s);
                }
                // The slot error is reported on every SDK error, with or without isBuff.
                AdEventReporter.reportSlotError(slot, "ks", 60007, i + ":" + s);
                BLogger.e("UAD_LOG", "请求KS模版插屏广告失败 %d :%s", i, s);
            }

            @Override
            public void onRequestResult(int i) {

            }

            @Override
            public void onInterstitialAdLoad(List<KsInterstitialAd> list) {
                if(list == null || list.size() == 0) {
                    if(rewardBackupCallback != null && !rewardBackupCallback.isBackupExhausted()) {
                        rewardBackupCallback.onConfigSdkFailed("ks");
                    } else if(interactionListener != null) {
                        interactionListener.onError(-1, "请求KS模版插屏广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(), "ks", 60008, "");
                    BLogger.e("UAD_LOG", "请求KS模版插屏广告无返回数据");
                    return;
                }
                List<UnionInteractionAd> listAd = new ArrayList<>();
                // Although one ad is requested, the loop handles whatever the SDK returns. Each ad
                // is priced, wrapped with isBuff and the slot, and fill-reported. With isBuff off,
                // it is also show-reported at once.
                for(int i = 0 ; i < list.size(); i++){
                    UnionAdInfo adInfo = UnionAdInfo.fromKsInterstitial(slot.getSlotId(), slot.getUnitId(), list.get(i));
                    adInfo.setOrigin(sourceTag);
                    adInfo.setAppInfo(slot.getAppInfo());
                    adInfo.setWebInfo(slot.getWebInfo());

                    adInfo.setPlayUrl(slot.getTemplate());
                    adInfo.setPrice(slot.getExpressViewWidth());
                    adInfo.setVideoDuration(slot.getExpressViewHeight());
                    try {
                        if ("2".equals(slot.getWf_switch())) {
                            adInfo.setRequestCount(list.get(i).getECPM());
                            adInfo.setBidPrice(String.format("%.2f", list.get(i).getECPM() / 100f).replace(",", "."));
                        } else {
                            adInfo.setBidPrice(slot.getCpm());
                        }
                    } catch (Exception e) {
                        BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                    }
                    adInfo.setSortOrder(slot.getRty_cn());
                    adInfo.setPlayUrl(slot.getWf_switch());
                    adInfo.setWfSort(slot.getWf_sort());
                    adInfo.setValidTime(slot.getValid_time());
                    adInfo.setTimestamp(System.currentTimeMillis() - slot.getStartFetchTime());
                    InteractionAdImpl interactionAd = new InteractionAdImpl(list.get(i), adInfo, isBuff, slot);
                    if(interactionListener != null) {
                        listAd.add(interactionAd);
                    }
                    AdEventReporter.reportAdFill(adInfo);
                    adInfo.setTimestamp(0);
                    if(!isBuff) {
                        AdEventReporter.reportAdShow(adInfo);
                    }
                    BLogger.d("UAD_LOG", "请求KS插屏模版广告成功 %s", interactionAd.toString());
                }
                if(interactionListener != null) {
                    interactionListener.onLoad(listAd);
                }
            }

        });
    }

    /**
     * Shows a loaded KS interstitial in the given activity. The play config passed along ignores
     * every setter. It reports landscape, thirty-second skip and sound all as false, and the show
     * scene as null. With no ad, a no-show event is reported for adInfo instead.
     */
    public static void showInterstitialAd(KsInterstitialAd ksInterstitialAd, UnionAdInfo adInfo, Activity activity) {
        if(ksInterstitialAd != null) {
            ksInterstitialAd.showInterstitialAd(activity, new KsVideoPlayConfig() {
                @Override
                public void setShowLandscape(boolean showLandscape) {

                }

                @Override
                public void setSkipThirtySecond(boolean skipThirtySecond) {

                }

                @Override
                public void setVideoSoundEnable(boolean videoSoundEnable) {

                }

                @Override
                public boolean isSkipThirtySecond() {
                    return false;
                }

                @Override
                public boolean isShowLandscape() {
                    return false;
                }

                @Override
                public boolean isVideoSoundEnable() {
                    return false;
                }

                @Override
                public void setShowScene(String s) {

                }

                @Override
                public String getShowScene() {
                    return null;
                }
            });
        } else {
            AdEventReporter.reportAdNoShow(adInfo, "ks");
        }
    }

    /**
     * Tells the KS SDK that its ad won. curBidAd is the winning KS ad and otherAdObj the best
     * competing ad, whose price becomes the second price passed to setBidEcpm with the winner's
     * raw eCPM from requestCount. The winner's type picks the branch; except for reward video, the
     * competitor must have the same type or nothing happens. Any exception, such as a failed cast
     * or a non-numeric bid price, becomes a third_bidding_win error report.
     */
    public static void sendWinNotification(long slotId, Object curBidAd, Object otherAdObj) {
        try {
            if(curBidAd instanceof UnionRewardVideoAd) {
                if(curBidAd != null && ((UnionRewardVideoAd) curBidAd).getAdInfo() != null) {
                    double reportPrice;

                    // Reward second price: the competitor's bidPrice, or the lowest cpm for its
                    // slot when that bidPrice is the string "1", through toCents. If
                    // getWinReportData names a source, its reportCpm replaces that price, and the
                    // competitor's info records it. imageUrls gets the price over 100 and
                    // ecpmLevel gets the source; a reportPrice of 850.0 stores "8.5".
                    if (otherAdObj instanceof UnionRewardVideoAd) {
                        UnionRewardVideoAd otherAd = (UnionRewardVideoAd)otherAdObj;
                        int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(otherAd.getAdInfo().getSlotIdLong());
                        String price = "1".equals(otherAd.getAdInfo().getBidPrice()) ? lowestCpm + "" : otherAd.getAdInfo().getBidPrice();
                        reportPrice = BiddingReportUtil.toCents(Double.parseDouble(price));

                        BiddingReportData biddingReportData = BiddingReportUtil.getWinReportData("ks", (UnionRewardVideoAd) curBidAd, otherAd);
                        if(!TextUtils.isEmpty(biddingReportData.getSource())) {
                            reportPrice = BiddingReportUtil.toCents(biddingReportData.getReportCpm());
                            otherAd.getAdInfo().setImageUrls(reportPrice / 100 + "");
                            otherAd.getAdInfo().setEcpmLevel(biddingReportData.getSource());
                        }
                    } else {
                        // Without a reward competitor, the slot's average cpm times 100 is used:
                        // an average of 5.2 gives 520.
                        reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId)*100;
                    }
                    // The winner's raw eCPM and the second price, truncated to a long, go to the
                    // KS reward ad held by the RewardVideoAdImpl.
                    BLogger.d("UAD_BIDDING_LOG", "KS sendWinNotification setBidEcpm=%d", ((UnionRewardVideoAd)curBidAd).getAdInfo().getRequestCount());
                    ((RewardVideoAdImpl)curBidAd).getKsRewardVideoAd().setBidEcpm(((UnionRewardVideoAd)curBidAd).getAdInfo().getRequestCount(), (long)reportPrice);
                    // Each completed branch ends with a third_bidding_win comparison report
                    // carrying the winner's info and the competitor object.
                    AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionRewardVideoAd)curBidAd).getAdInfo(), otherAdObj, "third_bidding_win");
                }
            } else if (curBidAd instanceof UnionSplashAd && otherAdObj instanceof UnionSplashAd) {
                //开屏
                if(curBidAd != null && ((UnionSplashAd)curBidAd).getAdInfo() != null) {
                    // The splash second price is the competitor's bidPrice times 100, truncated:
                    // "8.50" gives 850.
                    double others_bid_price = Double.parseDouble(((UnionSplashAd)otherAdObj).getAdInfo().getBidPrice());
                    long reportPriceCpm = (long) (others_bid_price * 100);
                    BLogger.d("UAD_BIDDING_LOG", "开屏KS sendWinNotification setBidEcpm=%d", reportPriceCpm);
                    ((UnionSplashAd)curBidAd).getKsSplashAd().setBidEcpm(((UnionSplashAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionSplashAd)curBidAd).getAdInfo(), otherAdObj, "third_bidding_win");
                }
            } else if(curBidAd instanceof UnionInteractionAd && otherAdObj instanceof UnionInteractionAd) {
                if(curBidAd != null && ((UnionInteractionAd)curBidAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "插屏KS sendWinNotification setBidEcpm=%d", ((UnionInteractionAd) curBidAd).getAdInfo().getRequestCount());
                    double others_bid_price = Double.parseDouble(((UnionInteractionAd)otherAdObj).getAdInfo().getBidPrice());
                    long reportPriceCpm = (long) (others_bid_price * 100);
                    ((UnionInteractionAd) curBidAd).getKsInterstitialAd().setBidEcpm(((UnionInteractionAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionInteractionAd)curBidAd).getAdInfo(), otherAdObj, "third_bidding_win");
                }
            } else if(curBidAd instanceof UnionFeedAd && otherAdObj instanceof UnionFeedAd) {
                if(curBidAd != null && ((UnionFeedAd)curBidAd).getAdInfo() != null) {
                    BLogger.d("UAD_FEED_LOG", "ks feed sendWinNotification setBidEcpm=%d", ((UnionFeedAd) curBidAd).getAdInfo().getRequestCount());
                    double others_bid_price = Double.parseDouble(((UnionFeedAd)otherAdObj).getAdInfo().getBidPrice());
                    long reportPriceCpm = (long) (others_bid_price * 100);
                    // A feed winner holds either a template KsFeedAd or a native KsNativeAd. The
                    // template one is tried first, and at most one of them gets the notification.
                    KsFeedAd ksFeedAd = ((UnionFeedAd) curBidAd).getKsFeedAd();
                    KsNativeAd ksNativeAd = ((UnionFeedAd) curBidAd).getKsNativeAd();
                    if(ksFeedAd != null) {
                        ksFeedAd.setBidEcpm(((UnionFeedAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    } else if(ksNativeAd != null) {
                        ksNativeAd.setBidEcpm(((UnionFeedAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    }
                    AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionFeedAd)curBidAd).getAdInfo(), otherAdObj, "third_bidding_win");
                }
            } else if(curBidAd instanceof UnionFullScreenVideoAd && otherAdObj instanceof UnionFullScreenVideoAd) {
                if(curBidAd != null && ((UnionFullScreenVideoAd)curBidAd).getAdInfo() != null) {
                    BLogger.d("UAD_FULL_LOG", "ks full sendWinNotification setBidEcpm=%d", ((UnionFullScreenVideoAd) curBidAd).getAdInfo().getRequestCount());
                    // Full-screen second price: the competitor's bidPrice times 100. If that comes
                    // out at 0 or less, the slot's average cpm times 100 is used instead. Example:
                    // competitor bidPrice "0" gives 0, and an average cpm of 3.2 then gives 320.
                    long reportPriceCpm = (long) AdCacheHelper.getMaxCpmAcrossSlots();
                    if(otherAdObj != null) {
                        double others_bid_price = Double.parseDouble(((UnionFullScreenVideoAd)otherAdObj).getAdInfo().getBidPrice());
                        reportPriceCpm = (long) (others_bid_price * 100);
                    }
                    if(reportPriceCpm <= 0) {
                        double cpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                        reportPriceCpm = (long)(cpm * 100);
                    }
                    // curBidAd must be a UnionAdWrapper. The first non-null KS object among
                    // interstitial, full-screen, feed, splash and native receives setBidEcpm;
                    // these are the types the request loaders wrap.
                    if(((UnionAdWrapper)curBidAd).getKsInterstitialAd() != null) {
                        ((UnionAdWrapper) curBidAd).getKsInterstitialAd().setBidEcpm(((UnionFullScreenVideoAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    } else if(((UnionAdWrapper)curBidAd).getKsFullScreenAd() != null) {
                        ((UnionAdWrapper) curBidAd).getKsFullScreenAd().setBidEcpm(((UnionFullScreenVideoAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    } else if(((UnionAdWrapper)curBidAd).getKsFeedAd() != null) {
                        ((UnionAdWrapper) curBidAd).getKsFeedAd().setBidEcpm(((UnionFullScreenVideoAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    } else if(((UnionAdWrapper)curBidAd).getKsSplashAd() != null) {
                        ((UnionAdWrapper) curBidAd).getKsSplashAd().setBidEcpm(((UnionFullScreenVideoAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    } else if(((UnionAdWrapper)curBidAd).getKsNativeAd() != null) {
                        ((UnionAdWrapper) curBidAd).getKsNativeAd().setBidEcpm(((UnionFullScreenVideoAd)curBidAd).getAdInfo().getRequestCount(), reportPriceCpm);
                    }

                    AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionFullScreenVideoAd)curBidAd).getAdInfo(), otherAdObj, "third_bidding_win");
                }
            }

        } catch (Exception e) {
            AdEventReporter.reportThirdBiddingError("ks", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    /**
     * Tells the KS SDK that its ad lost. The roles are reversed here: curBidAd is the winning ad,
     * possibly from another source, and otherAdObj is the KS ad that lost. The winner's price goes
     * into AdExposureFailedReason.winEcpm, and reportAdExposureFailed is called with 2 on the KS
     * ad. A branch is entered when either argument has its type. Exceptions are logged and
     * reported as third_bidding_loss.
     */
    public static void sendLossNotification(long slotId, Object curBidAd, Object otherAdObj, int reason) {
        try {
            if(curBidAd instanceof UnionRewardVideoAd || otherAdObj instanceof UnionRewardVideoAd) {
                if(curBidAd != null && ((UnionRewardVideoAd)curBidAd).getAdInfo() != null) {
                    int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd)curBidAd).getAdInfo().getSlotIdLong());
                    // The winner's price is worked out as in the win path: its bidPrice, or its
                    // slot's lowest cpm when bidPrice is "1", through toCents.
                    String price = "1".equals(((UnionRewardVideoAd) curBidAd).getAdInfo().getBidPrice()) ? lowestCpm + "" : ((UnionRewardVideoAd) curBidAd).getAdInfo().getBidPrice();
                    double reportPrice = BiddingReportUtil.toCents(Double.parseDouble(price));
                    // win_bidder maps the winner's source: "gdt" to "ylh", "tt" to "tt", anything
                    // else to "ks". It only appears in the logs.
                    boolean gdt_win = "gdt".equals(((UnionRewardVideoAd) curBidAd).getAdInfo().getSource());
                    String win_bidder = gdt_win ? "ylh" : "tt".equals(((UnionRewardVideoAd) curBidAd).getAdInfo().getSource()) ? "tt" : "ks";
                    BLogger.d("UAD_BIDDING_LOG", "KS sendLossNotification reportPrice=%.2f win_bidder=%s", reportPrice, win_bidder);
                    BiddingReportData biddingReportData = BiddingReportUtil.getLossReportData("ks", (UnionRewardVideoAd) curBidAd, (UnionRewardVideoAd)otherAdObj);
                    // A source from getLossReportData overrides the price, and the losing KS ad's
                    // info records it: imageUrls gets the price over 100, and ecpmLevel gets the
                    // source.
                    if(!TextUtils.isEmpty(biddingReportData.getSource())) {
                        reportPrice = BiddingReportUtil.toCents(biddingReportData.getReportCpm());
                        ((UnionRewardVideoAd) otherAdObj).getAdInfo().setImageUrls(reportPrice / 100 + "");
                        ((UnionRewardVideoAd) otherAdObj).getAdInfo().setEcpmLevel(biddingReportData.getSource());
                        BLogger.e("UAD_BIDDING_LOG", "KS sendLossNotification reportPrice2=%.2f win_bidder=%s", reportPrice, win_bidder);
                    }
                    AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
                    // winEcpm is an int, so the fractional part of the price is dropped: 345.6
                    // becomes 345.
                    adExposureFailedReason.winEcpm = (int)reportPrice;
                    ((RewardVideoAdImpl)otherAdObj).getKsRewardVideoAd().reportAdExposureFailed(2, adExposureFailedReason);
                    AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionRewardVideoAd)curBidAd).getAdInfo(), (UnionRewardVideoAd)otherAdObj, "third_bidding_loss");
                } else if(curBidAd == null && otherAdObj != null) {
                    double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId)*100;
                    BLogger.d("UAD_BIDDING_LOG", "KS sendLossNotification avgCpm=%.2f win_bidder=onLine", reportPrice);
                    AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
                    adExposureFailedReason.winEcpm = (int)reportPrice;
                    ((RewardVideoAdImpl)otherAdObj).getKsRewardVideoAd().reportAdExposureFailed(2, adExposureFailedReason);
                    AdEventReporter.reportBiddingCompare("ks", slotId, null, otherAdObj, "third_bidding_loss");
                }
            } else if (curBidAd instanceof UnionSplashAd || otherAdObj instanceof UnionSplashAd) {
                // The winner's bidPrice through toCents becomes winEcpm. Both objects are cast as
                // splash ads.
                double reportPrice = BiddingReportUtil.toCents(Double.parseDouble(((UnionSplashAd)curBidAd).getAdInfo().getBidPrice()));
                AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
                adExposureFailedReason.winEcpm = (int)reportPrice;
                ((UnionSplashAd)otherAdObj).getKsSplashAd().reportAdExposureFailed(2, adExposureFailedReason);
                AdEventReporter.reportBiddingCompare("ks", slotId, ((UnionSplashAd)curBidAd).getAdInfo(), (UnionSplashAd)otherAdObj, "third_bidding_loss");
            } else if (curBidAd instanceof UnionInteractionAd || otherAdObj instanceof UnionInteractionAd) {
                // The winner's bidPrice is used when the winner is an interstitial with info.
                // Otherwise the slot's average cpm is passed to toCents.
                double reportPrice = BiddingReportUtil.toCents(curBidAd instanceof UnionInteractionAd && ((UnionInteractionAd)curBidAd).getAdInfo() != null ? Double.parseDouble(((UnionInteractionAd)curBidAd).getAdInfo().getBidPrice()) : AdTool.getAdTool().getAdxManager().getAvgCpm(slotId));
                AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
                adExposureFailedReason.winEcpm = (int)reportPrice;
                ((UnionInteractionAd)otherAdObj).getKsInterstitialAd().reportAdExposureFailed(2, adExposureFailedReason);
                AdEventReporter.reportBiddingCompare("ks", slotId, curBidAd instanceof UnionInteractionAd ? ((UnionInteractionAd)curBidAd).getAdInfo() : null, otherAdObj, "third_bidding_loss");
            } else if (curBidAd instanceof UnionFeedAd || otherAdObj instanceof UnionFeedAd) {
                double reportPrice = BiddingReportUtil.toCents(curBidAd instanceof UnionFeedAd && ((UnionFeedAd)curBidAd).getAdInfo() != null ? Double.parseDouble(((UnionFeedAd)curBidAd).getAdInfo().getBidPrice()) : AdTool.getAdTool().getAdxManager().getAvgCpm(slotId));
                AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
                adExposureFailedReason.winEcpm = (int)reportPrice;
                // The losing feed ad gets the report on its template ad if present, otherwise on
                // its native ad.
                KsFeedAd ksFeedAd = ((UnionFeedAd) otherAdObj).getKsFeedAd();
                KsNativeAd ksNativeAd = ((UnionFeedAd) otherAdObj).getKsNativeAd();
                if(ksFeedAd != null) {
                    ksFeedAd.reportAdExposureFailed(2, adExposureFailedReason);
                } else if(ksNativeAd != null) {
                    ksNativeAd.reportAdExposureFailed(2, adExposureFailedReason);
                }

                AdEventReporter.reportBiddingCompare("ks", slotId, curBidAd instanceof UnionFeedAd ? ((UnionFeedAd)curBidAd).getAdInfo() : null, otherAdObj, "third_bidding_loss");
            } else if (curBidAd instanceof UnionFullScreenVideoAd || otherAdObj instanceof UnionFullScreenVideoAd) {
                // The full-screen winner price starts at the slot's average cpm times 100. It is
                // raised to the winner's bid through toCents when that is higher. Example: an
                // average of 4.0 gives 400, which stays unless toCents of the winner's bidPrice
                // exceeds it.
                double reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId)*100;
                UnionAdInfo model = null;
                if(curBidAd != null && ((UnionFullScreenVideoAd)curBidAd).getAdInfo() != null) {
                    model = ((UnionFullScreenVideoAd)curBidAd).getAdInfo();
                    if(reportPrice < BiddingReportUtil.toCents(Double.parseDouble(model.getBidPrice()))) {
                        reportPrice = BiddingReportUtil.toCents(Double.parseDouble(model.getBidPrice()));
                    }
                }
                if(reportPrice <= 0) {
                    double cpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    reportPrice = cpm*100;
                }
                AdExposureFailedReason adExposureFailedReason = new AdExposureFailedReason();
                adExposureFailedReason.winEcpm = (int)reportPrice;
                // The losing ad must be a UnionAdWrapper. The same probe order as in the win path
                // picks which KS object gets reportAdExposureFailed.
                if(((UnionAdWrapper)otherAdObj).getKsInterstitialAd() != null) {
                    ((UnionAdWrapper) otherAdObj).getKsInterstitialAd().reportAdExposureFailed(2, adExposureFailedReason);
                } else if(((UnionAdWrapper)otherAdObj).getKsFullScreenAd() != null) {
                    ((UnionAdWrapper) otherAdObj).getKsFullScreenAd().reportAdExposureFailed(2, adExposureFailedReason);
                } else if(((UnionAdWrapper)otherAdObj).getKsFeedAd() != null) {
                    ((UnionAdWrapper) otherAdObj).getKsFeedAd().reportAdExposureFailed(2, adExposureFailedReason);
                } else if(((UnionAdWrapper)otherAdObj).getKsSplashAd() != null) {
                    ((UnionAdWrapper) otherAdObj).getKsSplashAd().reportAdExposureFailed(2, adExposureFailedReason);
                } else if(((UnionAdWrapper)otherAdObj).getKsNativeAd() != null) {
                    ((UnionAdWrapper) otherAdObj).getKsNativeAd().reportAdExposureFailed(2, adExposureFailedReason);
                }
                // Without the winner's info, a new UnionAdInfo holding only the reported price
                // over 100 goes to the comparison report: 400.0 becomes "4.0".
                if(model == null) {
                    model = new UnionAdInfo();
                    model.setBidPrice(reportPrice/100 + "");
                }
                AdEventReporter.reportBiddingCompare("ks", slotId, model, otherAdObj, "third_bidding_loss");
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "sendLossNotification error=%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("ks", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }
}
