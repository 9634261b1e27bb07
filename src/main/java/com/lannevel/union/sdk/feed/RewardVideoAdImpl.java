/*
 * Wraps one loaded reward video ad from one of several ad networks behind the UnionRewardVideoAd
 * interface, with the string adSource choosing which network object is used. The network ad
 * arrives through a constructor or a setter, and adInfo carries the metadata that reporting and
 * the getters read. showRewardVideoAd posts its work to the main thread, does shared bookkeeping,
 * then dispatches on adSource. For the "adx", "ctest", "tt", "ks", "gm" and "mep" keys it first
 * binds a listener that sends network callbacks to AdEventReporter and to the caller's interaction
 * listener. The listener field is read only when the posted task runs, so set it before calling
 * showRewardVideoAd. The playStartTime field is written by the show callbacks and read later to
 * measure close and reward durations.
 */
package com.lannevel.union.sdk.feed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.lannevel.adx.sdk.LiquidRewardVideoAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.cache.RetryTaskManager;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.intercept.IntentGuard;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.retry.RetryTaskListener;
import com.lannevel.union.sdk.ui.FeedDialogUtils;
import com.lannevel.union.sdk.utils.PkgInstallUtils;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.lannevel.union.sdk.utils.UnionRewardAdCountUtils;
import com.noah.api.RewardedVideoAd;
import com.ptg.adsdk.lib.interf.PtgAppDownloadListener;
import com.ptg.adsdk.lib.interf.PtgRewardVideoAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the network field that matches adSource is read by showRewardVideoAd and isValid; the other
 * fields are ignored for that key.
 */
public class RewardVideoAdImpl implements UnionRewardVideoAd {

    private TTRewardVideoAd ttRewardVideoAd;

    private KsRewardVideoAd ksRewardVideoAd;

    private LiquidRewardVideoAd adxRewardVideoAd;

    private com.heytap.msp.mobad.api.ad.RewardVideoAd opRewardVideoAd;

    private RewardedVideoAd noahRewardVideoAd;

    private com.qq.e.ads.rewardvideo.RewardVideoAD gdtRewardVideoAd;

    private com.baidu.mobads.sdk.api.RewardVideoAd sspRewardVideoAd;

    private UnifiedVivoRewardVideoAd vivoRewardVideoAd;

    private WindRewardVideoAd windRewardVideoAd;

    /**
     * Has the same type as ttRewardVideoAd but is only used under the "gm" key, where the ad is
     * also read through its mediation manager.
     */
    private TTRewardVideoAd gmRewardVideoAd;

    private PtgRewardVideoAd ptgRewardVideoAd;

    /**
     * Package-private rather than private, so other classes in this package can reach it directly
     * as well as through its getter and setter.
     */
    ATRewardVideoAd atRewardVideoAd;

    /**
     * Written in milliseconds by the show or play-start callbacks of the tt, ks, gm and mep
     * listeners, and subtracted from the current time to give the exposure and reward durations
     * passed to AdEventReporter. It stays 0 until one of those callbacks runs.
     */
    private long playStartTime = 0;

    /**
     * Set once by each constructor. getCacheTime and the expiry check in isValid both measure from
     * it.
     */
    private long createTime = 0;

    /**
     * showRewardVideoAd matches this key ignoring case, but isValid compares it exactly. A key
     * such as "GDT" is therefore dispatched by show, yet skips the network check in isValid.
     */
    private String adSource;

    private UnionAdInfo adInfo;

    private UnionRewardAdInteractionListener interactionListener;

    /**
     * Bound to the main looper, so the show logic runs on the UI thread whatever thread calls
     * showRewardVideoAd.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Marks the instance as "tt" and starts the cache clock. showRewardVideoAd later clears the
     * stored ad after showing it.
     */
    public RewardVideoAdImpl(TTRewardVideoAd ttRewardVideoAd, UnionAdInfo adInfo){
        createTime = System.currentTimeMillis();
        this.adSource = "tt";
        this.ttRewardVideoAd = ttRewardVideoAd;
        this.adInfo = adInfo;
    }

    /**
     * Marks the instance as "ks". The ad must still report isAdEnable for bindKsListener to attach
     * its callbacks.
     */
    public RewardVideoAdImpl(KsRewardVideoAd ksRewardVideoAd, UnionAdInfo adInfo){
        createTime = System.currentTimeMillis();
        this.adSource = "ks";
        this.ksRewardVideoAd = ksRewardVideoAd;
        this.adInfo = adInfo;
    }

    /**
     * Marks the instance as "adx". getId reads its id from this ad object instead of from adInfo.
     */
    public RewardVideoAdImpl(LiquidRewardVideoAd adxRewardVideoAd, UnionAdInfo adInfo){
        createTime = System.currentTimeMillis();
        this.adSource = "adx";
        this.adxRewardVideoAd = adxRewardVideoAd;
        this.adInfo = adInfo;
    }

    /**
     * Used for networks whose ad object is passed in later through a setter. The adSource given
     * here must be the key that showRewardVideoAd and isValid look for, such as "gdt" or "smb", or
     * show falls through to the no-show report.
     */
    public RewardVideoAdImpl(UnionAdInfo adInfo, String adSource){
        createTime = System.currentTimeMillis();
        this.adSource = adSource;
        this.adInfo = adInfo;
    }

    public com.heytap.msp.mobad.api.ad.RewardVideoAd getOpRewardVideoAd() {
        return opRewardVideoAd;
    }

    public void setOpRewardVideoAd(com.heytap.msp.mobad.api.ad.RewardVideoAd opRewardVideoAd) {
        this.opRewardVideoAd = opRewardVideoAd;
    }

    public void setGdtRewardVideoAd(RewardVideoAD gdtRewardVideoAd) {
        this.gdtRewardVideoAd = gdtRewardVideoAd;
    }

    public void setSspRewardVideoAd(RewardVideoAd sspRewardVideoAd) {
        this.sspRewardVideoAd = sspRewardVideoAd;
    }

    public com.baidu.mobads.sdk.api.RewardVideoAd getSspRewardVideoAd() {
        return sspRewardVideoAd;
    }

    public com.qq.e.ads.rewardvideo.RewardVideoAD getGdtRewardVideoAd() {
        return gdtRewardVideoAd;
    }

    public TTRewardVideoAd getTtRewardVideoAd() {
        return ttRewardVideoAd;
    }

    public KsRewardVideoAd getKsRewardVideoAd() {
        return ksRewardVideoAd;
    }

    public WindRewardVideoAd getWindRewardVideoAd() {
        return windRewardVideoAd;
    }

    public void setWindRewardVideoAd(WindRewardVideoAd windRewardVideoAd) {
        this.windRewardVideoAd = windRewardVideoAd;
    }

    public UnifiedVivoRewardVideoAd getVivoRewardVideoAd() {
        return vivoRewardVideoAd;
    }

    public void setVivoRewardVideoAd(UnifiedVivoRewardVideoAd vivoRewardVideoAd) {
        this.vivoRewardVideoAd = vivoRewardVideoAd;
    }

    public ATRewardVideoAd getAtRewardVideoAd() {
        return atRewardVideoAd;
    }

    public void setAtRewardVideoAd(ATRewardVideoAd atRewardVideoAd) {
        this.atRewardVideoAd = atRewardVideoAd;
    }

    public PtgRewardVideoAd getPtgRewardVideoAd() {
        return ptgRewardVideoAd;
    }

    public RewardedVideoAd getNoahRewardVideoAd() {
        return noahRewardVideoAd;
    }

    public void setNoahRewardVideoAd(RewardedVideoAd noahRewardVideoAd) {
        this.noahRewardVideoAd = noahRewardVideoAd;
    }

    /**
     * Stores the ad for the "gm" path in its own field. Calling this does not change
     * ttRewardVideoAd or the "tt" path.
     */
    public void setGmRewardVideoAd(TTRewardVideoAd ttRewardVideoAd) {
        this.gmRewardVideoAd = ttRewardVideoAd;
    }

    @Override
    public UnionRewardAdInteractionListener getAdInteractionListener() {
        return interactionListener;
    }

    @Override
    public int getAdIndex() {
        // 2 when AdCacheManager.rewardReported is set, otherwise 1. Every onRewardVerify call
        // below passes the same expression as its second argument, so keep them in step.
        return AdCacheManager.rewardReported ? 2 : 1;
    }

    @Override
    public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public void setAdInfo(UnionAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public String getId() {
        // Only the "adx" key, matched ignoring case and with its ad object present, takes the id
        // from the network ad. Every other case uses the unit id from adInfo, or "" when adInfo is
        // null.
        if("adx".equalsIgnoreCase(adSource)){
            if(adxRewardVideoAd != null){
                return adxRewardVideoAd.getId();
            }
        }
        return adInfo != null ? adInfo.getUnitId():"";
    }

    @Override
    public boolean isApp() {
        // With no adInfo this answers true, so callers treat an unknown ad as an app ad.
        return adInfo != null ? adInfo.isApp() : true;
    }

    @Override
    public boolean isClose() {
        // True only when the ecpm string in adInfo is exactly "1". A null adInfo gives false.
        return adInfo != null ? "1".equals(adInfo.getEcpm()) : false;
    }

    @Override
    public String getCacheTime() {
        // Whole seconds since construction, rounded down by integer division. For example, 125400
        // ms after creation gives 125, returned as "125".
        long time = (System.currentTimeMillis() - createTime)/1000;
        return "" + time;
    }

    @Override
    public String getWfSort() {
        return adInfo == null ? "" : adInfo.getWfSort();
    }

    @Override
    public void showRewardVideoAd(Activity mActivity) {
        // Only records the activity and posts a task, then returns. The ad is shown later on the
        // main thread, and failures there do not reach this caller.
        BLogger.d("UAD_LOG", "showRewardVideoAd this.adSource:%s", adSource);
        // Stores the host activity with UnionActivityUtils before anything is posted, so the
        // stored activity is current by the time the show task runs.
        UnionActivityUtils.getInstance().setCurrentNotAdActivity(mActivity);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stays false when adInfo is null. Only the adx/ctest branch passes it on, to
                // LiquidRewardVideoAd.showRewardVideoAd.
                boolean apkDownload = false;
                if(adInfo != null){
                    // Writes the cache age in seconds, taken from getCacheTime at the moment the
                    // task runs, into adInfo through setCoverUrl before any network shows the ad.
                    adInfo.setCoverUrl(getCacheTime());
                    apkDownload = adInfo.isAppInstall();
                    // Caches adInfo under its package name in PkgInstallUtils before the ad
                    // appears.
                    PkgInstallUtils.cacheAdInfoList(adInfo.getPackageName(), adInfo);
                }
                // Counted on every show attempt, including attempts that end in the no-show branch
                // below.
                UnionRewardAdCountUtils.addRewardAdCount();
                // "ctest" shares the adx path. Each branch except "ssp" also requires its network
                // object to be non-null; if it is null, control falls through to the no-show
                // report.
                if(("adx".equalsIgnoreCase(adSource) || "ctest".equalsIgnoreCase(adSource)) && adxRewardVideoAd != null){
                    bindAdxListener(adxRewardVideoAd, interactionListener);
                    adxRewardVideoAd.showRewardVideoAd(mActivity, apkDownload);
                }else if("tt".equalsIgnoreCase(adSource) && ttRewardVideoAd != null){
                    // The listener is bound before the ad is shown, so the first show callback
                    // already reaches reporting and the caller.
                    bindTtListener(ttRewardVideoAd, interactionListener);
                    ttRewardVideoAd.showRewardVideoAd(mActivity);
                    // Cleared after showing. A second show on the same instance then finds it null
                    // and reports no-show instead of reusing the ad. The bound listener was given
                    // its own reference, so its callbacks keep working.
                    ttRewardVideoAd = null;
                }else if("gdt".equalsIgnoreCase(adSource) && gdtRewardVideoAd != null){
                    BLogger.d("UAD_LOG", "GDTHelper.showRewardVideoAd");
                    // No listener is bound in this class for "gdt". Showing and event handling are
                    // left to GdtAdHelper with adInfo.
                    GdtAdHelper.showRewardVideoAd(gdtRewardVideoAd, adInfo);
                }else if("ssp".equalsIgnoreCase(adSource)){
                    // Chosen on the key alone, so an "ssp" instance never reaches the no-show
                    // branch. The stored ad is passed to BaiduAdAdapter as it is.
                    BaiduAdAdapter.showRewardVideoAd(sspRewardVideoAd, adInfo);
                }else if("ks".equalsIgnoreCase(adSource) && ksRewardVideoAd != null){
                    bindKsListener(ksRewardVideoAd, interactionListener);
                    // bindKsListener may skip binding when the ad is not enabled, but the ad is
                    // still shown here with null options.
                    ksRewardVideoAd.showRewardVideoAd(mActivity, null);
                }else if("op".equalsIgnoreCase(adSource) && opRewardVideoAd != null){
                    // As with "gdt", callbacks for "op", "noah", "vv", "smb" and "tpo" are not
                    // wired to interactionListener in this class; the helper receives only the
                    // objects passed here.
                    OppoAdapter.showAd(opRewardVideoAd);
                }else if("noah".equalsIgnoreCase(adSource) && noahRewardVideoAd != null){
                    NoahAdManager.showRewardVideoAd(noahRewardVideoAd);
                }else if("vv".equalsIgnoreCase(adSource) && vivoRewardVideoAd != null){
                    VivoAdHelper.showRewardVideo(vivoRewardVideoAd, mActivity, adInfo);
                    // Cleared after handing the ad to VivoAdHelper, so a repeated show on this
                    // instance reports no-show.
                    vivoRewardVideoAd = null;
                }else if("smb".equalsIgnoreCase(adSource) && adInfo != null && windRewardVideoAd != null){
                    SigmobAdapter.showRewardVideo(windRewardVideoAd, adInfo);
                }else if("tpo".equalsIgnoreCase(adSource) && adInfo != null && atRewardVideoAd != null){
                    AnythinkAdapter.showRewardVideo(mActivity, atRewardVideoAd, adInfo);
                }else if("gm".equalsIgnoreCase(adSource) && gmRewardVideoAd != null){
                    // Updates the best ecpm from the mediation manager and reports the show before
                    // the listener is bound. The impression is reported separately, later, in the
                    // bound onAdShow.
                    GromoreAdManager.updateBestEcpmOnShow(gmRewardVideoAd.getMediationManager(), adInfo);
                    AdEventReporter.reportAdShow(adInfo);
                    bindGmListener(gmRewardVideoAd, interactionListener);
                    gmRewardVideoAd.showRewardVideoAd(mActivity);
                }else if("mep".equalsIgnoreCase(adSource) && ptgRewardVideoAd != null){
                    // The listener is bound before MepAdHelper shows the ad, so the show callbacks
                    // are caught.
                    bindPtgListener(ptgRewardVideoAd, interactionListener);
                    MepAdHelper.showRewardVideo(ptgRewardVideoAd, adInfo);
                }else{
                    // Reached for an unknown key, or when the required network object or adInfo is
                    // missing. The key is included in the no-show report.
                    BLogger.e("UAD_LOG", "noShowRewardVideoAd");
                    AdEventReporter.reportAdNoShow(adInfo, adSource);
                }
            }
        });
    }

    @Override
    public boolean isValid(){
        // The lifetime is adInfo's valid time when that is positive, otherwise 600000 ms (10
        // minutes). For example, with no valid time set, an ad created at t is rejected from
        // t+600000 on, because the check uses >=.
        long cacheTimeOut = adInfo != null && adInfo.getValidTime() > 0 ? adInfo.getValidTime() : 10 * 60 * 1000;
        if(System.currentTimeMillis() - createTime >= cacheTimeOut){
            return false;
        }
        // The keys "tt", "adx", "vv" and "ctest" have no branch here, and neither does any key
        // whose network object is null. For those, isValid depends on age alone and returns true
        // while the ad is unexpired.
        if("op".equals(adSource)){
            if(opRewardVideoAd != null){
                return opRewardVideoAd.isReady();
            }
        }else if("gdt".equals(adSource)){
            if(gdtRewardVideoAd != null){
                return gdtRewardVideoAd.isValid();
            }
        }else if("noah".equals(adSource)){
            if(noahRewardVideoAd != null){
                return noahRewardVideoAd.isValid();
            }
        }else if("smb".equals(adSource)){
            if(windRewardVideoAd != null){
                return windRewardVideoAd.isReady();
            }
        }else if("ks".equals(adSource)){
            if(ksRewardVideoAd != null){
                return ksRewardVideoAd.isAdEnable();
            }
        }else if("ssp".equals(adSource)){
            if(sspRewardVideoAd != null){
                return sspRewardVideoAd.isReady();
            }
        }else if("tpo".equals(adSource)){
            if(atRewardVideoAd != null){
                return atRewardVideoAd.isAdReady();
            }
        }else if("gm".equals(adSource)){
            // The "gm" check needs both the ad and its mediation manager; if either is missing it
            // falls through to true.
            if(gmRewardVideoAd != null && gmRewardVideoAd.getMediationManager() != null){
                return gmRewardVideoAd.getMediationManager().isReady();
            }
        }else if("mep".equals(adSource)){
            if(ptgRewardVideoAd != null){
                return ptgRewardVideoAd.isReady();
            }
        }
        return true;
    }

    @Override
    public String source(){
        // Reads adInfo's own source field, which can differ from the adSource key used for
        // dispatch.
        return adInfo != null ? adInfo.getSource() : null;
    }

    @Override
    public int getProType(){
        // Gives -1 when adInfo is null.
        return adInfo != null ? adInfo.getLinkType() : -1;
    }

    @Override
    public String getCpm(){
        // The bid price is the default, and "0" when adInfo is null. For sources "adx" and "ctest"
        // the value comes from getPlayUrlAlt instead. That choice uses adInfo.getSource(), not the
        // adSource field.
        String cpm = adInfo != null ? adInfo.getBidPrice() : "0";
        if(adInfo != null && ("adx".equals(adInfo.getSource()) || "ctest".equals(adInfo.getSource()))){
            cpm = adInfo.getPlayUrlAlt();
        }
        return cpm;
    }

    @Override
    public String getPkgName(){
         // The package name is exposed only when PkgInstallUtils.isMatchPkgName accepts the pair
         // of package name and source; otherwise the result is null.
         if (adInfo != null && PkgInstallUtils.isMatchPkgName(adInfo.getPackageName(), adInfo.getSource())) {
             return adInfo.getPackageName();
         }
         return null;
    }

    @Override
    public String getAppName(){
         // Applies the same package and source check as getPkgName, so the two return a value, or
         // null, together.
         if (adInfo != null && PkgInstallUtils.isMatchPkgName(adInfo.getPackageName(), adInfo.getSource())) {
             return adInfo.getAppName();
         }
         return null;
    }

    @Override
    public String getAct(){
        return adInfo != null ? adInfo.getActUrl() : null;
    }

    @Override
    public void setUnionRewardAdInteractionListener(UnionRewardAdInteractionListener listener) {
        // The listener is read when the show task runs and is passed to the binders then. The gm
        // close callback reads this field again when it fires, so a later call here changes which
        // listener that callback gets.
        interactionListener = listener;
    }

    /**
     * Only forwards callbacks to the caller and makes no AdEventReporter calls, unlike the other
     * binders. Because the listener is set on every show, it replaces any listener bound earlier.
     */
    private void bindAdxListener(LiquidRewardVideoAd adxAd, UnionRewardAdInteractionListener rewardListener){
        adxAd.setInteractionListener(new LiquidRewardVideoAd.InteractionListener(){

            @Override
            public void onAdShow() {
                if(rewardListener != null){
                    rewardListener.onAdShow();
                }
            }

            @Override
            public void onAdClick(int actionType) {
                // The action type is dropped; every click is forwarded as onAdVideoBarClick.
                if(rewardListener != null){
                    rewardListener.onAdVideoBarClick();
                }
            }

            @Override
            public void onAdClose() {
                // The listener is passed without a null check. The preload of the next video ads
                // runs after the dialog call.
                FeedDialogUtils.showAgainDialog(rewardListener, adInfo);
                AdSlotDispatcher.preloadVideoAds(adInfo);
            }

            @Override
            public void onVideoComplete() {
                if(rewardListener != null){
                    rewardListener.onVideoComplete();
                }
            }

            @Override
            public void onRewardVerify() {
                if(rewardListener != null){
                    // The reward is always forwarded as valid, with the getAdIndex value as the
                    // second argument and 0 as the third.
                    rewardListener.onRewardVerify(true, AdCacheManager.rewardReported ? 2 : 1, 0, "");
                }
            }

        });
    }

    /**
     * Returns without binding when given null. Otherwise it sets the reward callbacks and, for
     * download-type ads, a download listener as well.
     */
    private void bindTtListener(TTRewardVideoAd ttRewardVideoAd, UnionRewardAdInteractionListener rewardListener){
        if(ttRewardVideoAd == null){
            return;
        }
        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener(){
            @Override
            public void onAdShow()
            {
                // The impression is reported first, then playStartTime is set. The close and
                // reward durations below all measure from this moment.
                AdEventReporter.reportAdImpress(adInfo);
                playStartTime = System.currentTimeMillis();
                if(rewardListener != null){
                    rewardListener.onAdShow();
                }
                // Starts keyboard status checking. onAdClose stops it, so a show with no matching
                // close leaves the check running.
                SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                if (adInfo != null) {
                    // Both calls need adInfo. IntentGuard watches the ad's package name, and
                    // AdSelector records the request id of the ad that was shown.
                    IntentGuard.startCheck(adInfo.getPackageName());
                    AdSelector.recordRequestId(adInfo.getRequestId());
                }
            }

            @Override
            public void onAdVideoBarClick()
            {
                AdEventReporter.reportAdClick(adInfo);
                if(rewardListener != null){
                    rewardListener.onAdVideoBarClick();
                }
            }

            @Override
            public void onAdClose()
            {
                // Reports the close, then the exposure time as now minus playStartTime. For
                // example, shown at 1000 and closed at 31000 gives 30000 ms. It then shows the
                // dialog, preloads more ads and stops the keyboard check.
                AdEventReporter.reportAdClose(adInfo);
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                FeedDialogUtils.showAgainDialog(rewardListener, adInfo);
                AdSlotDispatcher.preloadVideoAds(adInfo);
                SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
            }

            @Override
            public void onVideoComplete()
            {
                AdEventReporter.reportAdComplete(adInfo);
                if(rewardListener != null){
                    rewardListener.onVideoComplete();
                }
            }

            @Override
            public void onVideoError()
            {
                if(rewardListener != null){
                    rewardListener.onVideoError();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardType, int errorCode, String errorMsg)
            {
                // Only reports the older-style reward callback. The caller is not told of the
                // reward here; that happens in onRewardArrived.
                AdEventReporter.reportOldReward(adInfo, System.currentTimeMillis() - playStartTime, rewardVerify, rewardAmount, rewardType, errorCode, errorMsg);
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo)
            {
                // Only reward type 0 is forwarded to the caller, with 3000 as the third argument.
                // Other types are reported as advanced rewards and not forwarded.
                if(rewardType == 0){
                    AdEventReporter.reportAdReward(adInfo, System.currentTimeMillis() - playStartTime, isRewardValid, rewardType, extraInfo);
                    if(rewardListener != null){
                        rewardListener.onRewardVerify(isRewardValid, AdCacheManager.rewardReported ? 2 : 1, 3000, "");
                    }
                }else{
                    AdEventReporter.reportAdRewardAdvanced(adInfo, System.currentTimeMillis() - playStartTime, isRewardValid, rewardType, extraInfo);
                }
            }

            @Override
            public void onSkippedVideo()
            {
                AdEventReporter.reportAdSkip(adInfo);
                if(rewardListener != null){
                    rewardListener.onSkippedVideo();
                }
            }

        });
        //下载类广告
        if(ttRewardVideoAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
            // Of all the callbacks, only onDownloadActive and onDownloadFinished report anything.
            // onDownloadFailed only logs, and the rest are empty.
            ttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {

                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条激励视频广告下载开始");
                    AdEventReporter.reportDownloadStart(adInfo);
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条激励视频广告下载出错");
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条激励视频广告下载完成");
                    // The install start is reported even when adInfo is null. Marking the package
                    // as downloaded and registering the install listener need adInfo.
                    AdEventReporter.reportInstallStart(adInfo);
                    if (adInfo != null) {
                        String pkgName = adInfo.getPackageName();
                        PkgInstallUtils.cacheDownloadInfo(pkgName, true);
                        BLogger.d("UAD_LOG",
                                "准备安装头条激励视频广告 %s", pkgName);
                        ToutiaoAdLoader.addInstallListener(pkgName, adInfo);
                    }
                }

                @Override
                public void onInstalled(String fileName, String appName) {

                }
            });
        }

    }

    /**
     * 构建重试任务JSON字符串
     */
    private String buildRetryTaskJson(UnionRetryTaskInfo retryTaskInfo) {
        // Returns "" for a null task and for any exception thrown while building, so the caller
        // always gets a string.
        if (retryTaskInfo == null) {
            return "";
        }

        try {
            // Values are added with JSONObject.put, which removes the key for a null value, so a
            // getter that returns null leaves its key out of the result.
            JSONObject json = new JSONObject();
            json.put("llsid", retryTaskInfo.getLlsid() );
            json.put("adDescription", retryTaskInfo.getAdDescription());
            json.put("productName", retryTaskInfo.getProductName());
            json.put("adSource", retryTaskInfo.getAdSource());

            // 处理图片URL数组
            if (retryTaskInfo.getImageUrlArray() != null && !retryTaskInfo.getImageUrlArray().isEmpty()) {
                JSONArray imageArray = new JSONArray();
                for (String url : retryTaskInfo.getImageUrlArray()) {
                    imageArray.put(url);
                }
                json.put("imageUrlArray", imageArray);
            }

            json.put("videoUrl", retryTaskInfo.getVideoUrl());
            json.put("videoCoverImageUrl", retryTaskInfo.getVideoCoverImageUrl());
            json.put("materialType", retryTaskInfo.getMaterialType());
            json.put("appIconUrl", retryTaskInfo.getAppIconUrl());
            json.put("appName", retryTaskInfo.getAppName());
            json.put("interactionType", retryTaskInfo.getInteractionType());
            json.put("creativeId", retryTaskInfo.getCreativeId());
            json.put("convertType", retryTaskInfo.getConvertType());
            json.put("platform", retryTaskInfo.getPlatform());

            return json.toString();
        } catch (Exception e) {
            Log.e("UnionRewardAdImpl", "转换任务信息到JSON失败: " + e.getMessage());
            return "";
        }
    }

    private void bindKsListener(KsRewardVideoAd ksRewardVideoAd, UnionRewardAdInteractionListener rewardListener){
        // Binding happens only for an enabled ad. Otherwise only a log line is written and the
        // caller gets no callbacks from this ad.
        if(ksRewardVideoAd != null && ksRewardVideoAd.isAdEnable()){
            // Registers the ad with RetryTaskManager before the interaction listener is set. Each
            // retry task it reports is turned into JSON and reported under the "kuaishou" label.
            RetryTaskManager.getInstance(AdUnionTool.getAdTool().getContext()).dispatchRewardAd(ksRewardVideoAd, "kuaishou", new RetryTaskListener() {
                @Override
                public void onRetryTask(UnionRetryTaskInfo retryTaskInfo) {
                    String taskInfo = buildRetryTaskJson(retryTaskInfo);
                    BLogger.e("UAD_TASK_LOG", "onRetryTaskNotify taskInfo=" + taskInfo);
                    AdEventReporter.reportAdTaskInfo("kuaishou", taskInfo);
                }
            });
            ksRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                // Per-listener flag, so the download start report and the install listener happen
                // only on the first click of an app ad in this binding.
                private boolean clickReported;

                @Override
                public void onAdClicked() {
                    AdEventReporter.reportAdClick(adInfo);
                    if(rewardListener != null){
                        rewardListener.onAdVideoBarClick();
                    }
                    //安装包上报
                    if(adInfo.isApp()){
                        // After the first click, later clicks still report a click and reach the
                        // caller, but they skip the download and install steps.
                        if (!clickReported) {
                            AdEventReporter.reportDownloadStart(adInfo);
                            KuaishouAdLoader.addInstallListener(adInfo.getPackageName(), adInfo);
                            clickReported = true;
                        }
                    }
                }

                @Override
                public void onPageDismiss() {
                    // This page-dismiss callback acts as the close. It reports close and exposure
                    // from playStartTime, shows the dialog, preloads ads and stops the keyboard
                    // check, in the same order as the tt path.
                    AdEventReporter.reportAdClose(adInfo);
                    AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                    FeedDialogUtils.showAgainDialog(rewardListener, adInfo);
                    AdSlotDispatcher.preloadVideoAds(adInfo);
                    SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                }

                @Override
                public void onVideoPlayError(int code, int extra) {
                    // Reported under slot id, key "ks" and fixed code 60009, with the detail
                    // "code:extra". For example, code 3 with extra 5 gives "3:5".
                    AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "ks", 60009, code + ":" + extra);
                    if(rewardListener != null){
                        rewardListener.onVideoError();
                    }
                }

                @Override
                public void onVideoPlayEnd() {
                    AdEventReporter.reportAdComplete(adInfo);
                    if(rewardListener != null){
                        rewardListener.onVideoComplete();
                    }
                }

                @Override
                public void onVideoSkipToEnd(long l) {
                    // Only logged. A skip to the end is not forwarded as onSkippedVideo.
                    BLogger.d("UAD", "onVideoSkipToEnd:%d", l);
                }

                @Override
                public void onVideoPlayStart() {
                    // For this network the impression and playStartTime come from play start. No
                    // request id is recorded here, unlike the tt, gm and mep show callbacks.
                    AdEventReporter.reportAdImpress(adInfo);
                    playStartTime = System.currentTimeMillis();
                    if(rewardListener != null){
                        rewardListener.onAdShow();
                    }
                    SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                    if (adInfo != null) {
                        IntentGuard.startCheck(adInfo.getPackageName());
                    }
                }

                @Override
                public void onRewardVerify() {
                    // The reward is reported, then forwarded as valid with 0 as the third
                    // argument.
                    AdEventReporter.reportRewardOnly(adInfo);
                    if(rewardListener != null){
                        rewardListener.onRewardVerify(true, AdCacheManager.rewardReported ? 2 : 1, 0, "");
                    }
                }

                @Override
                public void onRewardStepVerify(int i, int i1) {

                }

                @Override
                public void onExtraRewardVerify(int i) {

                }

                @Override
                public void onRewardVerify(Map<String, Object> map) {

                }

            });
        }else{
            // Only logged. showRewardVideoAd still calls show on this ad afterwards.
            BLogger.e("UAD_LOG", "暂⽆可⽤激励视频⼴告，请等待缓存加载或者重新刷新");
        }
    }

    /**
     * Mirrors the tt binder, with mediation ecpm updates added. Every reward type is reported and
     * forwarded, and no download listener is set.
     */
    private void bindGmListener(TTRewardVideoAd gmRewardVideoAd, UnionRewardAdInteractionListener rewardListener){
        if(gmRewardVideoAd == null){
            return;
        }
        gmRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener(){
            @Override
            public void onAdShow()
            {
                // The show ecpm is taken from the mediation manager before the impression is
                // reported and playStartTime is set.
                GromoreAdManager.updateShowEcpm(gmRewardVideoAd.getMediationManager(), adInfo);
                AdEventReporter.reportAdImpress(adInfo);
                playStartTime = System.currentTimeMillis();
                if(rewardListener != null){
                    rewardListener.onAdShow();
                }
                SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                if (adInfo != null) {
                    IntentGuard.startCheck(adInfo.getPackageName());
                    AdSelector.recordRequestId(adInfo.getRequestId());
                }
            }

            @Override
            public void onAdVideoBarClick()
            {
                AdEventReporter.reportAdClick(adInfo);
                if(rewardListener != null){
                    rewardListener.onAdVideoBarClick();
                }
            }

            @Override
            public void onAdClose()
            {
                AdEventReporter.reportAdClose(adInfo);
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                // Reads the interactionListener field at close time rather than the listener
                // passed to this method. The dialog, keyboard stop and preload run in this order.
                FeedDialogUtils.showAgainDialog(interactionListener, adInfo);
                SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
                AdSlotDispatcher.preloadVideoAds(adInfo);
            }

            @Override
            public void onVideoComplete()
            {
                AdEventReporter.reportAdComplete(adInfo);
                if(rewardListener != null){
                    rewardListener.onVideoComplete();
                }
            }

            @Override
            public void onVideoError()
            {
                if(rewardListener != null){
                    rewardListener.onVideoError();
                }
            }

            @Override
            public void onRewardArrived(final boolean isRewardValid, int rewardType, final Bundle extraInfo)
            {
                // A non-empty transId from the bundle is stored on adInfo as its label before the
                // reward is reported.
                String transId = getBundleString(extraInfo, "transId");
                if(!TextUtils.isEmpty(transId)){
                    adInfo.setLabel(transId);
                }
                String errorCode = getBundleString(extraInfo, "errorCode");
                String errorMsg = getBundleString(extraInfo, "errorMsg");
                // The error code, error message and transId from the bundle are all reported. Each
                // one is "" when the bundle or that key is missing.
                AdEventReporter.reportRewardWithError(adInfo, System.currentTimeMillis() - playStartTime,
                        isRewardValid, rewardType, extraInfo, errorCode, errorMsg, transId);
                if(rewardListener != null){
                    // Unlike tt and mep, every reward type is forwarded, with 3000 as the third
                    // argument.
                    rewardListener.onRewardVerify(isRewardValid, AdCacheManager.rewardReported ? 2 : 1, 3000, "");
                }
            }

            @Override
            public void onSkippedVideo()
            {
                AdEventReporter.reportAdSkip(adInfo);
                if(rewardListener != null){
                    rewardListener.onSkippedVideo();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg)
            {

            }

        });
    }

    /**
     * Returns "" for a null bundle or a missing key, and otherwise the string form of the value.
     * For example, an Integer 12 gives "12".
     */
    private static String getBundleString(Bundle extraInfo, String key)
    {
        if(extraInfo == null){
            return "";
        }
        Object object =  extraInfo.get(key);
        return object != null ? String.valueOf(object) : "";
    }

    /**
     * Binds the same callback logic as bindTtListener, including the split by reward type. The
     * download listener is set for every ad, not only for download-type ones.
     */
    private void bindPtgListener(PtgRewardVideoAd ptgRewardVideoAd, UnionRewardAdInteractionListener rewardListener){
        if(ptgRewardVideoAd == null){
            return;
        }
        ptgRewardVideoAd.setRewardAdInteractionListener(new PtgRewardVideoAd.RewardAdInteractionListener(){
            @Override
            public void onAdShow()
            {
                AdEventReporter.reportAdImpress(adInfo);
                playStartTime = System.currentTimeMillis();
                if(rewardListener != null){
                    rewardListener.onAdShow();
                }
                SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
                if (adInfo != null) {
                    IntentGuard.startCheck(adInfo.getPackageName());
                    AdSelector.recordRequestId(adInfo.getRequestId());
                }
            }

            @Override
            public void onAdVideoBarClick()
            {
                AdEventReporter.reportAdClick(adInfo);
                if(rewardListener != null){
                    rewardListener.onAdVideoBarClick();
                }
            }

            @Override
            public void onAdClose()
            {
                AdEventReporter.reportAdClose(adInfo);
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                FeedDialogUtils.showAgainDialog(rewardListener, adInfo);
                AdSlotDispatcher.preloadVideoAds(adInfo);
                SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
            }

            @Override
            public void onVideoComplete()
            {
                AdEventReporter.reportAdComplete(adInfo);
                if(rewardListener != null){
                    rewardListener.onVideoComplete();
                }
            }

            @Override
            public void onVideoError()
            {
                if(rewardListener != null){
                    rewardListener.onVideoError();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardType, int errorCode, String errorMsg)
            {
                // Report only; the caller hears of the reward through onRewardArrived.
                AdEventReporter.reportOldReward(adInfo, System.currentTimeMillis() - playStartTime, rewardVerify, rewardAmount, rewardType, errorCode, errorMsg);
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo)
            {
                // Type 0 is reported and forwarded with 3000 as the third argument. Other types
                // are only reported as advanced rewards.
                if(rewardType == 0){
                    AdEventReporter.reportAdReward(adInfo, System.currentTimeMillis() - playStartTime, isRewardValid, rewardType, extraInfo);
                    if(rewardListener != null){
                        rewardListener.onRewardVerify(isRewardValid, AdCacheManager.rewardReported ? 2 : 1, 3000, "");
                    }
                }else{
                    AdEventReporter.reportAdRewardAdvanced(adInfo, System.currentTimeMillis() - playStartTime, isRewardValid, rewardType, extraInfo);
                }
            }

            @Override
            public void onSkippedVideo()
            {
                AdEventReporter.reportAdSkip(adInfo);
                if(rewardListener != null){
                    rewardListener.onSkippedVideo();
                }
            }

        });
        // Every download callback here is empty, so this network's downloads produce no reports
        // and no install tracking.
        ptgRewardVideoAd.setDownloadListener(new PtgAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }
        });
    }
}
