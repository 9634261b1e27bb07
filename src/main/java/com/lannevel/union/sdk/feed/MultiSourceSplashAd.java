/*
 * Wraps one loaded splash ad from one of several ad networks behind the UnionSplashAd interface.
 * The network is chosen by a string source tag together with whichever ad field has been filled. A
 * constructor or setter stores the network ad and its UnionAdInfo. isValid first applies an age
 * limit based on createTime and then asks the network ad whether it is ready. render reports a
 * show, connects the network's callbacks to the InteractionListener, clears the container and adds
 * the ad's view; the adx, tt, gm and mep paths read the listener when render runs.
 */
package com.lannevel.union.sdk.feed;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.lannevel.adx.sdk.LiquidSplashAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.PkgInstallUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.ptg.adsdk.lib.interf.PtgAppDownloadListener;
import com.ptg.adsdk.lib.interf.PtgSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.sigmob.windad.Splash.WindSplashAD;

import java.util.concurrent.atomic.AtomicInteger;

public class MultiSourceSplashAd implements UnionSplashAd {

    private static AtomicInteger sLoadCounter = new AtomicInteger(0);

    private static AtomicInteger sRenderCounter = new AtomicInteger(0);

    /** 穿山甲的开屏 */
    private CSJSplashAd ttSplashAd;

    /** 广点通的开屏 */
    private SplashAD gdtSplashAd;

    /** 百度的开屏 */
    private SplashAd bdSplashAd;

    /** 创建时间 */
    private long createTime = 0;

    /** 开屏广告内容信息 */
    private UnionAdInfo adInfo;

    /** GroMore的开屏 */
    private CSJSplashAd gromoreSplashAd;

    /** Sigmob的开屏 */
    private WindSplashAD sigmobSplashAd;

    /** 交互监听 */
    private InteractionListener interactionListener;

    /** 素材来源 */
    private String sourceTag;

    /** Vivo开屏 */
    private View vivoSplashView;

    /** Adx开屏 */
    private LiquidSplashAd adxSplashAd;
    
    /** 快手开屏广告对象 */
    private KsSplashScreenAd ksSplashAd;

    /** Noah开屏 */
    private com.noah.api.SplashAd noahSplashAd;

    /**
     * Splash ad read only by the "mep" branches of isValid and render, through bindPtgListener and
     * MepAdHelper.
     */
    private PtgSplashAd ptgSplashAd;

    /**
     * The tag "tt" sends isValid to its default true after the age check and sends render to the
     * ttSplashAd branch.
     */
    public MultiSourceSplashAd(CSJSplashAd ad, UnionAdInfo adInfo) {
        this.createTime = System.currentTimeMillis();
        this.sourceTag = "tt";
        this.ttSplashAd = ad;
        this.adInfo = adInfo;
    }

    /**
     * The tag "ks" selects the ksSplashAd branches, which check isAdEnable and build the view with
     * an inline listener.
     */
    public MultiSourceSplashAd(KsSplashScreenAd ad, UnionAdInfo adInfo) {
        this.createTime = System.currentTimeMillis();
        this.sourceTag = "ks";
        this.ksSplashAd = ad;
        this.adInfo = adInfo;
    }

    /**
     * No ad object is stored here, so the matching one must come from a setter before render can
     * succeed. isValid compares tags case-sensitively while render ignores case, so pass the
     * lowercase form, for example "gdt" or "smb".
     */
    public MultiSourceSplashAd(UnionAdInfo adInfo, String sourceTag) {
        this.createTime = System.currentTimeMillis();
        this.adInfo = adInfo;
        this.sourceTag = sourceTag;
    }

    /**
     * Whole seconds since construction, truncated by integer division: 125,400 ms gives "125".
     */
    @Override public String getCacheTime() {
        return "" + (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override public String getWfSort() {
        if (adInfo != null) {
            return adInfo.getWfSort();
        }
        return "";
    }

    /**
     * The limit comes from adInfo in milliseconds when it is positive, otherwise 10 * 60 * 1000 =
     * 600,000 ms. At or past the limit the result is false before any network is asked, so an ad
     * created exactly 600,000 ms ago without a valid time is already invalid.
     */
    @Override public boolean isValid() {
        long validTime;
        if (adInfo != null && adInfo.getValidTime() > 0) {
            validTime = adInfo.getValidTime();
        } else {
            validTime = 10 * 60 * 1000;
        }
        BLogger.d("UAD_LOG", "isValid time= %d", validTime);
        if (System.currentTimeMillis() - createTime >= validTime) {
            return false;
        }
        // gdt
        if ("gdt".equals(sourceTag) && gdtSplashAd != null) {
            return gdtSplashAd.isValid();
        }
        // ssp
        if ("ssp".equals(sourceTag) && bdSplashAd != null) {
            return bdSplashAd.isReady();
        }
        // noah
        if ("noah".equals(sourceTag) && noahSplashAd != null) {
            return noahSplashAd.isValid();
        }
        // smb
        if ("smb".equals(sourceTag) && sigmobSplashAd != null) {
            return sigmobSplashAd.isReady();
        }
        // ks
        if ("ks".equals(sourceTag) && ksSplashAd != null) {
            return ksSplashAd.isAdEnable();
        }

        // gromore
        if ("gm".equals(sourceTag) && gromoreSplashAd != null) {
            // A gm ad with no mediation manager falls through the remaining checks and ends at
            // true.
            if (gromoreSplashAd.getMediationManager() != null) {
                return gromoreSplashAd.getMediationManager().isReady();
            }
        }
        // mep
        if ("mep".equals(sourceTag) && ptgSplashAd != null) {
            return ptgSplashAd.isReady();
        }

        // Reached for tt and adx, for unknown tags, and when the tag's ad object is null; here
        // only the age check has applied.
        return true;
    }

    @Override public String source() {
        return adInfo != null ? adInfo.getSource() : null;
    }

    @Override public String getId() {
        if (adInfo != null) {
            return adInfo.getUnitId();
        }
        return "";
    }

    /**
     * The price is passed on as a string, with "0" when no ad info exists.
     */
    @Override public String getCpm() {
        if (adInfo != null) {
            return adInfo.getBidPrice();
        }
        return "0";
    }

    @Override
    public String getPkgName() {
        // The package name is returned only when PkgInstallUtils confirms that it matches the ad's
        // source; otherwise the result is null.
        if (adInfo != null && PkgInstallUtils.isMatchPkgName(adInfo.getPackageName(), adInfo.getSource())) {
            return adInfo.getPackageName();
        }
        return null;
    }

    /**
     * Branches are tested in a fixed order and the first match wins. Each branch adds a view and
     * returns true. false means a null container, an unknown tag or a missing ad object for the
     * tag, and in that case the container is left untouched.
     */
    @Override public boolean render(ViewGroup container) {
        if (container == null) {
            return false;
        }
        // adx
        if ("adx".equalsIgnoreCase(sourceTag) && adxSplashAd != null) {
            bindAdxListener(adxSplashAd, interactionListener);
            container.removeAllViews();
            container.addView(adxSplashAd.getView());
            return true;
        }

        // tt
        if ("tt".equalsIgnoreCase(sourceTag) && ttSplashAd != null) {
            // The show is reported before the listener is bound. Impressions are reported later
            // from onSplashAdShow.
            AdEventReporter.reportAdShow(adInfo);
            bindCsjListener(ttSplashAd, interactionListener);
            container.removeAllViews();
            container.addView(ttSplashAd.getSplashView());
            return true;
        }

        // gromore
        if ("gm".equalsIgnoreCase(sourceTag) && gromoreSplashAd != null) {
            // The best eCPM from the mediation manager is updated before the show report, so the
            // report sees the updated adInfo.
            GromoreAdManager.updateBestEcpmOnShow(gromoreSplashAd.getMediationManager(), adInfo);
            AdEventReporter.reportAdShow(adInfo);
            bindGromoreListener(gromoreSplashAd, interactionListener);
            container.removeAllViews();
            container.addView(gromoreSplashAd.getSplashView());
            return true;
        }

        // gdt
        if ("gdt".equalsIgnoreCase(sourceTag) && gdtSplashAd != null) {
            // GdtAdHelper performs the display, and no interaction listener is bound in this class
            // for gdt.
            AdEventReporter.reportAdShow(adInfo);
            container.removeAllViews();
            GdtAdHelper.showSplashAd(container, gdtSplashAd, adInfo);
            return true;
        }

        // ssp
        if ("ssp".equalsIgnoreCase(sourceTag) && bdSplashAd != null) {
            AdEventReporter.reportAdShow(adInfo);
            container.removeAllViews();
            bdSplashAd.show(container);
            return true;
        }

        // sigmob
        if ("smb".equalsIgnoreCase(sourceTag) && sigmobSplashAd != null) {
            AdEventReporter.reportAdShow(adInfo);
            container.removeAllViews();
            SigmobAdapter.showSplash(sigmobSplashAd, container);
            return true;
        }

        // ks
        if ("ks".equalsIgnoreCase(sourceTag) && ksSplashAd != null) {
            AdEventReporter.reportAdShow(adInfo);
            container.removeAllViews();
            //获取开屏广告View
            View ksSplashView = ksSplashAd.getView(UnionActivityUtils.getInstance().getCurrentActivity(), new KsSplashScreenAd.SplashScreenAdInteractionListener() {
                @Override
                public void onAdClicked() {
                    AdEventReporter.reportAdClick(adInfo);
                    if (interactionListener != null) {
                        interactionListener.onAdClick(null);
                    }
                }

                @Override
                public void onAdShowError(int i, String s) {
                    // A show error is reported with the slot id and then forwarded as onAdSkip,
                    // the same callback a user skip produces.
                    AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "ks", i, s);
                    if (interactionListener != null) {
                        interactionListener.onAdSkip();
                    }
                }

                @Override
                public void onAdShowStart() {
                    AdEventReporter.reportAdImpress(adInfo);
                    if (interactionListener != null) {
                        interactionListener.onAdShow(null);
                    }
                }

                @Override
                public void onAdShowEnd() {
                    // The natural end of display is reported as a timeover and forwarded as
                    // onAdTimeOver.
                    AdEventReporter.reportAdTimeover(adInfo);
                    if (interactionListener != null) {
                        interactionListener.onAdTimeOver();
                    }
                }

                @Override
                public void onSkippedAd() {
                    AdEventReporter.reportAdSkip(adInfo);
                    if (interactionListener != null) {
                        interactionListener.onAdSkip();
                    }
                }

                // Download tip dialog events are received but cause no report and no callback.
                @Override
                public void onDownloadTipsDialogDismiss() {
                }

                @Override
                public void onDownloadTipsDialogShow() {
                }

                @Override
                public void onDownloadTipsDialogCancel() {
                }
            });
            // The ks view is sized to fill the container before it is added.
            ksSplashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(ksSplashView);
            return true;
        }

        // Noah
        if ("noah".equalsIgnoreCase(sourceTag) && noahSplashAd != null) {
            // NoahAdManager performs the display, and no interaction listener is bound here.
            AdEventReporter.reportAdShow(adInfo);
            container.removeAllViews();
            NoahAdManager.showSplashAd(noahSplashAd, container);
            return true;
        }

        //mep
        if("mep".equalsIgnoreCase(sourceTag) && ptgSplashAd != null) {
            // Unlike adx, tt and gm, the view is not added directly here; the listeners are bound
            // and then MepAdHelper.showSplash draws into the emptied container.
            AdEventReporter.reportAdShow(adInfo);
            bindPtgListener(ptgSplashAd, interactionListener);
            container.removeAllViews();
            MepAdHelper.showSplash(ptgSplashAd, container, adInfo);
            return true;
        }

        return false;
    }

    @Override public void setAdInfo(UnionAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    public WindSplashAD getSigmobSplashAd() {
        return sigmobSplashAd;
    }


    public void setSigmobSplashAd(WindSplashAD sigmobSplashAd) {
        this.sigmobSplashAd = sigmobSplashAd;
    }

    /**
     * This GDT ad is the one read by the "gdt" branches of isValid and render.
     */
    @Override public void setSplashAd(SplashAD ad) {
        this.gdtSplashAd = ad;

    }

    @Override public SplashAD getSplashAD() {

        return gdtSplashAd;
    }

    /**
     * This Baidu ad is the one read by the "ssp" branches.
     */
    @Override public void setBdSplashAd(SplashAd bdSplashAd) {
        this.bdSplashAd = bdSplashAd;
    }

    @Override public SplashAd getBdSplashAd() {
        return bdSplashAd;
    }

    /**
     * This GroMore ad is used by the "gm" branches, including the mediation manager readiness
     * check.
     */
    @Override public void setGromoreSplashAd(CSJSplashAd gromoreSplashAd) {
        this.gromoreSplashAd = gromoreSplashAd;
    }

    @Override public CSJSplashAd getGromoreSplashAd() {
        return gromoreSplashAd;
    }

    @Override public CSJSplashAd getTTSplashAd() {
        return ttSplashAd;
    }

    @Override
    public KsSplashScreenAd getKsSplashAd() {
        return ksSplashAd;
    }

    @Override public void setInteractionListener(InteractionListener listener) {
        interactionListener = listener;
    }

    @Override public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    @Override public void setVivoSplashAdView(View view) {
        this.vivoSplashView = view;
    }

    @Override public View getVivoSplashView() {
        return vivoSplashView;
    }

    @Override
    public com.noah.api.SplashAd getNoahSplashAd() {
        return noahSplashAd;
    }

    @Override
    public void setNoahSplashAd(com.noah.api.SplashAd noahSplashAd) {
        this.noahSplashAd = noahSplashAd;
    }

    /**
     * Each of the four LiquidSplashAd events is passed unchanged to the callback, and a null
     * callback drops them. No event reports are sent from here.
     */
    private void bindAdxListener(LiquidSplashAd ad, InteractionListener callback) {
        if (ad == null) {
            return;
        }
        ad.setInteractionListener(new LiquidSplashAd.InteractionListener() {
            @Override
            public void onAdShow(View view) {
                if (callback != null) {
                    callback.onAdShow(view);
                }
            }

            @Override
            public void onAdClick(View view) {
                if (callback != null) {
                    callback.onAdClick(view);
                }
            }

            @Override
            public void onAdSkip() {
                if (callback != null) {
                    callback.onAdSkip();
                }
            }

            @Override
            public void onAdTimeOver() {
                if (callback != null) {
                    callback.onAdTimeOver();
                }
            }
        });
    }

    /**
     * bind listener for a CSJ splash ad
     * @param ad            CSJ splash ad
     * @param callback      callback
     */
    private void bindCsjListener(CSJSplashAd ad, InteractionListener callback) {
        if (ad == null) {
            return;
        }
        // Every listener method sends its event report even when the callback is null, and only
        // the forwarding is skipped.
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd splashAd) {
                // An impression is reported first, then the callback gets the splash view, and the
                // request id is recorded in AdSelector if adInfo exists.
                AdEventReporter.reportAdImpress(adInfo);
                if (callback != null) {
                    callback.onAdShow(splashAd.getSplashView());
                }
                if (adInfo != null) {
                    AdSelector.recordRequestId(adInfo.getRequestId());
                }
            }

            @Override
            public void onSplashAdClick(CSJSplashAd splashAd) {
                AdEventReporter.reportAdClick(adInfo);
                if (callback != null) {
                    callback.onAdClick(splashAd.getSplashView());
                }
            }

            @Override
            public void onSplashAdClose(CSJSplashAd splashAd, int closeType) {
                // Every closeType, whether skip or countdown end, is reported as a timeover and
                // forwarded as onAdTimeOver.
                AdEventReporter.reportAdTimeover(adInfo);
                if (callback != null) {
                    callback.onAdTimeOver();
                }
            }
        });

        // A download listener is attached only to ads whose interaction type is a download, so
        // other ads report no download events.
        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            ad.setDownloadListener(new TTAppDownloadListener() {
                // These flags belong to this one listener instance and keep each report to a
                // single send for this ad.
                private boolean downloadStarted;
                private boolean downloadFinished;

                @Override
                public void onIdle() {

                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    // onDownloadActive can fire many times with progress values, so only the first
                    // call reports the download start.
                    if (!downloadStarted) {
                        BLogger.d("UAD_LOG", "头条开屏广告下载开始");
                        AdEventReporter.reportDownloadStart(adInfo);
                        downloadStarted = true;
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                }

                // A failed download is only logged, and downloadStarted stays true, so a resumed
                // download does not report a second start.
                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条开屏广告下载出错");

                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    // Completion reports install start once. Then, if adInfo exists,
                    // ToutiaoAdLoader registers an install watch keyed by the package name with
                    // adInfo attached.
                    if (!downloadFinished) {
                        BLogger.d("UAD_LOG", "头条开屏广告下载完成");
                        AdEventReporter.reportInstallStart(adInfo);
                        if (adInfo != null) {
                            String pkgName = adInfo.getPackageName();
                            BLogger.d("UAD_LOG", "准备安装头条开屏广告 %s", pkgName);
                            ToutiaoAdLoader.addInstallListener(pkgName, adInfo);
                        }
                        downloadFinished = true;
                    }
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                }
            });
        }
    }

    /**
     * bind listener for a GroMore splash ad
     * @param splashAd      GroMore splash ad
     * @param callback      callback
     */
    private void bindGromoreListener(CSJSplashAd splashAd, InteractionListener callback) {
        if (splashAd == null) {
            return;
        }
        // GroMore uses the same CSJ listener type as bindCsjListener but its own event reporting.
        splashAd.setSplashAdListener(
                new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd ad) {
                        // The show eCPM is taken from the outer splashAd's mediation manager, not
                        // from the callback's ad argument, before the impression is reported.
                        GromoreAdManager.updateShowEcpm(splashAd.getMediationManager(), adInfo);
                        AdEventReporter.reportAdImpress(adInfo);
                        if (callback != null) {
                            callback.onAdShow(ad.getSplashView());
                        }
                        if (adInfo != null) {
                            AdSelector.recordRequestId(adInfo.getRequestId());
                        }
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd ad) {
                        AdEventReporter.reportAdClick(adInfo);
                        if (callback != null) {
                            callback.onAdClick(ad.getSplashView());
                        }
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                        // A close is reported as a close event, whereas the CSJ path reports a
                        // timeover. Both still forward onAdTimeOver to the callback.
                        AdEventReporter.reportAdClose(adInfo);
                        if (callback != null) {
                            callback.onAdTimeOver();
                        }
                    }
                });
    }

    public PtgSplashAd getPtgSplashAd() {
        return ptgSplashAd;
    }

    /**
     * render calls this before MepAdHelper.showSplash. It returns at once for a null ad and
     * otherwise sets both the interaction and the download listener on the ad.
     */
    private void bindPtgListener(PtgSplashAd ptgSplashAd, InteractionListener callback) {
        if (ptgSplashAd == null) {
            return;
        }

        ptgSplashAd.setSplashInteractionListener(new PtgSplashAd.AdInteractionListener() {
        });

        ptgSplashAd.setDownloadListener(new PtgAppDownloadListener() {
        });

    }

}
