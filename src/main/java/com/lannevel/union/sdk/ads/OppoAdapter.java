/*
 * Adapts the MobAd SDK for rewarded video. init builds privacy controls from the forbid-permission
 * flag and marks the adapter initialized once the SDK answers, whether it succeeds or fails.
 * loadRewardVideo checks init and slot state and may defer to cached ads. Otherwise it creates a
 * RewardVideoAdImpl and an SDK listener that turns SDK callbacks into reports and into calls on
 * the caller's adInfo or reward listener. sendWinNotification and sendLossNotification pass
 * bidding results back to the loaded SDK ad with a price in integer form. The static fields are
 * shared by every load.
 */
package com.lannevel.union.sdk.ads;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.MobCustomController;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IInitListener;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

import java.util.WeakHashMap;

public class OppoAdapter {
    /**
     * Written only from the SDK init callbacks, which may run after init returns. Loads made
     * before then take the error path.
     */
    private static boolean initialized;
    /**
     * Created on the first addInstallListener call. Keys are held weakly, so an entry can be
     * dropped once its package name string is no longer referenced elsewhere. Adding the same
     * package again replaces the stored ad info.
     */
    private static WeakHashMap<String, UnionAdInfo> installListeners;
    /**
     * One value for all loads, so a close measures exposure from the most recent play start of any
     * ad shown through this adapter.
     */
    private static long lastVideoStartTime = 0;


    /**
     * 初始化Oppo SDK
     */
    public static void init(Context context, String appId, boolean debug) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        if (!initialized) {
            try {
                // Captured by the controller below, so every isCanUse* answer reflects the
                // forbid-permission state at init time.
                boolean allowPersonalInfo = !AdTool.getAdTool().getAdxManager().isForbidPerm();
                InitParams.Builder builder = new InitParams.Builder()
                        .setDebug(debug);
                if (!allowPersonalInfo) {
                    // Set only when personal info is forbidden; otherwise the builder keeps its
                    // default.
                    builder.setAdvanceModel(2);
                };
                // Each permission query returns the same flag. The value getters still return
                // whatever GlobalConfig holds, and location is always null.
                builder.setMobCustomController(new MobCustomController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return allowPersonalInfo;
                    }

                    @Override
                    public LocationProvider getLocation() {
                        return null;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return allowPersonalInfo;
                    }

                    @Override
                    public String getDevImei() {
                        return GlobalConfig.getImei();
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return allowPersonalInfo;
                    }

                    @Override
                    public String getAndroidId() {
                        return GlobalConfig.getAndroidId();
                    }



                    @Override
                    public boolean isCanUseWifiState() {
                        return allowPersonalInfo;
                    }

                    @Override
                    public String getMacAddress() {
                        return GlobalConfig.getMac();
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return allowPersonalInfo;
                    }

                    @Override
                    public boolean alist() {
                        return allowPersonalInfo;
                    }
                });
                InitParams initParams = builder.build();
                // The result arrives through the listener, so initialized stays false until one of
                // its methods runs.
                MobAdManager.getInstance().init(context, appId, initParams, new IInitListener() {
                    @Override
                    public void onSuccess() {
                        initialized = true;
                        AdEventReporter.reportAdInit("op", 1, "");
                        BLogger.d("UAD_LOG", "Oppo SDK初始化成功");
                    }

                    @Override
                    public void onFailed(String reason) {
                        // A failed init also sets initialized, so init will not call the SDK
                        // again and later loads go ahead against it.
                        initialized = true;
                        AdEventReporter.reportAdInit("op", 0, reason);
                        BLogger.d("UAD_LOG", "Oppo SDK初始化失败：%s", reason);    
                    }
                });
            } catch (Exception e) {
                // An exception while building or starting init leaves initialized false, so a
                // later init call tries again.
                BLogger.e("UAD_LOG", "Oppo SDK初始化失败");
                e.printStackTrace();
            }
        }
    }

    /**
     * 退出Oppo SDK
     */
    public static void exit(){
        try {
            // Skipped when the SDK was never initialized or no non-ad activity is current. Any
            // exception from exit is swallowed.
            if (initialized && UnionActivityUtils.getInstance().getCurrentNotAdActivity() != null) {
                MobAdManager.getInstance().exit(UnionActivityUtils.getInstance().getCurrentNotAdActivity());
            }
        } catch (Exception e) {
        }

    }

    /**
     * 请求激励视频广告
     *
     * @param adSlot     广告槽
     * @param adUnionRewardVideoParams 请求参数
     */
    public static void loadRewardVideo(final UnionAdSlot adSlot, final RewardAdParams adUnionRewardVideoParams) {
        // Without params there is no listener to tell, so the call returns silently.
        if (adUnionRewardVideoParams == null) {
            return;
        }
        if (adSlot == null || !initialized) {
            // adInfo, when its backups are not exhausted, moves on to the next source. Otherwise
            // the reward listener receives 60006, whatever the cause.
            if(adUnionRewardVideoParams.adInfo != null && !adUnionRewardVideoParams.adInfo.isBackupExhausted()){
                adUnionRewardVideoParams.adInfo.onConfigSdkFailed("op");
            }else if(adUnionRewardVideoParams.rewardListener!=null){
                adUnionRewardVideoParams.rewardListener.onError(60006, "请求Oppo激励视频广告错误");
            }
            // The reported code tells the causes apart: 60001 when the SDK is initialized (so the
            // slot was null), 60006 otherwise. A null slot reports id 0. Enabled params go to
            // BuffAdEventReporter.
            if(adUnionRewardVideoParams.isBuff){
                BuffAdEventReporter.reportSlotEvent(adSlot != null?adSlot.getSlotId():0, "op", initialized? 60001:60006, "");
            }else{
                AdEventReporter.reportAdError(adSlot != null?adSlot.getSlotId():0, "op", initialized? 60001:60006, "");
            }

            BLogger.e("UAD_LOG", "请求Oppo激励视频广告错误%d", 60006);
            return;
        }
        // Each request asks for exactly one ad.
        adSlot.setAdCount(1);
        BLogger.d("UAD_LOG", "请求Oppo激励视频广告 unitId=%s", adSlot.getUnitId());
        // With isBuff params and cached ads left for this unit, the cache serves the request and
        // no SDK load starts. Only adInfo is told.
        if(adUnionRewardVideoParams.isBuff && AdCacheHelper.hasCachedUnitBuff(adSlot.getUnitId())) {
            //有剩余可用缓存, 使用缓存广告
            if(adUnionRewardVideoParams.adInfo != null){
                if(!adUnionRewardVideoParams.adInfo.onLoadError(60007, adSlot.getUnitId() + "广告位已经存在缓存")){
                    adUnionRewardVideoParams.adInfo.onConfigSdkFailed("op");
                }
            }
            return;
        }
        // Recorded before the SDK load starts, so it applies to every request that gets past the
        // cache check.
        AdEventReporter.cacheSlot(adSlot, "op", adUnionRewardVideoParams.isBuff);
        //buildRewardRequest
        final RewardVideoAdImpl impl = new RewardVideoAdImpl(null, "op");
        IRewardVideoAdListener rewardVideoAdListener = new IRewardVideoAdListener() {

            // 下载开始只上报一次
            private boolean reportDrawStart;

            @Override
            public void onVideoPlayStart() {
                // Start time for the exposure duration reported when the ad or its landing page
                // closes.
                lastVideoStartTime = System.currentTimeMillis();
                AdEventReporter.reportAdImpress(impl.getAdInfo());
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onAdShow();
                }
            }

            @Override
            public void onVideoPlayComplete() {
                AdEventReporter.reportAdComplete(impl.getAdInfo());
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onVideoComplete();
                }
            }

            @Override
            public void onVideoPlayError(String s) {
                // Reported with the slot id, not the ad info, so it works even before fill data
                // exists.
                AdEventReporter.reportAdError(adSlot.getSlotId(), "op", 60009, s);
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onVideoError();
                }
            }

            @Override
            public void onLandingPageOpen() {

            }

            @Override
            public void onLandingPageClose() {
                // Same sequence as onVideoPlayClose: the show-again dialog, close and exposure
                // reports, then preloading the next video. If one step throws, the steps after it
                // are skipped silently.
                try {
                    FeedDialogUtils.showAgainDialog(impl.getAdInteractionListener(), impl.getAdInfo());
                    AdEventReporter.reportAdClose(impl.getAdInfo());
                    // Exposure is now minus the last play start; for example, a play start at
                    // 1,000 ms and a close at 16,000 ms report 15,000.
                    AdEventReporter.reportAdExposure(impl.getAdInfo(), System.currentTimeMillis() - lastVideoStartTime);
                    BLogger.d("UAD_LOG", "preLoadWfVideoAd slotId=%d", adSlot.getSlotId());
                    AdSlotDispatcher.preloadVideoAds(impl.getAdInfo());
                } catch (Exception e) {
                }
            }

            // 广告点击事件
            @Override
            public void onAdClick(long l) {
                if (impl.getAdInteractionListener() != null) {
                    impl.getAdInteractionListener().onAdVideoBarClick();
                }
                AdEventReporter.reportAdClick(impl.getAdInfo());
                // Only draw-mode ads start a download report and register for install tracking,
                // and only on the first click of this load.
                if(impl.getAdInfo() != null && impl.getAdInfo().isDrawMode() && !reportDrawStart){
                    AdEventReporter.reportDownloadStart(impl.getAdInfo());
                    addInstallListener(impl.getAdInfo().getPackageName(), impl.getAdInfo());
                    reportDrawStart = true;
                }
            }

            /**
             * 广告关闭事件
             */
            @Override
            public void onVideoPlayClose(long playTime) {
                try {
                    FeedDialogUtils.showAgainDialog(impl.getAdInteractionListener(), impl.getAdInfo());
                    AdEventReporter.reportAdClose(impl.getAdInfo());
                    AdEventReporter.reportAdExposure(impl.getAdInfo(), System.currentTimeMillis() - lastVideoStartTime);
                    BLogger.d("UAD_LOG", "preLoadWfVideoAd slotId=%d", adSlot.getSlotId());
                    AdSlotDispatcher.preloadVideoAds(impl.getAdInfo());
                } catch (Exception e) {
                }
            }

            /**
             * 广告加载失败
             */
            @Override
            public void onAdFailed(String s) {
                // Failure is reported under code 60007, routed to the buff reporter when isBuff is
                // set.
                BLogger.e("UAD_LOG", "请求Oppo激励视频广告失败 %s", s);
                if(adUnionRewardVideoParams.isBuff){
                    BuffAdEventReporter.reportAdSlotEvent(adSlot, "op", 60007, s);
                }else{
                    AdEventReporter.reportSlotError(adSlot, "op", 60007, s);
                }
                // On failure adInfo takes precedence whenever it is present, regardless of
                // isBuff. Success routing below also requires isBuff.
                if(adUnionRewardVideoParams.adInfo != null){
                    // true means adInfo keeps handling the request; only false ends it with
                    // onConfigSdkFailed.
                    boolean retry = adUnionRewardVideoParams.adInfo.onLoadError(60007, s);
                    if(!retry){
                        adUnionRewardVideoParams.adInfo.onConfigSdkFailed("op");
                    }
                }else if(adUnionRewardVideoParams.rewardListener!=null){
                    adUnionRewardVideoParams.rewardListener.onError(60007, s);
                }
            }

            /**
             * 视频激励
             */
            @Override
            public void onReward(Object... objects) {
                AdEventReporter.reportRewardOnly(impl.getAdInfo());
                if (impl.getAdInteractionListener() != null) {
                    // The second argument is 2 when AdCacheManager.rewardReported is set and 1
                    // otherwise; 3000 is passed unchanged each time.
                    impl.getAdInteractionListener().onRewardVerify(true, AdCacheManager.rewardReported? 2:1, 3000, "");
                }
            }

            // Left empty, so load failures are handled only by the string overload above.
            @Override
            public void onAdFailed(int i, String s) {

            }

            @Override
            public void onAdSuccess() {

                // Built from the SDK ad already attached to impl, then filled with slot
                // configuration.
                UnionAdInfo adInfo = UnionAdInfo.fromOppoRewardVideo(adSlot.getSlotId(), adSlot.getUnitId(), impl.getOpRewardVideoAd());
                adInfo.setSource("op");
                adInfo.setOrigin(adUnionRewardVideoParams.slotId);
                adInfo.setAppInfo(adSlot.getAppInfo());
                adInfo.setWebInfo(adSlot.getWebInfo());
                try{
                    // With wf_switch "2" the SDK ECPM is stored as the request count and divided
                    // by 100 for the bid price, for example 1234 to "12.34". The comma is replaced
                    // by a dot for locales that format decimals with a comma. Any other value uses
                    // the slot's configured CPM.
                    if ("2".equals(adSlot.getWf_switch())) {
                        adInfo.setRequestCount(impl.getOpRewardVideoAd().getECPM());
                        adInfo.setBidPrice(String.format("%.2f", impl.getOpRewardVideoAd().getECPM() / 100f).replace(",", "."));
                    }else {
                        adInfo.setBidPrice(adSlot.getCpm());
                    }
                }catch (Exception e){
                    BLogger.e("UAD_BIDDING_LOG", "setCpm error:%s", e.getMessage());
                }

                adInfo.setPlayUrl(adSlot.getWf_switch());
                adInfo.setWfSort(adSlot.getWf_sort());
                adInfo.setValidTime(adSlot.getValid_time());
                // Fetch duration from the slot's start time, carried only by the fill report
                // below.
                adInfo.setTimestamp(System.currentTimeMillis() - adSlot.getStartFetchTime());
                adInfo.setSlotType(adSlot.getReq_count());
                adInfo.setSortOrder(adSlot.getRty_cn());
                adInfo.setApp(adSlot.isIs_force());
                impl.setAdInfo(adInfo);
                AdEventReporter.reportAdFill(adInfo);
                // Reset after the fill report so later reports built from this ad info do not
                // repeat the fetch duration.
                adInfo.setTimestamp(0);
                // Requests without isBuff report show at fill time.
                if(!adUnionRewardVideoParams.isBuff){
                    AdEventReporter.reportAdShow(adInfo);
                }
                BLogger.d("UAD_LOG", "请求oppo激励视频广告成功");

                // Only isBuff requests go to adInfo. Others, even with adInfo set, go to the
                // reward listener.
                if(adUnionRewardVideoParams.adInfo != null && adUnionRewardVideoParams.isBuff){
                    adUnionRewardVideoParams.adInfo.onAdLoaded(impl);
                }else if(adUnionRewardVideoParams.rewardListener!=null){
                    adUnionRewardVideoParams.rewardListener.onLoad(impl);
                }
            }

        };
        // The ad is bound to the current non-ad activity and kept on impl, where showing and
        // bidding notifications find it.
        RewardVideoAd rewardVideoAd = new RewardVideoAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), adSlot.getUnitId(), rewardVideoAdListener);
        impl.setOpRewardVideoAd(rewardVideoAd);
        // The SDK fetch is limited to 2000 ms.
        rewardVideoAd.loadAd(new RewardVideoAdParams.Builder().setFetchTimeout(2000).build());
    }

    public static void addInstallListener(String packageName, UnionAdInfo model) {
        // Empty package names and null ad info are ignored.
        if(!TextUtils.isEmpty(packageName) && model != null){
            if(installListeners == null){
                installListeners = new WeakHashMap<>();
            }
            BLogger.d("UAD_LOG", "添加进OPPO安装监听队列 %s", packageName);
            installListeners.put(packageName, model);
        }
    }


    public static void showAd(RewardVideoAd rewardVideoAd) {
        // A null ad is ignored.
        if (rewardVideoAd != null) {
            rewardVideoAd.showAd();
        }
    }
    
    /**
     * 通知oppo当前广告胜利，对方竞败
     */
    public static void sendWinNotification(long slotId, Object winObj, Object lossObj){
        try{
            // The instanceof check already rejects null, so only a winner with ad info goes on.
            if(winObj instanceof UnionRewardVideoAd && winObj !=null && ((UnionRewardVideoAd)winObj).getAdInfo() != null){

                BLogger.d("UAD_BIDDING_LOG", "oppo sendWinNotification ecpm=%d", ((UnionRewardVideoAd)winObj).getAdInfo().getRequestCount());
                double reportPrice;
                if(lossObj != null && lossObj instanceof UnionRewardVideoAd){
                    // A loser bid price of exactly "1" is replaced by the slot's lowest CPM before
                    // conversion to cents.
                    int lowestPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd)lossObj).getAdInfo().getSlotIdLong());
                    reportPrice = BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionRewardVideoAd)lossObj).getAdInfo().getBidPrice()) ?  lowestPrice+"":((UnionRewardVideoAd)lossObj).getAdInfo().getBidPrice()));

                    BiddingReportData reportData = BiddingReportUtil.getWinReportData("op", (UnionRewardVideoAd) winObj, (UnionRewardVideoAd) lossObj);
                    // When the win report data names a source, its CPM replaces the price. The
                    // loser's ad info then records the price divided by 100 and that source.
                    if(!TextUtils.isEmpty(reportData.getSource())){
                        reportPrice = BiddingReportUtil.toCents(reportData.getReportCpm());
                        ((UnionRewardVideoAd)lossObj).getAdInfo().setImageUrls(reportPrice/100f+"");
                        ((UnionRewardVideoAd)lossObj).getAdInfo().setEcpmLevel(reportData.getSource());
                    }
                }else{
                    // With no rewarded-video loser, the slot's average CPM times 100 is sent, for
                    // example 8.5 becoming 850.
                    double price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                    reportPrice = price * 100;
                }
                BLogger.d("UAD_BIDDING_LOG", "oppo 竞价成功，第二高 reportPrice=%.2f", reportPrice);
                BLogger.d("UAD_BIDDING_LOG", "oppo sendWinNotification setPrice=%d", ((UnionRewardVideoAd)winObj).getAdInfo().getRequestCount());
                ((RewardVideoAdImpl)winObj).getOpRewardVideoAd().notifyRankWin((int)reportPrice);
                AdEventReporter.reportBiddingCompare("op", slotId, ((UnionRewardVideoAd)winObj).getAdInfo(), lossObj, "third_bidding_win");
            }
        }catch (Exception e){
            AdEventReporter.reportThirdBiddingError("op", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    /**
     * 通知oppo当前广告竞败
     */
    public static void sendLossNotification(long slotId, Object winObj, Object lossObj, int reason){
        try{
            // Returns only when neither object is a UnionRewardVideoAd. Otherwise the casts below
            // may throw into the catch.
            if(!(winObj instanceof UnionRewardVideoAd) && !(lossObj instanceof UnionRewardVideoAd)){
                return;
            }
            double reportPrice;
            // Stays "other" unless the winner's source, or the report data's source, is "gdt"
            // (sent as "ylh") or "ks" (sent as "kuai").
            String win_bidder = "other";
            if(winObj !=null && ((UnionRewardVideoAd)winObj).getAdInfo() != null){
                int lowestPrice = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd)winObj).getAdInfo().getSlotIdLong());
                // As in the win path, a bid price of "1" stands for the slot's lowest CPM before
                // conversion to cents.
                reportPrice = BiddingReportUtil.toCents(Double.parseDouble("1".equals(((UnionRewardVideoAd)winObj).getAdInfo().getBidPrice())?lowestPrice+"":((UnionRewardVideoAd)winObj).getAdInfo().getBidPrice()));
                if("gdt".equals(((UnionRewardVideoAd)winObj).getAdInfo().getSource())){//优量汇
                    win_bidder = "ylh";
                }else if("ks".equals(((UnionRewardVideoAd)winObj).getAdInfo().getSource())) {//快手
                    win_bidder = "kuai";
                }
                BLogger.d("UAD_BIDDING_LOG", "oppo sendLossNotification reportPrice=%.2f win_bidder=%s", reportPrice, win_bidder);
                BiddingReportData reportData = BiddingReportUtil.getLossReportData("op", (UnionRewardVideoAd) winObj, (UnionRewardVideoAd) lossObj);
                // Report data with a source overrides both the price and the winning bidder, and
                // is written onto the loser's ad info.
                if(!TextUtils.isEmpty(reportData.getSource())){
                    reportPrice = BiddingReportUtil.toCents(reportData.getReportCpm());
                    if("gdt".equals(reportData.getSource())){
                        win_bidder = "ylh";
                    }else if("ks".equals(reportData.getSource())){
                        win_bidder = "kuai";
                    }
                    ((UnionRewardVideoAd)lossObj).getAdInfo().setImageUrls(reportPrice/100f+"");
                    ((UnionRewardVideoAd)lossObj).getAdInfo().setEcpmLevel(reportData.getSource());
                    BLogger.e("UAD_BIDDING_LOG", "oppo sendLossNotification reportPrice2=%.2f win_bidder2=%s", reportPrice, win_bidder);
                }
                ((RewardVideoAdImpl)lossObj).getOpRewardVideoAd().notifyRankLoss(1, win_bidder, (int)reportPrice);
                AdEventReporter.reportBiddingCompare("op", slotId, ((UnionRewardVideoAd)winObj).getAdInfo(), lossObj, "third_bidding_loss");
            }else if(winObj == null && lossObj != null){
                double price;
                price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);
                BLogger.d("UAD_BIDDING_LOG", "oppo sendLossNotification avgCpm=%.2f win_bidder=onLine", price);
                ((RewardVideoAdImpl)lossObj).getOpRewardVideoAd().notifyRankLoss(1, win_bidder, (int)(price * 100));
                AdEventReporter.reportBiddingCompare("op", slotId, null, lossObj, "third_bidding_loss");
            }
        }catch (Exception e){
            BLogger.e("UAD_BIDDING_LOG", "oppo sendLossNotification error=%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("op", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }

}
