/*
 * Holds one loaded feed ad from whichever network produced it. Each public constructor fills
 * exactly one ad field and sets a source tag, and create tags a TT self-render ad "gm".
 * getFeedAdView builds and caches the view: self-render ads go through NativeCardBinder with the
 * shared events object, express ads get their own network listener, and both paths end in
 * reportShow and reportClick. Task tracking starts only once both the view and a task listener
 * exist, so getFeedAdView and setTaskRewardListener may be called in either order. refresh drops
 * the view and the tracking; release also destroys the network ads.
 */
package com.lannevel.union.sdk.feed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsNativeAd;
import com.lannevel.adx.sdk.LiquidFeedAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.sigmob.windad.natives.WindNativeAdData;

import java.util.List;

/**
 * A loaded feed ad of any network: a self-render ad drawn into the SDK's card, or an express ad
 * whose view the network draws. {@link #getFeedAdView()} gives the view, {@link #render()} renders
 * it; shows and clicks are reported here unless the network's loader reports them itself (GDT
 * express and Noah). A GDT or Baidu ad may carry a task reward (browse, download or install), run
 * by {@link TaskRewardManager} or {@link BdRewardTask} once a {@link TaskRewardListener} is set.
 */
public class UnionFeedAdImpl implements UnionFeedAd {

    private static final String TAG = "UAD_FEED_LOG";
    /** Lifetime of a feed ad whose info gives none, in milliseconds. */
    private static final long DEFAULT_VALID_TIME = 1000 * 60 * 20;

    private final String sourceTag;
    /**
     * When true, reportShow skips the show report but still reports the impression.
     */
    private final boolean isBuff;
    /**
     * Null for the GDT express and adx ads, which therefore trigger no waterfall preload on show;
     * also handed to the task rewards.
     */
    private final UnionAdSlot adSlot;
    private final long createTime = System.currentTimeMillis();
    private UnionAdInfo adInfo;

    /**
     * Only one of these ad fields is non-null per instance; getFeedAdView, render and the
     * accessors pick the branch by which one it is.
     */
    private NativeUnifiedADData gdtFeedAd;
    private NativeExpressADView gdtExpressFeedAd;
    private TTFeedAd ttFeedAd;
    private TTNativeExpressAd ttNativeExpressAd;
    private KsFeedAd ksFeedAd;
    private KsNativeAd ksNativeAd;
    private NativeResponse sspFeedAd;
    private ExpressResponse sspExpressFeedAd;
    private com.noah.api.NativeAd noahFeedAd;
    private WindNativeAdData sigmobNativeAd;
    private LiquidFeedAd liquidFeedAd;

    private InteractionListener interactionListener;
    private Runnable videoStartCallback;
    private TaskRewardListener taskRewardListener;
    private TaskRewardManager gdtTask;
    private BdRewardTask bdTask;
    /**
     * Non-null exactly while a lifecycle callback is registered; this prevents a second
     * registration.
     */
    private Application.ActivityLifecycleCallbacks taskLifecycle;
    /** When the Baidu task ad was clicked (its landing page opened); 0 when not pending. */
    private long bdTaskClickTime;

    /**
     * Cached view; card is set only for self-render ads, so code that needs the action view or
     * video flag gets nothing for express ads.
     */
    private View feedView;
    private NativeCardBinder card;
    /**
     * Starts muted; read when a GDT card or a KS feed view is bound, so a change also affects
     * views built after it.
     */
    private boolean videoMuted = true;
    /**
     * Latch so the video start callback runs once per built view; refresh resets it.
     */
    private boolean videoStarted;
    /**
     * Never reset, not even by refresh, so a download start is reported at most once per ad
     * object.
     */
    private boolean clicked;

    public UnionFeedAdImpl(NativeUnifiedADData ad, UnionAdInfo adInfo, UnionAdSlot adSlot) {
        this("gdt", adInfo, false, adSlot);
        this.gdtFeedAd = ad;
    }

    public UnionFeedAdImpl(NativeExpressADView ad, UnionAdInfo adInfo) {
        this("gdt", adInfo, false, null);
        this.gdtExpressFeedAd = ad;
    }

    public UnionFeedAdImpl(TTFeedAd ad, UnionAdInfo adInfo, UnionAdSlot adSlot) {
        this("tt", adInfo, false, adSlot);
        this.ttFeedAd = ad;
    }

    public UnionFeedAdImpl(TTNativeExpressAd ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("tt", adInfo, isBuff, adSlot);
        this.ttNativeExpressAd = ad;
    }

    public UnionFeedAdImpl(KsFeedAd ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("ks", adInfo, isBuff, adSlot);
        this.ksFeedAd = ad;
    }

    public UnionFeedAdImpl(KsNativeAd ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("ks", adInfo, isBuff, adSlot);
        this.ksNativeAd = ad;
    }

    public UnionFeedAdImpl(NativeResponse ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("ssp", adInfo, isBuff, adSlot);
        this.sspFeedAd = ad;
    }

    public UnionFeedAdImpl(ExpressResponse ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("ssp", adInfo, isBuff, adSlot);
        this.sspExpressFeedAd = ad;
    }

    public UnionFeedAdImpl(com.noah.api.NativeAd ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("noah", adInfo, isBuff, adSlot);
        this.noahFeedAd = ad;
    }

    public UnionFeedAdImpl(WindNativeAdData ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this("smb", adInfo, isBuff, adSlot);
        this.sigmobNativeAd = ad;
    }

    public UnionFeedAdImpl(LiquidFeedAd ad, UnionAdInfo adInfo) {
        this("adx", adInfo, false, null);
        this.liquidFeedAd = ad;
    }

    private UnionFeedAdImpl(String sourceTag, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        this.sourceTag = sourceTag;
        this.adInfo = adInfo;
        this.isBuff = isBuff;
        this.adSlot = adSlot;
    }

    /** A GroMore feed ad: a CSJ self-render ad served through the GroMore mediation. */
    public static UnionFeedAd create(TTFeedAd ad, UnionAdInfo adInfo, boolean isBuff, UnionAdSlot adSlot) {
        UnionFeedAdImpl feedAd = new UnionFeedAdImpl("gm", adInfo, isBuff, adSlot);
        feedAd.ttFeedAd = ad;
        return feedAd;
    }

    // ---------------------------------------------------------------- view and render

    @Override
    public View getFeedAdView() {
        // Binding happens once; later calls return the same view until refresh or a failed build
        // clears or leaves it null.
        if (feedView != null) {
            return feedView;
        }
        Context context = AdUnionTool.getAdTool().getContext();
        try {
            // The self-render binders are tried first; for any other ad card stays null and the
            // express chain below decides the view.
            if (gdtFeedAd != null) {
                card = NativeCardBinder.bindGdt(context, gdtFeedAd, videoMuted, events);
            } else if (ttFeedAd != null) {
                card = NativeCardBinder.bindTt(context, ttFeedAd, events);
            } else if (ksNativeAd != null) {
                card = NativeCardBinder.bindKs(context, ksNativeAd, events);
            } else if (sspFeedAd != null) {
                card = NativeCardBinder.bindBaidu(context, sspFeedAd, events);
            } else if (sigmobNativeAd != null) {
                card = NativeCardBinder.bindSigmob(context, sigmobNativeAd, events);
            }
            if (card != null) {
                feedView = card.view;
                // Binding the task here covers a task listener that was set before the view
                // existed.
                bindTask();
            } else if (gdtExpressFeedAd != null) {
                feedView = gdtExpressFeedAd;
            } else if (ttNativeExpressAd != null) {
                bindTtExpress(ttNativeExpressAd);
                feedView = ttNativeExpressAd.getExpressAdView();
            } else if (ksFeedAd != null) {
                bindKsFeed(ksFeedAd);
                feedView = ksFeedAd.getFeedView(context);
            } else if (sspExpressFeedAd != null) {
                bindBaiduExpress(sspExpressFeedAd);
                feedView = sspExpressFeedAd.getExpressAdView();
            } else if (noahFeedAd != null) {
                // The Noah ad draws itself into a new FrameLayout, and that holder becomes the
                // feed view.
                FrameLayout holder = new FrameLayout(context);
                noahFeedAd.show(holder);
                feedView = holder;
            } else if (liquidFeedAd != null) {
                bindLiquid(liquidFeedAd);
                feedView = liquidFeedAd.getView();
            }
        } catch (Throwable t) {
            // A failure is only logged; the method returns whatever view was set, possibly null,
            // and a null result makes the next call try again.
            BLogger.e(TAG, "getFeedAdView %s error: %s", sourceTag, t.getMessage());
        }
        return feedView;
    }

    @Override
    public void render() {
        try {
            // Building the view first attaches the express listeners before render(), so the show
            // and render callbacks have somewhere to go.
            if (feedView == null) {
                getFeedAdView();
            }
            // Only express and adx ads are rendered here; a self-render card, KS feed or Noah
            // holder is already drawn by getFeedAdView.
            if (gdtExpressFeedAd != null) {
                gdtExpressFeedAd.render();
            } else if (ttNativeExpressAd != null) {
                ttNativeExpressAd.render();
            } else if (sspExpressFeedAd != null) {
                sspExpressFeedAd.render();
            } else if (liquidFeedAd != null) {
                liquidFeedAd.render();
            }
        } catch (Throwable t) {
            BLogger.e(TAG, "render %s error: %s", sourceTag, t.getMessage());
        }
    }

    /**
     * Takes the view off its page so the ad can be shown on another one; the next
     * {@link #getFeedAdView()} builds and binds it again.
     */
    public void refresh() {
        if (feedView != null && feedView.getParent() instanceof ViewGroup) {
            ((ViewGroup) feedView.getParent()).removeView(feedView);
        }
        // Tracking stops while feedView still points at the old view, before the fields are
        // cleared.
        stopTaskTracking();
        feedView = null;
        card = null;
        videoStartCallback = null;
        videoStarted = false;
    }

    @Override
    public void release() {
        // refresh runs first so the lifecycle callback is unregistered before the network ads are
        // destroyed.
        refresh();
        if (gdtTask != null) {
            gdtTask.release();
        }
        try {
            if (gdtFeedAd != null) {
                gdtFeedAd.destroy();
            }
            if (gdtExpressFeedAd != null) {
                gdtExpressFeedAd.destroy();
            }
            if (ttNativeExpressAd != null) {
                ttNativeExpressAd.destroy();
            }
            if (liquidFeedAd != null) {
                liquidFeedAd.destroy();
            }
        } catch (Throwable t) {
            BLogger.e(TAG, "release %s error: %s", sourceTag, t.getMessage());
        }
    }

    @Override
    public boolean performAdClick() {
        // Only the card's own action view is a click view the network listens to; an express view
        // takes its clicks from touches alone.
        if (card == null || card.action == null) {
            return false;
        }
        // View.performClick returns true only when the action view has a click listener; express
        // ads and cards without an action view return false above.
        return card.action.performClick();
    }

    /** Runs once when the ad's video starts playing. */
    public void setVideoStartCallback(Runnable callback) {
        this.videoStartCallback = callback;
        // If the video has already started, a callback set late runs at once; the latch in
        // onVideoStart keeps it from running a second time.
        if (videoStarted && callback != null) {
            callback.run();
        }
    }

    // ---------------------------------------------------------------- video

    /** Whether the card plays a video; the feed-list page counts video cards toward its reward. */
    public boolean canReward() {
        // GDT decides by its pattern type and TT by a positive video duration; the other ads need
        // a built card with its video flag, so express ads always give false.
        if (gdtFeedAd != null) {
            return gdtFeedAd.getAdPatternType() == 2;
        }
        if (ttFeedAd != null) {
            return ttFeedAd.getVideoDuration() > 0;
        }
        return card != null && card.video;
    }

    /**
     * Whether the ad is a video ad; a video that has not started yet is started (the feed list
     * calls this when the card first becomes its playing card).
     */
    public boolean isVideoAd() {
        boolean video = canReward();
        // Only a GDT ad is started here, and until its start event arrives each call starts it
        // again.
        if (video && !videoStarted && gdtFeedAd != null) {
            gdtFeedAd.startVideo();
        }
        return video;
    }

    public void setVideoMute(boolean mute) {
        videoMuted = mute;
        // TT, Baidu and the other ads are not changed here; they see only the stored flag when
        // next bound.
        if (gdtFeedAd != null) {
            gdtFeedAd.setVideoMute(mute);
        } else if (ksFeedAd != null) {
            ksFeedAd.setVideoSoundEnable(!mute);
        }
    }

    public void pauseVideo() {
        if (gdtFeedAd != null) {
            gdtFeedAd.pauseVideo();
        }
    }

    public void resumeVideo() {
        if (gdtFeedAd != null) {
            gdtFeedAd.resumeVideo();
        }
    }

    // ---------------------------------------------------------------- material

    /**
     * The ad's cover image URL (video cover or first image), which the feed list shows while a
     * video waits to play; null when the ad has none.
     */
    public String getCoverUrl() {
        // The network's own image comes first; e.g. a TT ad with an empty image list gives null
        // and falls back to the info's cover, and an empty result becomes null.
        String url = null;
        if (gdtFeedAd != null) {
            url = gdtFeedAd.getImgUrl();
        } else if (ttFeedAd != null) {
            List<TTImage> images = ttFeedAd.getImageList();
            url = images == null || images.isEmpty() || images.get(0) == null ? null : images.get(0).getImageUrl();
        } else if (sspFeedAd != null) {
            url = sspFeedAd.getImageUrl();
        }
        if (TextUtils.isEmpty(url) && adInfo != null) {
            url = adInfo.getCoverUrl();
        }
        return TextUtils.isEmpty(url) ? null : url;
    }

    /** The cover image URL the blurred backdrop of a mature feed card is made from. */
    public String getBackdropUrl() {
        return getCoverUrl();
    }

    /**
     * Kind of task the card asks for, from its CTA text and its app: "open" (the app is there),
     * "install" (downloaded, to install), "download" or "browse".
     */
    public String getTaskKind(Context context, String ctaText) {
        // The CTA words are checked in order open, install, download, so a text containing both
        // the install and download words gives "install".
        String text = ctaText == null ? "" : ctaText;
        if (text.contains("打开")) {
            return "open";
        }
        if (text.contains("安装")) {
            return "install";
        }
        if (text.contains("下载")) {
            return "download";
        }
        // With no recognised CTA word, a non-app ad is a browse task.
        boolean download = adInfo != null && adInfo.isAppInstall();
        if (!download) {
            return "browse";
        }
        String pkg = adInfo.getPackageName();
        if (!TextUtils.isEmpty(pkg) && context != null) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // leaves the result "download"; an empty package name or a null context also gives
                // "download".
                context.getPackageManager().getPackageInfo(pkg, 0);
                return "open";
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return "download";
    }

    // ---------------------------------------------------------------- events

    private final NativeCardBinder.Events events = new NativeCardBinder.Events() {
        // Shared by all card binders, so every self-render network reports shows, clicks and video
        // starts through the same methods.
        @Override
        public void onShow() {
            reportShow();
        }

        @Override
        public void onClick() {
            reportClick();
        }

        @Override
        public void onVideoStart() {
            // Repeated start events, e.g. after a pause and resume, are ignored until refresh
            // clears the latch.
            if (videoStarted) {
                return;
            }
            videoStarted = true;
            if (videoStartCallback != null) {
                videoStartCallback.run();
            }
        }

        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onStatusChanged() {
            // An install task completes when GDT reports the app installed.
            if (gdtTask != null) {
                gdtTask.onResumed();
            }
        }
    };

    private void reportShow() {
        BLogger.d(TAG, "feed ad show source=%s", sourceTag);
        // Writes this ad's tag into the info before reporting, so the reports and later source()
        // calls carry it.
        if (adInfo != null) {
            adInfo.setSource(sourceTag);
        }
        if (!isBuff) {
            AdEventReporter.reportAdShow(adInfo);
        }
        AdEventReporter.reportAdImpress(adInfo);
        if (interactionListener != null) {
            interactionListener.onAdShow(feedView);
        }
        if (adSlot != null) {
            // Each show starts a preload of the next feed waterfall for the slot.
            AdCacheManager.getInstance().preloadFeedWf(adSlot);
        }
    }

    private void reportClick() {
        BLogger.d(TAG, "feed ad click source=%s", sourceTag);
        AdEventReporter.reportAdClick(adInfo);
        if (interactionListener != null) {
            interactionListener.onAdClick(feedView);
        }
        // A download is counted on the first click of an app ad only.
        if (adInfo != null && adInfo.isAppInstall() && !clicked) {
            AdEventReporter.reportDownloadStart(adInfo);
        }
        clicked = true;
        // The GDT task is told on every click, not only the first.
        if (gdtTask != null) {
            gdtTask.onTaskStarted();
        }
        // Only an active Baidu task records the click time, which checkBdTask reads when the
        // card's page resumes.
        if (bdTask != null && bdTask.isActive()) {
            bdTaskClickTime = System.currentTimeMillis();
        }
    }

    private void bindTtExpress(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                reportClick();
            }

            @Override
            public void onAdShow(View view, int type) {
                reportShow();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                BLogger.e(TAG, "tt express render fail %d:%s", code, msg);
                AdEventReporter.reportRenderFailed("tt " + code + ":" + msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
            }
        });
    }

    private void bindKsFeed(KsFeedAd ad) {
        // The KS sound setting is taken from the current mute flag before its view is created.
        ad.setVideoSoundEnable(!videoMuted);
        ad.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                reportClick();
            }

            @Override
            public void onAdShow() {
                reportShow();
            }

            @Override
            public void onDislikeClicked() {
                // A KS dislike uses the shared close handler with position 1, an empty reason and
                // enforce true.
                dislikeCallback.onSelected(1, "", true);
            }
        });
    }

    private void bindBaiduExpress(ExpressResponse ad) {
        ad.setInteractionListener(new ExpressResponse.ExpressInteractionListener() {
            @Override
            public void onAdClick() {
                reportClick();
            }

            @Override
            public void onAdExposed() {
                reportShow();
            }

            @Override
            public void onAdRenderFail(View view, String msg, int code) {
                BLogger.e(TAG, "ssp express render fail %d:%s", code, msg);
                AdEventReporter.reportRenderFailed("ssp " + code + ":" + msg);
            }

            @Override
            public void onAdRenderSuccess(View view, float width, float height) {
            }
        });
    }

    private void bindLiquid(LiquidFeedAd ad) {
        ad.setInteractionListener(new LiquidFeedAd.InteractionListener() {
            @Override
            public void onAdShow(View view) {
                reportShow();
            }

            @Override
            public void onAdClick(View view) {
                reportClick();
            }
        });
    }

    // ---------------------------------------------------------------- task reward

    /**
     * Sets who hears about the ad's task reward. A GDT ad whose task name asks for browsing,
     * downloading or installing, or a Baidu ad of a task action type, runs its task from then on.
     */
    @Override
    public void setTaskRewardListener(TaskRewardListener listener) {
        this.taskRewardListener = listener;
        // An earlier GDT task is released before it is replaced; for ads other than GDT and Baidu
        // self-render only the listener is kept.
        if (gdtFeedAd != null) {
            if (gdtTask != null) {
                gdtTask.release();
            }
            gdtTask = new TaskRewardManager(gdtFeedAd, adSlot, listener, adInfo);
        } else if (sspFeedAd != null) {
            bdTask = new BdRewardTask(sspFeedAd, adSlot, listener, adInfo);
        }
        // Starts tracking at once if the view already exists; otherwise getFeedAdView does it when
        // it builds the view.
        bindTask();
    }

    /** Whether the ad carries a task reward that is still to be earned. */
    private boolean hasActiveTask() {
        // A GDT task counts only while active and unfinished; a Baidu task only needs to be
        // active.
        return (gdtTask != null && gdtTask.isActive() && !gdtTask.isFinished())
                || (bdTask != null && bdTask.isActive());
    }

    private void bindTask() {
        if (feedView == null || taskRewardListener == null) {
            return;
        }
        // The GDT task is given the card's action view, which only self-render cards have.
        if (gdtTask != null && gdtTask.isActive() && card != null) {
            gdtTask.bindTextView(card.action);
        }
        // Repeated calls are harmless because startTaskTracking registers at most one callback.
        if (hasActiveTask()) {
            startTaskTracking();
        }
    }

    /** Follows the page the card is on: leaving and coming back is what ends a task. */
    private void startTaskTracking() {
        // The card is built on the application context; its page is then the host's current one.
        Activity found = findActivity(feedView.getContext());
        // If no page is found, nothing is tracked; if a callback is already registered, it keeps
        // tracking its first page.
        final Activity activity = found != null ? found : UnionActivityUtils.getInstance().getCurrentNotAdActivity();
        if (activity == null || taskLifecycle != null) {
            return;
        }
        taskLifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity && gdtTask != null) {
                    gdtTask.onPaused();
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
                // Only the card's own page counts, so the resume of a landing page or of any other
                // activity is ignored.
                if (a != activity) {
                    return;
                }
                // Coming back to the page tells the GDT task it is in the foreground and resumed,
                // then checks a pending Baidu click.
                if (gdtTask != null) {
                    gdtTask.onForeground();
                    gdtTask.onResumed();
                }
                checkBdTask();
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // When the card's page is destroyed the callback unregisters itself, so no
                // callback outlives its page.
                if (a == activity) {
                    stopTaskTracking();
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        };
        // Registered on the page's application; stopTaskTracking unregisters it through the SDK
        // context's application.
        activity.getApplication().registerActivityLifecycleCallbacks(taskLifecycle);
    }

    private void stopTaskTracking() {
        if (taskLifecycle == null) {
            return;
        }
        Context context = AdUnionTool.getAdTool().getContext();
        if (context != null && context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(taskLifecycle);
        }
        // Cleared so refresh or a later bindTask can register tracking again.
        taskLifecycle = null;
    }

    /** Back from a Baidu task ad's landing page: rewarded if it stayed long enough. */
    private void checkBdTask() {
        // Nothing to decide unless a Baidu task click is pending.
        if (bdTask == null || bdTaskClickTime <= 0) {
            return;
        }
        long stayedSeconds = (System.currentTimeMillis() - bdTaskClickTime) / 1000;
        // Cleared before the verdict, so one click produces exactly one success or not-completed
        // report.
        bdTaskClickTime = 0;
        long needSeconds = bdTask.getMinDurationSeconds();
        // Seconds are truncated; e.g. a 14.9 s stay against 15 needed counts as 14 and reports 1
        // second left, while a 10 s requirement succeeds.
        if (stayedSeconds >= needSeconds) {
            bdTask.reportRewardSuccess();
        } else {
            bdTask.reportRewardNotCompleted((int) (needSeconds - stayedSeconds));
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps the wrapper chain; an Activity is itself a ContextWrapper, so it is tested
        // before being unwrapped, and an application context ends in null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ---------------------------------------------------------------- dislike

    /** Closing the ad (dislike): the card leaves its page and the close is reported. */
    private final TTAdDislike.DislikeInteractionCallback dislikeCallback = new TTAdDislike.DislikeInteractionCallback() {
        @Override
        public void onSelected(int position, String value, boolean enforce) {
            BLogger.d(TAG, "feed ad closed source=%s reason=%s", sourceTag, value);
            // The view is only detached, not cleared, so a later getFeedAdView returns the same
            // detached view.
            if (feedView != null && feedView.getParent() instanceof ViewGroup) {
                ((ViewGroup) feedView.getParent()).removeView(feedView);
            }
            AdEventReporter.reportAdClose(adInfo);
        }
    };

    public TTAdDislike.DislikeInteractionCallback getDislikeCallback() {
        return dislikeCallback;
    }

    // ---------------------------------------------------------------- plain accessors

    @Override
    public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(UnionAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public String getCpm() {
        return adInfo != null ? adInfo.getBidPrice() : "";
    }

    @Override
    public String getTitle() {
        // A non-empty info title wins; the network titles follow, and express, KS and Noah ads
        // without an info title give "".
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getTitle())) {
            return adInfo.getTitle();
        }
        if (gdtFeedAd != null) {
            return gdtFeedAd.getTitle();
        }
        if (ttFeedAd != null) {
            return ttFeedAd.getTitle();
        }
        if (sspFeedAd != null) {
            return sspFeedAd.getTitle();
        }
        if (sigmobNativeAd != null) {
            return sigmobNativeAd.getTitle();
        }
        if (liquidFeedAd != null) {
            return liquidFeedAd.getTitle();
        }
        return "";
    }

    @Override
    public String getSource() {
        return sourceTag;
    }

    @Override
    public String getCacheTime() {
        // Whole seconds since construction; e.g. 61,999 ms gives "61".
        return "" + (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override
    public String getWfSort() {
        return adInfo != null ? adInfo.getWfSort() : "";
    }

    @Override
    public boolean isValid() {
        // A non-positive info lifetime falls back to 20 minutes; e.g. 600,000 ms in the info
        // expires the ad once 10 minutes have passed.
        long validTime = DEFAULT_VALID_TIME;
        if (adInfo != null && adInfo.getValidTime() > 0) {
            validTime = adInfo.getValidTime();
        }
        return System.currentTimeMillis() - createTime < validTime;
    }

    @Override
    public String source() {
        // Prefers the source stored in the info, which reportShow sets to this tag on the first
        // show.
        return adInfo != null && !TextUtils.isEmpty(adInfo.getSource()) ? adInfo.getSource() : sourceTag;
    }

    @Override
    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    @Override
    public NativeExpressADView getGdtExpressFeedAd() {
        return gdtExpressFeedAd;
    }

    @Override
    public NativeUnifiedADData getGdtFeedAd() {
        return gdtFeedAd;
    }

    @Override
    public TTFeedAd getTTFeedAd() {
        return ttFeedAd;
    }

    @Override
    public TTNativeExpressAd getTtNativeExpressAd() {
        return ttNativeExpressAd;
    }

    @Override
    public KsFeedAd getKsFeedAd() {
        return ksFeedAd;
    }

    @Override
    public KsNativeAd getKsNativeAd() {
        return ksNativeAd;
    }

    @Override
    public NativeResponse getSspFeedAd() {
        return sspFeedAd;
    }

    @Override
    public ExpressResponse getSspExpressFeedAd() {
        return sspExpressFeedAd;
    }

    @Override
    public com.noah.api.NativeAd getNoahFeedAd() {
        return noahFeedAd;
    }

    @Override
    public String toString() {
        return "UnionFeedAdImpl{source=" + sourceTag
                + ", unitId=" + (adInfo != null ? adInfo.getUnitId() : "")
                + ", cpm=" + getCpm() + "}";
    }
}
