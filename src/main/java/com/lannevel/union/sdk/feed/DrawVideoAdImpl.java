/*
 * Wraps one draw-style video ad from one of four sources behind the UnionDrawVideoAd interface.
 * Each constructor stores a single ad object and a source tag ("tt", "ks", "adx" or "gdt"), and
 * the view and metadata methods branch on that tag and on which ad field is set.
 * setInteractionListener builds or renders the ad view and binds the source callbacks, so
 * getDrawView and render depend on it having run first. Source callbacks fan out to the caller's
 * interaction and video listeners and to AdEventReporter, and each non-adx show also asks
 * AdCacheManager to preload the next draw ad for the same slot. In scene 1 a per-second
 * CountDownTimer, held in a static field shared by all instances, writes the remaining seconds
 * into a time label and is cancelled and recreated across pause and resume.
 */
package com.lannevel.union.sdk.feed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsDrawAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.LiquidDrawVideoAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.cache.AdCacheManager;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.ui.DrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.GDTDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.KSDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.TTDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.UnionSDKDialog;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance carries exactly one ad object, chosen by the constructor used, and answers the
 * interface for it. The fields for the other sources stay null, which is why the view methods test
 * both the tag and the source's own field.
 */
public class DrawVideoAdImpl implements UnionDrawVideoAd {
    /**
     * Layout built for a tt draw-feed or gdt ad by setInteractionListener. getDrawView returns it
     * for those two sources, so it is null before that call and again after release().
     */
    private View drawView;
    /**
     * The constructor used sets exactly one of these five fields. Two of them share the "tt" tag,
     * so code that must tell a draw-feed ad from an express ad tests the fields themselves, and it
     * tests ttDrawFeedAd first.
     */
    private TTDrawFeedAd ttDrawFeedAd;
    private TTNativeExpressAd ttExpressAd;
    private KsDrawAd ksDrawAd;
    private NativeUnifiedADData gdtAd;
    private LiquidDrawVideoAd adxDrawAd;
    /**
     * Per-ad metadata that every AdEventReporter call relies on and that the getters read; when it
     * is null the getters fall back to "", -1, "0" or null.
     */
    private UnionAdInfo adInfo;
    /**
     * Holder for the layout from buildTtFeedView. startDetailAnimation and its delayed runnables
     * use it, and release() sets it to null, which those runnables check before touching it.
     */
    private DrawVideoAdViewHolder viewHolder;
    /**
     * Holders for the tt draw, ks and gdt layouts. Each countdown tick writes the remaining
     * seconds into the ad_video_time label of the holder that belongs to its source.
     */
    private TTDrawVideoAdViewHolder ttViewHolder;
    private KSDrawVideoAdViewHolder ksViewHolder;
    private GDTDrawVideoAdViewHolder gdtViewHolder;
    /**
     * Animator for the detail panel of the tt feed layout, kept so that a new render or release()
     * can cancel the run already in progress.
     */
    private Animator detailAnimator;
    /**
     * Set by the constructor to "tt", "ks", "adx" or "gdt" and returned by getSource(); every
     * comparison against it ignores case.
     */
    private String adSource;
    /**
     * Layout and countdown switch. The tt draw-feed constructor reads it from the slot, the ks and
     * gdt constructors take it as a parameter, and the express and adx constructors leave it at 0.
     * Values 1 to 3 pick buildTtDrawView for tt draw-feed ads, 1 enables the countdown, 3 hides
     * the info container until the slide-in, and 0 shows the gdt detail card.
     */
    private int scene;
    /**
     * Construction time in ms; getCacheTime and isValid both measure the ad's age from it.
     */
    private long createTime = 0;
    /**
     * The first listener set is kept; later setInteractionListener calls return early and do not
     * rebind anything.
     */
    private InteractionListener interactionListener;
    private VideoListener videoListener;
    private CustomItemClickListener customItemClickListener;
    /**
     * Passed to AdCacheManager.preloadDrawAdWf whenever a non-adx show is reported, so the next ad
     * for the same slot is requested.
     */
    private UnionAdSlot adSlot;
    /**
     * Wall-clock ms of the last start or resume callback. Each pause reports now minus this value
     * as exposure time, then sets it back to 0.
     */
    private long playStartTime = 0;

    /**
     * adSlot must be non-null here, because the scene is read from it; the other constructors only
     * store the slot.
     */
    public DrawVideoAdImpl(TTDrawFeedAd ad, UnionAdInfo info, UnionAdSlot adSlot) {
        this.adSource = "tt";
        this.ttDrawFeedAd = ad;
        this.adInfo = info;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
        this.scene = adSlot.getScene();
    }

    /**
     * scene stays 0 here, and no express code path reads it.
     */
    public DrawVideoAdImpl(TTNativeExpressAd ad, UnionAdInfo info, UnionAdSlot adSlot) {
        this.adSource = "tt";
        this.ttExpressAd = ad;
        this.adInfo = info;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
    }

    /**
     * Unlike the tt draw-feed constructor, this one takes the scene from the caller rather than
     * from adSlot.
     */
    public DrawVideoAdImpl(KsDrawAd ad, UnionAdInfo info, int scene, UnionAdSlot adSlot) {
        this.adSource = "ks";
        this.ksDrawAd = ad;
        this.adInfo = info;
        this.scene = scene;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
    }

    /**
     * scene stays 0; the adx paths in render and setInteractionListener never read it.
     */
    public DrawVideoAdImpl(LiquidDrawVideoAd ad, UnionAdInfo info, UnionAdSlot adSlot) {
        this.adSource = "adx";
        this.adxDrawAd = ad;
        this.adInfo = info;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
    }

    /**
     * The scene given here decides which parts of the gdt layout buildGdtView shows and whether
     * the countdown runs.
     */
    public DrawVideoAdImpl(NativeUnifiedADData ad, UnionAdInfo info, int scene, UnionAdSlot adSlot) {
        this.adSource = "gdt";
        this.gdtAd = ad;
        this.adInfo = info;
        this.scene = scene;
        this.adSlot = adSlot;
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public String getWfSort() {
        if (adInfo == null) {
            return "";
        }
        return adInfo.getWfSort();
    }

    /**
     * Returns adInfo's link type under this name, or -1 when no info is attached.
     */
    @Override
    public int getProType() {
        if (adInfo == null) {
            return -1;
        }
        return adInfo.getLinkType();
    }

    @Override
    public UnionAdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Replaces the info used by every later getter and report. Callbacks that are already bound
     * read the field only when they fire, so the replacement applies to them as well.
     */
    @Override
    public void setAdInfo(UnionAdInfo info) {
        this.adInfo = info;
    }

    @Override
    public String getCacheTime() {
        // Age in whole seconds, as a string. Integer division drops the remainder, so 95,400 ms
        // since construction gives "95".
        return "" + (System.currentTimeMillis() - createTime) / 1000;
    }

    @Override
    public String getCpm() {
        // Bid price from adInfo, or "0" when no info is attached.
        return adInfo != null ? adInfo.getBidPrice() : "0";
    }

    /**
     * Source string read from adInfo, which can differ from the fixed tag that getSource()
     * returns; null when adInfo is null.
     */
    @Override
    public String source() {
        return adInfo != null ? adInfo.getSource() : null;
    }

    @Override
    public boolean isValid() {
        // The lifetime defaults to 20 × 60 × 1000 = 1,200,000 ms. A positive validTime from adInfo
        // replaces it, so 300,000 makes the ad invalid 5 minutes after construction, while zero or
        // a negative value keeps the default. The comparison is strict, so an age equal to the
        // limit already counts as invalid.
        long max = 20 * 60 * 1000;
        if (adInfo != null && adInfo.getValidTime() > 0) {
            max = adInfo.getValidTime();
        }
        return System.currentTimeMillis() - createTime < max;
    }

    @Override
    public void resume() {
        // Only the gdt ad object is resumed here; the other sources get no resume call from this
        // method.
        if (gdtAd != null) {
            gdtAd.resume();
        }
    }

    @Override
    public void destroy() {
        // Destroys the gdt and tt draw-feed objects without clearing their fields. The adx and
        // express objects are destroyed in release(), which also drops the views and listeners.
        if (gdtAd != null) {
            gdtAd.destroy();
        }
        if (ttDrawFeedAd != null) {
            ttDrawFeedAd.destroy();
        }
    }

    /**
     * Returns the constructor's fixed tag, unlike source(), which reads adInfo.
     */
    @Override
    public String getSource() {
        return adSource;
    }

    @Override
    public String getId() {
        // Only adx takes the id from the ad object; tt, ks and gdt report the unit id from adInfo.
        // A tag whose data is missing, such as adx after release(), falls through every branch to
        // "".
        if ("adx".equalsIgnoreCase(adSource) && adxDrawAd != null) {
            return adxDrawAd.getId();
        } else if ("tt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getUnitId();
        } else if ("ks".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getUnitId();
        } else if ("gdt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getUnitId();
        }
        return "";
    }

    @Override
    public String getTitle() {
        // Same split as getId: adx asks the ad object, and the other sources read adInfo.
        if ("adx".equalsIgnoreCase(adSource) && adxDrawAd != null) {
            return adxDrawAd.getTitle();
        } else if ("tt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getTitle();
        } else if ("ks".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getTitle();
        } else if ("gdt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getTitle();
        }
        return "";
    }

    @Override
    public View getDrawView() {
        // tt draw-feed and gdt return the stored view, so both give null until
        // setInteractionListener has built it. ks asks its ad for a view with the current activity
        // on every call, and express and adx return the view their ad object holds.
        if ("adx".equalsIgnoreCase(adSource) && adxDrawAd != null) {
            return adxDrawAd.getView();
        } else if ("tt".equalsIgnoreCase(adSource) && ttDrawFeedAd != null) {
            return drawView;
        } else if ("tt".equalsIgnoreCase(adSource) && ttExpressAd != null) {
            return ttExpressAd.getExpressAdView();
        } else if ("ks".equalsIgnoreCase(adSource) && ksDrawAd != null) {
            return ksDrawAd.getDrawView(UnionActivityUtils.getInstance().getCurrentActivity());
        } else if ("gdt".equalsIgnoreCase(adSource) && gdtAd != null) {
            return drawView;
        }
        return null;
    }


    @Override
    public double getVideoDuration() {
        // adx returns its ad's duration unchanged. The other sources divide adInfo's value by
        // 1000.0, so 15,000 gives 15.0.
        if ("adx".equalsIgnoreCase(adSource) && adxDrawAd != null) {
            return adxDrawAd.getDuration();
        } else if ("tt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getVideoDuration() / 1000.0;
        } else if ("ks".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getVideoDuration() / 1000.0;
        } else if ("gdt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.getVideoDuration() / 1000.0;
        }
        return 0;
    }

    @Override
    public void render() {
        // For adx, startVideo is posted to the main looper, so it runs on the main thread whatever
        // thread calls render().
        if ("adx".equalsIgnoreCase(adSource) && adxDrawAd != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adxDrawAd.startVideo();
                }
            });
        } else if ("tt".equalsIgnoreCase(adSource) && ttDrawFeedAd != null) {
            // tt draw-feed ads in scenes 1, 2 and 3 use the buildTtDrawView layout, which has no
            // detail animation, so nothing more is done. Other scenes animate the buildTtFeedView
            // layout, which needs setInteractionListener to have run first because
            // startDetailAnimation reads viewHolder. ks, gdt and express ads get no action here.
            if (scene == 1 || scene == 2 || scene == 3) {
                return;
            }
            startDetailAnimation();
        }
    }

    /**
     * Clears views, animator, the shared timer if this instance started it, and all listeners.
     * Afterwards getDrawView returns null for tt draw feed and gdt ads, and no callbacks reach the
     * caller.
     */
    @Override
    public void release() {
        // The adx object is destroyed and its field nulled, so later adx calls to getId, getTitle,
        // getDrawView and render fall through their branches.
        if (adxDrawAd != null) {
            adxDrawAd.destroy();
            adxDrawAd = null;
        }
        // The tt draw-feed field is only cleared here; its destroy call is made in destroy().
        if (ttDrawFeedAd != null) {
            ttDrawFeedAd = null;
        }
        if (ttExpressAd != null) {
            ttExpressAd.destroy();
        }
        if (ksDrawAd != null) {
            ksDrawAd = null;
        }
        viewHolder = null;
        gdtViewHolder = null;
        drawView = null;
        // Listeners are removed before the cancel, because cancelling a running animator also
        // fires onAnimationEnd, which would make the detail card visible and start a slide on
        // views that are being dropped.
        if (detailAnimator != null) {
            detailAnimator.removeAllListeners();
            detailAnimator.cancel();
            detailAnimator = null;
        }
        // A countdown started by another instance keeps running. The static owner reference is
        // cleared only here, or overwritten by the next countdown start.
        if (countDownTimer != null && countDownOwner == this) {
            countDownTimer.cancel();
            countDownTimer = null;
            countDownOwner = null;
        }
        // With the listeners cleared, any source callback that still arrives skips the caller and
        // only reports to AdEventReporter.
        interactionListener = null;
        videoListener = null;
        customItemClickListener = null;
    }

    @Override
    public void setInteractionListener(InteractionListener listener) {
        // Once a listener is set, later calls return here, before any view is built or callback
        // bound, so the ad is not rendered a second time.
        if (interactionListener != null) {
            return;
        }
        this.interactionListener = listener;
        // The adx wrapper forwards show, click and the render result from the adx ad to the
        // caller.
        if ("adx".equalsIgnoreCase(adSource) && adxDrawAd != null) {
            adxDrawAd.setInteractionListener(new LiquidDrawVideoAd.InteractionListener() {
                @Override
                public void onAdShow(View view, int adType) {
                    listener.onAdShow(view, adType);
                }

                @Override
                public void onAdClicked(View view, int adType) {
                    listener.onAdClick(view, adType);
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    listener.onRenderSuccess(view, width, height);
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    listener.onRenderFail(view, msg, code);
                }
            });
            // render() runs after the wrapper is installed, so the render result it reports
            // reaches the listener.
            adxDrawAd.render();
        } else if ("tt".equalsIgnoreCase(adSource) && ttDrawFeedAd != null) {
            // Scenes 1 to 3 use the draw layout, and any other scene uses the feed layout. The
            // view is ready at once, so success is reported synchronously with a size of 0 × 0.
            if (scene == 1 || scene == 2 || scene == 3) {
                drawView = buildTtDrawView(ttDrawFeedAd);
            } else {
                drawView = buildTtFeedView(ttDrawFeedAd);
            }
            listener.onRenderSuccess(drawView, 0, 0);
        } else if ("gdt".equalsIgnoreCase(adSource) && gdtAd != null) {
            // gdt also builds its view synchronously and reports success without a size.
            drawView = buildGdtView(gdtAd);
            listener.onRenderSuccess(drawView, 0, 0);
        } else if ("tt".equalsIgnoreCase(adSource) && ttExpressAd != null) {
            // Callbacks are bound before render(), so the express ad's render success or failure
            // reaches interactionListener.
            bindTtExpressListener();
            ttExpressAd.render();
        } else if ("ks".equalsIgnoreCase(adSource) && ksDrawAd != null) {
            // ks reports success at once, with the width from getScreenWidthDp and the height from
            // getHeight for the current activity. Its callbacks are bound afterwards, so this
            // success comes before any show or video event.
            if (listener != null) {
                float itemWidth = UIUtils.getScreenWidthDp(UnionActivityUtils.getInstance().getCurrentActivity());
                float itemHeight = UIUtils.getHeight(UnionActivityUtils.getInstance().getCurrentActivity());
                listener.onRenderSuccess(ksDrawAd.getDrawView(UnionActivityUtils.getInstance().getCurrentActivity()), itemWidth, itemHeight);
            }
            bindKsListener();
        }
    }

    /**
     * Routes the ks click, show and video callbacks to the caller's listeners, to AdEventReporter
     * and, in scene 1, to the shared countdown. The ks callbacks carry no view or type, so the
     * listener receives null and 0.
     */
    private void bindKsListener() {
        ksDrawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                if (interactionListener != null) {
                    interactionListener.onAdClick(null, 0);
                }
                AdEventReporter.reportAdClick(adInfo);
            }

            @Override
            public void onAdShow() {
                if (interactionListener != null) {
                    interactionListener.onAdShow(null, 0);
                }
                // A show is reported as both show and impress, and then the next draw ad for the
                // slot is preloaded; the tt and gdt show callbacks do the same.
                AdEventReporter.reportAdShow(adInfo);
                AdEventReporter.reportAdImpress(adInfo);
                AdCacheManager.getInstance().preloadDrawAdWf(adSlot);
            }

            @Override
            public void onVideoPlayStart() {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdStartPlay();
                }
                BLogger.d("UAD_LOG", "onVideoPlayStart");
                // The countdown runs only in scene 1 and only when adInfo has a positive duration.
                // Any running timer is cancelled first, even one started by another instance, and
                // remainingTime restarts from the full duration in ms.
                if (scene == 1 && adInfo != null && adInfo.getVideoDuration() > 0) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    remainingTime = (long) adInfo.getVideoDuration();
                    // The timer ticks every 1000 ms. Each tick takes 1000 off remainingTime and
                    // shows the whole seconds of downTime, so downTime 9,400 shows "9s". After six
                    // ticks of a 15,000 ms run, remainingTime is 9,000, which is the value a
                    // resume restarts from.
                    countDownTimer = new CountDownTimer(remainingTime, 1000) {
                        @Override
                        public void onTick(long downTime) {
                            // Any exception from writing the label is swallowed so the timer keeps
                            // ticking; the log line after it still runs.
                            try {
                                remainingTime = remainingTime - 1000;
                                if (downTime < 0) {
                                    ksViewHolder.ad_video_time.setText("0s");
                                } else {
                                    ksViewHolder.ad_video_time.setText(downTime / 1000 + "s");
                                }
                            } catch (Exception e) {

                            }
                            BLogger.d("UAD_LOG", "downTime=%d", downTime);
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    countDownTimer.start();
                    // Ownership moves to this instance, so only its release() cancels this timer.
                    countDownOwner = DrawVideoAdImpl.this;
                }
            }

            @Override
            public void onVideoPlayPause() {
                BLogger.d("UAD_LOG", "onVideoPlayPause");
                // Pause reports the elapsed play span before telling the caller, then stops the
                // shared timer. remainingTime keeps its value for the resume.
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                playStartTime = 0;
                if (videoListener != null) {
                    videoListener.onVideoAdPaused();
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }

            @Override
            public void onVideoPlayResume() {
                playStartTime = System.currentTimeMillis();
                BLogger.d("UAD_LOG", "onVideoPlayResume");
                if (videoListener != null) {
                    videoListener.onVideoAdContinuePlay();
                }
                // A resume in scene 1 starts a fresh timer sized to remainingTime, so the label
                // continues from where the pause left it. When remainingTime is 0 or less, nothing
                // restarts.
                if (scene == 1 && adInfo != null && remainingTime > 0) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    countDownTimer = new CountDownTimer(remainingTime, 1000) {
                        @Override
                        public void onTick(long downTime) {
                            try {
                                remainingTime = remainingTime - 1000;
                                if (downTime < 0) {
                                    ksViewHolder.ad_video_time.setText("0s");
                                } else {
                                    ksViewHolder.ad_video_time.setText(downTime / 1000 + "s");
                                }
                            } catch (Exception e) {

                            }
                            BLogger.d("UAD_LOG", "downTime=%d", downTime);
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    countDownTimer.start();
                    countDownOwner = DrawVideoAdImpl.this;
                }
            }

            @Override
            public void onVideoPlayEnd() {
                // Completion is reported to AdEventReporter before the caller is told.
                AdEventReporter.reportAdComplete(adInfo);
                if (videoListener != null) {
                    videoListener.onVideoAdComplete();
                }
            }

            @Override
            public void onVideoPlayError() {
                if (videoListener != null) {
                    // The ks error callback carries no codes, so fixed values are used: 403 and
                    // 403 go to the caller, and "403:403" goes to the report under code 60009.
                    videoListener.onVideoError(403, 403);
                }
                AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "ks", 60009, "403:403");
            }
        });
    }

    /**
     * Binds the express ad's interaction and video callbacks and, for download ads, its download
     * callbacks. The video is marked as interruptible before any listener is set.
     * setInteractionListener calls this before render(), so render results are delivered.
     */
    private void bindTtExpressListener() {
        ttExpressAd.setCanInterruptVideoPlay(true);
        ttExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                if (interactionListener != null) {
                    interactionListener.onAdClick(view, type);
                }
                AdEventReporter.reportAdClick(adInfo);
            }

            @Override
            public void onAdShow(View view, int type) {
                if (interactionListener != null) {
                    interactionListener.onAdShow(view, type);
                }
                AdEventReporter.reportAdShow(adInfo);
                AdEventReporter.reportAdImpress(adInfo);
                AdCacheManager.getInstance().preloadDrawAdWf(adSlot);
            }

            // Render failure and success are only forwarded; nothing is sent to AdEventReporter
            // for them.
            @Override
            public void onRenderFail(View view, String msg, int code) {
                if (interactionListener != null) {
                    interactionListener.onRenderFail(view, msg, code);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                if (interactionListener != null) {
                    interactionListener.onRenderSuccess(view, width, height);
                }
            }
        });
        ttExpressAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {
            @Override
            public void onVideoLoad() {
                if (videoListener != null) {
                    videoListener.onVideoLoad();
                }
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                if (videoListener != null) {
                    videoListener.onVideoError(errorCode, extraCode);
                }
                // Errors are reported with the "tt" tag and the two codes joined as
                // "errorCode:extraCode", so codes 3 and 2 give "3:2".
                AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "tt", 60009, errorCode + ":" + extraCode);
            }

            @Override
            public void onVideoAdStartPlay() {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdStartPlay();
                }
            }

            @Override
            public void onVideoAdPaused() {
                // Exposure is the time since the last start or continue. playStartTime is zeroed
                // after reporting.
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                playStartTime = 0;
                if (videoListener != null) {
                    videoListener.onVideoAdPaused();
                }
            }

            @Override
            public void onVideoAdContinuePlay() {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdContinuePlay();
                }
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
                if (videoListener != null) {
                    videoListener.onProgressUpdate(current, duration);
                }
            }

            @Override
            public void onVideoAdComplete() {
                AdEventReporter.reportAdComplete(adInfo);
                if (videoListener != null) {
                    videoListener.onVideoAdComplete();
                }
            }

            @Override
            public void onClickRetry() {
            }
        });
        // Download tracking is attached only when the ad's interaction type is download.
        if (ttExpressAd.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            ttExpressAd.setDownloadListener(new TTAppDownloadListener() {
                // Per-listener flags make download start and download finish each report once,
                // however often onDownloadActive or onDownloadFinished repeats.
                private boolean activeReported;
                private boolean finishedReported;

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    if (!activeReported) {
                        BLogger.d("UAD_LOG", "头条Draw视频流广告(模版)下载开始");
                        AdEventReporter.reportDownloadStart(adInfo);
                        activeReported = true;
                    }
                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条Draw视频流广告(模版)下载出错");
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    if (!finishedReported) {
                        BLogger.d("UAD_LOG", "头条Draw视频流广告(模版)下载完成");
                        // A finished download reports install start. When adInfo exists, it also
                        // passes the package name and adInfo to addInstallListener.
                        AdEventReporter.reportInstallStart(adInfo);
                        if (adInfo != null) {
                            String packageName = adInfo.getPackageName();
                            BLogger.d("UAD_LOG", "准备安装头条Draw视频流广告(模版) %s", packageName);
                            ToutiaoAdLoader.addInstallListener(packageName, adInfo);
                        }
                        finishedReported = true;
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                }

                @Override
                public void onIdle() {
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                }
            });
        }
    }

    /**
     * Unlike setInteractionListener, this replaces any earlier listener. Bound callbacks read the
     * field when they fire, so it can be set before or after the view is built.
     */
    @Override
    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * Receives download-dialog and title-click events from the tt draw and gdt layouts. It may be
     * null, and every use checks for that.
     */
    @Override
    public void setCustomItemClickListener(CustomItemClickListener listener) {
        this.customItemClickListener = listener;
    }

    /**
     * Builds the feed-style layout for a tt draw-feed ad used outside scenes 1 to 3. It fills the
     * icons, cover, texts and button labels, puts the ad's own view into video_layout, and
     * registers the interaction, video and download callbacks. It returns null for a null ad, and
     * it sets viewHolder, which render() needs for the detail animation.
     */
    private View buildTtFeedView(TTDrawFeedAd ad) {
        if (ad == null) {
            return null;
        }
        Context context = AdUnionTool.getAdTool().getContext();
        ad.setCanInterruptVideoPlay(true);//设置广告视频是否可以被打断
        View convertView = LayoutInflater.from(context).inflate(R.layout.listitem_ad_draw_video, null);
        viewHolder = new DrawVideoAdViewHolder(convertView);
        viewHolder.video_layout.setVisibility(View.VISIBLE);
        View adView = ad.getAdView();
        ad.setCanInterruptVideoPlay(true);//设置广告视频是否可以被打断
        // Both icon views get the icon URL through Glide when one exists; otherwise both show the
        // ad's logo bitmap.
        if (ad.getIcon() != null && ad.getIcon().getImageUrl() != null) {
            Glide.with(context).load(ad.getIcon().getImageUrl()).into(viewHolder.iv_head_icon);
            Glide.with(context).load(ad.getIcon().getImageUrl()).into(viewHolder.iv_app_icon);
        } else {
            viewHolder.iv_head_icon.setImageBitmap(ad.getAdLogo());
            viewHolder.iv_app_icon.setImageBitmap(ad.getAdLogo());
        }
        if (ad.getVideoCoverImage() != null && ad.getVideoCoverImage().getImageUrl() != null) {
            Glide.with(context).load(ad.getVideoCoverImage().getImageUrl()).into(viewHolder.img_thumb);
        }
        // Title and description each fill two places: the header text and the app detail card.
        viewHolder.user_nick_name.setText(ad.getTitle());
        viewHolder.tv_app_name.setText(ad.getTitle());
        viewHolder.tv_desc.setText(ad.getDescription());
        viewHolder.tv_app_desc.setText(ad.getDescription());

        // 获取对应的Drawable并修改大小
        Drawable logoAd = context.getResources().getDrawable(R.mipmap.draw_video_ad_logo_icon);
        // The logo is sized 28 × 16 dp. At density 2.625, 28 dp becomes 74 px and 16 dp becomes 42
        // px.
        int dp16 = dpToPx(context, 16);
        int dp28 = dpToPx(context, 28);
        logoAd.setBounds(0, 0, dp28, dp16);

        ImageSpan span = new ImageSpan(logoAd);

        // The ImageSpan covers characters 1 to 3, the letters "ad", so the logo replaces them, and
        // the leading space separates it from the description it is appended to.
        SpannableString spannable = new SpannableString(" ad");
        spannable.setSpan(span, 1, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        viewHolder.tv_desc.append(spannable);

        // The container is cleared first so that it holds only this ad's view.
        viewHolder.video_layout.removeAllViews();
        viewHolder.video_layout.addView(adView);

        // The ad's duration is multiplied by 1000 for the progress maximum, so 15.5 becomes
        // 15,500.
        int duration = (int) (ad.getVideoDuration() * 1000.0);
        viewHolder.pb_ad.setMax(duration);

        viewHolder.iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close slides the detail card 1000 px to the left over 300 ms, then moves
                // ll_ad_detail back to 0.
                viewHolder.rl_ad_detail_card.animate().translationX(-1000).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The end callback also runs when the slide is interrupted, so the panel
                        // is restored only if the card actually reached -1000.
                        if (viewHolder.rl_ad_detail_card.getTranslationX() == -1000) {
                            viewHolder.ll_ad_detail.animate().translationX(0).setDuration(300).start();
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });

        viewHolder.tv_video_ad_action.setSelected(true);
        // When the button text equals the view_detail string, " >" is appended to both labels; any
        // other text is shown as given.
        if (context.getResources().getString(R.string.view_detail).equals(ad.getButtonText())) {
            viewHolder.btn_video_ad_action.setText(ad.getButtonText() + " >");
            viewHolder.tv_video_ad_action.setText(ad.getButtonText() + " >");
        } else {
            viewHolder.btn_video_ad_action.setText(ad.getButtonText());
            viewHolder.tv_video_ad_action.setText(ad.getButtonText());
        }

        //自定义的点击区域或view列表
        List<View> clickViews = new ArrayList<>();
        // clickViews gets the container and both action labels, while creativeViews stays empty.
        // Clicks are reported only from onAdCreativeClick, and onAdClicked does nothing.
        clickViews.add(viewHolder.layout_container_ad);

        //自定义可触发视频详情页的点击区域
        ArrayList<View> creativeViews = new ArrayList<>();
        clickViews.add(viewHolder.btn_video_ad_action);
        clickViews.add(viewHolder.tv_video_ad_action);

        //设置广告事件监听
        ad.registerViewForInteraction(viewHolder.layout_container_ad, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {

            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                AdEventReporter.reportAdClick(adInfo);
                if (interactionListener != null) {
                    interactionListener.onAdClick(view, 0);
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (interactionListener != null) {
                    interactionListener.onAdShow(null, 0);
                }
                AdEventReporter.reportAdShow(adInfo);
                AdEventReporter.reportAdImpress(adInfo);
                AdCacheManager.getInstance().preloadDrawAdWf(adSlot);
            }
        });

        //设置视频事件监听
        ad.setVideoAdListener(new TTFeedAd.VideoAdListener() {
            @Override
            public void onVideoLoad(TTFeedAd ad) {
                if (videoListener != null) {
                    videoListener.onVideoLoad();
                }
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                if (videoListener != null) {
                    videoListener.onVideoError(errorCode, extraCode);
                }
                AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "tt", 60009, errorCode + ":" + extraCode);
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd ad) {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdStartPlay();
                }
            }

            @Override
            public void onVideoAdPaused(TTFeedAd ad) {
                // The feed layout has no countdown, so a pause only reports exposure and tells the
                // caller.
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                playStartTime = 0;
                if (videoListener != null) {
                    videoListener.onVideoAdPaused();
                }
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd ad) {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdContinuePlay();
                }
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
                if (videoListener != null) {
                    videoListener.onProgressUpdate(current, duration);
                }
            }

            @Override
            public void onVideoAdComplete(TTFeedAd ad) {
                AdEventReporter.reportAdComplete(adInfo);
                if (videoListener != null) {
                    videoListener.onVideoAdComplete();
                }
            }
        });

        // Same download tracking as the express ad, with its own report-once flags.
        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            ad.setDownloadListener(new TTAppDownloadListener() {
                private boolean activeReported = false;
                private boolean finishedReported = false;

                @Override
                public void onIdle() {
                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    if (!activeReported) {
                        BLogger.d("UAD_LOG", "头条Draw视频流广告(自渲染)下载开始");
                        AdEventReporter.reportDownloadStart(adInfo);
                        activeReported = true;
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条Draw视频流广告(自渲染)下载出错");
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    if (!finishedReported) {
                        BLogger.d("UAD_LOG", "头条Draw视频流广告(自渲染)下载完成");
                        AdEventReporter.reportInstallStart(adInfo);
                        if (adInfo != null) {
                            String packageName = adInfo.getPackageName();
                            BLogger.d("UAD_LOG", "准备安装头条Draw视频流广告(自渲染) %s", packageName);
                            ToutiaoAdLoader.addInstallListener(packageName, adInfo);
                        }
                        finishedReported = true;
                    }
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                }
            });
        }

        return convertView;
    }

    /**
     * Static, so one timer is shared by every instance of this class. Starting a countdown for any
     * ad cancels the one another ad started, and release() stops the timer only on the instance
     * that started it.
     */
    private static CountDownTimer countDownTimer;
    /**
     * The instance that started the current static timer; release() compares itself against it.
     */
    private static DrawVideoAdImpl countDownOwner;
    /**
     * Ms of countdown left for this instance. It is set to the full duration on start, lowered by
     * 1000 on each tick and read on resume. It stays 0 for an instance that never started a
     * countdown, so a gdt resume without a start creates no timer.
     */
    private long remainingTime;
    /**
     * Builds the draw layout for tt draw-feed ads in scenes 1 to 3. It registers the same kinds of
     * callbacks as the feed layout and adds the scene-1 countdown and the scene-3 slide-in. It
     * returns null for a null ad and sets ttViewHolder.
     */
    private View buildTtDrawView(TTDrawFeedAd ad) {
        if (ad == null) {
            return null;
        }
        Context context = AdUnionTool.getAdTool().getContext();
        ad.setCanInterruptVideoPlay(true);//设置广告视频是否可以被打断
        View convertView = LayoutInflater.from(context).inflate(R.layout.listitem_tt_ad_draw_video, null);
        ttViewHolder = new TTDrawVideoAdViewHolder(convertView);
        // Scene 3 hides the info container here; playSlideInAnimation reveals it after the ad is
        // shown.
        if (scene == 3) {
            ttViewHolder.adInfoContainer.setVisibility(View.GONE);
        } else {
            ttViewHolder.adInfoContainer.setVisibility(View.VISIBLE);
        }

        ttViewHolder.video_layout.setVisibility(View.VISIBLE);
        View adView = ad.getAdView();
        ad.setCanInterruptVideoPlay(true);//设置广告视频是否可以被打断
        if (ad.getVideoCoverImage() != null && ad.getVideoCoverImage().getImageUrl() != null) {
            Glide.with(context).load(ad.getVideoCoverImage().getImageUrl()).into(ttViewHolder.img_thumb);
        }
        ttViewHolder.ad_title.setText(ad.getTitle());
        // The action label depends only on whether the ad's interaction type is download.
        ttViewHolder.ad_action.setText(ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD ? R.string.feed_ad_action_download
                : R.string.feed_ad_action_landing);
        // Scene 1 shows the time label only when adInfo has a positive duration, the same
        // condition that starts the countdown, and uses the reward description string. Other
        // scenes hide the time label and repeat the title.
        if (scene == 1) {
            if (adInfo != null && adInfo.getVideoDuration() > 0) {
                ttViewHolder.ad_video_time.setVisibility(View.VISIBLE);
            } else {
                ttViewHolder.ad_video_time.setVisibility(View.GONE);
            }
            ttViewHolder.tv_ad_desc.setText(context.getResources().getString(R.string.ad_draw_reward_desc));
        } else {
            ttViewHolder.ad_video_time.setVisibility(View.GONE);
            ttViewHolder.tv_ad_desc.setText(ad.getTitle());
        }

        //自定义的点击区域或view列表
        List<View> clickViews = new ArrayList<>();
        clickViews.add(ttViewHolder.layout_container_ad);

        //自定义可触发视频详情页的点击区域
        ArrayList<View> creativeViews = new ArrayList<>();
        // For non-download ads, the title area is a click view handled by the ad itself. For
        // download ads it opens a confirmation dialog instead, and choosing download performs a
        // click on layoutAction, which is registered below, so the ad sees an ordinary click.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            clickViews.add(ttViewHolder.layoutTitle);
        } else {
            ttViewHolder.layoutTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BLogger.d("UAD_LOG", "gdtAdViewHolder.layoutTitle click");
                    Dialog dialog = UnionSDKDialog.showDownloadSureDialog(context, new UnionSDKDialog.OnDownloadDialogBtnClickListener() {
                        @Override
                        public void onDownload() {
                            ttViewHolder.layoutAction.performClick();
                            if (customItemClickListener != null) {
                                customItemClickListener.onDownload();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (customItemClickListener != null) {
                                customItemClickListener.onCancel();
                            }
                        }
                    }, adInfo);
                    // The title-click callback receives the interaction type whether or not the
                    // dialog ends up shown.
                    if (customItemClickListener != null) {
                        customItemClickListener.onTitleClick(ad.getInteractionType());
                    }
                    // The dialog is shown only while the current activity exists and is neither
                    // destroyed nor finishing.
                    if (UnionActivityUtils.getInstance().getCurrentActivity() != null
                            && !UnionActivityUtils.getInstance().getCurrentActivity().isDestroyed()
                            && !UnionActivityUtils.getInstance().getCurrentActivity().isFinishing()) {
                        dialog.show();
                    }
                }
            });
        }
        clickViews.add(ttViewHolder.layoutAction);

        //设置广告事件监听
        ad.registerViewForInteraction(ttViewHolder.layout_container_ad, clickViews, creativeViews, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {

            }

            // As in the feed layout, clicks are reported only from onAdCreativeClick.
            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                AdEventReporter.reportAdClick(adInfo);
                if (interactionListener != null) {
                    interactionListener.onAdClick(view, 0);
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                if (interactionListener != null) {
                    interactionListener.onAdShow(null, 0);
                }
                AdEventReporter.reportAdShow(adInfo);
                AdEventReporter.reportAdImpress(adInfo);
                AdCacheManager.getInstance().preloadDrawAdWf(adSlot);
                // After the show is reported, the slide-in is requested; it only has an effect in
                // scene 3.
                playSlideInAnimation(ttViewHolder != null ? ttViewHolder.adInfoContainer : null);
            }
        });

        //设置视频事件监听
        ad.setVideoAdListener(new TTFeedAd.VideoAdListener() {
            @Override
            public void onVideoLoad(TTFeedAd ad) {
                if (videoListener != null) {
                    videoListener.onVideoLoad();
                }
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                if (videoListener != null) {
                    videoListener.onVideoError(errorCode, extraCode);
                }
                AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "tt", 60009, errorCode + ":" + extraCode);
            }

            @Override
            public void onVideoAdStartPlay(TTFeedAd ad) {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdStartPlay();
                }
                // Same scene-1 countdown as the ks path, but writing into ttViewHolder's time
                // label.
                if (scene == 1 && adInfo != null && adInfo.getVideoDuration() > 0) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    remainingTime = (long) adInfo.getVideoDuration();
                    countDownTimer = new CountDownTimer(remainingTime, 1000) {
                        @Override
                        public void onTick(long downTime) {
                            try {
                                remainingTime = remainingTime - 1000;
                                if (downTime < 0) {
                                    ttViewHolder.ad_video_time.setText("0s");
                                } else {
                                    ttViewHolder.ad_video_time.setText(downTime / 1000 + "s");
                                }
                            } catch (Exception e) {

                            }
                            BLogger.d("UAD_LOG", "downTime=%d", downTime);
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    countDownTimer.start();
                    countDownOwner = DrawVideoAdImpl.this;
                }
            }

            @Override
            public void onVideoAdPaused(TTFeedAd ad) {
                AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);

                playStartTime = 0;
                if (videoListener != null) {
                    videoListener.onVideoAdPaused();
                }
                // Cancel without nulling. The matching resume callback replaces it with a new
                // timer sized to remainingTime.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }

            @Override
            public void onVideoAdContinuePlay(TTFeedAd ad) {
                playStartTime = System.currentTimeMillis();
                if (videoListener != null) {
                    videoListener.onVideoAdContinuePlay();
                }
                // Resume restarts the countdown only in scene 1, using whatever remainingTime the
                // last run left.
                if (scene == 1 && adInfo != null && remainingTime > 0) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    countDownTimer = new CountDownTimer(remainingTime, 1000) {
                        @Override
                        public void onTick(long downTime) {
                            try {
                                remainingTime = remainingTime - 1000;
                                if (downTime < 0) {
                                    ttViewHolder.ad_video_time.setText("0s");
                                } else {
                                    ttViewHolder.ad_video_time.setText(downTime / 1000 + "s");
                                }
                            } catch (Exception e) {

                            }
                            BLogger.d("UAD_LOG", "downTime=%d", downTime);
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    countDownTimer.start();
                    countDownOwner = DrawVideoAdImpl.this;
                }
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
                if (videoListener != null) {
                    videoListener.onProgressUpdate(current, duration);
                }
            }

            @Override
            public void onVideoAdComplete(TTFeedAd ad) {
                AdEventReporter.reportAdComplete(adInfo);
                if (videoListener != null) {
                    videoListener.onVideoAdComplete();
                }
            }
        });

        // Same download tracking as the feed layout, with separate flags per listener.
        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            ad.setDownloadListener(new TTAppDownloadListener() {
                private boolean activeReported = false;
                private boolean finishedReported = false;

                @Override
                public void onIdle() {
                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    if (!activeReported) {
                        BLogger.d("UAD_LOG", "头条Draw视频流广告(自渲染)下载开始");
                        AdEventReporter.reportDownloadStart(adInfo);
                        activeReported = true;
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    BLogger.d("UAD_LOG", "头条Draw视频流广告(自渲染)下载出错");
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    if (!finishedReported) {
                        BLogger.d("UAD_LOG", "头条Draw视频流广告(自渲染)下载完成");
                        AdEventReporter.reportInstallStart(adInfo);
                        if (adInfo != null) {
                            String packageName = adInfo.getPackageName();
                            BLogger.d("UAD_LOG", "准备安装头条Draw视频流广告(自渲染)%s ", packageName);
                            ToutiaoAdLoader.addInstallListener(packageName, adInfo);
                        }
                        finishedReported = true;
                    }
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                }
            });
        }

        // The ad's own view is attached last, after every listener has been registered.
        ttViewHolder.video_layout.removeAllViews();
        ttViewHolder.video_layout.addView(adView);
        return convertView;
    }


    /**
     * Plays the detail entrance on the feed layout. It resets the views, runs the
     * draw_video_detail_anim animator on ll_ad_detail, shows the action button 3 s after the start
     * and selects it at 5 s, and slides the detail card in when the animator ends. Each call
     * restarts the sequence. viewHolder must already be set, and only buildTtFeedView sets it.
     */
    private void startDetailAnimation() {
        // The previous run is cancelled before the views are reset, so the values set below are
        // applied after any end callback the cancel fires.
        if (detailAnimator != null) {
            detailAnimator.cancel();
            detailAnimator = null;
        }
        viewHolder.btn_video_ad_action.setVisibility(View.GONE);
        viewHolder.rl_ad_detail_card.setVisibility(View.GONE);
        // The card starts hidden and 1000 px to the left, the same off-screen position the close
        // button slides it to.
        viewHolder.rl_ad_detail_card.setTranslationX(-1000);
        viewHolder.rl_ad_detail_card.clearAnimation();

        viewHolder.ll_ad_detail.setTranslationX(0);
        viewHolder.ll_ad_detail.clearAnimation();
        viewHolder.btn_video_ad_action.setSelected(false);

        // The context here comes from AdTool, whereas the builders use AdUnionTool.
        detailAnimator = AnimatorInflater.loadAnimator(AdTool.getAdTool().getContext(), R.animator.draw_video_detail_anim);
        detailAnimator.setTarget(viewHolder.ll_ad_detail);
        detailAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Handler() binds to the looper of the thread running the animator callback. The
                // two runnables are never removed, so each checks viewHolder, which release() sets
                // to null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolder != null) {
                            viewHolder.btn_video_ad_action.setVisibility(View.VISIBLE);
                        }
                    }
                }, 3000);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolder != null) {
                            viewHolder.btn_video_ad_action.setSelected(true);
                        }
                    }
                }, 5000);
            }

            // On end, the hidden card is made visible and slides from -1000 to 0 over 300 ms.
            @Override
            public void onAnimationEnd(Animator animator) {
                viewHolder.rl_ad_detail_card.setVisibility(View.VISIBLE);
                viewHolder.rl_ad_detail_card.animate().translationX(0).setDuration(300).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        detailAnimator.start();
    }

    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 28 dp at density 2.625 is
        // 73.5, and adding 0.5 gives 74.
        return (int) (dp * density + 0.5f); // 四舍五入
    }

    /**
     * Builds the gdt layout and binds its click areas, then binds the media view for pattern type
     * 2. It also registers the event listener that reports show and click and updates the action
     * labels. It returns null for null data and sets gdtViewHolder.
     */
    private View buildGdtView(NativeUnifiedADData data) {
        if (data == null) {
            return null;
        }
        final Context context = AdUnionTool.getAdTool().getContext();
        View convertView = LayoutInflater.from(context).inflate(R.layout.listitem_gdt_ad_draw_video, null);
        gdtViewHolder = new GDTDrawVideoAdViewHolder(convertView);

        // Layout setup and bindAdToView run inside one try. Any exception is logged and skipped,
        // and the media and event bindings below still run.
        try {
            // Scene 3 hides the info container for the slide-in, and scene 1 shows it. Scene 0
            // hides it further down, and other scenes keep the layout's own visibility.
            if (scene == 3) {
                gdtViewHolder.adInfoContainer.setVisibility(View.GONE);
            }
            if (scene == 1) {
                gdtViewHolder.adInfoContainer.setVisibility(View.VISIBLE);
                if (adInfo != null && adInfo.getVideoDuration() > 0) {
                    gdtViewHolder.ad_video_time.setVisibility(View.VISIBLE);
                } else {
                    gdtViewHolder.ad_video_time.setVisibility(View.GONE);
                }
                gdtViewHolder.tv_ad_desc.setText(context.getResources().getString(R.string.ad_draw_reward_desc));
            } else {
                gdtViewHolder.ad_video_time.setVisibility(View.GONE);
                gdtViewHolder.tv_ad_desc.setText(data.getTitle());
            }

            //自定义的点击区域或view列表
            List<View> clickViews = new ArrayList<>();
            List<View> customViews = new ArrayList<>();

            // Scene 0 shows the app detail card instead of the info container. The else branch
            // above has already hidden the time label and set the description to the title.
            if (scene == 0) {
                gdtViewHolder.adInfoContainer.setVisibility(View.GONE);
                gdtViewHolder.rl_ad_detail_card.setVisibility(View.VISIBLE);
                // The app name comes from getAppMiitInfo() when that is present and non-empty,
                // otherwise from adInfo, and otherwise stays empty.
                String appName = "";
                if (data.getAppMiitInfo() != null) {
                    appName = data.getAppMiitInfo().getAppName();
                }
                if (TextUtils.isEmpty(appName) && adInfo != null) {
                    appName = adInfo.getAppName();
                }
                gdtViewHolder.tv_app_name.setText(appName);
                gdtViewHolder.tv_app_desc.setText(data.getTitle());
                gdtViewHolder.tv_video_ad_action.setText(data.isAppAd() ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
                // In this branch the icon is a custom view and the action text is a click view;
                // the close button only hides the card.
                customViews.add(gdtViewHolder.iv_app_icon);
                clickViews.add(gdtViewHolder.tv_video_ad_action);
                Glide.with(context).load(data.getIconUrl()).into(gdtViewHolder.iv_app_icon);
                gdtViewHolder.iv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gdtViewHolder.rl_ad_detail_card.setVisibility(View.GONE);
                    }
                });
            } else {
                // This branch needs a non-null adInfo, because the icon URL is copied onto it; a
                // null adInfo would throw into the catch below and skip bindAdToView.
                gdtViewHolder.ad_title.setText(data.getTitle());
                gdtViewHolder.ad_action.setText(data.isAppAd() ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
                adInfo.setIconUrl(data.getIconUrl());
                // Non-app ads register the title as a custom view. App ads open the download
                // dialog instead, and choosing download clicks layoutAction, which is a registered
                // click view.
                if (!data.isAppAd()) {
                    customViews.add(gdtViewHolder.layoutTitle);
                } else {
                    gdtViewHolder.layoutTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Dialog dialog = UnionSDKDialog.showDownloadSureDialog(context, new UnionSDKDialog.OnDownloadDialogBtnClickListener() {
                                @Override
                                public void onDownload() {
                                    gdtViewHolder.layoutAction.performClick();
                                    if (customItemClickListener != null) {
                                        customItemClickListener.onDownload();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (customItemClickListener != null) {
                                        customItemClickListener.onCancel();
                                    }
                                }
                            }, adInfo);
                            if (customItemClickListener != null) {
                                // This path passes the ad pattern type, where the tt draw layout
                                // passes the interaction type.
                                customItemClickListener.onTitleClick(data.getAdPatternType());
                            }
                            if (UnionActivityUtils.getInstance().getCurrentActivity() != null) {
                                if (!UnionActivityUtils.getInstance().getCurrentActivity().isDestroyed()
                                        && !UnionActivityUtils.getInstance().getCurrentActivity().isFinishing()) {
                                    dialog.show();
                                }
                            }
                        }
                    });
                }
                clickViews.add(gdtViewHolder.layoutAction);
            }

            // Binds the container together with the collected click and custom views; the third
            // argument is passed as null.
            data.bindAdToView(context, gdtViewHolder.layout_container_ad, null, clickViews, customViews);

        } catch (Exception e) {
            BLogger.d("uad", "gdtAdViewHolder.exception=%s", e.getMessage());
        }
        // Only pattern type 2 gets a media view and video callbacks. For any other type this ad
        // produces no video listener events and no countdown.
        if (data.getAdPatternType() == 2) {
            com.qq.e.ads.cfg.VideoOption.Builder videoOptionBuilder = new VideoOption.Builder();
            // Options set here: auto-play policy 1, sound on in the feed, muted on the detail
            // page, and no progress bar.
            videoOptionBuilder.setAutoPlayPolicy(1);
            videoOptionBuilder.setAutoPlayMuted(false);
            videoOptionBuilder.setDetailPageMuted(true);
            videoOptionBuilder.setNeedProgressBar(false);
            data.bindMediaView(gdtViewHolder.video_layout,
                    videoOptionBuilder.build(),
                    new NativeADMediaListener() {
                        @Override
                        public void onVideoInit() {
                        }

                        @Override
                        public void onVideoLoading() {
                        }

                        @Override
                        public void onVideoReady() {
                        }

                        @Override
                        public void onVideoLoaded(int i) {
                            if (videoListener != null) {
                                videoListener.onVideoLoad();
                            }
                        }

                        @Override
                        public void onVideoStart() {
                            playStartTime = System.currentTimeMillis();
                            if (videoListener != null) {
                                videoListener.onVideoAdStartPlay();
                            }
                            // Same scene-1 countdown as the other sources, writing into
                            // gdtViewHolder's time label.
                            if (scene == 1 && adInfo != null && adInfo.getVideoDuration() > 0) {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }
                                remainingTime = (long) adInfo.getVideoDuration();
                                BLogger.d("UAD_LOG", "onVideoStart");
                                countDownTimer = new CountDownTimer(remainingTime, 1000) {
                                    @Override
                                    public void onTick(long downTime) {
                                        try {
                                            remainingTime = remainingTime - 1000;
                                            if (downTime < 0) {
                                                gdtViewHolder.ad_video_time.setText("0s");
                                            } else {
                                                gdtViewHolder.ad_video_time.setText(downTime / 1000 + "s");
                                            }
                                        } catch (Exception e) {

                                        }
                                        BLogger.d("UAD_LOG", "downTime=%d", downTime);
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                };
                                countDownTimer.start();
                                countDownOwner = DrawVideoAdImpl.this;
                            }
                        }

                        @Override
                        public void onVideoPause() {
                            // Exposure is the time since the last start or resume callback.
                            // playStartTime is then zeroed, so each play span is reported once.
                            AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - playStartTime);
                            playStartTime = 0;
                            if (videoListener != null) {
                                videoListener.onVideoAdPaused();
                            }
                            BLogger.d("UAD_LOG", "onVideoPause");
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                        }

                        @Override
                        public void onVideoStop() {
                        }

                        // Unlike the tt and ks resume paths, this one makes no scene test.
                        // remainingTime is nonzero only after a scene-1 start, so other scenes
                        // never start a timer here.
                        @Override
                        public void onVideoResume() {
                            playStartTime = System.currentTimeMillis();
                            if (videoListener != null) {
                                videoListener.onVideoAdContinuePlay();
                            }
                            BLogger.d("UAD_LOG", "onVideoResume");
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            if (remainingTime > 0) {
                                countDownTimer = new CountDownTimer(remainingTime, 1000) {
                                    @Override
                                    public void onTick(long downTime) {
                                        try {
                                            remainingTime = remainingTime - 1000;
                                            if (downTime < 0) {
                                                gdtViewHolder.ad_video_time.setText("0s");
                                            } else {
                                                gdtViewHolder.ad_video_time.setText(downTime / 1000 + "s");
                                            }
                                        } catch (Exception e) {

                                        }
                                        BLogger.d("UAD_LOG", "downTime=%d", downTime);
                                    }

                                    @Override
                                    public void onFinish() {
                                    }
                                };
                                countDownTimer.start();
                                countDownOwner = DrawVideoAdImpl.this;
                            }
                        }

                        @Override
                        public void onVideoCompleted() {
                            AdEventReporter.reportAdComplete(adInfo);
                            if (videoListener != null) {
                                videoListener.onVideoAdComplete();
                            }
                            // On completion the time label is set to "0s" directly, whatever the
                            // timer last showed.
                            if (gdtViewHolder.ad_video_time != null) {
                                gdtViewHolder.ad_video_time.setText("0s");
                            }
                        }

                        @Override
                        public void onVideoError(AdError adError) {
                            if (videoListener != null) {
                                // The error code fills both code arguments, and the report joins
                                // code and message, so code 5 with message "x" gives "5:x".
                                videoListener.onVideoError(adError.getErrorCode(), adError.getErrorCode());
                            }
                            AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "gdt", 60009, adError.getErrorCode() + ":" + adError.getErrorMsg());
                        }

                        @Override
                        public void onVideoClicked() {
                        }
                    });
        }

        // Registered after binding. Exposure reports show and impress, preloads the next ad and
        // requests the scene-3 slide-in.
        data.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                if (interactionListener != null) {
                    interactionListener.onAdShow(null, 0);
                }
                AdEventReporter.reportAdShow(adInfo);
                AdEventReporter.reportAdImpress(adInfo);
                AdCacheManager.getInstance().preloadDrawAdWf(adSlot);
                playSlideInAnimation(gdtViewHolder != null ? gdtViewHolder.adInfoContainer : null);
            }

            @Override
            public void onADClicked() {
                if (interactionListener != null) {
                    interactionListener.onAdClick(null, 0);
                }
                AdEventReporter.reportAdClick(adInfo);
            }

            @Override
            public void onADError(AdError adError) {
                if (interactionListener != null) {
                    // Ad errors reach the caller as render failures with no view.
                    interactionListener.onRenderFail(null, adError.getErrorMsg(), adError.getErrorCode());
                }
            }

            @Override
            public void onADStatusChanged() {
                try {
                    // Non-app ads always show the landing label, while app ads map getAppStatus()
                    // to both action labels. Any exception, such as a missing label view, is
                    // swallowed.
                    if (!data.isAppAd()) {
                        gdtViewHolder.ad_action.setText(R.string.feed_ad_action_landing);
                        return;
                    }
                    final int appStatus = data.getAppStatus(); // 获取app的下载状态
                    switch (appStatus) {
                        // Statuses 0 and 32 show the download label. Status 4 shows the progress,
                        // so progress 37 gives "下载37%". Statuses 8, 16 and 1 each have their own
                        // label, and any other status falls back to the landing label.
                        case 0:
                        case 32:
                            gdtViewHolder.ad_action.setText(R.string.feed_ad_action_download);
                            gdtViewHolder.tv_video_ad_action.setText(R.string.feed_ad_action_download);
                            break;
                        case 4:
                            gdtViewHolder.ad_action.setText("下载" + data.getProgress() + "%");
                            gdtViewHolder.tv_video_ad_action.setText("下载" + data.getProgress() + "%");
                            break;
                        case 8:
                            gdtViewHolder.ad_action.setText("安装");
                            gdtViewHolder.tv_video_ad_action.setText("安装");
                            break;
                        case 16:
                            gdtViewHolder.ad_action.setText("下载失败，重新下载");
                            gdtViewHolder.tv_video_ad_action.setText("下载失败，重新下载");
                            break;
                        case 1:
                            gdtViewHolder.ad_action.setText(R.string.draw_ad_action_open);
                            gdtViewHolder.tv_video_ad_action.setText(R.string.draw_ad_action_open);
                            break;
                        default:
                            gdtViewHolder.ad_action.setText(R.string.feed_ad_action_landing);
                            gdtViewHolder.tv_video_ad_action.setText(R.string.feed_ad_action_landing);
                            break;
                    }
                } catch (Exception e) {

                }
            }
        });
        return convertView;
    }

    /**
     * Reveals the info container with an upward slide, but only in scene 3; other scenes return
     * with no effect. A null target is ignored.
     */
    private void playSlideInAnimation(RelativeLayout targetView) {
        if (targetView == null) {
            return;
        }
        try {
            // Timing: the animation is built 3000 ms after the show, and 500 ms later the view
            // becomes visible and starts a 400 ms slide, so it settles about 3.9 s after the show.
            if (scene == 3) {
                targetView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (targetView != null) {
                            // The view moves from one full height below its place up to its place,
                            // measured relative to itself.
                            TranslateAnimation animation = new TranslateAnimation(
                                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                                    TranslateAnimation.RELATIVE_TO_SELF, 1,
                                    TranslateAnimation.RELATIVE_TO_SELF, 0);
                            animation.setDuration(400);
                            targetView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    targetView.setVisibility(View.VISIBLE);
                                    targetView.startAnimation(animation);
                                }
                            }, 500);
                        }
                    }
                }, 3000);
            }
        } catch (Exception e) {

        }
    }


}
