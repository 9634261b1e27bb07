/*
 * Bridges the union ad layer to the Sigmob WindAd SDK through static methods only. init must
 * succeed first, because its success callback sets the shared sdkReady flag that the reward,
 * full-screen, self-render and feed loads check before building a request. Each load creates a
 * Sigmob ad object and attaches a listener that turns SDK callbacks into union reports and
 * listener calls. It binds the object into a union wrapper and only then starts loading. On
 * success the listener builds a UnionAdInfo from slot settings and the SDK ecpm, then hands the
 * wrapper on. Show methods play the bound ad, and the win and loss methods send bidding prices
 * back to it.
 */
package com.lannevel.union.sdk.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.utils.InstalledAppsUtil;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.cache.WaterfallOffsets;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.sigmob.windad.OnInitializationListener;
import com.sigmob.windad.OnStartListener;
import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.Splash.WindSplashADListener;
import com.sigmob.windad.Splash.WindSplashAdRequest;
import com.sigmob.windad.WindAdBiddingLossReason;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAdOptions;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.WindCustomController;
import com.sigmob.windad.natives.AdAppInfo;
import com.sigmob.windad.natives.WindNativeAdData;
import com.sigmob.windad.natives.WindNativeAdRequest;
import com.sigmob.windad.natives.WindNativeUnifiedAd;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdListener;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdRequest;
import com.sigmob.windad.rewardVideo.WindRewardAdRequest;
import com.sigmob.windad.rewardVideo.WindRewardInfo;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;
import com.sigmob.windad.rewardVideo.WindRewardVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static bridge between the union ad layer and the Sigmob WindAd SDK. It initializes the SDK once
 * and loads reward, interstitial, splash and native ads. It wraps each result in a union wrapper
 * carrying an UnionAdInfo and sends bidding win and loss notices. Every report made here tags the
 * source as "smb".
 */
public class SigmobAdapter {

    /**
     * Set to true only inside the SDK initialization success callback and never reset here. The
     * reward, full-screen, self-render and feed loads fail fast with 60006 while it is false.
     * loadSplash and loadFullScreenSplash do not read it.
     */
    private static boolean sdkReady = false;

    /**
     * Expects appiId as two non-empty parts joined by "&", so "A&B" gives app id "A" and key "B".
     * An empty id, a part count other than two or an empty part does nothing and reports nothing.
     * hasInit is not read. sdkReady turns true only when the SDK calls back, so a second call made
     * before that callback passes the guard and runs init again.
     */
    public static void init(final Context context, String appiId, boolean hasInit) {
        try {
            if (!TextUtils.isEmpty(appiId) && !sdkReady) {

                // split drops trailing empty strings, so "A&" yields one part and "A&B&C" yields
                // three, and both are ignored by the length check.
                String[] ids = appiId.split("&");
                if (ids != null && ids.length == 2) {
                    String appId = ids[0];
                    final String appKey = ids[1];
                    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                        // One permission flag drives every privacy switch below. When the ADX
                        // manager forbids permissions, sensors, location, phone state, OAID,
                        // Android ID, app list, SIM operator and storage size are all reported as
                        // unusable. The flag is read once and captured by the controller, so a
                        // later change only counts after a fresh init.
                        final boolean allowed = !AdTool.getAdTool().getAdxManager().isForbidPerm();
                        WindAds ads = WindAds.sharedAds();
                        ads.setSensorStatus(allowed);
                        WindAdOptions wo = new WindAdOptions(appId, appKey);
                        // The controller answers the SDK's device-data questions. The identifier
                        // getters return GlobalConfig values whatever the flag says; only the
                        // isCanUse methods depend on it.
                        wo.setCustomController(new WindCustomController() {
                            @Override
                            public boolean isCanUseLocation() {
                                return allowed;
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return allowed;
                            }

                            @Override
                            public String getDevImei() {
                                return GlobalConfig.getImei();
                            }

                            @Override
                            public boolean isCanUseOaid() {
                                return allowed;
                            }

                            @Override
                            public String getDevOaid() {
                                return GlobalConfig.getOAID();
                            }

                            @Override
                            public boolean isCanUseAndroidId() {
                                return allowed;
                            }

                            @Override
                            public String getAndroidId() {
                                return GlobalConfig.getAndroidId();
                            }

                            @Override
                            public boolean isCanUseAppList() {
                                return allowed;
                            }

                            @Override
                            public List<PackageInfo> getInstallPackageInfoList() {
                                // Builds PackageInfo entries from the package names
                                // InstalledAppsUtil reports. The try wraps the whole loop, so the
                                // first package that cannot be resolved ends the walk and the
                                // entries gathered so far are returned. If the util call itself
                                // throws, the list comes back empty.
                                List<PackageInfo> packageInfoList = new ArrayList<>();
                                try {
                                    List<String> pkgList = InstalledAppsUtil.getInstance().getInstalledPackages(context);
                                    for (String s : pkgList) {
                                        packageInfoList.add(context.getPackageManager().getPackageInfo(s, 0));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return packageInfoList;
                            }

                            @Override
                            public boolean isCanUseSimOperator() {
                                return allowed;
                            }

                            @Override
                            public boolean isCanUseSpaceSize() {
                                return allowed;
                            }

                            // SIM operator code, SIM operator name and location are never
                            // supplied; these three getters always return null.
                            @Override
                            public String getDevSimOperatorCode() {
                                return null;
                            }

                            @Override
                            public String getDevSimOperatorName() {
                                return null;
                            }

                            @Override
                            public Location getLocation() {
                                return null;
                            }
                        });
                        // This listener is the only place sdkReady turns true. A success report
                        // carries status 1 and an empty message, and a failure report carries
                        // status 0 and the SDK message.
                        ads.init(context, wo, new OnInitializationListener() {
                            @Override
                            public void onInitializationSuccess() {
                                sdkReady = true;
                                AdEventReporter.reportAdInit("smb", 1, "");
                                BLogger.d("UAD_LOG", "Sigmob初始化成功");
                            }

                            @Override
                            public void onInitializationFail(String s) {
                                AdEventReporter.reportAdInit("smb", 0, s);
                                BLogger.d("UAD_LOG", "Sigmob初始化失败");
                            }
                        });
                        // start is called right after init without waiting for init's callback.
                        // Its results go to the same init report, with status 1 or 0 and a message
                        // that begins with the start result text.
                        ads.start(new OnStartListener() {
                            @Override
                            public void onStartSuccess() {
                                AdEventReporter.reportAdInit("smb", 1, "Sigmob启动成功");
                                BLogger.d("UAD_LOG", "Sigmob启动成功");
                            }

                            @Override
                            public void onStartFail(String s) {
                                AdEventReporter.reportAdInit("smb", 0, "Sigmob启动失败" + s);
                                BLogger.d("UAD_LOG", "Sigmob启动失败");
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // A null exception message is sent as an empty string, so the init report never
            // carries null.
            AdEventReporter.reportAdInit("smb", 0, e.getMessage() == null ? "" : e.getMessage());
            BLogger.e("UAD_LOG", "Sigmob初始化失败:%s", e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * 请求激励视频广告
     */
    public static void loadRewardVideo(UnionAdSlot unionAdSlot, final RewardAdParams params) {
        // A null params returns with no report and no listener call, because every outcome of the
        // load is routed through params.
        if (params == null) {
            return;
        }
        // The listener always receives 60006. The report uses 60006 when the SDK is not ready and
        // 60001 when only the slot is missing, with slot id 0 when the slot is null.
        // params.isBuff selects BuffAdEventReporter for buffered loads.
        if (unionAdSlot == null || !sdkReady) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求Sigmob激励视频广告错误");
            }
            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", sdkReady ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", sdkReady ? 60001 : 60006, "");
            }
            BLogger.e("UAD_LOG", "Sigmob请求激励视频广告错误%d", 60006);
            return;
        }
        // Reward requests always ask the slot for a single ad.
        unionAdSlot.setAdCount(1);
        BLogger.d("UAD_LOG", "Sigmob请求激励视频广告unitId:%s", unionAdSlot.getUnitId());
        // A buffered load is skipped when the cache already holds an ad for this unit. The backup
        // owner receives 60007, and if its onLoadError returns false it is told the Sigmob config
        // failed. Nothing is reported and the reward listener is not called on this branch.
        if (params.isBuff && AdCacheHelper.hasCachedUnitBuff(unionAdSlot.getUnitId())) {
            if (params.adInfo != null) {
                if (!params.adInfo.onLoadError(60007, unionAdSlot.getUnitId() + "广告位已经存在缓存")) {
                    params.adInfo.onConfigSdkFailed("smb");
                }
            }
            return;
        }
        // cacheSlot runs only for requests that pass every early exit and go on to reach the SDK.
        AdEventReporter.cacheSlot(unionAdSlot, "smb", params.isBuff);
        // The wrapper starts with no ad info, and the load-success callback fills it. The listener
        // below reads the SDK ad back through this wrapper rather than through the local variable.
        final RewardVideoAdImpl rewardVideoAdImpl = new RewardVideoAdImpl(null, "smb");
        WindRewardAdRequest wras = new WindRewardAdRequest(unionAdSlot.getUnitId(), null, null);
        // 初始化激励视频广告
        final WindRewardVideoAd windRewardVideoAd = new WindRewardVideoAd(wras);
        // 设置WindRewardVideoAd广告相关的监听
        windRewardVideoAd.setWindRewardVideoAdListener(new WindRewardVideoAdListener() {
            // showTime is stamped when play starts and read on close to measure exposure. clicked
            // limits the download-start report to the first click of this load.
            private long showTime = 0;
            public boolean clicked;

            @Override
            public void onRewardAdPreLoadSuccess(String s) {
                BLogger.d("UAD_LOG", "Sigmob onRewardAdPreLoadSuccess:%s", s);
            }

            @Override
            public void onRewardAdPreLoadFail(String s) {
                BLogger.d("UAD_LOG", "Sigmob onRewardAdPreLoadFail:%s", s);
            }

            @Override
            public void onRewardAdLoadSuccess(String placementId) {
                // The ad id is null when the SDK gives no metadata. It becomes the info's request
                // id.
                String adId = windRewardVideoAd.getWindAdMetaData() == null ? null : windRewardVideoAd.getWindAdMetaData().getAdId();
                BLogger.d("UAD_LOG", "Sigmob onRewardAdLoadSuccess:%s  adId:%s", placementId, adId);
                // The info is built from the SDK ad held by the wrapper, which is bound before
                // loadAd is called.
                final UnionAdInfo adInfo = UnionAdInfo.fromSigmobRewardVideo(unionAdSlot.getSlotId(),
                        unionAdSlot.getUnitId(), rewardVideoAdImpl.getWindRewardVideoAd());
                // Origin is taken from params.slotId rather than from unionAdSlot.
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(unionAdSlot.getAppInfo());
                adInfo.setWebInfo(unionAdSlot.getWebInfo());
                try {
                    // Only wf_switch "2" takes the price from the SDK bid, reading ecpm as an
                    // integer in hundredths. An ecpm of "1234" gives int ecpm 1234 and bid price
                    // "12.34". replace swaps a locale's decimal comma for a dot. A null or
                    // fractional ecpm throws before either field is set, and the bid price is left
                    // unset here.
                    if ("2".equals(unionAdSlot.getWf_switch())) {
                        adInfo.setRequestCount(Integer.parseInt(rewardVideoAdImpl.getWindRewardVideoAd().getEcpm()));
                        adInfo.setBidPrice(String.format("%.2f", Float.parseFloat(rewardVideoAdImpl.getWindRewardVideoAd().getEcpm()) / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(unionAdSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "Sigmob onRewardAdPreLoadSuccess cpm:%s", e.getMessage());
                }
                adInfo.setRequestId(adId);
                // The wf_switch value is stored in the play-url field. The splash success logs
                // later compare that field with "2" to tell bidding results from waterfall ones.
                adInfo.setPlayUrl(unionAdSlot.getWf_switch());
                adInfo.setWfSort(unionAdSlot.getWf_sort());
                adInfo.setValidTime(unionAdSlot.getValid_time());
                // The timestamp briefly holds load latency, which is now minus the slot's fetch
                // start. A fetch started at 1000 ms that succeeds at 1750 ms gives 750. The fill
                // report reads it, and then it is reset to 0 before the show report.
                adInfo.setTimestamp(System.currentTimeMillis() - unionAdSlot.getStartFetchTime());
                // The slot's req_count and rty_cn are copied into the slot-type and sort-order
                // fields, and is_force goes into the app flag.
                adInfo.setSlotType(unionAdSlot.getReq_count());
                adInfo.setSortOrder(unionAdSlot.getRty_cn());
                adInfo.setApp(unionAdSlot.isIs_force());
                // The info is attached to the wrapper before fill and delivery. From then on,
                // interaction callbacks and the bidding notices read it through the wrapper.
                rewardVideoAdImpl.setAdInfo(adInfo);

                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0L);
                // Only non-buffered loads report a show at fill time. Buffered loads skip it here.
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_LOG", "Sigmob请求激励视频广告成功");
                // A buffered load with a backup owner hands the wrapper to that owner. Any other
                // case, including a buffered load whose params.adInfo is null, goes to the reward
                // listener. If neither is set, the loaded ad is not delivered.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(rewardVideoAdImpl);
                } else if (params.rewardListener != null) {
                    params.rewardListener.onLoad(rewardVideoAdImpl);
                }
            }

            @Override
            public void onRewardAdPlayStart(String s) {
                BLogger.d("UAD_LOG", "Sigmob onRewardAdPlayStart:%s", s);
                // The impression is reported before the app hears onAdShow. showTime is stamped
                // for the close handler.
                AdEventReporter.reportAdImpress(rewardVideoAdImpl.getAdInfo());
                showTime = System.currentTimeMillis();
                // Each app callback is skipped when no interaction listener is attached to the
                // wrapper.
                if (rewardVideoAdImpl.getAdInteractionListener() != null) {
                    rewardVideoAdImpl.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onRewardAdPlayEnd(String s) {
                BLogger.d("UAD_LOG", "Sigmob onRewardAdPlayEnd:%s", s);
                // Play end maps to the complete report and onVideoComplete. Closing is handled in
                // its own callback.
                AdEventReporter.reportAdComplete(rewardVideoAdImpl.getAdInfo());
                if (rewardVideoAdImpl.getAdInteractionListener() != null) {
                    rewardVideoAdImpl.getAdInteractionListener().onVideoComplete();
                }
            }

            @Override
            public void onRewardAdClicked(String s) {
                BLogger.d("UAD_LOG", "Sigmob onRewardAdClicked:%s", s);
                AdEventReporter.reportAdClick(rewardVideoAdImpl.getAdInfo());
                if (rewardVideoAdImpl.getAdInteractionListener() != null) {
                    rewardVideoAdImpl.getAdInteractionListener().onAdVideoBarClick();
                }
                // Download start is reported and queued for install only for draw-mode infos, and
                // only on the first click of this load. Later clicks still report the click
                // itself.
                if (rewardVideoAdImpl.getAdInfo() != null &&
                        rewardVideoAdImpl.getAdInfo().isDrawMode() && !clicked) {
                    AdEventReporter.reportDownloadStart(rewardVideoAdImpl.getAdInfo());
                    GdtAdHelper.addToInstallQueue(rewardVideoAdImpl.getAdInfo().getPackageName(), rewardVideoAdImpl.getAdInfo());
                    clicked = true;
                }

            }

            @Override
            public void onRewardAdClosed(String s) {
                // Any exception in the close steps is swallowed so it never reaches the SDK. It
                // does skip the remaining steps, such as the preload.
                try {
                    BLogger.d("UAD_LOG", "Sigmob onRewardAdClosed:%s", s);
                    AdEventReporter.reportAdClose(rewardVideoAdImpl.getAdInfo());
                    // Exposure length is now minus the play-start stamp, so a close 30 s after
                    // start reports 30000.
                    AdEventReporter.reportAdExposure(rewardVideoAdImpl.getAdInfo(), System.currentTimeMillis() - showTime);
                    // The again-dialog receives the app listener and info. After it, the next
                    // video is preloaded from the same info and the soft keyboard watcher is
                    // stopped.
                    FeedDialogUtils.showAgainDialog(rewardVideoAdImpl.getAdInteractionListener(), rewardVideoAdImpl.getAdInfo());
                    //激励视频预加载
                    BLogger.d("UAD_LOG", "Sigmob preloadUnionVideoAd slotId:%d", unionAdSlot.getSlotId());
                    AdSlotDispatcher.preloadVideoAds(rewardVideoAdImpl.getAdInfo());
                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onRewardAdRewarded(WindRewardInfo windRewardInfo, final String s) {
                try {
                    // The SDK's own reward flag is both reported and passed on. The second
                    // onRewardVerify argument is 2 when AdCacheManager.rewardReported is set and 1
                    // otherwise. The remaining arguments are fixed at 0 and an empty string.
                    AdEventReporter.reportRewardVerify(rewardVideoAdImpl.getAdInfo(), windRewardInfo.isReward());
                    if (rewardVideoAdImpl.getAdInteractionListener() != null) {
                        rewardVideoAdImpl.getAdInteractionListener().onRewardVerify(windRewardInfo.isReward(),
                                AdCacheManager.rewardReported ? 2 : 1, 0, "");
                    }
                    BLogger.d("UAD_LOG", "Sigmob onRewardAdRewarded:%s reward:%b", s, windRewardInfo.isReward());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onRewardAdLoadError(WindAdError windAdError, String s) {
                try {
                    // Load errors are reported as 60007 with the SDK "code:message" detail.
                    // params.isBuff picks the reporter.
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(unionAdSlot, "smb",
                                60007, windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    } else {
                        AdEventReporter.reportSlotError(unionAdSlot, "smb",
                                60007, windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    }
                    // A backup owner receives the raw SDK code and message and decides what
                    // happens next; a false return makes it fall through to onConfigSdkFailed.
                    // Only when there is no owner does the reward listener get the error.
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(windAdError.getErrorCode(), windAdError.getMessage())) {
                            params.adInfo.onConfigSdkFailed("smb");
                        }
                    } else if (params.rewardListener != null) {
                        params.rewardListener.onError(windAdError.getErrorCode(), windAdError.getMessage());
                    }
                    BLogger.e("UAD_LOG", "Sigmob请求激励视频广告失败placementId:%s error:%d :%s", s, windAdError.getErrorCode(), windAdError.getMessage());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onRewardAdPlayError(WindAdError windAdError, String s) {
                try {
                    // Play errors always go through AdEventReporter with 60009, whatever
                    // params.isBuff says, and then the app listener gets onVideoError.
                    AdEventReporter.reportAdError(unionAdSlot.getSlotId(), "smb", 60009,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    if (rewardVideoAdImpl.getAdInteractionListener() != null) {
                        rewardVideoAdImpl.getAdInteractionListener().onVideoError();
                    }
                    BLogger.e("UAD_LOG", "Sigmob播放激励视频广告失败placementId:%s error:%d :%s", s, windAdError.getErrorCode(), windAdError.getMessage());
                } catch (Exception ignored) {
                }
            }
        });
        // Binding must come before loadAd. The success callback and the bidding notices read the
        // SDK ad from the wrapper, and without it they would get null.
        rewardVideoAdImpl.setWindRewardVideoAd(windRewardVideoAd);

        // 请求WindRewardVideoAd广告
        windRewardVideoAd.loadAd();

    }

    /**
     * Plays only an ad the SDK reports ready. It passes the info's long slot id as the scene id
     * along with a fixed scene description. An ad that is not ready and any exception both end in
     * a no-show report for the info, so a null adInfo also ends in the catch as a no-show.
     */
    public static void showRewardVideo(WindRewardVideoAd windRewardVideoAd, UnionAdInfo adInfo) {
        try {
            if (windRewardVideoAd != null && windRewardVideoAd.isReady()) {
                BLogger.d("UAD_LOG", "Sigmob reward show...");
                HashMap<String, String> options = new HashMap<>();
                options.put("scene_id", String.valueOf(adInfo.getSlotIdLong()));
                options.put("scene_desc", "看视频奖励");
                windRewardVideoAd.show(options);
            } else {
                BLogger.d("UAD_LOG", "Sigmob noShowRewardVideoAd:%s", adInfo.getUnitId());
                AdEventReporter.reportAdNoShow(adInfo, "smb");
            }
        } catch (Exception e) {
            AdEventReporter.reportAdNoShow(adInfo, "smb");
            BLogger.d("UAD_LOG", "Sigmob reward error:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    //-------------------新的插屏--------

    /**
     * 请求全屏新插屏广告
     */
    public static void loadFullScreenVideo(UnionAdSlot unionAdSlot, final RewardAdParams params) {
        // Same guard as the reward load: the full-screen listener always gets 60006, while the
        // report uses 60006 when the SDK is not ready and 60001 when only the slot is missing.
        // There is no cached-unit check here, unlike the buffered reward path.
        if (params == null) {
            return;
        }
        if (unionAdSlot == null || !sdkReady) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求Sigmob全屏新插屏视频广告错误");
            }

            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", sdkReady ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", sdkReady ? 60001 : 60006, "");
            }
            BLogger.e("UAD_LOG", "Sigmob请求全屏新插屏视频广告错误%d isBuff:%b", 60006, params.isBuff);
            return;
        }
        // Full-screen requests also ask for a single ad.
        unionAdSlot.setAdCount(1);
        BLogger.d("UAD_LOG", "Sigmob请求全屏新插屏视频广告unitId:%s isBuff:%b", unionAdSlot.getUnitId(), params.isBuff);
        AdEventReporter.cacheSlot(unionAdSlot, "smb", params.isBuff);
        // UnionAdWrapper is shared with the full-screen splash and self-render loads. The win and
        // loss notices tell them apart by which Sigmob object is bound to it.
        final UnionAdWrapper unionFullScreenVideoAdImpl = new UnionAdWrapper(null, "smb");
        WindNewInterstitialAdRequest windNewInterstitialAdRequest = new WindNewInterstitialAdRequest(unionAdSlot.getUnitId(), null, null);
        final WindNewInterstitialAd windNewInterstitialAd = new WindNewInterstitialAd(windNewInterstitialAdRequest);
        windNewInterstitialAd.setWindNewInterstitialAdListener(new WindNewInterstitialAdListener() {
            private long showTime = 0;
            private boolean clicked;

            @Override
            public void onInterstitialAdPreLoadSuccess(String placementId) {
                BLogger.d("UAD_LOG", "Sigmob onInterstitialAdPreLoadSuccess:%s", placementId);
            }

            @Override
            public void onInterstitialAdPreLoadFail(String placementId) {
                BLogger.e("UAD_LOG", "Sigmob onInterstitialAdPreLoadFail:%s", placementId);
            }

            @Override
            public void onInterstitialAdLoadSuccess(String s) {
                String adId = windNewInterstitialAd.getWindAdMetaData() == null ? null : windNewInterstitialAd.getWindAdMetaData().getAdId();
                BLogger.d("UAD_LOG", "Sigmob onInterstitialAdLoadSuccess:%s adId:%s", s, adId);
                // Built from the interstitial held by the wrapper, which is bound before loadAd is
                // called.
                final UnionAdInfo adInfo = UnionAdInfo.fromSigmobInterstitial(unionAdSlot.getSlotId(),
                        unionAdSlot.getUnitId(), 3,
                        unionFullScreenVideoAdImpl.getSigmobInterstitialAd());
                adInfo.setOrigin(params.slotId);
                adInfo.setAppInfo(unionAdSlot.getAppInfo());
                adInfo.setWebInfo(unionAdSlot.getWebInfo());
                try {
                    // Pricing matches the reward load. Only wf_switch "2" reads the SDK ecpm in
                    // hundredths, so "850" gives request count 850 and bid "8.50". Otherwise the
                    // slot cpm is used, and a parse failure leaves the bid unset.
                    if ("2".equals(unionAdSlot.getWf_switch())) {
                        adInfo.setRequestCount(Integer.parseInt(unionFullScreenVideoAdImpl.getSigmobInterstitialAd().getEcpm()));
                        adInfo.setBidPrice(String.format("%.2f", Float.parseFloat(unionFullScreenVideoAdImpl.getSigmobInterstitialAd().getEcpm()) / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(unionAdSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "Sigmob全屏插屏cpm:%s", e.getMessage());
                }
                adInfo.setRequestId(adId);
                adInfo.setValidTime(unionAdSlot.getValid_time());
                adInfo.setPlayUrl(unionAdSlot.getWf_switch());
                adInfo.setWfSort(unionAdSlot.getWf_sort());
                // Ecpm is fixed at "1" and draw mode comes from the slot's ad_online_staus. The
                // reward load sets neither field.
                adInfo.setEcpm("1");
                adInfo.setDrawMode(unionAdSlot.getAd_online_staus());
                adInfo.setTimestamp(System.currentTimeMillis() - unionAdSlot.getStartFetchTime());
                adInfo.setSlotType(unionAdSlot.getReq_count());
                adInfo.setSortOrder(unionAdSlot.getRty_cn());
                adInfo.setApp(unionAdSlot.isIs_force());
                unionFullScreenVideoAdImpl.setAdInfo(adInfo);

                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0L);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }

                BLogger.d("UAD_LOG", "Sigmob请求全屏视频广告成功");
                // Delivery follows the reward rule: the backup owner only for buffered loads that
                // have one, otherwise the full-screen listener.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(unionFullScreenVideoAdImpl);
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(unionFullScreenVideoAdImpl);
                }
            }

            @Override
            public void onInterstitialAdShow(String s) {
                BLogger.d("UAD_LOG", "Sigmob onInterstitialAdShow:%s", s);
                // showTime is stamped when the ad is shown, so the close handler can measure how
                // long it stayed up.
                showTime = System.currentTimeMillis();
                AdEventReporter.reportAdImpress(unionFullScreenVideoAdImpl.getAdInfo());
                if (unionFullScreenVideoAdImpl.getAdInteractionListener() != null) {
                    unionFullScreenVideoAdImpl.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onInterstitialAdClicked(String s) {
                BLogger.d("UAD_LOG", "Sigmob onInterstitialAdClicked:%s", s);
                try {
                    AdEventReporter.reportAdClick(unionFullScreenVideoAdImpl.getAdInfo());
                    if (unionFullScreenVideoAdImpl.getAdInteractionListener() != null) {
                        unionFullScreenVideoAdImpl.getAdInteractionListener().onAdVideoBarClick();
                    }
                    // The once-only download check here uses the wrapper's isApp instead of the
                    // info's draw mode.
                    if (unionFullScreenVideoAdImpl.getAdInfo() != null && unionFullScreenVideoAdImpl.isApp() && !clicked) {
                        AdEventReporter.reportDownloadStart(unionFullScreenVideoAdImpl.getAdInfo());
                        GdtAdHelper.addToInstallQueue(unionFullScreenVideoAdImpl.getAdInfo().getPackageName(), unionFullScreenVideoAdImpl.getAdInfo());
                        clicked = true;
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInterstitialAdClosed(String s) {
                BLogger.d("UAD_LOG", "Sigmob onInterstitialAdClosed:%s", s);
                try {
                    // Duration falls back to 0 when the show callback never fired. A show at 10000
                    // ms and a close at 25000 ms give 15000, and that value feeds both the
                    // exposure report and the reward threshold.
                    long duration = showTime > 0 ? System.currentTimeMillis() - showTime : 0;
                    AdEventReporter.reportAdClose(unionFullScreenVideoAdImpl.getAdInfo());
                    AdEventReporter.reportAdExposure(unionFullScreenVideoAdImpl.getAdInfo(), duration);
                    // For this interstitial, complete is reported on close, after the close and
                    // exposure reports.
                    AdEventReporter.reportAdComplete(unionFullScreenVideoAdImpl.getAdInfo());
                    // AdSelector decides from the info and the measured duration whether the view
                    // earns a reward. A true result also sends a reward-only report.
                    boolean isReward = AdSelector.isRewardThresholdMet(unionFullScreenVideoAdImpl.getAdInfo(), duration);
                    if (isReward) {
                        AdEventReporter.reportRewardOnly(unionFullScreenVideoAdImpl.getAdInfo());
                    }
                    // The app listener hears completion, then the reward verdict, then close, in
                    // that order, and only if one is attached.
                    if (unionFullScreenVideoAdImpl.getAdInteractionListener() != null) {
                        unionFullScreenVideoAdImpl.getAdInteractionListener().onVideoComplete();
                        BLogger.d("UAD_LOG", "Sigmob isReward:%b", isReward);
                        unionFullScreenVideoAdImpl.getAdInteractionListener().onRewardVerify(isReward, 0, "");
                        unionFullScreenVideoAdImpl.getAdInteractionListener().onAdClose();
                    }
                    //视频预加载
                    AdSlotDispatcher.preloadVideoAds(unionFullScreenVideoAdImpl.getAdInfo());
                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInterstitialAdLoadError(WindAdError windAdError, String s) {
                try {
                    // Load errors follow the reward path: 60007 with "code:message" goes to the
                    // reporter chosen by isBuff, and then the error goes to the backup owner or to
                    // the full-screen listener.
                    if (params.isBuff) {
                        BuffAdEventReporter.reportAdSlotEvent(unionAdSlot, "smb",
                                60007, windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    } else {
                        AdEventReporter.reportSlotError(unionAdSlot, "smb",
                                60007, windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    }
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(windAdError.getErrorCode(), windAdError.getMessage())) {
                            params.adInfo.onConfigSdkFailed("smb");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(windAdError.getErrorCode(), windAdError.getMessage());
                    }
                    BLogger.e("UAD_LOG", "Sigmob onInterstitialAdLoadError:%s error:%d :%s", s, windAdError.getErrorCode(), windAdError.getMessage());
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInterstitialAdShowError(WindAdError windAdError, String s) {
                try {
                    // Show errors always go through AdEventReporter as 60009, and then the app
                    // listener gets onVideoError.
                    AdEventReporter.reportAdError(unionAdSlot.getSlotId(), "smb", 60009,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    if (unionFullScreenVideoAdImpl.getAdInteractionListener() != null) {
                        unionFullScreenVideoAdImpl.getAdInteractionListener().onVideoError();
                    }
                    BLogger.e("UAD_LOG", "Sigmob onInterstitialAdShowError:%s error:%d:%s", s, windAdError.getErrorCode(), windAdError.getMessage());
                } catch (Exception ignored) {
                }
            }
        });
        // Bound before loadAd, so the success callback and the bidding notices can reach the
        // interstitial through the wrapper.
        unionFullScreenVideoAdImpl.setSigmobInterstitialAd(windNewInterstitialAd);

        // 请求WindNewInterstitialAd广告
        windNewInterstitialAd.loadAd();

    }

    /**
     * Mirrors showRewardVideo for the interstitial. It plays only when the ad is ready, using the
     * info's long slot id as the scene id and a fixed full-screen description. Otherwise, or on
     * any exception, it reports a no-show.
     */
    public static void showFullScreenVideo(WindNewInterstitialAd newInterstitialAd, UnionAdInfo adInfo) {
        try {
            if (newInterstitialAd != null && newInterstitialAd.isReady()) {
                BLogger.d("UAD_LOG", "Sigmob full show...");
                HashMap<String, String> options = new HashMap<>();
                options.put("scene_id", String.valueOf(adInfo.getSlotIdLong()));
                options.put("scene_desc", "全屏");
                newInterstitialAd.show(options);
            } else {
                BLogger.d("UAD_LOG", "Sigmob showFullScreenVideoAd:%s", adInfo.getUnitId());
                AdEventReporter.reportAdNoShow(adInfo, "smb");
            }
        } catch (Exception e) {
            AdEventReporter.reportAdNoShow(adInfo, "smb");
            BLogger.e("UAD_LOG", "Sigmob full error:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 封装请求sigmob开屏广告
     */
    public static void loadSplash(final UnionAdSlot unionAdSlot,
                                  final UnionSplashAd.UnionSplashAdListener splashAdListener,
                                  RewardBackupCallback callback,
                                  String origin, long timeout,
                                  boolean isBackup) {

        // Only a null slot is rejected, with 60001 for both the listener and the report. This path
        // does not check sdkReady, so a load reaches the SDK even before init succeeds. The
        // slot-id ternaries can only yield 0 here.
        if (unionAdSlot == null) {
            // onError
            if (splashAdListener != null) {
                splashAdListener.onError(60001, "请求Sigmob开屏广告错误");
            }
            if (isBackup) {
                BuffAdEventReporter.reportSlotEvent(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", 60001, "");
            } else {
                AdEventReporter.reportAdError(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", 60001, "");
            }
            BLogger.e("UAD_LOG", "请求Sigmob开屏广告错误 %d", 60001);
            return;
        }
        // The tag puts the slot id and unit id in front of every log line of this load.
        final String tag = unionAdSlot.getSlotId() + " unitId:" + unionAdSlot.getUnitId();
        // This load reports the real slot instead of calling cacheSlot as the other loads do.
        AdEventReporter.reportRealAdSlot(unionAdSlot, "smb");
        BLogger.d("UAD_LOG", "%s Sigmob请求开屏广告", tag);
        WindSplashAdRequest splashAdRequest = new WindSplashAdRequest(unionAdSlot.getUnitId(), null, null);
        //自行管理开屏广告倒计时
        splashAdRequest.setDisableAutoHideAd(true);
        // The caller's timeout is narrowed to int for the fetch delay.
        splashAdRequest.setFetchDelay((int) timeout);
        // The splash is wrapped in MultiSourceSplashAd. Its interaction listener methods used here
        // take one argument, which is passed as null.
        final MultiSourceSplashAd splashAdImpl = new MultiSourceSplashAd(null, "smb");
        final WindSplashAD windSplashAD = new WindSplashAD(splashAdRequest, new WindSplashADListener() {
            // clicked limits the download-start report to the first click of this load.
            private boolean clicked;

            @Override
            public void onSplashAdShow(String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdShow:%s", tag, s);
                AdEventReporter.reportAdImpress(splashAdImpl.getAdInfo());
                if (splashAdImpl.getInteractionListener() != null) {
                    splashAdImpl.getInteractionListener().onAdShow(null);
                }
            }

            @Override
            public void onSplashAdLoadSuccess(String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdLoadSuccess:%s  adId:%s", tag, s);
                final UnionAdInfo adInfo = UnionAdInfo.fromSigmobSplash(unionAdSlot.getSlotId(),
                        unionAdSlot.getUnitId(), splashAdImpl.getSigmobSplashAd());
                // Origin comes from the caller's origin argument, because this load has no params.
                adInfo.setOrigin(origin);
                try {
                    // Pricing matches the other loads. With wf_switch "2", an ecpm of "500" gives
                    // request count 500 and bid "5.00".
                    if ("2".equals(unionAdSlot.getWf_switch())) {
                        adInfo.setRequestCount(Integer.parseInt(splashAdImpl.getSigmobSplashAd().getEcpm()));
                        adInfo.setBidPrice(String.format("%.2f", Float.parseFloat(splashAdImpl.getSigmobSplashAd().getEcpm()) / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(unionAdSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_LOG", "Sigmob开屏插屏cpm:%s", e.getMessage());
                }
                adInfo.setWfSort(unionAdSlot.getWf_sort());
                adInfo.setPlayUrl(unionAdSlot.getWf_switch());
                adInfo.setAppInfo(unionAdSlot.getAppInfo());
                adInfo.setWebInfo(unionAdSlot.getWebInfo());
                adInfo.setUnitId(unionAdSlot.getUnitId());
                adInfo.setValidTime(unionAdSlot.getValid_time());
                // Latency is stored for the fill report and then reset to 0. Unlike the
                // full-screen loads, no show report follows the fill.
                adInfo.setTimestamp(System.currentTimeMillis() - unionAdSlot.getStartFetchTime());
                splashAdImpl.setAdInfo(adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0L);
                // The splash listener hears every success. The backup callback is not involved
                // when the load succeeds.
                if (splashAdListener != null) {
                    splashAdListener.onLoad(splashAdImpl);
                }

                // The play-url field holds wf_switch, so "2" marks a bidding result in the log.
                if ("2".equals(adInfo.getPlayUrl())) {
                    BLogger.d("UAD_SPLASH_LOG", "%s Sigmob请求bidding全屏开屏广告成功 cpm=%s", tag, adInfo.getBidPrice());
                } else {
                    BLogger.d("UAD_SPLASH_LOG", "%s Sigmob请求全屏开屏广告成功 cpm=%s", tag, adInfo.getBidPrice());
                }
            }

            @Override
            public void onSplashAdLoadFail(WindAdError windAdError, String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdLoadFail:%s error:%d msg:%s", tag, s, windAdError.getErrorCode(), windAdError.getMessage());
                if (isBackup) {
                    BuffAdEventReporter.reportAdSlotEvent(unionAdSlot, "smb", 60007,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                } else {
                    AdEventReporter.reportSlotError(unionAdSlot, "smb", 60007,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                }

                // The backup callback gets the failure first while it still has sources left. Once
                // it is exhausted, or when there is no callback, the splash listener gets the SDK
                // code with a prefixed message.
                if (callback != null && !callback.isBackupExhausted()) {
                    callback.onConfigSdkFailed("smb");
                } else if (splashAdListener != null) {
                    splashAdListener.onError(windAdError.getErrorCode(), "请求Sigmob开屏广告失败 " + windAdError.getMessage());
                }
            }

            @Override
            public void onSplashAdShowError(WindAdError windAdError, String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdShowError:%s error:%d msg:%s", tag, s, windAdError.getErrorCode(), windAdError.getMessage());
                // Show errors are reported as 60009 through the reporter chosen by isBackup. The
                // splash listener hears them through onError, the same method used for load
                // failures.
                if (isBackup) {
                    BuffAdEventReporter.reportAdSlotEvent(unionAdSlot, "smb", 60009,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                } else {
                    AdEventReporter.reportSlotError(unionAdSlot, "smb", 60009,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                }
                if (splashAdListener != null) {
                    splashAdListener.onError(windAdError.getErrorCode(), "Sigmob开屏广告展示失败 " + windAdError.getMessage());
                }
            }

            @Override
            public void onSplashAdClick(String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdClick:%s", tag, s);
                AdEventReporter.reportAdClick(splashAdImpl.getAdInfo());
                if (splashAdImpl.getInteractionListener() != null) {
                    splashAdImpl.getInteractionListener().onAdClick(null);
                }
                // The same once-only download rule, keyed on the info's draw mode.
                if (splashAdImpl.getAdInfo() != null && splashAdImpl.getAdInfo().isDrawMode() && !clicked) {
                    AdEventReporter.reportDownloadStart(splashAdImpl.getAdInfo());
                    GdtAdHelper.addToInstallQueue(splashAdImpl.getAdInfo().getPackageName(), splashAdImpl.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onSplashAdClose(String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdClose:%s", tag, s);
                // A close is reported and signalled to the app as a time-over, not as a close.
                AdEventReporter.reportAdTimeover(splashAdImpl.getAdInfo());
                if (splashAdImpl.getInteractionListener() != null) {
                    splashAdImpl.getInteractionListener().onAdTimeOver();
                }
            }

            @Override
            public void onSplashAdSkip(String s) {
                BLogger.d("UAD_LOG", "%s Sigmob onSplashAdSkip:%s", tag, s);
                AdEventReporter.reportAdSkip(splashAdImpl.getAdInfo());
                if (splashAdImpl.getInteractionListener() != null) {
                    splashAdImpl.getInteractionListener().onAdSkip();
                }
            }
        });
        //绑定 WindSplashAD实例
        splashAdImpl.setSigmobSplashAd(windSplashAD);
        //load ad
        windSplashAD.loadAd();
    }


    /**
     * 请求全屏开屏视频广告
     */
    public static void loadFullScreenSplash(final UnionAdSlot unionAdSlot,
                                            final RewardAdParams params) {
        // A null params returns silently. Only a null slot is rejected, with 60001, and sdkReady
        // is not checked.
        if (params == null) {
            return;
        }
        if (unionAdSlot == null) {
            // onError
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, "请求Sigmob全屏开屏广告错误");
            }

            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", 60001, "");
            } else {
                AdEventReporter.reportAdError(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", 60001, "");
            }
            BLogger.e("UAD_SPLASH_LOG", "请求Sigmob全屏开屏广告错误 %d", 60001);
            return;
        }

        final String tag = unionAdSlot.getSlotId() + " unitId:" + unionAdSlot.getUnitId();
        AdEventReporter.cacheSlot(unionAdSlot, "smb", params.isBuff);
        BLogger.d("UAD_SPLASH_LOG", "%s请求Sigmob全屏开屏广告", tag);
        WindSplashAdRequest splashAdRequest = new WindSplashAdRequest(unionAdSlot.getUnitId(), null, null);
        //自行管理开屏广告倒计时
        splashAdRequest.setDisableAutoHideAd(true);
        // The fetch delay comes from the ADX manager's splash timeout instead of a caller
        // argument, and is narrowed to int.
        splashAdRequest.setFetchDelay((int) AdTool.getAdTool().getAdxManager().getSplashTimeout());
        // Wrapped in UnionAdWrapper, so this splash goes through the full-screen listener and the
        // full-screen branches of the bidding notices.
        final UnionAdWrapper splashAdImpl = new UnionAdWrapper(null, "smb");
        final WindSplashAD windSplashAD = new WindSplashAD(splashAdRequest, new WindSplashADListener() {
            private long showTime = 0;
            private boolean clicked;

            @Override
            public void onSplashAdShow(String s) {
                // showTime is stamped before reporting, for the exposure length on close.
                showTime = System.currentTimeMillis();
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdShow:%s", tag, s);
                AdEventReporter.reportAdImpress(splashAdImpl.getAdInfo());
                if (splashAdImpl.getAdInteractionListener() != null) {
                    splashAdImpl.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onSplashAdLoadSuccess(String s) {
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdLoadSuccess:%s", tag, s);
                final UnionAdInfo adInfo = UnionAdInfo.fromSigmobSplash(unionAdSlot.getSlotId(),
                        unionAdSlot.getUnitId(), splashAdImpl.getSigmobSplashAd());
                // Origin comes from params.slotId.
                adInfo.setOrigin(params.slotId);
                try {
                    if ("2".equals(unionAdSlot.getWf_switch())) {
                        adInfo.setRequestCount(Integer.parseInt(splashAdImpl.getSigmobSplashAd().getEcpm()));
                        adInfo.setBidPrice(String.format("%.2f", Float.parseFloat(splashAdImpl.getSigmobSplashAd().getEcpm()) / 100f).replace(",", "."));
                    } else {
                        adInfo.setBidPrice(unionAdSlot.getCpm());
                    }
                } catch (Exception e) {
                    BLogger.e("UAD_SPLASH_LOG", "Sigmob开屏插屏cpm:%s", e.getMessage());
                }
                adInfo.setWfSort(unionAdSlot.getWf_sort());
                adInfo.setPlayUrl(unionAdSlot.getWf_switch());
                adInfo.setAppInfo(unionAdSlot.getAppInfo());
                // Ecpm is fixed at "1", as in the interstitial and self-render loads.
                adInfo.setEcpm("1");
                adInfo.setWebInfo(unionAdSlot.getWebInfo());
                adInfo.setUnitId(unionAdSlot.getUnitId());
                adInfo.setValidTime(unionAdSlot.getValid_time());
                adInfo.setTimestamp(System.currentTimeMillis() - unionAdSlot.getStartFetchTime());
                splashAdImpl.setAdInfo(adInfo);
                AdEventReporter.reportAdFill(adInfo);
                adInfo.setTimestamp(0L);
                if (!params.isBuff) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                if ("2".equals(adInfo.getPlayUrl())) {
                    BLogger.d("UAD_SPLASH_LOG", "%s Sigmob请求bidding全屏开屏广告成功 cpm=%s", tag, adInfo.getBidPrice());
                } else {
                    BLogger.d("UAD_SPLASH_LOG", "%s Sigmob请求全屏开屏广告成功 cpm=%s", tag, adInfo.getBidPrice());
                }

                // Delivery follows the rule of the other full-screen loads: the backup owner only
                // for buffered loads that have one.
                if (params.adInfo != null && params.isBuff) {
                    params.adInfo.onAdLoaded(splashAdImpl);
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onLoad(splashAdImpl);
                }
            }

            @Override
            public void onSplashAdLoadFail(WindAdError windAdError, String s) {
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdLoadFail:%s error:%d msg:%s", tag, s, windAdError.getErrorCode(), windAdError.getMessage());
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(unionAdSlot, "smb", 60007,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                } else {
                    AdEventReporter.reportSlotError(unionAdSlot, "smb", 60007,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                }

                // A failure goes to the backup owner first while it is not exhausted, and only
                // after that to the full-screen listener. The owner's onLoadError is not used on
                // this path.
                if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                    params.adInfo.onConfigSdkFailed("smb");
                } else if (params.fullScreenListener != null) {
                    params.fullScreenListener.onError(windAdError.getErrorCode(), "请求Sigmob全屏开屏广告失败 " + windAdError.getMessage());
                }
            }

            @Override
            public void onSplashAdShowError(WindAdError windAdError, String s) {
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdShowError:%s error:%d msg:%s", tag, s, windAdError.getErrorCode(), windAdError.getMessage());
                if (params.isBuff) {
                    BuffAdEventReporter.reportAdSlotEvent(unionAdSlot, "smb", 60009,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                } else {
                    AdEventReporter.reportSlotError(unionAdSlot, "smb", 60009,
                            windAdError.getErrorCode() + ":" + windAdError.getMessage());
                }
                // The app learns of a show error only through onVideoError.
                if (splashAdImpl.getAdInteractionListener() != null) {
                    splashAdImpl.getAdInteractionListener().onVideoError();
                }
            }

            @Override
            public void onSplashAdClick(String s) {
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdClick:%s", tag, s);
                AdEventReporter.reportAdClick(splashAdImpl.getAdInfo());
                if (splashAdImpl.getAdInteractionListener() != null) {
                    splashAdImpl.getAdInteractionListener().onAdVideoBarClick();
                }
                if (splashAdImpl.getAdInfo() != null && splashAdImpl.getAdInfo().isDrawMode() && !clicked) {
                    AdEventReporter.reportDownloadStart(splashAdImpl.getAdInfo());
                    GdtAdHelper.addToInstallQueue(splashAdImpl.getAdInfo().getPackageName(), splashAdImpl.getAdInfo());
                    clicked = true;
                }
            }

            @Override
            public void onSplashAdClose(String s) {
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdClose:%s", tag, s);
                // Exposure is now minus the show stamp, so 5000 ms after a show it is 5000. The
                // app then hears close followed by a reward verdict of true, so closing this
                // splash counts as rewarded.
                AdEventReporter.reportAdClose(splashAdImpl.getAdInfo());
                AdEventReporter.reportAdExposure(splashAdImpl.getAdInfo(), System.currentTimeMillis() - showTime);
                if (splashAdImpl.getAdInteractionListener() != null) {
                    splashAdImpl.getAdInteractionListener().onAdClose();
                    splashAdImpl.getAdInteractionListener().onRewardVerify(true, 0, "");
                }
                // On both close and skip, the render listener, if set, is told rendering failed,
                // with the same message text.
                if (splashAdImpl.getRenderListener() != null) {
                    splashAdImpl.getRenderListener().onRenderFail("smb onSplashAdSkip");
                }
                // The next video is preloaded from this info after close, just as after skip.
                AdSlotDispatcher.preloadVideoAds(splashAdImpl.getAdInfo());
            }

            @Override
            public void onSplashAdSkip(String s) {
                BLogger.d("UAD_SPLASH_LOG", "%s Sigmob onSplashAdSkip:%s", tag, s);
                // A skip also grants a true reward verdict, right after onSkippedVideo.
                AdEventReporter.reportAdSkip(splashAdImpl.getAdInfo());
                if (splashAdImpl.getAdInteractionListener() != null) {
                    splashAdImpl.getAdInteractionListener().onSkippedVideo();
                    splashAdImpl.getAdInteractionListener().onRewardVerify(true, 0, "");
                }
                if (splashAdImpl.getRenderListener() != null) {
                    splashAdImpl.getRenderListener().onRenderFail("smb onSplashAdSkip");
                }
                AdSlotDispatcher.preloadVideoAds(splashAdImpl.getAdInfo());
            }
        });
        //绑定 WindSplashAD实例
        splashAdImpl.setSigmobSplashAd(windSplashAD);
        //load ad
        windSplashAD.loadAd();
    }


    /**
     * 请求Sigmob自渲染信息流广告
     */
    public static void loadSelfRenderFeed(final UnionAdSlot unionAdSlot, final RewardAdParams params) {

        // A null params returns silently. The guard mirrors the reward load, but the error goes to
        // params.fullScreenListener, which also receives successes from this load.
        if (params == null) {
            return;
        }
        if (unionAdSlot == null || !sdkReady) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60006, "请求Sigmob自渲染信息流广告错误");
            }

            if (params.isBuff) {
                BuffAdEventReporter.reportSlotEvent(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", sdkReady ? 60001 : 60006, "");
            } else {
                AdEventReporter.reportAdError(unionAdSlot != null ? unionAdSlot.getSlotId() : 0,
                        "smb", sdkReady ? 60001 : 60006, "");
            }
            BLogger.e("UAD_FEED_NATIVE_LOG", "Sigmob自渲染信息流 请求错误 isBuff:%b", params.isBuff);
            return;
        }

        AdEventReporter.cacheSlot(unionAdSlot, "smb", params.isBuff);
        BLogger.d("UAD_FEED_NATIVE_LOG", "请求Sigmob自渲染信息流广告 unitId=%s isBuff:%b", unionAdSlot.getUnitId(), params.isBuff);
        // The whole setup is wrapped in a try. An exception while building or starting the request
        // goes to the backup owner while it has sources left, otherwise to the full-screen
        // listener with 60001, and it is not reported.
        try {
            // One wrapper per request. It keeps the unified ad for the bidding notices and, on
            // success, the first ad data.
            final UnionAdWrapper unifiedAdWrapper = new UnionAdWrapper(null, "smb");
            WindNativeAdRequest windNativeAdRequest = new WindNativeAdRequest(unionAdSlot.getUnitId(), null, null);
            final WindNativeUnifiedAd windNativeUnifiedAd = new WindNativeUnifiedAd(windNativeAdRequest);
            windNativeUnifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
                @Override
                public void onAdError(WindAdError error, String placementId) {
                    // Only non-buffered loads report the 60007 slot error; buffered failures are
                    // only logged. In both cases the unified ad is destroyed after the listeners
                    // are told.
                    BLogger.e("UAD_FEED_NATIVE_LOG", "Sigmob自渲染信息流广告失败 %d:%s isBuff:%b", error.getErrorCode(), error.getMessage(), params.isBuff);
                    if (!params.isBuff) {
                        AdEventReporter.reportSlotError(unionAdSlot, "smb", 60007, error.getErrorCode() + ":" + error.getMessage());
                    }
                    if (params.adInfo != null) {
                        if (!params.adInfo.onLoadError(error.getErrorCode(), error.getMessage())) {
                            params.adInfo.onConfigSdkFailed("smb");
                        }
                    } else if (params.fullScreenListener != null) {
                        params.fullScreenListener.onError(error.getErrorCode(), error.getMessage());
                    }
                    destroyNativeAd(windNativeUnifiedAd);
                }

                @Override
                public void onAdLoad(List<WindNativeAdData> list, String placementId) {
                    BLogger.d("UAD_FEED_NATIVE_LOG", "请求Sigmob自渲染信息流广告成功 isBuff:%b", params.isBuff);
                    // Only the first returned ad is used, even when the SDK returns several.
                    if (list != null && !list.isEmpty()) {
                        WindNativeAdData windNativeAdData = list.get(0);
                        // The info is built directly from the slot and unit ids, with source set
                        // to "smb" by hand.
                        UnionAdInfo adInfo = new UnionAdInfo(unionAdSlot.getSlotId(), unionAdSlot.getUnitId());
                        adInfo.setSource("smb");
                        adInfo.setOrigin(params.slotId);
                        adInfo.setAppInfo(unionAdSlot.getAppInfo());
                        adInfo.setWebInfo(unionAdSlot.getWebInfo());
                        try {
                            // Unlike the reward load, an empty ecpm and a parse failure both fall
                            // back to the slot cpm, so the bid is always set. With wf_switch "2"
                            // and ecpm "1500", the request count is 1500 and the bid "15.00". With
                            // ecpm "", the bid is the slot cpm.
                            if ("2".equals(unionAdSlot.getWf_switch())) {
                                String ecpm = windNativeAdData.getEcpm();
                                if (!TextUtils.isEmpty(ecpm)) {
                                    adInfo.setRequestCount(Integer.parseInt(ecpm));
                                    adInfo.setBidPrice(String.format("%.2f", Float.parseFloat(ecpm) / 100f).replace(",", "."));
                                } else {
                                    adInfo.setBidPrice(unionAdSlot.getCpm());
                                }
                            } else {
                                adInfo.setBidPrice(unionAdSlot.getCpm());
                            }
                        } catch (Exception e) {
                            BLogger.d("UAD_FEED_NATIVE_LOG", "Sigmob自渲染信息流 cpm error:%s", e.getMessage());
                            adInfo.setBidPrice(unionAdSlot.getCpm());
                        }

                        adInfo.setPlayUrl(unionAdSlot.getWf_switch());
                        adInfo.setWfSort(unionAdSlot.getWf_sort());
                        adInfo.setValidTime(unionAdSlot.getValid_time());
                        adInfo.setSortOrder(unionAdSlot.getRty_cn());
                        adInfo.setEcpm("1");
                        adInfo.setTimestamp(System.currentTimeMillis() - unionAdSlot.getStartFetchTime());
                        adInfo.setSlotType(unionAdSlot.getReq_count());
                        adInfo.setApp(unionAdSlot.isIs_force());
                        adInfo.setDrawMode(unionAdSlot.getAd_online_staus());
                        // Each SDK field is copied only when the info has no value for it yet.
                        // Each copy has its own try, so one failing getter does not skip the rest.
                        try {
                            if (TextUtils.isEmpty(adInfo.getTitle())) {
                                adInfo.setTitle(windNativeAdData.getTitle());
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (TextUtils.isEmpty(adInfo.getButtonText())) {
                                adInfo.setButtonText(windNativeAdData.getCTAText());
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (TextUtils.isEmpty(adInfo.getIconUrl())) {
                                adInfo.setIconUrl(windNativeAdData.getIconUrl());
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // Interaction type is copied only at ad level 0. Outside draw mode, it
                            // also sets the install flag to whether the type equals 1.
                            if (adInfo.getAdLevel() == 0) {
                                int type = windNativeAdData.getInteractionType(); //1 下载  非1 打开
                                adInfo.setInteractionType(type);
                                if (!adInfo.isDrawMode()) {
                                    adInfo.setAppInstall(type == 1);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            AdAppInfo appInfo = windNativeAdData.getAdAppInfo();
                            if (appInfo != null) {
                                if (TextUtils.isEmpty(adInfo.getAppName())) {
                                    adInfo.setAppName(appInfo.getAppName());
                                }
                                if (TextUtils.isEmpty(adInfo.getWebLink())) {
                                    adInfo.setWebLink(appInfo.getVersionName());
                                }
                                if (TextUtils.isEmpty(adInfo.getDeepLink())) {
                                    adInfo.setDeepLink(appInfo.getAuthorName());
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // The ad data is bound only on success. The unified ad stays bound and is
                        // not destroyed, so the bidding notices can still reach it.
                        unifiedAdWrapper.setAdInfo(adInfo);
                        unifiedAdWrapper.setSigmobNativeAd(windNativeAdData);
                        AdEventReporter.reportAdFill(adInfo);
                        adInfo.setTimestamp(0L);
                        if (!params.isBuff) {
                            AdEventReporter.reportAdShow(adInfo);
                        }
                        BLogger.d("UAD_FEED_NATIVE_LOG", "Sigmob自渲染信息流广告成功 cpm=%s", adInfo.getBidPrice());
                        if (params.adInfo != null && params.isBuff) {
                            params.adInfo.onAdLoaded(unifiedAdWrapper);
                        } else if (params.fullScreenListener != null) {
                            params.fullScreenListener.onLoad(unifiedAdWrapper);
                        }
                    } else {
                        // A null or empty list counts as a failure. It goes to the backup owner
                        // while it has sources left, otherwise to the listener with -1, and then a
                        // 60008 report is made and the unified ad is destroyed.
                        if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                            params.adInfo.onConfigSdkFailed("smb");
                        } else if (params.fullScreenListener != null) {
                            params.fullScreenListener.onError(-1, "Sigmob自渲染信息流无返回数据");
                        }
                        AdEventReporter.reportAdError(unionAdSlot.getSlotId(), "smb", 60008, "");
                        destroyNativeAd(windNativeUnifiedAd);
                    }
                }
            });
            // Bound before loadAd, so the bidding notices can find the unified ad through the
            // wrapper.
            unifiedAdWrapper.setSigmobUnifiedNativeAd(windNativeUnifiedAd);
            windNativeUnifiedAd.loadAd();

        } catch (Exception e) {
            BLogger.e("UAD_FEED_NATIVE_LOG", "Sigmob自渲染信息流广告异常:%s", e.getMessage());
            if (params.adInfo != null && !params.adInfo.isBackupExhausted()) {
                params.adInfo.onConfigSdkFailed("smb");
            } else if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(60001, e.getMessage());
            }
        }
    }

    /**
     * Destroys a unified native ad. Null is a no-op and anything destroy throws is swallowed,
     * because it runs inside SDK callbacks after the listeners have been told.
     */
    private static void destroyNativeAd(WindNativeUnifiedAd ad) {
        if (ad == null) {
            return;
        }
        try { ad.destroy(); } catch (Throwable ignored) { }
    }

    /**
     * 请求Sigmob信息流广告
     */
    public static void loadFeed(final UnionAdSlot unionAdSlot,
                                final UnionFeedAd.UnionFeedAdListener feedAdListener,
                                RewardBackupCallback backup,
                                String origin,
                                boolean isBackup) {


        // The guard matches the others, but reports always go through AdEventReporter, even for
        // backup loads. The report and the log use 60001 or 60006 depending on readiness, while
        // the listener always gets 60006.
        if (unionAdSlot == null || !sdkReady) {
            if (feedAdListener != null) {
                feedAdListener.onError(60006, "请求Sigmob信息流广告错误");
            }
            AdEventReporter.reportAdError(unionAdSlot == null ? 0 : unionAdSlot.getSlotId(),
                    "smb", sdkReady ? 60001 : 60006, "");

            BLogger.e("UAD_FEED_LOG", "请求Sigmob信息流广告错误 %d", sdkReady ? 60001 : 60006);
            return;
        }
        // isBackup plays the role that params.isBuff plays in the other loads.
        AdEventReporter.cacheSlot(unionAdSlot, "smb", isBackup);
        BLogger.d("UAD_FEED_LOG", "请求Sigmob信息流广告 unitId=%s isBuff:%b", unionAdSlot.getUnitId(), isBackup);
        try {
            WindNativeAdRequest windNativeAdRequest = new WindNativeAdRequest(unionAdSlot.getUnitId(), null, null);
            final WindNativeUnifiedAd windNativeUnifiedAd = new WindNativeUnifiedAd(windNativeAdRequest);
            windNativeUnifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
                @Override
                public void onAdError(WindAdError error, String placementId) {
                    // A null error becomes code -1 and message "unknown", so the steps below never
                    // dereference it.
                    final int code = error == null ? -1 : error.getErrorCode();
                    final String msg = error == null ? "unknown" : error.getMessage();

                    // WaterfallOffsets is told of every feed error before any listener hears of
                    // it.
                    WaterfallOffsets.handleFeedError(unionAdSlot, code, msg,
                            "smb");
                    // A backup owner decides through onLoadError, and a false return sends it to
                    // onConfigSdkFailed. Without an owner, the feed listener gets the error. Only
                    // non-backup loads report 60007, and the unified ad is destroyed last.
                    if (backup != null) {
                        if (!backup.onLoadError(code, msg)) {
                            backup.onConfigSdkFailed("smb");
                        }
                    } else if (feedAdListener != null) {
                        feedAdListener.onError(code, msg);
                    }
                    if (!isBackup) {
                        AdEventReporter.reportSlotError(unionAdSlot, "smb", 60007, code + ":" + msg);
                    }
                    BLogger.e("UAD_FEED_LOG", "请求Sigmob信息流广告失败 %d : %s", code, msg);
                    destroyNativeAd(windNativeUnifiedAd);
                }

                @Override
                public void onAdLoad(List<WindNativeAdData> adData, String placementId) {
                    // A null or empty result is a failure. It goes to the backup owner while it is
                    // not exhausted, otherwise to the listener with -1. A 60008 report and
                    // destruction of the unified ad follow before the method returns.
                    if (adData == null || adData.isEmpty()) {
                        if (backup != null && !backup.isBackupExhausted()) {
                            backup.onConfigSdkFailed("smb");
                        } else if (feedAdListener != null) {
                            feedAdListener.onError(-1, "请求Sigmob信息流广告无返回数据");
                        }
                        AdEventReporter.reportAdError(unionAdSlot.getSlotId(), "smb", 60008, "");
                        BLogger.e("UAD_FEED_LOG", "请求Sigmob信息流广告无返回数据");
                        destroyNativeAd(windNativeUnifiedAd);
                        return;
                    }

                    List<UnionFeedAd> feedAds = new ArrayList<>();
                    // Unlike the self-render load, every returned ad becomes its own
                    // UnionFeedAdImpl with its own info, and the listener receives the whole list
                    // at once.
                    for (int i = 0; i < adData.size(); i++) {
                        final WindNativeAdData windNativeAdData = adData.get(i);
                        UnionAdInfo adInfo = new UnionAdInfo(unionAdSlot.getSlotId(), unionAdSlot.getUnitId());
                        adInfo.setSource("smb");
                        adInfo.setOrigin(origin);
                        adInfo.setAppInfo(unionAdSlot.getAppInfo());
                        adInfo.setWebInfo(unionAdSlot.getWebInfo());
                        adInfo.setPlayUrl(unionAdSlot.getTemplate());
                        // The express view width and height are cast to int and stored in the
                        // ad-level and draw-mode fields. So the interaction type below is copied
                        // only when that width is 0.
                        adInfo.setAdLevel((int) unionAdSlot.getExpressViewWidth());
                        adInfo.setDrawMode((int) unionAdSlot.getExpressViewHeight());
                        try {
                            // Pricing falls back to the slot cpm on an empty ecpm or any parse
                            // failure, as in the self-render load.
                            if ("2".equals(unionAdSlot.getWf_switch())) {
                                String ecpm = windNativeAdData.getEcpm();
                                if (!TextUtils.isEmpty(ecpm)) {
                                    adInfo.setRequestCount(Integer.parseInt(ecpm));
                                    adInfo.setBidPrice(String.format("%.2f", Float.parseFloat(ecpm) / 100f).replace(",", "."));
                                } else {
                                    adInfo.setBidPrice(unionAdSlot.getCpm());
                                }
                            } else {
                                adInfo.setBidPrice(unionAdSlot.getCpm());
                            }
                        } catch (Exception e) {
                            BLogger.d("UAD_FEED_LOG", "Sigmob feedAd cpm error:%s", e.getMessage());
                            adInfo.setBidPrice(unionAdSlot.getCpm());
                        }

                        adInfo.setPlayUrl(unionAdSlot.getWf_switch());
                        adInfo.setWfSort(unionAdSlot.getWf_sort());
                        adInfo.setValidTime(unionAdSlot.getValid_time());
                        adInfo.setSortOrder(unionAdSlot.getRty_cn());
                        // The field copies share one try that catches Throwable. A failing getter
                        // skips the remaining copies for this ad, but the ad itself is still
                        // added.
                        try {
                            if (TextUtils.isEmpty(adInfo.getTitle())) {
                                adInfo.setTitle(windNativeAdData.getTitle());
                            }
                            if (TextUtils.isEmpty(adInfo.getButtonText())) {
                                adInfo.setButtonText(windNativeAdData.getCTAText());
                            }
                            if (TextUtils.isEmpty(adInfo.getIconUrl())) {
                                adInfo.setIconUrl(windNativeAdData.getIconUrl());
                            }
                            if (adInfo.getAdLevel() == 0) {
                                int type = windNativeAdData.getInteractionType(); //1 下载  非1 打开
                                adInfo.setInteractionType(type);
                                if (!adInfo.isDrawMode()) {
                                    adInfo.setAppInstall(type == 1);
                                }
                            }

                            final AdAppInfo appInfo = windNativeAdData.getAdAppInfo();
                            if (appInfo != null) {
                                if (TextUtils.isEmpty(adInfo.getAppName())) {
                                    adInfo.setAppName(appInfo.getAppName());
                                }
                                if (TextUtils.isEmpty(adInfo.getWebLink())) {
                                    adInfo.setWebLink(appInfo.getVersionName());
                                }
                                if (TextUtils.isEmpty(adInfo.getDeepLink())) {
                                    adInfo.setDeepLink(appInfo.getAuthorName());
                                }
                            }
                        } catch (Throwable ignored) {   // 容错，不影响主流程
                        }

                        // Each feed ad carries the raw SDK data, its info, the backup flag and the
                        // slot. The unified ad object is not kept by any of them.
                        UnionFeedAdImpl feedAd = new UnionFeedAdImpl(windNativeAdData, adInfo, isBackup, unionAdSlot);
                        feedAds.add(feedAd);
                        // Fill is reported for each ad. No show report is made on this path.
                        AdEventReporter.reportAdFill(adInfo);
                        BLogger.d("UAD_FEED_LOG", "请求Sigmob信息流广告成功 cpm=%s", adInfo.getBidPrice());
                    }

                    // The listener is called once with all the ads. On success nothing goes to the
                    // backup owner.
                    if (feedAdListener != null) {
                        feedAdListener.onLoad(feedAds);
                    }
                }
            });
            windNativeUnifiedAd.loadAd();
        } catch (Exception e) {
            // Exceptions while building the request go to the backup owner while it has sources
            // left, otherwise to the listener with 60001.
            BLogger.e("UAD_FEED_LOG", "请求Sigmob信息流广告异常:%s", e.getMessage());
            if (backup != null && !backup.isBackupExhausted()) {
                backup.onConfigSdkFailed("smb");
            } else if (feedAdListener != null) {
                feedAdListener.onError(60001, e.getMessage());
            }
        }

    }

    /**
     * Shows only when the SDK reports the ad ready. Otherwise a no-show is reported with a null
     * model, since no UnionAdInfo is passed in.
     */
    public static void showSplash(WindSplashAD windSplashAD, ViewGroup viewGroup) {
        if (windSplashAD != null && windSplashAD.isReady()) {
            windSplashAD.show(viewGroup);
        } else {
            AdEventReporter.reportAdNoShow((UnionAdInfo) null, "smb");
        }
    }

    /**
     * Tells a winning Sigmob ad the auction result; currentAd is the Sigmob winner and others the
     * runner-up. AUCTION_PRICE is always the winner's request count, which holds the integer SDK
     * ecpm from a bidding load. HIGHEST_LOSS_PRICE is a runner-up price in the same hundredths.
     * The branch is chosen by the winner's union type, and any exception, including a failed cast,
     * is reported as a win-event bidding error.
     */
    public static void sendWinNotification(long slotId, Object currentAd, Object others) {
        try {
            if (currentAd instanceof UnionRewardVideoAd) {
                //正常来说 第一个参数必须是sigmob的rewardAd
                if (currentAd != null && ((UnionRewardVideoAd) currentAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "Sigmob sendWinNotification ecpm:%d", ((UnionRewardVideoAd) currentAd).getAdInfo().getRequestCount());
                    double reportPrice = 0;
                    if (others != null && others instanceof UnionRewardVideoAd
                            && ((UnionRewardVideoAd) others).getAdInfo() != null) {
                        //第2价格
                        int price = AdTool.getAdTool().getAdxManager().
                                getLowestCpm(((UnionRewardVideoAd) others).getAdInfo().getSlotIdLong());
                        String reportCpm = ((UnionRewardVideoAd) others).getAdInfo().getBidPrice();
                        //cpm为"1"时使用最低cpm
                        if ("1".equals(((UnionRewardVideoAd) others).getAdInfo().getBidPrice())) {
                            // A runner-up bid of "1" is replaced by the slot's lowest cpm. A
                            // lowest cpm of 6 gives a report price of 600.0, and a bid of "12.34"
                            // gives 1234.0.
                            reportCpm = price + "";
                        }
                        reportPrice = Double.parseDouble(reportCpm) * 100;
                        BLogger.d("UAD_BIDDING_LOG", "Sigmob sendWinNotification reportPrice:%.2f", reportPrice);
                        BiddingReportData reportData = BiddingReportUtil.getWinReportData("smb",
                                (UnionRewardVideoAd) currentAd, (UnionRewardVideoAd) others);
                        // When BiddingReportUtil names a source, its report cpm replaces the
                        // price. The runner-up's info then records that price, back in units, in
                        // its image-urls field and the source in its ecpm-level field.
                        if (!TextUtils.isEmpty(reportData.getSource())) {
                            reportPrice = reportData.getReportCpm() * 100;
                            ((UnionRewardVideoAd) others).getAdInfo().setImageUrls(reportPrice / 100 + "");
                            ((UnionRewardVideoAd) others).getAdInfo().setEcpmLevel(reportData.getSource());
                            BLogger.d("UAD_BIDDING_LOG", "Sigmob sendWinNotification price:%.2f", reportPrice);
                        }

                    } else {
                        // With no reward runner-up, the loss price is the slot's average cpm times
                        // 100.
                        reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                    }
                    Map<String, Object> mapData = new HashMap<>();
                    // 设置竞胜价格，单位：分
                    mapData.put("AUCTION_PRICE", ((UnionRewardVideoAd) currentAd).getAdInfo().getRequestCount());
                    // 最大的竞败价格，最大的价格平台，单位：分
                    mapData.put("HIGHEST_LOSS_PRICE", reportPrice);
                    // The winner is cast to RewardVideoAdImpl, and the notice is skipped if no SDK
                    // ad is bound to it.
                    if (((RewardVideoAdImpl) currentAd).getWindRewardVideoAd() != null) {
                        ((RewardVideoAdImpl) currentAd).getWindRewardVideoAd().sendWinNotificationWithInfo(mapData);
                    }
                    // The comparison is reported after the notice, tagged as a win.
                    AdEventReporter.reportBiddingCompare(
                            "smb",
                            slotId,
                            ((UnionRewardVideoAd) currentAd).getAdInfo(),
                            others,
                            "third_bidding_win");
                }
            } else if (currentAd instanceof UnionFullScreenVideoAd) {
                if (currentAd != null && ((UnionFullScreenVideoAd) currentAd).getAdInfo() != null) {
                    // Full-screen pricing starts from the slot's max full-screen cpm times 100. A
                    // full-screen runner-up's bid times 100 replaces it, and a "1" bid is not
                    // swapped here.
                    double reportPrice = AdCacheHelper.getMaxCpmFullscreen(slotId) * 100;
                    if (others != null && others instanceof UnionFullScreenVideoAd
                            && ((UnionFullScreenVideoAd) others).getAdInfo() != null) {
                        //第2价格
                        reportPrice = Double.parseDouble(((UnionFullScreenVideoAd) others).getAdInfo().getBidPrice()) * 100;
                        BLogger.d("UAD_LOG", "Sigmob full sendWinNotification price:%.2f", reportPrice);

                    }
                    // A price of zero or below falls back to the average cpm times 100. With no
                    // runner-up, a max of 0 and an average of 7.2, the loss price is 720.0.
                    if (reportPrice <= 0) {
                        reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                        BLogger.d("UAD_FULL_LOG", "Sigmob full sendWinNotification price2:%.2f", reportPrice);
                    }
                    BLogger.d("UAD_FULL_LOG", "Sigmob full sendWinNotification ecpm:%d", ((UnionFullScreenVideoAd) currentAd).getAdInfo().getRequestCount());
                    Map<String, Object> mapData = new HashMap<>();
                    mapData.put("AUCTION_PRICE", ((UnionFullScreenVideoAd) currentAd).getAdInfo().getRequestCount());
                    mapData.put("HIGHEST_LOSS_PRICE", reportPrice);
                    // The wrapper may hold an interstitial, a splash or a unified native ad.
                    // Checked in that order, the first one bound gets the notice.
                    if (((UnionAdWrapper) currentAd).getSigmobInterstitialAd() != null) {
                        ((UnionAdWrapper) currentAd).getSigmobInterstitialAd().sendWinNotificationWithInfo(mapData);
                    } else if (((UnionAdWrapper) currentAd).getSigmobSplashAd() != null) {
                        ((UnionAdWrapper) currentAd).getSigmobSplashAd().sendWinNotificationWithInfo(mapData);
                    } else if (((UnionAdWrapper) currentAd).getSigmobUnifiedNativeAd() != null) {
                        ((UnionAdWrapper) currentAd).getSigmobUnifiedNativeAd().sendWinNotificationWithInfo(mapData);
                    }
                    AdEventReporter.reportBiddingCompare(
                            "smb",
                            slotId,
                            ((UnionFullScreenVideoAd) currentAd).getAdInfo(),
                            others,
                            "third_bidding_win");
                }
            } else if (currentAd instanceof UnionSplashAd) {
                if (currentAd != null && ((UnionSplashAd) currentAd).getAdInfo() != null) {
                    // Splash pricing follows the full-screen rule, and the notice goes to the
                    // splash bound in the MultiSourceSplashAd.
                    double reportPrice = AdCacheHelper.getMaxCpmFullscreen(slotId) * 100;
                    if (others != null && others instanceof UnionSplashAd
                            && ((UnionSplashAd) others).getAdInfo() != null) {
                        //第2价格
                        reportPrice = Double.parseDouble(((UnionSplashAd) others).getAdInfo().getBidPrice()) * 100;
                        BLogger.d("UAD_LOG", "Sigmob splash sendWinNotification price:%.2f", reportPrice);
                    }
                    if (reportPrice <= 0) {
                        reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                        BLogger.d("UAD_LOG", "Sigmob splash sendWinNotification price2:%.2f", reportPrice);
                    }
                    BLogger.d("UAD_LOG", "Sigmob splash sendWinNotification ecpm:%d", ((UnionSplashAd) currentAd).getAdInfo().getRequestCount());

                    Map<String, Object> mapData = new HashMap<>();
                    mapData.put("AUCTION_PRICE", ((UnionSplashAd) currentAd).getAdInfo().getRequestCount());
                    mapData.put("HIGHEST_LOSS_PRICE", reportPrice);
                    if (((MultiSourceSplashAd) currentAd).getSigmobSplashAd() != null) {
                        ((MultiSourceSplashAd) currentAd).getSigmobSplashAd().sendWinNotificationWithInfo(mapData);
                    }
                    AdEventReporter.reportBiddingCompare(
                            "smb",
                            slotId,
                            ((UnionSplashAd) currentAd).getAdInfo(),
                            others,
                            "third_bidding_win");
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "Sigmob sendWinNotification error:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("smb",
                    slotId,
                    "third_bidding_win",
                    e.getLocalizedMessage());
        }
    }

    /**
     * Tells a losing Sigmob ad it lost; here others is the Sigmob ad and currentAd the winner, if
     * any. AUCTION_PRICE carries the winning price in hundredths, LOSS_REASON is always the SDK's
     * low-price code, and ADN_ID names the winner's source. A branch is taken when either argument
     * has the matching union type. Exceptions, including failed casts, are reported as loss-event
     * bidding errors.
     */
    public static void sendLossNotification(long slotId, Object currentAd, Object others) {
        try {
            if (currentAd instanceof UnionRewardVideoAd || others instanceof UnionRewardVideoAd) {
                //正常来说 第一个参数必须是sigmob的rewardAd
                if (currentAd != null && ((UnionRewardVideoAd) currentAd).getAdInfo() != null) {
                    BLogger.d("UAD_BIDDING_LOG", "Sigmob sendLossNotification ecpm:%d", ((UnionRewardVideoAd) currentAd).getAdInfo().getRequestCount());
                    // The winner's bid is used, with "1" replaced by the slot's lowest cpm. A bid
                    // of "9.5" gives 950.0.
                    int price = AdTool.getAdTool().getAdxManager().
                            getLowestCpm(((UnionRewardVideoAd) currentAd).getAdInfo().getSlotIdLong());
                    String preCpm = ((UnionRewardVideoAd) currentAd).getAdInfo().getBidPrice();
                    //cpm为"1"时使用最低cpm
                    if ("1".equals(((UnionRewardVideoAd) currentAd).getAdInfo().getBidPrice())) {
                        preCpm = price + "";
                    }
                    double reportPrice = Double.parseDouble(preCpm) * 100;
                    BiddingReportData reportData = BiddingReportUtil.getLossReportData("smb",
                            (UnionRewardVideoAd) currentAd, (UnionRewardVideoAd) others);
                    // A source returned by BiddingReportUtil replaces the price, and the source is
                    // recorded on the Sigmob loser's info, as in the win notice.
                    if (!TextUtils.isEmpty(reportData.getSource())) {
                        reportPrice = reportData.getReportCpm() * 100;
                        ((UnionRewardVideoAd) others).getAdInfo().setImageUrls(reportPrice / 100 + "");
                        ((UnionRewardVideoAd) others).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                    Map<String, Object> mapData = new HashMap<>();
                    mapData.put("AUCTION_PRICE", reportPrice);
                    mapData.put("LOSS_REASON", WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE.getCode());
                    // Winner sources map to ADN ids: "smb" to "1", "tt" to "2", "ks" to "4", "ssp"
                    // to "5", and any other source to "10001".
                    mapData.put("ADN_ID", "smb".equals(((UnionRewardVideoAd) currentAd).getAdInfo().getSource()) ? "1" :
                            "tt".equals(((UnionRewardVideoAd) currentAd).getAdInfo().getSource()) ? "2" :
                                    "ks".equals(((UnionRewardVideoAd) currentAd).getAdInfo().getSource()) ? "4" :
                                            "ssp".equals(((UnionRewardVideoAd) currentAd).getAdInfo().getSource()) ? "5" : "10001");
                    // The notice goes to the Sigmob loser in others, not to the winner.
                    if (((RewardVideoAdImpl) others).getWindRewardVideoAd() != null) {
                        ((RewardVideoAdImpl) others).getWindRewardVideoAd().sendLossNotificationWithInfo(mapData);
                    }
                    AdEventReporter.reportBiddingCompare("smb",
                            slotId,
                            ((UnionRewardVideoAd) currentAd).getAdInfo(),
                            others,
                            "third_bidding_loss");
                } else if (currentAd == null && others != null) {
                    // With no winner, the price is the slot's average cpm times 100 and the ADN id
                    // is "10001". The compare report gets a null winner info.
                    double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "Sigmob sendLossNotification avgCpm:%.2f", avgCpm);
                    Map<String, Object> mapData = new HashMap<>();
                    mapData.put("AUCTION_PRICE", avgCpm * 100);
                    mapData.put("LOSS_REASON", WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE.getCode());
                    mapData.put("ADN_ID", "10001");
                    if (((RewardVideoAdImpl) others).getWindRewardVideoAd() != null) {
                        ((RewardVideoAdImpl) others).getWindRewardVideoAd().sendLossNotificationWithInfo(mapData);
                    }
                    AdEventReporter.reportBiddingCompare("smb",
                            slotId,
                            null,
                            others,
                            "third_bidding_loss");
                }
            } else if (currentAd instanceof UnionFullScreenVideoAd || others instanceof UnionFullScreenVideoAd) {
                // The full-screen loss price is the larger of the slot's max full-screen cpm and
                // the winner's bid, both times 100. A max of 10 with a winner bid of "12.5" gives
                // 1250.0, while a winner bid of "8" leaves 1000.0.
                double reportPrice = AdCacheHelper.getMaxCpmFullscreen(slotId) * 100;
                UnionAdInfo hitAdInfo = null;
                // The ADN id stays empty when there is no winner info.
                String lossAdn = "";
                if (currentAd != null && ((UnionFullScreenVideoAd) currentAd).getAdInfo() != null) {
                    hitAdInfo = ((UnionFullScreenVideoAd) currentAd).getAdInfo();
                    if (reportPrice < Double.parseDouble(hitAdInfo.getBidPrice()) * 100) {
                        reportPrice = Double.parseDouble(hitAdInfo.getBidPrice()) * 100;
                        BLogger.d("UAD_FULL_LOG", "Sigmob full sendLossNotification reportPrice:%.2f", reportPrice);
                    }
                    lossAdn = "smb".equals(((UnionFullScreenVideoAd) currentAd).getAdInfo().getSource()) ? "1" :
                            "tt".equals(((UnionFullScreenVideoAd) currentAd).getAdInfo().getSource()) ? "2" :
                                    "ks".equals(((UnionFullScreenVideoAd) currentAd).getAdInfo().getSource()) ? "4" :
                                            "ssp".equals(((UnionFullScreenVideoAd) currentAd).getAdInfo().getSource()) ? "5" : "10001";
                }
                //reportPrice为0则使用当前slotId的均价
                if (reportPrice <= 0) {
                    reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                    BLogger.d("UAD_FULL_LOG", "Sigmob full sendLossNotification reportPrice2:%.2f", reportPrice);
                }
                Map<String, Object> mapData = new HashMap<>();
                mapData.put("AUCTION_PRICE", reportPrice);
                mapData.put("LOSS_REASON", WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE.getCode());
                mapData.put("ADN_ID", lossAdn);
                // As in the win notice, the first Sigmob object bound in the loser's wrapper gets
                // the notice.
                if (((UnionAdWrapper) others).getSigmobInterstitialAd() != null) {
                    ((UnionAdWrapper) others).getSigmobInterstitialAd().sendLossNotificationWithInfo(mapData);
                } else if (((UnionAdWrapper) others).getSigmobSplashAd() != null) {
                    ((UnionAdWrapper) others).getSigmobSplashAd().sendLossNotificationWithInfo(mapData);
                } else if (((UnionAdWrapper) others).getSigmobUnifiedNativeAd() != null) {
                    ((UnionAdWrapper) others).getSigmobUnifiedNativeAd().sendLossNotificationWithInfo(mapData);
                }
                //构造影子数据
                if (hitAdInfo == null) {
                    // The bare info sets only the bid, which is the report price back in units, so
                    // the compare report always gets a winner info. A price of 1250.0 becomes
                    // "12.5".
                    hitAdInfo = new UnionAdInfo();
                    hitAdInfo.setBidPrice("" + reportPrice / 100);
                    BLogger.d("UAD_FULL_LOG", "Sigmob full sendLossNotification adInfo null");
                }
                AdEventReporter.reportBiddingCompare("smb",
                        slotId,
                        hitAdInfo,
                        others,
                        "third_bidding_loss");
            } else if (currentAd instanceof UnionSplashAd || others instanceof UnionSplashAd) {
                // Splash losses follow the full-screen rule. The notice goes to the splash bound
                // in the MultiSourceSplashAd, and a bare info is built when there is no winner
                // info.
                double reportPrice = AdCacheHelper.getMaxCpmFullscreen(slotId) * 100;
                UnionAdInfo hitAdInfo = null;
                String lossAdn = "";
                if (currentAd != null && ((UnionSplashAd) currentAd).getAdInfo() != null) {
                    hitAdInfo = ((UnionSplashAd) currentAd).getAdInfo();
                    if (reportPrice < Double.parseDouble(hitAdInfo.getBidPrice()) * 100) {
                        reportPrice = Double.parseDouble(hitAdInfo.getBidPrice()) * 100;
                        BLogger.d("UAD_LOG", "Sigmob splash sendLossNotification reportPrice:%.2f", reportPrice);
                    }
                    lossAdn = "smb".equals(((UnionSplashAd) currentAd).getAdInfo().getSource()) ? "1" :
                            "tt".equals(((UnionSplashAd) currentAd).getAdInfo().getSource()) ? "2" :
                                    "ks".equals(((UnionSplashAd) currentAd).getAdInfo().getSource()) ? "4" :
                                            "ssp".equals(((UnionSplashAd) currentAd).getAdInfo().getSource()) ? "5" : "10001";
                }
                //reportPrice为0则使用当前slotId的均价
                if (reportPrice <= 0) {
                    reportPrice = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                    BLogger.d("UAD_LOG", "Sigmob splash sendLossNotification reportPrice2:%.2f", reportPrice);
                }
                Map<String, Object> mapData = new HashMap<>();
                mapData.put("AUCTION_PRICE", reportPrice);
                mapData.put("LOSS_REASON", WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE.getCode());
                mapData.put("ADN_ID", lossAdn);
                if (((MultiSourceSplashAd) others).getSigmobSplashAd() != null) {
                    ((MultiSourceSplashAd) others).getSigmobSplashAd().sendLossNotificationWithInfo(mapData);
                }
                //构造影子数据
                if (hitAdInfo == null) {
                    hitAdInfo = new UnionAdInfo();
                    hitAdInfo.setBidPrice("" + reportPrice / 100);
                    BLogger.d("UAD_LOG", "Sigmob splash sendLossNotification adInfo null");
                }
                AdEventReporter.reportBiddingCompare("smb",
                        slotId,
                        hitAdInfo,
                        others,
                        "third_bidding_loss");
            }
        } catch (Exception e) {
            // Any failure ends here, including a null or wrongly typed argument reached through a
            // cast, and the loss notice for that call is not sent.
            BLogger.e("UAD_BIDDING_LOG", "Sigmob sendLossNotification error:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("smb",
                    slotId,
                    "third_bidding_loss",
                    e.getLocalizedMessage());
        }

    }


}
