/*
 * Wraps one loaded interstitial ad from one of several ad SDKs behind the UnionInteractionAd
 * interface, and picks the SDK from the sourceTag given at construction ("tt", "ks", "gdt" or
 * "ssp"). render() hops to the main thread and shows the ad once. Before showing a tt or ks ad, it
 * attaches a listener that forwards show, click and close events to the caller's
 * InteractionListener and reports them through AdEventReporter. A close seen by those listeners
 * also asks AdCacheManager to preload the next interstitial for the stored adSlot. Metadata
 * getters read the shared UnionAdInfo and fall back to empty or null when it is absent.
 */
package com.lannevel.union.sdk.feed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.PkgInstallUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

/**
 * Each dispatch in render() and getType() checks both the tag and that the matching SDK field is
 * non-null, so a tag paired with the wrong ad object matches no branch.
 */
public class InteractionAdImpl implements UnionInteractionAd {
    private UnifiedInterstitialAD gdtInterstitialAd;

    private TTFullScreenVideoAd fullScreenVideoAd;

    private TTNativeExpressAd expressAd;
    private String sourceTag;
    /**
     * Set once per constructor and never reset, so both getCacheTime() and the age limit in
     * isValid() count from when this wrapper was built.
     */
    private long createTime = 0;

    /**
     * Bound to the main looper so render() runs the SDK show calls on the UI thread whatever
     * thread calls it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KsInterstitialAd ksInterstitialAd;
    /**
     * Set at the end of the first render pass, so later render() calls do nothing even when that
     * first pass matched no branch.
     */
    private boolean rendered;
    private UnionAdInfo adInfo;
    private InteractionListener interactionListener;

    ExpressInterstitialAd bdExpressAd;

    /**
     * When false, the tt express and ks show callbacks send reportAdShow in addition to
     * reportAdImpress; when true, only the impression is reported.
     */
    private boolean shouldReport;

    private UnionAdSlot adSlot;
    /**
     * Stamped in the full-screen onAdShow and subtracted at onAdClose to give the exposure
     * duration in milliseconds.
     */
    private long showTime = 0;

    public InteractionAdImpl(TTFullScreenVideoAd ad, UnionAdInfo mediationLoadInfo, boolean b, UnionAdSlot adSlot) {
        this.sourceTag = "tt";
        this.fullScreenVideoAd = ad;
        this.adInfo = mediationLoadInfo;
        this.createTime = System.currentTimeMillis();
        this.shouldReport = b;
        this.adSlot = adSlot;
    }

    public InteractionAdImpl(KsInterstitialAd ksInterstitialAd, UnionAdInfo adInfo, boolean shouldReport, UnionAdSlot adSlot) {
        this.sourceTag = "ks";
        this.ksInterstitialAd = ksInterstitialAd;
        this.adInfo = adInfo;
        this.createTime = System.currentTimeMillis();
        this.shouldReport = shouldReport;
        this.adSlot = adSlot;
    }

    /**
     * This constructor sets neither adInfo nor adSlot. The getters return their empty or null
     * defaults until setAdInfo() is called, and a close would preload with a null slot.
     */
    public InteractionAdImpl(UnifiedInterstitialAD interstitialAD, String sourceTag) {
        this.sourceTag = sourceTag;
        this.gdtInterstitialAd = interstitialAD;
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public String getWfSort() {
        if (adInfo == null) {
            return "";
        }
        return adInfo.getWfSort();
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
    public String getCacheTime() {
        // Whole seconds since construction, truncated by integer division; for example 2,999 ms
        // gives "2" and 61,500 ms gives "61".
        return "" + (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override
    public String source() {
        return adInfo != null ? adInfo.getSource() : null;
    }

    @Override
    public String getId() {
        return this.adInfo != null ? this.adInfo.getUnitId() : "";
    }

    @Override
    public String getCpm() {
        return this.adInfo != null ? this.adInfo.getBidPrice() : "";
    }

    @Override
    public boolean isValid() {
        // Default age limit is 1000 * 60 * 20 = 1,200,000 ms (20 minutes); a positive validTime
        // from adInfo replaces it. With no override, an ad built 1,300,000 ms ago fails here
        // before any SDK check.
        long validTime = 1000 * 60 * 20;
        if (adInfo != null && adInfo.getValidTime() > 0) {
            validTime = adInfo.getValidTime();
        }
        if ((System.currentTimeMillis() - createTime) >= validTime) {
            return false;
        }
        // Only the gdt ad is asked for its own validity, and that answer is also reported; every
        // other source counts as valid while it is under the age limit.
        if (gdtInterstitialAd != null) {
            boolean valid = gdtInterstitialAd.isValid();
            AdEventReporter.reportIsValid(valid, adInfo);
            return valid;
        }

        return true;
    }

    @Override
    public void render() {
        // Posting means render() returns before the ad is shown. Because the rendered check runs
        // inside the runnable on the serial main thread, two quick calls still show the ad only
        // once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!rendered) {
                    // The express ad is checked before the full-screen ad. For express, this only
                    // starts SDK rendering; the ad is actually shown from onRenderSuccess in
                    // bindExpressAd.
                    if ("tt".equalsIgnoreCase(sourceTag) && expressAd != null) {
                        bindExpressAd(expressAd);
                        expressAd.render();
                    } else if ("tt".equalsIgnoreCase(sourceTag) && fullScreenVideoAd != null) {
                        bindFullScreenVideoAd(fullScreenVideoAd);

                        // The ad is shown on whatever activity UnionActivityUtils reports as
                        // current at the moment the runnable runs.
                        fullScreenVideoAd.showFullScreenVideoAd(UnionActivityUtils.getInstance().getCurrentActivity(),
                                TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                        // Dropping the field after showing makes getTTFullScreenVideoAd() return
                        // null and getType() fall through to 0. The SDK object keeps the listener
                        // bound just above, so close and click callbacks still arrive.
                        fullScreenVideoAd = null;
                    } else if ("ks".equalsIgnoreCase(sourceTag) && ksInterstitialAd != null) {
                        bindKsAd(ksInterstitialAd);
                        KuaishouAdLoader.showInterstitialAd(ksInterstitialAd, adInfo, UnionActivityUtils.getInstance().getCurrentActivity());
                    } else if ("gdt".equalsIgnoreCase(sourceTag) && gdtInterstitialAd != null) {
                        // No listener is attached in this class for gdt or ssp ads; their display
                        // is handed to the helper classes together with adInfo.
                        GdtAdHelper.showInteractionAd(gdtInterstitialAd, adInfo, UnionActivityUtils.getInstance().getCurrentActivity());
                    } else if ("ssp".equalsIgnoreCase(sourceTag) && bdExpressAd != null) {
                        BaiduAdAdapter.showInteractionAd(bdExpressAd, adInfo, UnionActivityUtils.getInstance().getCurrentActivity());
                    }
                    rendered = true;
                }
            }
        });

    }

    @Override
    public void release() {
        // Express and gdt ads are destroyed, and the full-screen reference is only dropped; the ks
        // and ssp references are left untouched.
        if (this.expressAd != null) {
            expressAd.destroy();
            expressAd = null;
        }
        if (gdtInterstitialAd != null) {
            // The gdt ad is closed before it is destroyed, and the field is nulled so a second
            // release() skips it.
            gdtInterstitialAd.close();
            gdtInterstitialAd.destroy();
            gdtInterstitialAd = null;
        }
        if (this.fullScreenVideoAd != null) {
            fullScreenVideoAd = null;
        }
    }

    @Override
    public int getType() {
        // Returns the SDK interaction type for tt ads and the pattern type for gdt. It returns 0
        // for ks, ssp, or a tt full-screen ad already cleared by render().
        if ("tt".equalsIgnoreCase(sourceTag) && expressAd != null) {
            return expressAd.getInteractionType();
        }
        if ("tt".equalsIgnoreCase(sourceTag) && fullScreenVideoAd != null) {
            return fullScreenVideoAd.getInteractionType();
        }
        if ("gdt".equalsIgnoreCase(sourceTag) && this.gdtInterstitialAd != null) {
            return gdtInterstitialAd.getAdPatternType();
        }
        return 0;
    }

    @Override
    public String getSource() {
        return sourceTag;
    }

    @Override
    public String getTitle() {
        return adInfo != null ? adInfo.getTitle() : "";
    }

    @Override
    public String getPkgName() {
        if (this.adInfo != null) {
            // Package and app name are exposed only when PkgInstallUtils matches the package
            // against the source; otherwise both getters return null, as they do when adInfo is
            // missing.
            if (PkgInstallUtils.isMatchPkgName(adInfo.getPackageName(), adInfo.getSource())) {
                return adInfo.getPackageName();
            }
        }
        return null;
    }

    @Override
    public String getAppName() {
        if (this.adInfo != null) {
            if (PkgInstallUtils.isMatchPkgName(adInfo.getPackageName(), adInfo.getSource())) {
                return adInfo.getAppName();
            }
        }
        return null;
    }

    @Override
    public String getAct() {
        if (this.adInfo != null) {
            return adInfo.getActUrl();
        }
        return null;
    }

    @Override
    public void setInteractionListener(InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    @Override
    public InteractionListener getInteractionListener() {
        if (this.interactionListener != null) {
            return interactionListener;
        }
        return null;
    }

    @Override
    public void setUnifiedInterstitialAD(UnifiedInterstitialAD interstitialAD) {
        this.gdtInterstitialAd = interstitialAD;
    }

    @Override
    public UnifiedInterstitialAD getUnifiedInterstitialAD() {
        return this.gdtInterstitialAd;
    }

    @Override
    public void setBdExpressInterstitialAd(ExpressInterstitialAd expressInterstitialAd) {
        this.bdExpressAd = expressInterstitialAd;
    }

    @Override
    public ExpressInterstitialAd getBdExpressInterstitialAd() {
        return bdExpressAd;
    }

    @Override
    public TTFullScreenVideoAd getTTFullScreenVideoAd() {
        return fullScreenVideoAd;
    }

    @Override
    public KsInterstitialAd getKsInterstitialAd() {
        return ksInterstitialAd;
    }

    @Override
    public void resume() {

    }

    /**
     * Wires the full-screen SDK callbacks to reporting, the caller's listener and the cache
     * preload, and adds a download listener for download-type ads. Called by render() just before
     * the ad is shown.
     */
    private void bindFullScreenVideoAd(TTFullScreenVideoAd fullScreenVideoAd) {
        if (fullScreenVideoAd == null) {
            return;
        }
        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                // This listener reports only an impression on show, never reportAdShow, whatever
                // shouldReport holds.
                AdEventReporter.reportAdImpress(adInfo);
                showTime = System.currentTimeMillis();
                if (interactionListener != null) {
                    interactionListener.onAdShow(null);
                }
            }

            @Override
            public void onAdVideoBarClick() {
                AdEventReporter.reportAdClick(adInfo);
                if (interactionListener != null) {
                    interactionListener.onAdClick(null);
                }
            }

            @Override
            public void onAdClose() {
                // Exposure time is close time minus showTime; shown at 10,000 ms and closed at
                // 25,000 ms reports 15,000.
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - showTime);
                if (interactionListener != null) {
                    interactionListener.onAdClose();
                }
                AdEventReporter.reportAdClose(adInfo);
                // The next interstitial is preloaded for the same slot only after this one closes,
                // so the cache refills without waiting for a new request.
                AdCacheManager.getInstance().preloadInteractionAdWf(adSlot);

            }

            @Override
            public void onVideoComplete() {
                AdEventReporter.reportAdComplete(adInfo);
            }

            @Override
            public void onSkippedVideo() {
                AdEventReporter.reportAdSkip(adInfo);
            }
        });
        // Download progress is tracked only for ads whose interaction type is a download.
        if (fullScreenVideoAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            fullScreenVideoAd.setDownloadListener(new TTAppDownloadListener() {
                //上报下载开始
                private boolean downloadActive;
                // These flags belong to this listener instance. The SDK calls onDownloadActive
                // repeatedly with progress and may call onDownloadFinished more than once, but
                // download start and install start are each reported at most once.
                private boolean downloadFinished;

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    if (!downloadActive) {
                        BLogger.d("UAD_LOG", "头条全屏视频广告下载开始");
                        AdEventReporter.reportDownloadStart(adInfo);
                        this.downloadActive = true;
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条全屏视频广告下载出错");
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    if (!downloadFinished) {
                        BLogger.d("UAD_LOG", "头条全屏视频广告下载完成");
                        // Install start is reported even when adInfo is null; registering an
                        // install listener by package name needs adInfo, so that step is skipped
                        // without it.
                        AdEventReporter.reportInstallStart(adInfo);
                        if (adInfo!=null){
                            String pkgName = adInfo.getPackageName();
                            BLogger.d("UAD_LOG", "准备安装头条全屏视频广告 %s",pkgName);

                            ToutiaoAdLoader.addInstallListener(pkgName,adInfo);}
                        this.downloadFinished = true;
                    }


                }

                @Override
                public void onInstalled(String fileName, String appName) {

                }

                @Override
                public void onIdle() {

                }
            });
        }
    }

    /**
     * Wires express-ad callbacks. Render success shows the ad, and show, click and close events go
     * to the caller and AdEventReporter. Download-type ads also get one-shot download reporting.
     */
    private void bindExpressAd(TTNativeExpressAd expressAd) {

        if (expressAd == null) {
            return;
        }

        expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {

            @Override
            public void onAdDismiss() {
                BLogger.d("UAD_LOG", "onAdDismiss");
                if (interactionListener != null) {
                    interactionListener.onAdClose();
                }
                AdEventReporter.reportAdClose(adInfo);
                // Dismissal is handled like a close: the caller is notified, the close is
                // reported, and the next interstitial is preloaded for adSlot.
                AdCacheManager.getInstance().preloadInteractionAdWf(adSlot);
            }

            @Override
            public void onAdClicked(View view, int type) {
                BLogger.d("UAD_LOG", "头条模版信息流广告点击");
                if (interactionListener != null) {
                    interactionListener.onAdClick(view);
                }
                AdEventReporter.reportAdClick(adInfo);
            }

            @Override
            public void onAdShow(View view, int type) {
                BLogger.d("UAD_LOG", "头条模版信息流广告展示");
                if (interactionListener != null) {
                    interactionListener.onAdShow(view);
                }
                if (adInfo != null) {
                    // The source is forced to "tt" before reporting, so the show and impression
                    // reports below carry that source whatever adInfo held before.
                    adInfo.setSource("tt");
                }
                if (!shouldReport) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                AdEventReporter.reportAdImpress(adInfo);
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                BLogger.d("UAD_LOG", "onRenderFail:%s", msg);
                if (interactionListener != null) {
                    interactionListener.onRenderFail(view, msg, code);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                BLogger.d("UAD_LOG", "onRenderSuccess");
                if (interactionListener != null) {
                    interactionListener.onRenderSuccess(view, width, height);
                }
                // The ad is shown only after the SDK confirms a successful render, which render()
                // started by calling expressAd.render(). On a render failure, the caller gets
                // onRenderFail and nothing is shown.
                InteractionAdImpl.this.expressAd.showInteractionExpressAd(UnionActivityUtils.getInstance().getCurrentActivity());
            }
        });
        // Non-download ads need no download listener, so the method ends here for them.
        if (expressAd.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        expressAd.setDownloadListener(new TTAppDownloadListener() {
            //上报下载开始
            private boolean downloadActive;
            private boolean downloadFinished;

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!downloadActive) {
                    BLogger.d("UAD_LOG", "头条模版信息流广告下载开始");
                    AdEventReporter.reportDownloadStart(adInfo);
                    this.downloadActive = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                BLogger.d("UAD_LOG", "头条模版信息流广告下载出错");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                // The flag keeps install-start reporting and install-listener registration to one
                // time per ad, even if the SDK repeats the finished callback.
                if (!downloadFinished) {
                    BLogger.d("UAD_LOG", "头条模版信息流广告下载完成");
                    AdEventReporter.reportInstallStart(adInfo);
                    if (adInfo!=null){
                        String pkgName = adInfo.getPackageName();
                        BLogger.d("UAD_LOG", "准备安装头条广告 %s",pkgName);
                        ToutiaoAdLoader.addInstallListener(pkgName,adInfo);}
                    this.downloadFinished = true;
                }


            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }

            @Override
            public void onIdle() {

            }
        });
    }


    /**
     * Only click, close and show are handled for ks ads; the video and page-dismiss callbacks are
     * empty, so they neither reach the caller nor get reported.
     */
    private void bindKsAd(KsInterstitialAd ad) {

        if (ad == null) {
            return;
        }

        ad.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {

            @Override
            public void onAdClicked() {
                BLogger.d("UAD_LOG", "快手模版信息流广告点击");
                if (interactionListener != null) {
                    interactionListener.onAdClick(null);
                }
                AdEventReporter.reportAdClick(adInfo);
            }


            @Override
            public void onPageDismiss() {

            }

            @Override
            public void onSkippedAd() {
            }

            @Override
            public void onVideoPlayEnd() {

            }

            @Override
            public void onVideoPlayError(int i, int i1) {

            }

            @Override
            public void onVideoPlayStart() {

            }

            @Override
            public void onAdClosed() {
                // Close handling lives in onAdClosed. It notifies the caller, reports the close,
                // and preloads the next interstitial for adSlot.
                BLogger.d("UAD_LOG", "onPageDismiss");
                if (interactionListener != null) {
                    interactionListener.onAdClose();
                }
                AdEventReporter.reportAdClose(adInfo);
                AdCacheManager.getInstance().preloadInteractionAdWf(adSlot);
            }

            @Override
            public void onAdShow() {
                BLogger.d("UAD_LOG", "快手模版插屏广告展示");
                if (interactionListener != null) {
                    interactionListener.onAdShow(null);
                }
                if (adInfo != null) {
                    // The source is set to "ks" before the show and impression reports, as the tt
                    // express listener does with "tt".
                    adInfo.setSource("ks");
                }
                if (!shouldReport) {
                    AdEventReporter.reportAdShow(adInfo);
                }
                AdEventReporter.reportAdImpress(adInfo);
            }


        });
    }
}
