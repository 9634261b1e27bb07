package com.lannevel.union.sdk.feed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anythink.interstitial.api.ATInterstitial;
import com.baidu.mobads.sdk.api.ExpressInterstitialAd;
import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.SplashAd;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.intercept.IntentGuard;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.ui.NativeFeedAdActivity;
import com.lannevel.union.sdk.utils.SoftKeyboardUtil;
import com.ptg.adsdk.lib.interf.PtgInteractionAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.splash.SplashAD;
import com.sigmob.windad.Splash.WindSplashAD;
import com.sigmob.windad.natives.WindNativeAdData;
import com.sigmob.windad.natives.WindNativeUnifiedAd;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;

/**
 * A loaded full-screen ad of any network and format: interstitials and full-screen videos are shown
 * by their network; feed (native or express) and splash ads are shown full screen on
 * {@link NativeFeedAdActivity}, which has the ad rendered into its page by
 * {@link #renderNativeAd}. The network objects are held as loaded; the loaders read them back for
 * bidding notices.
 */
public class UnionAdWrapper implements UnionFullScreenVideoAd {

    private static final String TAG = "UAD_FEED_NATIVE_LOG";
    /** Lifetime of an ad whose info gives none, in milliseconds. */
    private static final long DEFAULT_VALID_TIME = 1000 * 60 * 20;

    private final String sourceTag;
    private final long createTime = System.currentTimeMillis();
    private UnionAdInfo adInfo;
    /** Start of the current show, for the exposure time reported on close. */
    public long lastShowTime;

    private UnionFullScreenAdInteractionListener interactionListener;
    private NativeFeedAdActivity.AdRenderCallback renderListener;
    private Runnable installedCallback;
    private NativeCardBinder card;
    private boolean clicked;

    // GDT
    private NativeExpressADView gdtExpressView;
    private UnifiedInterstitialAD gdtInterstitialAd;
    private SplashAD gdtSplashAd;
    private NativeUnifiedADData gdtNativeAd;
    // TT
    private TTNativeExpressAd ttExpressAd;
    private TTFeedAd ttFeedAd;
    private TTFullScreenVideoAd ttFullScreenAd;
    private CSJSplashAd ttSplashAd;
    // KS
    private KsFeedAd ksFeedAd;
    private KsNativeAd ksNativeAd;
    private KsInterstitialAd ksInterstitialAd;
    /** No loader makes a KS full-screen video (KS full screen loads interstitials); bidding asks for it. */
    private KsFullScreenVideoAd ksFullScreenAd;
    private KsSplashScreenAd ksSplashAd;
    // Baidu
    private ExpressInterstitialAd sspInterstitialAd;
    private SplashAd sspSplashAd;
    private ExpressResponse sspExpressResponse;
    private NativeResponse sspNativeResponse;
    /** No loader makes a Baidu full-screen video; bidding asks for it. */
    private ExpressInterstitialAd sspFullScreenVideoAd;
    // Sigmob
    private WindNewInterstitialAd sigmobInterstitialAd;
    private WindSplashAD sigmobSplashAd;
    private WindNativeUnifiedAd sigmobUnifiedNativeAd;
    private WindNativeAdData sigmobNativeAd;
    // Others
    private ATInterstitial topOnInterstitial;
    private UnifiedVivoInterstitialAd vivoInterstitialAd;
    private PtgInteractionAd ptgInteractionAd;

    /** An ad whose network object is attached later through its setter. */
    public UnionAdWrapper(UnionAdInfo adInfo, String source) {
        this.adInfo = adInfo;
        this.sourceTag = source;
    }

    public UnionAdWrapper(NativeUnifiedADData ad, UnionAdInfo adInfo) {
        this(adInfo, "gdt");
        this.gdtNativeAd = ad;
    }

    public UnionAdWrapper(TTFeedAd ad, UnionAdInfo adInfo) {
        this(adInfo, "tt");
        this.ttFeedAd = ad;
    }

    public UnionAdWrapper(TTNativeExpressAd ad, UnionAdInfo adInfo) {
        this(adInfo, "tt");
        this.ttExpressAd = ad;
    }

    public UnionAdWrapper(TTFullScreenVideoAd ad, UnionAdInfo adInfo) {
        this(adInfo, "tt");
        this.ttFullScreenAd = ad;
    }

    public UnionAdWrapper(KsFeedAd ad, UnionAdInfo adInfo) {
        this(adInfo, "ks");
        this.ksFeedAd = ad;
    }

    public UnionAdWrapper(KsNativeAd ad, UnionAdInfo adInfo) {
        this(adInfo, "ks");
        this.ksNativeAd = ad;
    }

    public UnionAdWrapper(KsInterstitialAd ad, UnionAdInfo adInfo) {
        this(adInfo, "ks");
        this.ksInterstitialAd = ad;
    }

    public UnionAdWrapper(ExpressResponse ad, UnionAdInfo adInfo) {
        this(adInfo, "ssp");
        this.sspExpressResponse = ad;
    }

    public UnionAdWrapper(NativeResponse ad, UnionAdInfo adInfo) {
        this(adInfo, "ssp");
        this.sspNativeResponse = ad;
    }

    // ---------------------------------------------------------------- show

    /**
     * Shows the ad: an interstitial or full-screen video through its network, any feed or splash
     * ad on {@link NativeFeedAdActivity}.
     */
    @Override
    public void showFullScreenVideoAd(Activity activity) {
        BLogger.d(TAG, "showFullScreenVideoAd source=%s", sourceTag);
        if (gdtInterstitialAd != null) {
            GdtAdHelper.showInterstitialAd(gdtInterstitialAd, activity);
        } else if (ttFullScreenAd != null) {
            bindTtFullScreen(ttFullScreenAd);
            ttFullScreenAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
        } else if (ksInterstitialAd != null) {
            bindKsInterstitial(ksInterstitialAd);
            KuaishouAdLoader.showInterstitialAd(ksInterstitialAd, adInfo, activity);
        } else if (sspInterstitialAd != null) {
            BaiduAdAdapter.showInteractionAd(sspInterstitialAd, adInfo, activity);
        } else if (sigmobInterstitialAd != null) {
            SigmobAdapter.showFullScreenVideo(sigmobInterstitialAd, adInfo);
        } else if (vivoInterstitialAd != null) {
            VivoAdHelper.showFullScreenVideo(vivoInterstitialAd, activity, adInfo);
        } else if (topOnInterstitial != null) {
            AnythinkAdapter.showFullScreenVideo(activity, topOnInterstitial, adInfo);
        } else if (ptgInteractionAd != null) {
            MepAdHelper.showFullScreenVideo(ptgInteractionAd, adInfo, activity);
        } else if (hasPageContent()) {
            NativeFeedAdActivity.start(activity, this, interactionListener);
        } else {
            AdEventReporter.reportAdNoShow(adInfo, sourceTag);
        }
    }

    /** Whether the ad is one that {@link #renderNativeAd} draws into a page. */
    private boolean hasPageContent() {
        return gdtNativeAd != null || gdtExpressView != null || gdtSplashAd != null
                || ttFeedAd != null || ttExpressAd != null || ttSplashAd != null
                || ksFeedAd != null || ksNativeAd != null || ksSplashAd != null
                || sspNativeResponse != null || sspExpressResponse != null || sspSplashAd != null
                || sigmobNativeAd != null || sigmobSplashAd != null;
    }

    /**
     * Draws the ad into the page's container. A native ad is drawn as the SDK's card and bound to
     * its network; an express or splash ad puts the network's view there. The callback hears the
     * render result and, where this wrapper binds the network, the show and the clicks.
     */
    public void renderNativeAd(Activity activity, FrameLayout container, NativeFeedAdActivity.AdRenderCallback callback) {
        this.renderListener = callback;
        container.removeAllViews();
        try {
            NativeCardBinder.Events events = cardEvents();
            if (gdtNativeAd != null) {
                card = NativeCardBinder.bindGdt(activity, gdtNativeAd, false, events);
            } else if (ttFeedAd != null) {
                bindTtDownload(ttFeedAd);
                card = NativeCardBinder.bindTt(activity, ttFeedAd, events);
            } else if (ksNativeAd != null) {
                card = NativeCardBinder.bindKs(activity, ksNativeAd, events);
            } else if (sspNativeResponse != null) {
                card = NativeCardBinder.bindBaidu(activity, sspNativeResponse, events);
            } else if (sigmobNativeAd != null) {
                card = NativeCardBinder.bindSigmob(activity, sigmobNativeAd, events);
            }
            if (card != null) {
                addFilling(container, card.view);
                callback.onRenderSuccess();
            } else if (gdtExpressView != null) {
                // The GDT loader reports this view's render result and its show and clicks.
                addFilling(container, gdtExpressView);
                gdtExpressView.render();
            } else if (ttExpressAd != null) {
                bindTtExpress(ttExpressAd, callback);
                addFilling(container, ttExpressAd.getExpressAdView());
                ttExpressAd.render();
            } else if (ksFeedAd != null) {
                bindKsFeed(ksFeedAd, callback);
                addFilling(container, ksFeedAd.getFeedView(activity));
                callback.onRenderSuccess();
            } else if (sspExpressResponse != null) {
                bindBaiduExpress(sspExpressResponse, callback);
                addFilling(container, sspExpressResponse.getExpressAdView());
                sspExpressResponse.render();
            } else if (gdtSplashAd != null) {
                GdtAdHelper.showFullScreenSplashAd(container, gdtSplashAd);
                callback.onRenderSuccess();
            } else if (ttSplashAd != null) {
                bindTtSplash(ttSplashAd, callback);
                addFilling(container, ttSplashAd.getSplashView());
                callback.onRenderSuccess();
            } else if (ksSplashAd != null) {
                addFilling(container, ksSplashAd.getView(activity, ksSplashListener(callback)));
                callback.onRenderSuccess();
            } else if (sspSplashAd != null) {
                sspSplashAd.show(container);
                callback.onRenderSuccess();
            } else if (sigmobSplashAd != null) {
                SigmobAdapter.showSplash(sigmobSplashAd, container);
                callback.onRenderSuccess();
            } else {
                callback.onRenderFail(sourceTag + " has no ad to render");
            }
        } catch (Throwable t) {
            BLogger.e(TAG, "renderNativeAd %s error: %s", sourceTag, t.getMessage());
            callback.onRenderFail(sourceTag + " render error: " + t.getMessage());
        }
    }

    private static void addFilling(FrameLayout container, View view) {
        if (view == null) {
            throw new IllegalStateException("no view");
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Card events go to the page's render callback. */
    private NativeCardBinder.Events cardEvents() {
        return new NativeCardBinder.Events() {
            @Override
            public void onShow() {
                if (renderListener != null) {
                    renderListener.onAdShow();
                }
            }

            @Override
            public void onClick() {
                if (renderListener != null) {
                    renderListener.onAdClick();
                }
            }

            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onStatusChanged() {
                if (gdtNativeAd != null && gdtNativeAd.isAppAd() && gdtNativeAd.getAppStatus() == 1) {
                    runInstalledCallback();
                }
            }
        };
    }

    private void runInstalledCallback() {
        Runnable callback = installedCallback;
        installedCallback = null;
        if (callback != null) {
            callback.run();
        }
    }

    private void bindTtDownload(TTFeedAd ad) {
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long total, long current, String fileName, String appName) {
            }

            @Override
            public void onDownloadPaused(long total, long current, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long total, long current, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long total, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                runInstalledCallback();
            }
        });
    }

    private void bindTtExpress(TTNativeExpressAd ad, final NativeFeedAdActivity.AdRenderCallback callback) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                callback.onAdClick();
            }

            @Override
            public void onAdShow(View view, int type) {
                callback.onAdShow();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                callback.onRenderFail("tt " + code + ":" + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                callback.onRenderSuccess();
            }
        });
    }

    private void bindKsFeed(KsFeedAd ad, final NativeFeedAdActivity.AdRenderCallback callback) {
        ad.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                callback.onAdClick();
            }

            @Override
            public void onAdShow() {
                callback.onAdShow();
            }

            @Override
            public void onDislikeClicked() {
            }
        });
    }

    private void bindBaiduExpress(ExpressResponse ad, final NativeFeedAdActivity.AdRenderCallback callback) {
        ad.setInteractionListener(new ExpressResponse.ExpressInteractionListener() {
            @Override
            public void onAdClick() {
                callback.onAdClick();
            }

            @Override
            public void onAdExposed() {
                callback.onAdShow();
            }

            @Override
            public void onAdRenderFail(View view, String msg, int code) {
                callback.onRenderFail("ssp " + code + ":" + msg);
            }

            @Override
            public void onAdRenderSuccess(View view, float width, float height) {
                callback.onRenderSuccess();
            }
        });
    }

    private void bindTtSplash(CSJSplashAd ad, final NativeFeedAdActivity.AdRenderCallback callback) {
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd ad) {
                callback.onAdShow();
            }

            @Override
            public void onSplashAdClick(CSJSplashAd ad) {
                callback.onAdClick();
            }

            @Override
            public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                // The page's own countdown decides when the full-screen show ends.
            }
        });
    }

    private KsSplashScreenAd.SplashScreenAdInteractionListener ksSplashListener(final NativeFeedAdActivity.AdRenderCallback callback) {
        return new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdClicked() {
                callback.onAdClick();
            }

            @Override
            public void onAdShowError(int code, String msg) {
                callback.onRenderFail("ks " + code + ":" + msg);
            }

            @Override
            public void onAdShowEnd() {
            }

            @Override
            public void onAdShowStart() {
                callback.onAdShow();
            }

            @Override
            public void onSkippedAd() {
            }

            @Override
            public void onDownloadTipsDialogShow() {
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
            }

            @Override
            public void onDownloadTipsDialogCancel() {
            }
        };
    }

    // ---------------------------------------------------------------- full-screen videos shown by their network

    private void bindTtFullScreen(TTFullScreenVideoAd ad) {
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                onFullScreenShow();
            }

            @Override
            public void onAdVideoBarClick() {
                onFullScreenClick();
            }

            @Override
            public void onAdClose() {
                onFullScreenClose();
            }

            @Override
            public void onVideoComplete() {
                AdEventReporter.reportAdComplete(adInfo);
                if (interactionListener != null) {
                    interactionListener.onVideoComplete();
                }
            }

            @Override
            public void onSkippedVideo() {
                if (interactionListener != null) {
                    interactionListener.onSkippedVideo();
                }
            }
        });
    }

    private void bindKsInterstitial(KsInterstitialAd ad) {
        ad.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                onFullScreenClick();
            }

            @Override
            public void onAdShow() {
                onFullScreenShow();
            }

            @Override
            public void onAdClosed() {
                onFullScreenClose();
            }

            @Override
            public void onPageDismiss() {
            }

            @Override
            public void onVideoPlayError(int code, int extra) {
                if (interactionListener != null) {
                    interactionListener.onVideoError();
                }
            }

            @Override
            public void onVideoPlayEnd() {
                AdEventReporter.reportAdComplete(adInfo);
                if (interactionListener != null) {
                    interactionListener.onVideoComplete();
                }
            }

            @Override
            public void onVideoPlayStart() {
            }

            @Override
            public void onSkippedAd() {
                if (interactionListener != null) {
                    interactionListener.onSkippedVideo();
                }
            }
        });
    }

    private void onFullScreenShow() {
        lastShowTime = System.currentTimeMillis();
        AdEventReporter.reportAdImpress(adInfo);
        SoftKeyboardUtil.getInstance().startCheckKeyboardStatus();
        if (adInfo != null) {
            IntentGuard.startCheck(adInfo.getPackageName());
        }
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
    }

    private void onFullScreenClick() {
        AdEventReporter.reportAdClick(adInfo);
        if (interactionListener != null) {
            interactionListener.onAdVideoBarClick();
        }
        if (adInfo != null && isApp() && !clicked) {
            AdEventReporter.reportDownloadStart(adInfo);
        }
        clicked = true;
    }

    /** The reward follows how long the ad stayed on screen, as for every full-screen ad. */
    private void onFullScreenClose() {
        long duration = lastShowTime > 0 ? System.currentTimeMillis() - lastShowTime : 0;
        AdEventReporter.reportAdClose(adInfo);
        AdEventReporter.reportAdExposure(adInfo, duration);
        boolean isReward = AdSelector.isRewardThresholdMet(adInfo, duration);
        if (isReward) {
            AdEventReporter.reportRewardOnly(adInfo);
        }
        if (interactionListener != null) {
            interactionListener.onRewardVerify(isReward, 0, "");
            interactionListener.onAdClose();
        }
        AdSlotDispatcher.preloadVideoAds(adInfo);
        SoftKeyboardUtil.getInstance().stopCheckKeyboardStatus();
    }

    // ---------------------------------------------------------------- page controls (NativeFeedAdActivity)

    /** Whether the ad has a native (self-render) object whose player this wrapper controls. */
    public boolean hasNativeAdObject() {
        return gdtNativeAd != null || ttFeedAd != null || ksNativeAd != null
                || sspNativeResponse != null || sigmobNativeAd != null;
    }

    /** Whether a native video plays that this wrapper can pause and resume. */
    public boolean isNativeVideoAvailable() {
        return gdtNativeAd != null && card != null && card.video;
    }

    public void pauseVideoPlayback() {
        if (isNativeVideoAvailable()) {
            gdtNativeAd.pauseVideo();
        }
    }

    public void resumeVideoPlayback() {
        if (isNativeVideoAvailable()) {
            gdtNativeAd.resumeVideo();
        }
    }

    public void stopVideoPlayback() {
        pauseVideoPlayback();
    }

    /** The page is in front again: GDT wants to know for its native ads. */
    public void resumeAd() {
        if (gdtNativeAd != null) {
            gdtNativeAd.resume();
        }
    }

    public void setVideoMuted(boolean muted) {
        if (gdtNativeAd != null) {
            gdtNativeAd.setVideoMute(muted);
        } else if (ksFeedAd != null) {
            ksFeedAd.setVideoSoundEnable(!muted);
        }
    }

    public void destroyAd() {
        try {
            if (gdtNativeAd != null) {
                gdtNativeAd.destroy();
            }
            if (gdtExpressView != null) {
                gdtExpressView.destroy();
            }
            if (ttExpressAd != null) {
                ttExpressAd.destroy();
            }
            if (sigmobUnifiedNativeAd != null) {
                sigmobUnifiedNativeAd.destroy();
            }
        } catch (Throwable t) {
            BLogger.e(TAG, "destroyAd %s error: %s", sourceTag, t.getMessage());
        }
        card = null;
        renderListener = null;
        installedCallback = null;
    }

    /** Puts the network's own ad mark into the view; false when the network gives none. */
    public boolean bindAdLogo(Activity activity, ImageView logoView) {
        Bitmap logo = ttFeedAd != null ? ttFeedAd.getAdLogo() : null;
        if (logo == null || logoView == null) {
            return false;
        }
        logoView.setImageBitmap(logo);
        logoView.setVisibility(View.VISIBLE);
        return true;
    }

    /** Whether the network offers a dislike (feedback) dialog for this ad. */
    public boolean hasDislikeOptions(Activity activity) {
        return dislikeDialog(activity) != null;
    }

    public void showFeedbackDialog(Activity activity) {
        TTAdDislike dislike = dislikeDialog(activity);
        if (dislike != null) {
            dislike.showDislikeDialog();
        }
    }

    private TTAdDislike dislikeDialog(Activity activity) {
        if (ttExpressAd != null) {
            return ttExpressAd.getDislikeDialog(activity);
        }
        return null;
    }

    /** Clicks the card's action as the user would; false when the ad has no such view. */
    public boolean performAdClick() {
        if (card == null || card.action == null) {
            return false;
        }
        return card.action.performClick();
    }

    /** The advertised app is installed: the card's action now opens it. */
    public void setOpenActionText(Activity activity, boolean justInstalled) {
        BLogger.d(TAG, "setOpenActionText source=%s justInstalled=%b", sourceTag, justInstalled);
        if (card != null && card.action != null) {
            card.action.setText(activity.getString(R.string.draw_ad_action_open));
        }
    }

    /** Runs once when the network reports the advertised app installed. */
    public void setInstalledCallback(Runnable callback) {
        this.installedCallback = callback;
    }

    public NativeFeedAdActivity.AdRenderCallback getRenderListener() {
        return renderListener;
    }

    // ---------------------------------------------------------------- prompt material

    public String getAdPromptAppName() {
        String name = null;
        if (gdtNativeAd != null) {
            name = gdtNativeAd.getAppMiitInfo() != null ? gdtNativeAd.getAppMiitInfo().getAppName() : gdtNativeAd.getTitle();
        } else if (ttFeedAd != null) {
            name = ttFeedAd.getComplianceInfo() != null ? ttFeedAd.getComplianceInfo().getAppName() : ttFeedAd.getTitle();
        } else if (ksNativeAd != null) {
            name = ksNativeAd.getAppName();
        } else if (sspNativeResponse != null) {
            name = TextUtils.isEmpty(sspNativeResponse.getBrandName()) ? sspNativeResponse.getTitle() : sspNativeResponse.getBrandName();
        } else if (sigmobNativeAd != null) {
            name = sigmobNativeAd.getAdAppInfo() != null ? sigmobNativeAd.getAdAppInfo().getAppName() : sigmobNativeAd.getTitle();
        }
        return TextUtils.isEmpty(name) && adInfo != null ? adInfo.getAppName() : name;
    }

    public String getAdPromptDesc() {
        String desc = null;
        if (gdtNativeAd != null) {
            desc = gdtNativeAd.getDesc();
        } else if (ttFeedAd != null) {
            desc = ttFeedAd.getDescription();
        } else if (ksNativeAd != null) {
            desc = ksNativeAd.getAdDescription();
        } else if (sspNativeResponse != null) {
            desc = sspNativeResponse.getDesc();
        } else if (sigmobNativeAd != null) {
            desc = sigmobNativeAd.getDesc();
        }
        return TextUtils.isEmpty(desc) && adInfo != null ? adInfo.getTitle() : desc;
    }

    public String getAdPromptIconUrl() {
        String icon = null;
        if (gdtNativeAd != null) {
            icon = gdtNativeAd.getIconUrl();
        } else if (ttFeedAd != null) {
            icon = ttFeedAd.getIcon() != null ? ttFeedAd.getIcon().getImageUrl() : null;
        } else if (ksNativeAd != null) {
            icon = ksNativeAd.getAppIconUrl();
        } else if (sspNativeResponse != null) {
            icon = sspNativeResponse.getIconUrl();
        } else if (sigmobNativeAd != null) {
            icon = sigmobNativeAd.getIconUrl();
        }
        return TextUtils.isEmpty(icon) && adInfo != null ? adInfo.getIconUrl() : icon;
    }

    public String getAdPromptPackageName() {
        String pkg = null;
        if (ksNativeAd != null) {
            pkg = ksNativeAd.getAppPackageName();
        } else if (sspNativeResponse != null) {
            pkg = sspNativeResponse.getAppPackage();
        }
        return TextUtils.isEmpty(pkg) && adInfo != null ? adInfo.getPackageName() : pkg;
    }

    /** Whether the ad downloads an app (rather than opening a page). */
    public boolean isDownloadAd() {
        if (gdtNativeAd != null) {
            return gdtNativeAd.isAppAd();
        }
        if (ttFeedAd != null) {
            return ttFeedAd.getInteractionType() == 4;
        }
        if (ksNativeAd != null) {
            return !TextUtils.isEmpty(ksNativeAd.getAppPackageName());
        }
        if (sspNativeResponse != null) {
            return !TextUtils.isEmpty(sspNativeResponse.getAppPackage());
        }
        if (sigmobNativeAd != null) {
            return sigmobNativeAd.getInteractionType() == 1;
        }
        return adInfo != null && adInfo.isAppInstall();
    }

    /** Whether the ad is an app ad, for counting its download on the first click. */
    public boolean isApp() {
        return isDownloadAd();
    }

    // ---------------------------------------------------------------- UnionFullScreenVideoAd

    @Override
    public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(UnionAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public String getCacheTime() {
        return "" + (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override
    public String getCpm() {
        return adInfo != null ? adInfo.getBidPrice() : "";
    }

    @Override
    public String getWfSort() {
        return adInfo != null ? adInfo.getWfSort() : "";
    }

    @Override
    public boolean isValid() {
        long validTime = DEFAULT_VALID_TIME;
        if (adInfo != null && adInfo.getValidTime() > 0) {
            validTime = adInfo.getValidTime();
        }
        if (System.currentTimeMillis() - createTime >= validTime) {
            return false;
        }
        if (gdtInterstitialAd != null) {
            return gdtInterstitialAd.isValid();
        }
        if (gdtSplashAd != null) {
            return gdtSplashAd.isValid();
        }
        return true;
    }

    @Override
    public String source() {
        return adInfo != null && !TextUtils.isEmpty(adInfo.getSource()) ? adInfo.getSource() : sourceTag;
    }

    @Override
    public void setUnionFullScreenAdInteractionListener(UnionFullScreenAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    @Override
    public UnionFullScreenAdInteractionListener getAdInteractionListener() {
        return interactionListener;
    }

    // ---------------------------------------------------------------- network objects

    public NativeExpressADView getGdtExpressView() {
        return gdtExpressView;
    }

    public void setGdtExpressView(NativeExpressADView gdtExpressView) {
        this.gdtExpressView = gdtExpressView;
    }

    public UnifiedInterstitialAD getGdtInterstitialAd() {
        return gdtInterstitialAd;
    }

    public void setGdtInterstitialAd(UnifiedInterstitialAD gdtInterstitialAd) {
        this.gdtInterstitialAd = gdtInterstitialAd;
    }

    public SplashAD getGdtSplashAd() {
        return gdtSplashAd;
    }

    public void setGdtSplashAd(SplashAD gdtSplashAd) {
        this.gdtSplashAd = gdtSplashAd;
    }

    public NativeUnifiedADData getGdtNativeAd() {
        return gdtNativeAd;
    }

    public TTNativeExpressAd getTtExpressAd() {
        return ttExpressAd;
    }

    public TTFeedAd getTtFeedAd() {
        return ttFeedAd;
    }

    public TTFullScreenVideoAd getTtFullScreenAd() {
        return ttFullScreenAd;
    }

    public CSJSplashAd getTtSplashAd() {
        return ttSplashAd;
    }

    public void setTtSplashAd(CSJSplashAd ttSplashAd) {
        this.ttSplashAd = ttSplashAd;
    }

    public KsFeedAd getKsFeedAd() {
        return ksFeedAd;
    }

    public KsNativeAd getKsNativeAd() {
        return ksNativeAd;
    }

    public KsInterstitialAd getKsInterstitialAd() {
        return ksInterstitialAd;
    }

    public KsFullScreenVideoAd getKsFullScreenAd() {
        return ksFullScreenAd;
    }

    public KsSplashScreenAd getKsSplashAd() {
        return ksSplashAd;
    }

    public void setKsSplashAd(KsSplashScreenAd ksSplashAd) {
        this.ksSplashAd = ksSplashAd;
    }

    public ExpressInterstitialAd getSspInterstitialAd() {
        return sspInterstitialAd;
    }

    public void setSspInterstitialAd(ExpressInterstitialAd sspInterstitialAd) {
        this.sspInterstitialAd = sspInterstitialAd;
    }

    public SplashAd getSspSplashAd() {
        return sspSplashAd;
    }

    public void setSspSplashAd(SplashAd sspSplashAd) {
        this.sspSplashAd = sspSplashAd;
    }

    public ExpressResponse getSspExpressResponse() {
        return sspExpressResponse;
    }

    public ExpressInterstitialAd getSspFullScreenVideoAd() {
        return sspFullScreenVideoAd;
    }

    public WindNewInterstitialAd getSigmobInterstitialAd() {
        return sigmobInterstitialAd;
    }

    public void setSigmobInterstitialAd(WindNewInterstitialAd sigmobInterstitialAd) {
        this.sigmobInterstitialAd = sigmobInterstitialAd;
    }

    public WindSplashAD getSigmobSplashAd() {
        return sigmobSplashAd;
    }

    public void setSigmobSplashAd(WindSplashAD sigmobSplashAd) {
        this.sigmobSplashAd = sigmobSplashAd;
    }

    public WindNativeUnifiedAd getSigmobUnifiedNativeAd() {
        return sigmobUnifiedNativeAd;
    }

    public void setSigmobUnifiedNativeAd(WindNativeUnifiedAd sigmobUnifiedNativeAd) {
        this.sigmobUnifiedNativeAd = sigmobUnifiedNativeAd;
    }

    public void setSigmobNativeAd(WindNativeAdData sigmobNativeAd) {
        this.sigmobNativeAd = sigmobNativeAd;
    }

    public ATInterstitial getTopOnInterstitial() {
        return topOnInterstitial;
    }

    public void setTopOnInterstitial(ATInterstitial topOnInterstitial) {
        this.topOnInterstitial = topOnInterstitial;
    }

    public UnifiedVivoInterstitialAd getVivoInterstitialAd() {
        return vivoInterstitialAd;
    }

    public void setVivoInterstitialAd(UnifiedVivoInterstitialAd vivoInterstitialAd) {
        this.vivoInterstitialAd = vivoInterstitialAd;
    }

    public PtgInteractionAd getPtgInteractionAd() {
        return ptgInteractionAd;
    }

    public void setPtgInteractionAd(PtgInteractionAd ptgInteractionAd) {
        this.ptgInteractionAd = ptgInteractionAd;
    }

    @Override
    public String toString() {
        return "UnionAdWrapper{source=" + sourceTag
                + ", unitId=" + (adInfo != null ? adInfo.getUnitId() : "")
                + ", cpm=" + getCpm() + "}";
    }
}
