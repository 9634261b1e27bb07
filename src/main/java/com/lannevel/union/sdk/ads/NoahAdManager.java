/*
 * Connects one ad SDK, reached through the com.noah.api classes, to the union ad layer. init
 * configures the SDK once; the load methods request reward video, feed and splash ads and wrap
 * each result in a union ad object; the two send methods tell the SDK how a bidding round ended.
 * loadRewardVideoAd and loadSplashAd both read the static initialized flag and refuse to request
 * anything until init has succeeded. Each load copies slot config into a UnionAdInfo and reports
 * fill, show, click and close through AdEventReporter or BuffAdEventReporter. Failures go either
 * to a backup callback, which moves on to another source, or to the caller's listener. The
 * duplicate check reads the shared reward caches in AdCacheManager.
 */
package com.lannevel.union.sdk.ads;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.utils.InstalledAppsUtil;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.noah.api.AdError;
import com.noah.api.BiddingInfo;
import com.noah.api.BiddingInfoList;
import com.noah.api.NativeAd;
import com.noah.api.NoahSdk;
import com.noah.api.NoahSdkConfig;
import com.noah.api.RewardedVideoAd;
import com.noah.api.SplashAd;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members. Its one piece of state is the initialized flag.
 */
public class NoahAdManager {
    /**
     * Set to true only after NoahSdk.init returns without throwing. A failed init leaves it false,
     * so a later init call tries again.
     */
    private static boolean initialized = false;

    public static void init(Application application, String appId, boolean debugEnable) {
        try {
            // A null or empty appId returns here without any init report.
            if (TextUtils.isEmpty(appId)) {
                return;
            }

            // A second call after a successful init returns here, so the SDK is configured at most
            // once.
            if (initialized) {
                return;
            }
            // Each override below gives the SDK the value it receives for that query. Installed
            // packages come from InstalledAppsUtil. The hardware address query returns null. The
            // device id, IMEI and MAC queries return empty strings. Both OAID queries return the
            // value held by the adx GlobalConfig.
            NoahSdk.init(application, new NoahSdkConfig.Builder().setAppKey(appId)
                    .setOuterSettings(new NoahSdkConfig.NoahOuterSettings() {
                        @Override
                        public List<PackageInfo> getInstalledPackages(PackageManager packageManager, int flags) {
                            // The list is built fresh on every call. The flags argument is not
                            // passed on, because each lookup below uses 0.
                            List<PackageInfo> packageInfoList = new ArrayList<>();
                            // A lookup failure, such as a package that is no longer
                            // installed, skips only that package. The rest are still returned.
                            try {
                                for (String pkg : InstalledAppsUtil.getInstance().getInstalledPackageNames(application)) {
                                    try {
                                        packageInfoList.add(packageManager.getPackageInfo(pkg, 0));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If listing the package names throws, the outer catch still falls
                            // through to here. It returns whatever was collected, which may be an
                            // empty list.
                            return packageInfoList;
                        }

                        @Override
                        public byte[] getHardwareAddress(NetworkInterface networkInterface) {
                            // No hardware address is given for any network interface.
                            return null;
                        }

                        @Override
                        public String getDeviceId(TelephonyManager telephonyManager) {
                            // This override and the other device id, IMEI and MAC overrides return
                            // an empty string, not null.
                            return "";
                        }

                        @Override
                        public String getDeviceId(TelephonyManager telephonyManager, int slotIndex) {
                            return "";
                        }

                        @Override
                        public String getImei(TelephonyManager telephonyManager) {
                            return "";
                        }

                        @Override
                        public String getImei(TelephonyManager telephonyManager, int i) {
                            return "";
                        }

                        @Override
                        public String getMacAddress(WifiInfo wifiInfo) {
                            return "";
                        }

                        @Override
                        public String getOAID() {
                            // This GlobalConfig is the adx one imported at the top. The second
                            // argument to NoahSdk.init uses com.noah.api.GlobalConfig, which is a
                            // different class.
                            return GlobalConfig.getOAID();
                        }

                        @Override
                        public String getOAID2() {
                            return GlobalConfig.getOAID();
                        }
                    })
                    .build(), new com.noah.api.GlobalConfig.Builder()
                    .build());
            // Any exception thrown by NoahSdk.init jumps past this assignment and past the success
            // report.
            initialized = true;
            AdEventReporter.reportAdInit("noah",1,"");
            BLogger.d("UAD_LOG", "noah sdk init success");
        } catch (Exception e) {
            // Status 0 marks a failed init. A null exception message is reported as an empty
            // string.
            AdEventReporter.reportAdInit("noah",0,e.getMessage()!=null?e.getMessage():"");
            BLogger.e("UAD_LOG", "noah sdk init fail:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A null params returns with no callback and no report. params.isBuff marks a buffer request.
     * It selects BuffAdEventReporter or AdEventReporter, and whether success goes to adInfo or
     * rewardListener.
     */
    public static void loadRewardVideoAd(UnionAdSlot slot, RewardAdParams params) {
        if (params == null) {
            return;
        }
        // A non-null slot and a completed init are both required. Otherwise the else branch gives
        // rewardListener code 60006.
        if (slot!=null && initialized) {
            // A buffer request for a unit that already has a buffered entry is dropped before any
            // SDK request. If adInfo.onLoadError returns false, onConfigSdkFailed is called as
            // well.
            if(params.isBuff && AdCacheHelper.hasCachedUnitBuff(slot.getUnitId())){
                if (params.adInfo!=null && !params.adInfo.onLoadError(60007,slot.getUnitId()+"广告位已经存在缓存")) {
                    params.adInfo.onConfigSdkFailed("noah");
                }
                return;
            }

            BLogger.d("UAD_LOG", "noah请求激励视频广告unitId:%s wfSwitch:%s",slot.getUnitId(),slot.getWf_switch());
            // The slot's ad count is set to 1 before cacheSlot records the slot and before the SDK
            // request below.
            slot.setAdCount(1);
            AdEventReporter.cacheSlot(slot,"noah",params.isBuff);
            // One wrapper is created before the request and shared by every callback in the
            // listener. onAdLoaded fills in its ad info and SDK ad. The show, click, close and
            // reward callbacks then read that state back from it.
            RewardVideoAdImpl adImpl = new RewardVideoAdImpl(null,"noah");
            RewardedVideoAd.getAd(AdUnionTool.getAdTool().getContext(), slot.getUnitId(), new RewardedVideoAd.AdListener() {
                // Stays 0 until onAdShown sets it. onAdClosed subtracts it from the current time
                // to get the exposure duration.
                private long showTime = 0L;
                @Override
                public void onAdError(AdError adError) {
                    BLogger.d("UAD_LOG","noah onAdError:%s",adError.toString());
                    // Buffer requests report through BuffAdEventReporter and direct requests
                    // through AdEventReporter. Both use code 60007 with the SDK error text.
                    if(params.isBuff){
                        BuffAdEventReporter.reportAdSlotEvent(slot,"noah",60007,adError.toString());
                    }else{
                        AdEventReporter.reportSlotError(slot,"noah",60007,adError.toString());
                    }
                    BLogger.e("UAD_LOG", "%s noah请求激励视频广告失败：%s", slot.getUnitId(), adError.toString());

                    // When adInfo is set, only adInfo hears about the failure. rewardListener is
                    // told only when adInfo is null.
                    if (params.adInfo!=null) {
                        if (!params.adInfo.onLoadError(adError.getErrorCode(), adError.getErrorMessage())) {
                            params.adInfo.onConfigSdkFailed("noah");
                        }
                    }else if(params.rewardListener!=null) {
                        params.rewardListener.onError(adError.getErrorCode(), adError.getErrorMessage());
                    }
                }

                @Override
                public void onAdLoaded(RewardedVideoAd rewardedVideoAd) {
                    // A null ad counts as no fill and is reported with code 60008. While adInfo's
                    // backup is not exhausted, adInfo moves on to the next source. Otherwise
                    // rewardListener, if set, gets code -1.
                    if (rewardedVideoAd == null) {
                        if (params.adInfo!=null && !params.adInfo.isBackupExhausted() ) {
                            params.adInfo.onConfigSdkFailed("noah");
                        }else if(params.rewardListener!=null){
                            params.rewardListener.onError(-1, "请求noah激励视频广告无返回数据");
                        }
                        if(params.isBuff){
                            BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "noah",60008, "");
                        }else{
                            AdEventReporter.reportAdError(slot.getSlotId(), "noah",60008, "");
                        }

                        BLogger.e("UAD_LOG", "noah请求激励视频广告无返回数据");
                        return;
                    }

                    // The slot config is copied onto the ad info. The setter names do not match
                    // the slot fields they receive: setPlayUrl gets Wf_switch, setSlotType gets
                    // Req_count, setSortOrder gets Rty_cn and setApp gets Is_force.
                    UnionAdInfo adInfoModel = UnionAdInfo.fromNoahRewardVideo(slot.getSlotId(),slot.getUnitId(),rewardedVideoAd);
                    adInfoModel.setOrigin(params.slotId);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    // This is the load latency: milliseconds elapsed since the slot started
                    // fetching. The fill report below carries it, and the value is then reset to
                    // 0.
                    adInfoModel.setTimestamp(System.currentTimeMillis()-slot.getStartFetchTime());
                    adInfoModel.setSlotType(slot.getReq_count());
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    adInfoModel.setApp(slot.isIs_force());
                    adInfoModel.setSource("noah");
                    try {
                        // When Wf_switch is "2", the price comes from the SDK's own bid; otherwise
                        // the slot's configured cpm is used. getPrice() 1234 stores int ecpm
                        // 1234 and bidPrice "12.34". The comma replacement keeps a dot separator
                        // under locales that format decimals with a comma. An exception here
                        // leaves the bid price unset.
                        if("2".equals(slot.getWf_switch())){
                            BLogger.d("UAD_LOG", "noah cpm:%.2f", rewardedVideoAd.getPrice());
                            adInfoModel.setRequestCount((int) rewardedVideoAd.getPrice());
                            adInfoModel.setBidPrice(String.format("%.2f", (float)(rewardedVideoAd.getPrice()) / 100).replace(",","."));
                        }else{
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    }catch (Exception e){

                    }

                    // The wrapper must hold both the info and the SDK ad before isRequestCached
                    // runs, because isRequestCached reads the SDK ad back from the wrapper.
                    adImpl.setAdInfo(adInfoModel);
                    adImpl.setNoahRewardVideoAd(rewardedVideoAd);
                    // Compares this ad's SDK session id against the request ids of ads already
                    // cached under this slot id.
                    boolean requestExist = isRequestCached(slot.getSlotId(),adImpl.getNoahRewardVideoAd());

                    BLogger.d("UAD_LOG", "noah isSameRequestId:%b isBuff:%b",requestExist,params.isBuff);
                    // Only buffer requests drop a duplicate. A direct request whose session id
                    // matches a cached ad still succeeds normally.
                    if (params.isBuff&&requestExist) {
                        BLogger.d("UAD_LOG", "noah请求激励视频广告成功、存在相同的物料，不做缓存");
                        AdEventReporter.reportAdFillSame(adInfoModel);
                        if (params.adInfo!=null &&
                                !params.adInfo.onLoadError(60007,
                                        "noah请求激励视频广告成功、存在相同的物料，不做缓存")) {
                            params.adInfo.onConfigSdkFailed("noah");
                        }
                    }else{
                        AdEventReporter.reportAdFill(adInfoModel);
                        // Cleared after the fill report, so the show report that follows and any
                        // later reads of this info see 0 instead of the load latency.
                        adInfoModel.setTimestamp(0L);
                        // Direct requests report a show as soon as the ad loads. Buffer requests
                        // report no show at this point.
                        if(!params.isBuff){
                            AdEventReporter.reportAdShow(adInfoModel);
                        }
                        BLogger.d("UAD_LOG", "noah请求激励视频广告成功");
                        // Success reaches adInfo only for a buffer request that has adInfo. Every
                        // other case goes to rewardListener. Failures, by contrast, go to adInfo
                        // whenever it is set.
                        if (params.adInfo!=null && params.isBuff) {
                            params.adInfo.onAdLoaded(adImpl);
                        }else if(params.rewardListener!=null) {
                            params.rewardListener.onLoad(adImpl);
                        }
                    }
                }

                // Records the show time, reports the impression, then notifies the interaction
                // listener if one has been set on the wrapper.
                @Override
                public void onAdShown(RewardedVideoAd rewardedVideoAd) {
                    BLogger.d("UAD_LOG", "noah onAdShown cpm:%.2f", rewardedVideoAd.getPrice());
                    showTime = System.currentTimeMillis();
                    AdEventReporter.reportAdImpress(adImpl.getAdInfo());
                    if (adImpl.getAdInteractionListener() != null) {
                        adImpl.getAdInteractionListener().onAdShow();
                    }
                }

                @Override
                public void onAdClosed(RewardedVideoAd rewardedVideoAd) {
                    try {
                        BLogger.d("UAD_LOG", "noah onAdClosed");
                        // The again dialog runs first, then the close and exposure reports, then
                        // the preload. An exception at any step is logged and skips all the steps
                        // after it.
                        FeedDialogUtils.showAgainDialog(adImpl.getAdInteractionListener(), adImpl.getAdInfo());
                        AdEventReporter.reportAdClose(adImpl.getAdInfo());
                        //广告展示时间
                        AdEventReporter.reportAdExposure(adImpl.getAdInfo(), System.currentTimeMillis() - showTime);
                        // After a close, starts preloading further video ads based on this ad's
                        // info.
                        AdSlotDispatcher.preloadVideoAds(adImpl.getAdInfo());
                    } catch (Exception e) {
                        BLogger.e("UAD_LOG", "noah onAdClosed Exception:%s", e.getMessage());
                    }
                }

                @Override
                public void onAdClicked(RewardedVideoAd rewardedVideoAd) {
                    BLogger.d("UAD_LOG", "noah onAdClicked");
                    if(adImpl.getAdInteractionListener()!=null){
                        adImpl.getAdInteractionListener().onAdVideoBarClick();
                    }
                    AdEventReporter.reportAdClick(adImpl.getAdInfo());
                }

                // Only logs. The start of the video triggers no report or listener call.
                @Override
                public void onVideoStart(RewardedVideoAd rewardedVideoAd) {
                    BLogger.d("UAD_LOG", "noah onVideoStart");
                }

                @Override
                public void onVideoEnd(RewardedVideoAd rewardedVideoAd) {
                    BLogger.d("UAD_LOG", "noah onVideoEnd");
                    // The interaction listener hears of completion before the completion report is
                    // sent.
                    if(adImpl.getAdInteractionListener()!=null){
                        adImpl.getAdInteractionListener().onVideoComplete();
                    }
                    AdEventReporter.reportAdComplete(adImpl.getAdInfo());
                }

                @Override
                public void onRewarded(RewardedVideoAd rewardedVideoAd) {
                    BLogger.d("UAD_LOG", "noah onRewarded");
                    if(adImpl.getAdInteractionListener()!=null){
                        // The second argument is 2 while AdCacheManager.rewardReported is set,
                        // else 1.
                        adImpl.getAdInteractionListener().onRewardVerify(true,AdCacheManager.rewardReported?2:1,0,"");
                    }
                    // The reward report is sent even when no interaction listener is set.
                    AdEventReporter.reportRewardOnly(adImpl.getAdInfo());
                }
            });
        } else {
            // Only rewardListener is told, always with code 60006; adInfo gets no callback on this
            // path. The reported code is 60006 when init has not run, or 60001 when init has run
            // but the slot is null.
            if(params.rewardListener!=null) {
                params.rewardListener.onError(60006, "noah请求激励视频广告错误");
            }
            if(params.isBuff){
                // A null slot is reported with slot id 0.
                BuffAdEventReporter.reportSlotEvent(slot!=null?slot.getSlotId():0L, "noah",!initialized?60006:60001, "");
            }else {
                AdEventReporter.reportAdError(slot != null ? slot.getSlotId() : 0L, "noah", !initialized ? 60006 : 60001, "");
            }
            BLogger.e("UAD_LOG", "noah请求激励视频广告错误:%d",60006);
        }
    }

    /**
     * Requests feed ads without checking init. slot must not be null, because it is read before
     * anything else. isBuff suppresses the slot error report on failure and the show report on
     * display.
     */
    public static void loadFeedAd(UnionAdSlot slot, UnionFeedAd.UnionFeedAdListener adListener, RewardBackupCallback callback, String origin, boolean isBuff) {
        AdEventReporter.reportRealAdSlot(slot,"noah");
        NativeAd.getAd(AdUnionTool.getAdTool().getContext(), slot.getUnitId(), new NativeAd.AdListener() {
            // Set by the first qualifying click, so a download start is reported and queued at
            // most once per listener.
            private boolean isDownload = false;
            // Holds the last ad built in onAdLoaded. When the list has several ads, the show,
            // click and close callbacks all act on the final one, whichever ad the SDK passes in.
            private UnionFeedAdImpl mCurrentAd;
            @Override
            public void onAdError(AdError adError) {
                // While the backup is not exhausted, the failure goes to the backup callback.
                // Otherwise adListener gets the SDK code and message, or 0 and an empty message if
                // adError is null.
                if (callback != null && !callback.isBackupExhausted()) {
                    callback.onConfigSdkFailed("noah");
                } else if (adListener != null) {
                    adListener.onError(adError != null ? adError.getErrorCode() : 0, adError != null ? adError.getErrorMessage() : "");
                }
                if (adError != null) {
                    if(!isBuff){
                        AdEventReporter.reportSlotError(slot,"noah",60007, adError.getErrorCode() + ":" + adError.getErrorMessage());
                    }
                    BLogger.e("UAD_FEED_LOG", "请求NOAH信息流模版广告失败 %d : %s", adError.getErrorCode(), adError.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(List<NativeAd> list) {
                // A null or empty list counts as no fill. It is reported with code 60008 whether
                // or not isBuff is set.
                if (list == null || list.size() == 0) {
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("noah");
                    } else if (adListener != null) {
                        adListener.onError(-1, "请求NOAH信息流模版广告无返回数据");
                    }
                    AdEventReporter.reportAdError(slot.getSlotId(),"noah",60008, "");
                    BLogger.e("UAD_FEED_LOG", "请求NOAH信息流模版广告无返回数据");
                    return;
                }
                List<UnionFeedAd> ads = new ArrayList<>();
                // Each returned ad gets its own info object. Fill is reported once per ad, and
                // adListener then receives the whole list in a single onLoad call.
                for (int i = 0; i < list.size(); i++) {
                    UnionAdInfo adInfoModel = UnionAdInfo.fromNoahNative(slot.getSlotId(),slot.getUnitId(), list.get(i));
                    adInfoModel.setOrigin(origin);
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    // The template stored here is overwritten with Wf_switch further down, so the
                    // final play URL value is the waterfall switch.
                    adInfoModel.setPlayUrl(slot.getTemplate());
                    // The express view width and height are truncated to int and stored in the ad
                    // level and draw mode fields.
                    adInfoModel.setAdLevel((int) slot.getExpressViewWidth());
                    adInfoModel.setDrawMode((int) slot.getExpressViewHeight());
                    try{
                        // In bidding mode the price is always read from the first ad in the list.
                        // With list prices 500 and 800, both infos get ecpm 500 and bidPrice
                        // "5.00".
                        if("2".equals(slot.getWf_switch())){
                            adInfoModel.setRequestCount((int)list.get(0).getPrice());
                            adInfoModel.setBidPrice(String.format("%.2f", (float) (list.get(0).getPrice()) / 100).replace(",","."));
                        }else{
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    }catch (Exception e){
                        BLogger.e("UAD_FEED_LOG", "feedAd tt cpm error:%s", e.getMessage());
                    }
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setValidTime(slot.getValid_time());
                    adInfoModel.setSortOrder(slot.getRty_cn());
                    UnionFeedAdImpl ad = new UnionFeedAdImpl(list.get(i), adInfoModel,isBuff,slot);
                    ads.add(ad);
                    // The listener's show, click and close callbacks act on this ad.
                    mCurrentAd = ad;
                    AdEventReporter.reportAdFill(adInfoModel);

                    BLogger.d("UAD_FEED_LOG", "请求NOAH信息流模版广告成功 %s", ad.toString());
                }

                if (adListener != null) {
                    adListener.onLoad(ads);
                }
            }

            @Override
            public void onAdClosed(NativeAd ad) {
                BLogger.d("UAD_FEED_LOG", "NOAH模板信息流广告onADClosed");
                // An SDK close is passed to the dislike callback as selection 1 with an empty
                // reason.
                if(mCurrentAd!=null && mCurrentAd.getDislikeCallback()!=null) {
                    mCurrentAd.getDislikeCallback().onSelected(1,"",true);
                }
            }
            @Override
            public void onAdClicked(NativeAd ad) {
                BLogger.d("UAD_FEED_LOG", "NOAH模板信息流广告点击");
                if(mCurrentAd!=null) {
                    AdEventReporter.reportAdClick(mCurrentAd.getAdInfo());
                    if (mCurrentAd.getInteractionListener() != null) {
                        mCurrentAd.getInteractionListener().onAdClick(null);
                    }
                    // A download start is reported, and the package queued through GdtAdHelper,
                    // only when the info is in draw mode and isDownload is still false.
                    if (mCurrentAd.getAdInfo() != null && mCurrentAd.getAdInfo().isDrawMode() && !isDownload) {
                        AdEventReporter.reportDownloadStart(mCurrentAd.getAdInfo());
                        GdtAdHelper.addToInstallQueue(mCurrentAd.getAdInfo().getPackageName(), mCurrentAd.getAdInfo());
                        isDownload = true;
                    }
                }
            }

            @Override
            public void onAdShown(NativeAd ad) {
                BLogger.d("UAD_FEED_LOG", "NOAH模板信息流广告展示");
                if(mCurrentAd!=null && mCurrentAd.getInteractionListener()!=null){
                    mCurrentAd.getInteractionListener().onAdShow(null);
                }
                // Buffer loads skip the show report here, but the impression is reported for every
                // load.
                if(!isBuff && mCurrentAd!=null){
                    AdEventReporter.reportAdShow(mCurrentAd.getAdInfo());
                }
                if (mCurrentAd != null) {
                    AdEventReporter.reportAdImpress(mCurrentAd.getAdInfo());
                }
                // Every show triggers preloadFeedWf for the slot, even when mCurrentAd is null.
                AdCacheManager.getInstance().preloadFeedWf(slot);
            }

            // Both this callback and onDownloadStatusChanged have empty bodies.
            @Override
            public void onAdEvent(NativeAd nativeAd, int i, Object o) {

            }

            @Override
            public void onDownloadStatusChanged(NativeAd nativeAd, int i) {

            }
        });
    }

    /**
     * Returns true if any ad cached for slotId in rewardVideoAdCache, biddingRewardVideoCache or
     * biddingRewardVideoAdsBySlot has a request id equal to the ad's session id. The three maps
     * are scanned in that order, and the first match returns. Any exception, including a null
     * session id reaching equals, is logged and yields false, so the new ad is treated as new.
     */
    private static boolean isRequestCached(long slotId,RewardedVideoAd rewardADData){
        try{
            String requestId = rewardADData.getSessionId();
            BLogger.d("UAD_LOG", "noah RequestId:%s", requestId);

            // Each of the three blocks checks for a null map, a missing key and an empty list
            // before it scans.
            if (AdCacheManager.rewardVideoAdCache!=null &&
                    AdCacheManager.rewardVideoAdCache.size()>0 &&
                    AdCacheManager.rewardVideoAdCache.containsKey(slotId) &&
                    AdCacheManager.rewardVideoAdCache.get(slotId) != null &&
                    AdCacheManager.rewardVideoAdCache.get(slotId).size()>0) {
                for (int i = 0; i < AdCacheManager.rewardVideoAdCache.get(slotId).size(); i++) {
                    if (requestId.equals(AdCacheManager.rewardVideoAdCache.get(slotId).get(i).getAdInfo().getRequestId())) {
                        return true;
                    }
                }
            }


            if(AdCacheManager.biddingRewardVideoCache!=null &&
                    AdCacheManager.biddingRewardVideoCache.size()>0 &&
                    AdCacheManager.biddingRewardVideoCache.containsKey(slotId) &&
                    AdCacheManager.biddingRewardVideoCache.get(slotId)!=null &&
                    AdCacheManager.biddingRewardVideoCache.get(slotId).size()>0){
                for(int i=0;i<AdCacheManager.biddingRewardVideoCache.get(slotId).size();i++){
                    if(requestId.equals(AdCacheManager.biddingRewardVideoCache.get(slotId).get(i).getAdInfo().getRequestId())){
                        return true;
                    }
                }
            }

            if(AdCacheManager.biddingRewardVideoAdsBySlot!=null &&
                    AdCacheManager.biddingRewardVideoAdsBySlot.size()>0 &&
                    AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(slotId) &&
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId)!=null &&
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size()>0){
                for(int i=0;i<AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size();i++){
                    if(requestId.equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getRequestId())){
                        return true;
                    }
                }
            }
        }catch (Exception e){
            BLogger.e("UAD_LOG", "noah RequestId Exception:%s", e.getMessage());
        }
        return false;
    }

    /**
     * Shows the ad only if it is non-null and the SDK still reports it as valid. Otherwise a
     * no-show is reported with null ad info and only the source name.
     */
    public static void showRewardVideoAd(RewardedVideoAd video) {
        if (video!=null && video.isValid()) {
            BLogger.d("UAD_LOG", "noah 展示广告");
            video.show();
        } else {
            BLogger.d("UAD_LOG", "noah noShowRewardVideoAd");
            AdEventReporter.reportAdNoShow((UnionAdInfo)null, "noah");
        }
    }

    /**
     * isRealTime selects BuffAdEventReporter over AdEventReporter for the error and no-fill
     * reports. Success always goes to listener. Failure goes to the backup callback while its
     * backup remains, and otherwise to listener.
     */
    public static void loadSplashAd(UnionAdSlot slot, UnionSplashAd.UnionSplashAdListener listener, RewardBackupCallback callback, String parentId, long timeout, boolean isRealTime) {
        if (slot!=null && initialized) {
            AdEventReporter.reportRealAdSlot(slot,"noah");
            BLogger.d("UAD_LOG", "noah请求开屏广告unitId:%s timeout:%d",slot.getUnitId(),timeout);

            // One wrapper is shared by all the callbacks below. onAdLoaded fills in its info and
            // SDK ad.
            UnionSplashAd adImpl = new MultiSourceSplashAd(null,"noah");
            SplashAd.getAd(AdUnionTool.getAdTool().getContext(), null, slot.getUnitId(), new SplashAd.AdListener() {
                private boolean isDownload = false;
                @Override
                public void onAdError(AdError adError) {
                    BLogger.e("UAD_LOG", "noah开屏onAdError:%s", adError.toString());
                    if(isRealTime){
                        BuffAdEventReporter.reportAdSlotEvent(slot, "noah",60007, adError.getErrorCode() + ":" + adError.getErrorMessage());
                    }else{
                        AdEventReporter.reportSlotError(slot, "noah",60007, adError.getErrorCode() + ":" + adError.getErrorMessage());
                    }
                    if (callback != null && !callback.isBackupExhausted()) {
                        callback.onConfigSdkFailed("noah");
                    } else if (listener != null) {
                        listener.onError(adError.getErrorCode(), "noah请求开屏广告失败:" + adError.getErrorMessage());
                    }
                }

                @Override
                public void onAdLoaded(SplashAd splashAd) {
                    // A null ad counts as no fill. It reports code 60008, and listener gets -1
                    // when there is no backup left.
                    if (splashAd == null) {
                        if (callback != null && !callback.isBackupExhausted()) {
                            callback.onConfigSdkFailed("noah");
                        } else if (listener != null) {
                            listener.onError(-1, "noah请求开屏广告无返回数据");
                        }
                        if(isRealTime){
                            BuffAdEventReporter.reportSlotEvent(slot.getSlotId(), "noah",60008, "");
                        }else{
                            AdEventReporter.reportAdError(slot.getSlotId(), "noah",60008, "");
                        }

                        BLogger.e("UAD_LOG", "noah请求开屏广告无返回数据");
                        return;
                    }

                    UnionAdInfo adInfoModel = UnionAdInfo.fromNoahSplash(slot.getSlotId(),slot.getUnitId(), splashAd);
                    adInfoModel.setOrigin(parentId);
                    try{
                        // Priced the same way as the reward loader. A getPrice of 1234 gives ecpm
                        // 1234 and bidPrice "12.34". An exception leaves the bid price unset.
                        if("2".equals(slot.getWf_switch())){
                            adInfoModel.setRequestCount((int)splashAd.getPrice());
                            adInfoModel.setBidPrice(String.format("%.2f", (float) (splashAd.getPrice()) / 100).replace(",","."));
                        }else{
                            adInfoModel.setBidPrice(slot.getCpm());
                        }
                    }catch (Exception e){
                    }
                    adInfoModel.setWfSort(slot.getWf_sort());
                    adInfoModel.setPlayUrl(slot.getWf_switch());
                    adInfoModel.setAppInfo(slot.getAppInfo());
                    adInfoModel.setWebInfo(slot.getWebInfo());
                    adInfoModel.setUnitId(slot.getUnitId());
                    adInfoModel.setValidTime(slot.getValid_time());
                    // The load latency is carried only by the fill report and is reset to 0 right
                    // after it.
                    adInfoModel.setTimestamp(System.currentTimeMillis()-slot.getStartFetchTime());
                    adImpl.setAdInfo(adInfoModel);
                    adImpl.setNoahSplashAd(splashAd);
                    AdEventReporter.reportAdFill(adInfoModel);
                    adInfoModel.setTimestamp(0L);
                    if (listener != null) {
                        listener.onLoad(adImpl);
                    }
                    BLogger.d("UAD_LOG", "noah请求开屏广告成功cpm:%s wf:%s", adInfoModel.getBidPrice(),adInfoModel.getPlayUrl());
                }

                @Override
                public void onAdShown(SplashAd splashAd) {
                    BLogger.d("UAD_LOG", "noah开屏onAdShown：%s", splashAd.getAdId());
                    AdEventReporter.reportAdImpress(adImpl.getAdInfo());
                    if (adImpl.getInteractionListener() != null) {
                        adImpl.getInteractionListener().onAdShow(null);
                    }
                }

                @Override
                public void onAdClicked(SplashAd splashAd) {
                    BLogger.d("UAD_LOG", "noah开屏onAdClicked：%s", splashAd.getAdId());
                    AdEventReporter.reportAdClick(adImpl.getAdInfo());
                    if (adImpl.getInteractionListener() != null) {
                        adImpl.getInteractionListener().onAdClick(null);
                    }

                    // As in the feed loader, a download is reported and queued at most once, and
                    // only for draw-mode infos.
                    if (adImpl.getAdInfo()!=null && adImpl.getAdInfo().isDrawMode() && !isDownload) {
                        AdEventReporter.reportDownloadStart(adImpl.getAdInfo());
                        GdtAdHelper.addToInstallQueue(adImpl.getAdInfo().getPackageName(),adImpl.getAdInfo());
                        isDownload = true;
                    }
                }

                @Override
                public void onAdSkip(SplashAd splashAd) {
                    BLogger.d("UAD_LOG", "noah开屏onAdSkip");
                    AdEventReporter.reportAdSkip(adImpl.getAdInfo());
                    if (adImpl.getInteractionListener() != null) {
                        adImpl.getInteractionListener().onAdSkip();
                    }
                }

                @Override
                public void onAdTimeOver(SplashAd splashAd) {
                    BLogger.d("UAD_LOG", "noah开屏onAdTimeOver");
                    AdEventReporter.reportAdTimeover(adImpl.getAdInfo());
                    if (adImpl.getInteractionListener() != null) {
                        adImpl.getInteractionListener().onAdTimeOver();
                    }
                }
            });
            // Returns so that the error report below runs only on the refusal path.
            return;
        } else if (listener != null) {
            if(!initialized && callback!=null && !callback.isBackupExhausted()){
                callback.onConfigSdkFailed("noah");
                BLogger.e("UAD_LOG", "noah请求开屏广告未初始化，进行补余");
            }else {
                listener.onError(60001, "noah请求开屏广告错误");
            }
        }
        // Reports 60006 before init, or 60001 for a null slot after init. A null slot is reported
        // with id 0.
        AdEventReporter.reportAdError(slot==null?0L:slot.getSlotId(), "noah",!initialized?60006:60001, "");
        BLogger.e("UAD_LOG", "noah请求开屏广告错误：%d",60001);
    }

    /**
     * A null ad does nothing and reports nothing.
     */
    public static void showSplashAd(SplashAd splashAd, ViewGroup container) {
        if (splashAd!=null) {
            BLogger.d("UAD_LOG", "noah show...");
            splashAd.showSplashAd(container);
        }

    }

    /**
     * Tells the winning ad's SDK that it won and passes along the runner-up's price and source.
     * The runtime type of win chooses the branch. A win of any other type, or a null win, does
     * nothing. Any exception is logged and reported as a third_bidding_win error.
     */
    public static void sendWinNotification(long slotId,Object win,Object fail){
        try {
            if (win instanceof UnionRewardVideoAd) {
                if (win==null || ((UnionRewardVideoAd) win).getAdInfo() == null) {
                    return;
                }
                BLogger.d("UAD_BIDDING_LOG", "noah sendWinNotification eCpm:%d",((UnionRewardVideoAd) win).getAdInfo().getRequestCount());
                // With no usable loser, the slot's average cpm is scaled by 100. An average of 3.5
                // sends 350.
                double ecpm = 0;
                String source = "";
                if (fail == null || !(fail instanceof UnionRewardVideoAd) || ((UnionRewardVideoAd) fail).getAdInfo()==null){
                    ecpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }else{
                    // A loser bid price of "1" is replaced by the slot's lowest cpm before it is
                    // converted through toCents.
                    int tecpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) fail).getAdInfo().getSlotIdLong());
                    ecpm = BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionRewardVideoAd) fail).getAdInfo().getBidPrice()) ? "" + tecpm
                            : ((UnionRewardVideoAd) fail).getAdInfo().getBidPrice()));
                    BiddingReportData reportData = BiddingReportUtil.getWinReportData("noah",(UnionRewardVideoAd) win,(UnionRewardVideoAd) fail);
                    // The loser's source "gdt" maps to "ylh", "tt" to "tt" and "ks" to "kuai". Any
                    // other source leaves the name empty.
                    if ("gdt".equals(((UnionRewardVideoAd) fail).getAdInfo().getSource())) {
                        source = "ylh";
                    } else if ("tt".equals(((UnionRewardVideoAd) fail).getAdInfo().getSource())) {
                        source = "tt";
                    }else if("ks".equals(((UnionRewardVideoAd) fail).getAdInfo().getSource())){
                        source = "kuai";
                    }
                    // When getWinReportData yields a source, its report cpm replaces the price
                    // that is sent. The loser's info stores that price divided by 100 in its image
                    // URL field and the report source in its ecpm level field. For example, 780.0
                    // is stored as "7.8".
                    if(!TextUtils.isEmpty(reportData.getSource())){
                        ecpm = BiddingReportUtil.toCents(reportData.getReportCpm());
                        ((UnionRewardVideoAd) fail).getAdInfo().setImageUrls(ecpm/100+"");
                        ((UnionRewardVideoAd) fail).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                }

                // Result "0" and sendNotification with true mark a win. The second argument is the
                // winner's own ecpm, taken from its info.
                BiddingInfo adInfo = BiddingInfo.newBuilder()
                        .setAdnName(source)
                        .setPrice((int) ecpm)
                        .setBidType("RTB")
                        .setResult("0")
                        .build();
                BiddingInfoList biddingInfoList = BiddingInfoList.newBuilder().add(adInfo).build();
                ((RewardVideoAdImpl) win).getNoahRewardVideoAd().sendNotification(true, ((UnionRewardVideoAd) win).getAdInfo().getRequestCount(), 0, biddingInfoList);

                AdEventReporter.reportBiddingCompare("noah", slotId
                        , ((UnionRewardVideoAd) win).getAdInfo(), fail, "third_bidding_win");
            }else if(win instanceof UnionSplashAd){
                if(win==null || ((UnionSplashAd) win).getAdInfo()==null){
                    return;
                }
                BLogger.d("UAD_BIDDING_LOG", "noahSplash sendWinNotification eCpm:%d",((UnionSplashAd) win).getAdInfo().getRequestCount());
                String source = "";
                int ecpm = 0;
                if(fail!=null && fail instanceof UnionSplashAd && ((UnionSplashAd) fail).getAdInfo()!=null){
                    if ("gdt".equals(((UnionSplashAd) fail).getAdInfo().getSource())) {
                        source = "ylh";
                    } else if ("tt".equals(((UnionSplashAd) fail).getAdInfo().getSource())) {
                        source = "tt";
                    }else if("ks".equals(((UnionSplashAd) fail).getAdInfo().getSource())){
                        source = "kuai";
                    }
                    ecpm = ((UnionSplashAd) fail).getAdInfo().getRequestCount();
                }
                BiddingInfo adInfo = BiddingInfo.newBuilder()
                        .setAdnName(source)
                        .setPrice(ecpm)
                        .setBidType("RTB")
                        .setResult("0")
                        .build();
                BiddingInfoList biddingInfoList = BiddingInfoList.newBuilder().add(adInfo).build();
                ((UnionSplashAd) win).getNoahSplashAd().sendNotification(true, ((UnionSplashAd) win).getAdInfo().getRequestCount(), 0, biddingInfoList);
                AdEventReporter.reportBiddingCompare("noah", slotId,
                        ((UnionSplashAd) win).getAdInfo(), fail, "third_bidding_win");
            }else if(win instanceof UnionFeedAd){
                // Starts from the average cpm times 100, truncated to int. A loser's stored ecpm
                // replaces it. Only a price is sent, with no source name.
                double ecpm = 0;
                ecpm = (int) (AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100);
                if (fail != null && ((UnionFeedAd) fail).getAdInfo() != null) {
                    BLogger.d("UAD_FEED_LOG", "noah feed sendWinNotification ecpm=%d", ((UnionFeedAd)fail).getAdInfo().getRequestCount());
                    ecpm = ((UnionFeedAd) fail).getAdInfo().getRequestCount();
                }

                ((UnionFeedAd) win).getNoahFeedAd().sendWinNotification((int)ecpm);
                AdEventReporter.reportBiddingCompare("noah", slotId
                        , ((UnionFeedAd) win).getAdInfo(), fail, "third_bidding_win");
            }
        }catch (Exception e){
            BLogger.e("UAD_BIDDING_LOG", "noah sendWinNotification Exception:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("noah", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    /**
     * Tells the losing ad's SDK that it lost and passes along the winner's price and source. A
     * branch is chosen if either win or fail has that type. For reward and feed ads, a null win
     * falls back to the slot's average cpm. Any exception is logged and reported as a
     * third_bidding_loss error.
     */
    public static void sendLossNotification(long slotId,Object win,Object fail){
        try {
            if (win instanceof UnionRewardVideoAd || fail instanceof UnionRewardVideoAd) {
                BLogger.d("UAD_BIDDING_LOG", "noah 竞败");
                if (win != null && ((UnionRewardVideoAd) win).getAdInfo()!=null) {
                    // A winner bid price of "1" is replaced by the slot's lowest cpm before it is
                    // converted through toCents.
                    int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) win).getAdInfo().getSlotIdLong());
                    double strPrice = BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionRewardVideoAd) win).getAdInfo().getBidPrice()) ?
                            "" + lowestCpm : ((UnionRewardVideoAd) win).getAdInfo().getBidPrice()));
                    int reportPrice = (int) strPrice;
                    BLogger.d("UAD_BIDDING_LOG", "noah sendLossNotification lowestCpm:%d reportPrice:%d strPrice：%.2f", lowestCpm,reportPrice,strPrice);

                    BiddingReportData reportData = BiddingReportUtil.getLossReportData("noah",(UnionRewardVideoAd) win,(UnionRewardVideoAd) fail);
                    if(!TextUtils.isEmpty(reportData.getSource())){
                        // The cast truncates after multiplying. A report cpm of 7.8 gives 780,
                        // and the loser's image URL field gets "7".
                        reportPrice = (int)(BiddingReportUtil.toCents(reportData.getReportCpm()));
                        ((UnionRewardVideoAd) fail).getAdInfo().setImageUrls("" + reportPrice / 100);
                        ((UnionRewardVideoAd) fail).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                    BLogger.d("UAD_BIDDING_LOG", "noah sendLossNotification reportPrice:%d",reportPrice);

                    String source = "";
                    // Uses the same source mapping as the win notification, but applied to the
                    // winner's source.
                    if ("gdt".equals(((UnionRewardVideoAd) win).getAdInfo().getSource())) {
                        source = "ylh";
                    } else if ("tt".equals(((UnionRewardVideoAd) win).getAdInfo().getSource())) {
                        source = "tt";
                    }else if("ks".equals(((UnionRewardVideoAd) win).getAdInfo().getSource())){
                        source = "kuai";
                    }
                    // Result "1" and sendNotification with false mark a loss. The loser's own ecpm
                    // is the second argument.
                    BiddingInfo adInfo = BiddingInfo.newBuilder()
                            .setAdnName(source)
                            .setPrice(reportPrice)
                            .setBidType("RTB")
                            .setResult("1")
                            .build();
                    BiddingInfoList biddingInfoList = BiddingInfoList.newBuilder().add(adInfo).build();

                    ((RewardVideoAdImpl) fail).getNoahRewardVideoAd().sendNotification(false
                            , ((UnionRewardVideoAd) fail).getAdInfo().getRequestCount(), 1, biddingInfoList);

                    AdEventReporter.reportBiddingCompare("noah", slotId
                            , ((UnionRewardVideoAd) win).getAdInfo(), ((UnionRewardVideoAd) fail), "third_bidding_loss");
                }else if(win==null && fail!=null){
                    // The average is truncated before it is scaled. An average of 3.75 becomes 3,
                    // so 300 is sent under the source name "other".
                    int reportPrice = (int)AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_BIDDING_LOG", "noah sendLossNotification:%d",reportPrice);

                    BiddingInfo adInfo = BiddingInfo.newBuilder()
                            .setAdnName("other")
                            .setPrice(reportPrice*100)
                            .setBidType("RTB")
                            .setResult("1")
                            .build();
                    BiddingInfoList biddingInfoList = BiddingInfoList.newBuilder().add(adInfo).build();

                    ((RewardVideoAdImpl) fail).getNoahRewardVideoAd().sendNotification(false
                            , ((UnionRewardVideoAd) fail).getAdInfo().getRequestCount(), 1, biddingInfoList);
                    AdEventReporter.reportBiddingCompare("noah", slotId, null, fail, "third_bidding_loss");
                }
            }else if(win instanceof UnionSplashAd || fail instanceof UnionSplashAd){
                BLogger.d("UAD_BIDDING_LOG", "noahSplash loss");
                // Splash losses send the winner's stored ecpm unchanged. When win is null or has
                // no info, nothing is sent.
                if(win!=null && ((UnionSplashAd) win).getAdInfo()!=null){
                    String source = "";
                    if ("gdt".equals(((UnionSplashAd) win).getAdInfo().getSource())) {
                        source = "ylh";
                    } else if ("tt".equals(((UnionSplashAd) win).getAdInfo().getSource())) {
                        source = "tt";
                    }else if("ks".equals(((UnionSplashAd) win).getAdInfo().getSource())){
                        source = "kuai";
                    }
                    BiddingInfo adInfo = BiddingInfo.newBuilder()
                            .setAdnName(source)
                            .setPrice(((UnionSplashAd) win).getAdInfo().getRequestCount())
                            .setBidType("RTB")
                            .setResult("1")
                            .build();

                    BiddingInfoList biddingInfoList = BiddingInfoList.newBuilder().add(adInfo).build();
                    ((UnionSplashAd) fail).getNoahSplashAd().sendNotification(false, ((UnionSplashAd) fail).getAdInfo().getRequestCount(), 1, biddingInfoList);
                    AdEventReporter.reportBiddingCompare("noah", slotId,((UnionSplashAd) win).getAdInfo(), fail,"third_bidding_loss");
                }
            }else if(win instanceof UnionFeedAd || fail instanceof UnionFeedAd){
                if (win != null && ((UnionFeedAd) win).getAdInfo() != null) {
                    BLogger.d("UAD_FEED_LOG", "noah feed sendLossNotification ecpm=%.2f",
                            Double.parseDouble(((UnionFeedAd) win).getAdInfo().getBidPrice())*100);
                    // As in the reward branch, a winner bid price of "1" is replaced by the lowest
                    // cpm before conversion. Only a price and the value 1 are sent, with no source
                    // name.
                    int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionFeedAd) win).getAdInfo().getSlotIdLong());
                    int reportPrice = (int) (BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionFeedAd) win).getAdInfo().getBidPrice()) ?
                            "" + lowestCpm : ((UnionFeedAd) win).getAdInfo().getBidPrice())));
                    ((UnionFeedAd) fail).getNoahFeedAd().sendLossNotification(reportPrice, 1);
                    AdEventReporter.reportBiddingCompare("noah", slotId,((UnionFeedAd) win).getAdInfo(), fail,"third_bidding_loss");
                }else if(win==null && fail!=null){
                    // Here the average is scaled before it is truncated, so an average of 3.75
                    // sends 375.
                    double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    BLogger.d("UAD_FEED_LOG", "gdt feed sendLossNotification avgCpm=%.2f", avgCpm);
                    ((UnionFeedAd) fail).getNoahFeedAd().sendLossNotification((int) (avgCpm * 100), 1);
                    AdEventReporter.reportBiddingCompare("noah", slotId, null, fail, "third_bidding_loss");
                }
            }
        }catch (Exception e){
            BLogger.e("UAD_BIDDING_LOG", "noah sendLossNotification Exception:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("noah", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }
}
