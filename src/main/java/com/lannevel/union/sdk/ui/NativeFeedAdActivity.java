/*
 * Shows a loaded native feed ad full-screen and runs a timed reward flow on top of it. start puts
 * the ad and listener in static fields, and onCreate takes and clears them before renderAd draws
 * the ad into adContainer. When rendering succeeds, an INSTALL or BROWSE prompt is scheduled about
 * two seconds out, and the top "Xs | 跳过" countdown runs whenever no prompt is pending or showing.
 * Prompts and the retention dialog are inflated Views added to the DecorView; after the user opens
 * the ad, onResume and onWindowFocusChanged judge the return by install state or time away and
 * show TASK_COMPLETE or TASK_INCOMPLETE. The reward is granted once, either when the countdown
 * ends or when a TASK_COMPLETE prompt appears. finishAd and finishWithWatchAgain stop timers,
 * handler tasks and audio changes, clear the ad and listener fields, and then notify the listener.
 */
package com.lannevel.union.sdk.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.cache.AdSlotDispatcher;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.PkgInstallUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

/**
 * 原生 Feed 视频广告播放页
 * <p>
 * 使用原生 Activity 渲染广告，弹窗以 View 的形式覆盖在 DecorView 上。
 * </p>
 */
public class NativeFeedAdActivity extends Activity {

    /**
     * Log tag for most BLogger calls here; render failure and the empty-material note log under
     * "UAD_FEED_LOG" instead.
     */
    private static final String TAG = "UAD_FEED_NATIVE_LOG";

    /**
     * Fraction of the STREAM_MUSIC maximum applied by userUnmuteVolume when the user unmutes while
     * system volume is 0, e.g. a max of 15 gives round(3.0) = 3.
     */
    private static final float USER_UNMUTE_VOLUME_RATIO = 0.2f;

    /** 启动前暂存的广告与监听（通过 static 传递，避免 Intent 序列化） */
    private static volatile UnionAdWrapper sPendingAd;
    /**
     * start writes both fields and onCreate reads and nulls them, so at most one launch is
     * pending: a second start before onCreate overwrites the first ad. volatile makes the write
     * visible to whichever thread reads it.
     */
    private static volatile UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener sPendingListener;

    // ---- 布局控件 ----
    private FrameLayout adContainer;
    private ImageView ivSoundBtn;
    private TextView tvCountdownSkip; // 顶部常驻 "Xs | 跳过"
    private TextView tvFeedbackBtn;  // 反馈按钮

    // ---- 核心数据 ----
    private UnionAdWrapper mAd;
    /**
     * Nulled together with mAd in finishAd, finishWithWatchAgain and onDestroy, so callbacks that
     * arrive late find no listener and no ad and return early.
     */
    private UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener mListener;

    // ---- 状态 ----
    private boolean mIsMuted = false;
    /**
     * Gates the back key and the retention restart path. It becomes true when the countdown ends,
     * when the reward is granted, or when "继续播放视频内容" is tapped on TASK_COMPLETE, and nothing shown
     * here sets it back to false.
     */
    private boolean mIsCanClose = false;
    /**
     * Set by onRenderSuccess. finishAd reports skip and close only when it is true, and
     * ensureTopCountdownRunningIfNeeded will not start a timer before it.
     */
    private boolean mIsRenderSuccess = false;
    private boolean mRenderFailHandled = false; // 防止渲染失败回调被处理多次
    private boolean mRewardGranted = false; // 是否已发放奖励
    /**
     * Set when showPromptDialog mutes the player because no native video is available, without
     * changing mIsMuted; restoreAutoMuteAfterPromptIfNeeded undoes it unless the user was muted
     * before the prompt (mMuteBeforePrompt) or has muted since.
     */
    private boolean mAutoMutedForPrompt = false;
    private boolean mMuteBeforePrompt = false;
    /**
     * Picks the install wording over the browse wording in TASK_COMPLETE and TASK_INCOMPLETE
     * titles, buttons and skip text. The install paths set it true and the browse-return runnable
     * sets it false just before showing a result.
     */
    private boolean mTaskResultFromInstall = false;

    /** 默认奖励时长（毫秒） */
    private static final long REWARDED_TIME_MS = 5000L;
    /** 奖励所需的观看/浏览时长（秒） */
    private long mCountdownSeconds;
    /**
     * Type of the prompt last shown, set to null only by dismissPromptView. It stays set while
     * showRetentionDialog hides the prompt view, and onResume and onAppInstalledBySDK branch on
     * it.
     */
    private PromptType mCurrentPromptType = null;
    /** 顶部常驻"跳过"倒计时剩余秒数 */
    private long mTopRemainSeconds = 0;
    /** 顶部常驻倒计时总时长（秒）：来自 AdTool.getFeedAdRewardTime */
    private long mTopCountdownSeconds;
    /**
     * Wall-clock time at which the pending prompt may appear; 0 means no request deadline.
     * postDelayedPrompt sets it to now + 2000 ms.
     */
    private long mPendingPromptShowAtMs = 0L;
    /**
     * Render-success time. showPendingPromptIfPossible keeps any prompt at least 2000 ms after
     * this, whatever the request deadline says.
     */
    private long mAdRenderedAtMs = 0L;

    // ---- 浏览类弹窗相关 ----
    /** 浏览类弹窗点击跳转落地页的时间戳，返回时据此判断浏览时长 */
    private long mBrowseClickTime = 0;
    /** 当前页是否在前台，用于避免后台期间弹出弹窗。 */
    private boolean mIsForeground = false;
    /** 安装弹窗下是否已点击跳转安装，返回时据此决定是否检测安装结果 */
    private boolean mInstallClicked = false;

    /** 浏览时长数字上下弹跳动画 */
    private ObjectAnimator mNumBounceAnim;
    /** 手势引导上下弹跳动画 */
    private ObjectAnimator mFingerBounceAnim;

    /**
     * Non-null only while the top countdown runs; a null value is what lets
     * ensureTopCountdownRunningIfNeeded and dismissRetentionDialog start a new one.
     */
    private CountDownTimer mCountDownTimer;

    /** 弹窗相关延迟任务所用的主线程 Handler */
    private Handler mPromptHandler;
    /** 改动系统媒体音量前的状态，用于恢复 */
    private int mSystemMusicVolumeBeforeMute = -1;
    /**
     * Captured once, by rememberSystemVolumeBeforeTouch, before the first system volume or mute
     * change this page makes; mSystemVolumeTouched marks the capture, and
     * restoreSystemVolumeIfNeeded writes both values back in onDestroy.
     */
    private int mSystemVolumeBeforeTouch = -1;
    private boolean mSystemStreamMutedBeforeTouch = false;
    private boolean mSystemVolumeTouched = false;

    /**
     * The scheduled prompt check and the request it serves. The request (type and info) survives
     * while the retention dialog is up; only the runnable is removed then.
     */
    private Runnable mPromptRunnable;
    private PromptType mPendingPromptType;
    private UnionAdInfo mPendingPromptAdInfo;

    /** 从安装页返回后延迟检测安装结果 */
    private Runnable mInstallReturnRunnable;
    /** 浏览页返回后延迟弹出结果弹窗 */
    private Runnable mBrowseReturnRunnable;
    /** 延迟恢复视频播放的 Runnable */
    private Runnable mAutoResumeRunnable;

    /** 覆盖在广告之上的弹窗 */
    private View mPromptView;
    /**
     * Parent the prompt was added to, passed to safeRemoveView so removal happens only if the view
     * is still its child.
     */
    private ViewGroup mPromptDecor;

    /** 挽留弹窗 View */
    private View mRetentionView;
    private ViewGroup mRetentionDecor;

    /** 记录被挽留弹窗隐藏的弹窗类型，用于挽留弹窗"继续观看"后恢复 */
    private PromptType mRetentionBackType;
    private UnionAdInfo mRetentionBackAdInfo;
    /**
     * True only when showRetentionDialog removed a visible prompt; dismissRetentionDialog then
     * rebuilds that prompt from mRetentionBackType and mRetentionBackAdInfo.
     */
    private boolean mPromptHiddenForRetention;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try: any throw, including a missing view cast, logs and
        // finishes the page.
        try {
            // 全屏
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.union_activity_native_feed);

            // 取出静态缓存
            mAd = sPendingAd;
            // The static fields are cleared right after being read so they stop holding the ad.
            // When the page is opened without start, or a second time, mAd is null and the page
            // finishes at once.
            mListener = sPendingListener;
            sPendingAd = null;
            sPendingListener = null;

            if (mAd == null) {
                finish();
                return;
            }

            // 初始化布局控件
            // 广告内容统一通过 renderNativeAd 渲染到 adContainer
            adContainer = (FrameLayout) findViewById(R.id.native_ad_container);

            ivSoundBtn = (ImageView) findViewById(R.id.iv_sound_btn);
            tvCountdownSkip = (TextView) findViewById(R.id.tv_countdown_skip);
            tvFeedbackBtn = (TextView) findViewById(R.id.tv_feedback_btn);

            // 初始静音状态跟随系统媒体音量
            boolean systemMediaSilent = isSystemMediaSilent();
            // Initial mute follows the system: a STREAM_MUSIC volume of 0 or a muted stream starts
            // the page muted. applyMuteState then mutes only the player, because the system path
            // returns early when media is already silent.
            mIsMuted = systemMediaSilent;
            if (ivSoundBtn != null) {
                ivSoundBtn.setImageResource(systemMediaSilent ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
                ivSoundBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSound();
                    }
                });
            }
            applyMuteState(mIsMuted);

            // 顶部跳过按钮：点击弹出挽留弹窗
            if (tvCountdownSkip != null) {
                // Hidden until onRenderSuccess calls updateTopCountdownSkipText, so a failed
                // render never shows a skip entry.
                tvCountdownSkip.setVisibility(View.GONE);
                // Tapping skip never closes directly; it opens the retention dialog, whose "坚持退出"
                // calls finishAd.
                bindSafeActionClick(tvCountdownSkip, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnionAdInfo info = mAd != null ? mAd.getAdInfo() : null;
                        showRetentionDialog(info);
                    }
                });
            }

            // 反馈按钮
            refreshFeedbackButton();

            // 从 AdTool 读取奖励时长
            long rewardMs = REWARDED_TIME_MS;
            // A failing or non-positive value falls back to 5000 ms, and whole seconds come from
            // integer division: 8500 ms gives 8 s, while 500 ms gives 0 and is forced to 5.
            try {
                rewardMs = AdTool.getAdTool().getAdxManager().getDefaultFeedAdRewardTime();
            } catch (Throwable ignored) {}
            if (rewardMs <= 0) rewardMs = REWARDED_TIME_MS;
            mCountdownSeconds = rewardMs / 1000L;
            if (mCountdownSeconds <= 0) mCountdownSeconds = 5;
            // 顶部 "Xs | 跳过" 读取 getFeedAdRewardTime（可能与奖励时长不同）
            long feedRewardMs = rewardMs;
            // The top countdown has its own length: a non-positive or failing read reuses
            // rewardMs, and a result under one second reuses mCountdownSeconds; e.g. 15000 ms
            // gives 15 s.
            try {
                feedRewardMs = AdTool.getAdTool().getAdxManager().getFeedAdRewardTime();
            } catch (Throwable ignored) {}
            if (feedRewardMs <= 0) feedRewardMs = rewardMs;
            mTopCountdownSeconds = feedRewardMs / 1000L;
            if (mTopCountdownSeconds <= 0) mTopCountdownSeconds = mCountdownSeconds;

            // 渲染广告
            renderAd();
        } catch (Throwable e) {
            BLogger.e(TAG, "onCreate error: %s", e.getMessage());
            finish();
        }
    }

    /**
     * Steps run in priority order: install-return check, browse-return result, pending prompt, and
     * only then resuming video, countdown and animations; each earlier step returns so later ones
     * don't fight it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            mIsForeground = true;
            // resumeAd runs first on every resume; the branches below may pause the video again
            // when a prompt covers it.
            if (mAd != null) mAd.resumeAd();

            // 安装弹窗下点击安装后返回：延迟检测安装结果
            if (mCurrentPromptType == PromptType.INSTALL && mPromptView != null) {
                if (mAd != null) mAd.pauseVideoPlayback();
                if (!mInstallClicked) {
                    restartPromptAnimationsIfNeeded();
                    return;
                }
                // Cleared before scheduling so a later resume does not check installation again.
                mInstallClicked = false;
                final Handler handler = promptHandler();
                if (mInstallReturnRunnable != null) {
                    handler.removeCallbacks(mInstallReturnRunnable);
                }
                // After the 500 ms delay, the prompt is replaced by TASK_COMPLETE (which grants
                // the reward) if the app is now installed, or by TASK_INCOMPLETE with install
                // wording if not.
                mInstallReturnRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mInstallReturnRunnable = null;
                        if (isPageDead()) return;
                        try {
                            UnionAdInfo info = mAd != null ? mAd.getAdInfo() : null;
                            if (info == null) return;
                            dismissPromptView();
                            if (isInstalledForPrompt(info)) {
                                mTaskResultFromInstall = true;
                                showPromptDialog(PromptType.TASK_COMPLETE, info);
                                if (mAd != null) {
                                    mAd.setOpenActionText(NativeFeedAdActivity.this, true);
                                }
                            } else {
                                mTaskResultFromInstall = true;
                                showPromptDialog(PromptType.TASK_INCOMPLETE, info);
                            }
                        } catch (Throwable t) {
                            BLogger.e(TAG, "installReturn error: %s", t.getMessage());
                        }
                    }
                };
                // 延迟 500ms 再检测安装结果
                handler.postDelayed(mInstallReturnRunnable, 500);
                return;
            }

            // Returns true when a browse result prompt has been scheduled; the video stays paused
            // for it.
            if (handleBrowseReturnIfNeeded()) return;

            if (showPendingPromptIfPossible()) return;

            // 无待处理弹窗时恢复视频、倒计时与弹窗动画
            autoResumeAdVideoIfVisible();
            ensureTopCountdownRunningIfNeeded();
            restartPromptAnimationsIfNeeded();
        } catch (Throwable e) {
            BLogger.e(TAG, "onResume error: %s", e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        try {
            if (handleBrowseReturnIfNeeded()) return;
            if (showPendingPromptIfPossible()) return;
            autoResumeAdVideoIfVisible();
            ensureTopCountdownRunningIfNeeded();
        } catch (Throwable e) {
            BLogger.e(TAG, "onWindowFocusChanged error: %s", e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // Clearing mIsForeground makes scheduled prompt checks leave the request pending instead
        // of showing it; onResume then picks it up. Animations are cancelled here and restarted on
        // resume.
        mIsForeground = false;
        cancelPromptAnimations();
        if (mAd != null) {
            try { mAd.pauseVideoPlayback(); } catch (Throwable ignored) {}
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 页面结束时停止播放
        if (isFinishing() && mAd != null) {
            try { mAd.stopVideoPlayback(); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the page directly: it opens the retention
        // dialog once closing is allowed and is ignored before that.
        if (mIsCanClose) {
            UnionAdInfo info = mAd != null ? mAd.getAdInfo() : null;
            showRetentionDialog(info);
        }
        // 不允许关闭时直接拦截返回键
    }

    @Override
    protected void onDestroy() {
        // restoreAutoMuteAfterPromptIfNeeded reaches the player through mAd, so it must run before
        // mAd is nulled; the system volume captured at first change is restored after it.
        cancelPromptAnimations();
        cancelDeferredRunnables();
        cancelTimers();
        restoreAutoMuteAfterPromptIfNeeded();
        restoreSystemVolumeIfNeeded();
        UnionAdWrapper adToDestroy = mAd;
        // 置空引用，防止回调/Handler 在销毁后继续访问
        mListener = null;
        mAd = null;
        // 停止播放
        if (adToDestroy != null) {
            try { adToDestroy.stopVideoPlayback(); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    // ================================================================
    //  广告渲染
    // ================================================================

    /** 广告渲染回调接口 */
    public interface AdRenderCallback {
        /**
         * Callbacks renderNativeAd invokes on the ad's behalf; each implementation below re-checks
         * mAd and the page state because they can arrive after the page has started finishing.
         */
        void onRenderSuccess();
        void onRenderFail(String error);
        void onAdClick();
        void onAdShow();
    }

    /**
     * 渲染广告到 adContainer 并处理各类回调
     */
    private void renderAd() {
        // A null ad goes through finishWithWatchAgain, so the listener hears onWatchAgain instead
        // of a close.
        if (mAd == null) {
            finishWithWatchAgain();
            return;
        }
        try {
            mAd.renderNativeAd(NativeFeedAdActivity.this, adContainer, new AdRenderCallback() {

                @Override
                public void onRenderSuccess() {
                    try {
                        UnionAdWrapper ad = mAd;
                        if (ad == null || isPageDead()) return;
                        // The player now exists, so the mute state is applied again. The top text
                        // shows the full duration, but no timer starts here: a prompt request is
                        // scheduled instead, and the timer starts only once that prompt is
                        // dismissed or via ensureTopCountdownRunningIfNeeded.
                        mIsRenderSuccess = true;
                        mAdRenderedAtMs = System.currentTimeMillis();
                        applyMuteState(mIsMuted);
                        refreshFeedbackButton();
                        // 渲染成功后刷新顶部跳过/倒计时按钮
                        mTopRemainSeconds = mTopCountdownSeconds;
                        updateTopCountdownSkipText();

                        // 渲染成功后，按广告类型安排弹窗
                        UnionAdInfo info = ad.getAdInfo();
                        if (info != null) {
                            // Download ads choose their prompt by install state: not installed
                            // gets INSTALL, installed gets BROWSE plus the open-app button text.
                            // Both register the installed callback, and non-download ads always
                            // get BROWSE.
                            if (ad.isDownloadAd()) {
                                // 下载广告：未安装弹安装弹窗，已安装弹浏览弹窗
                                String promptPkg = safePackageName(ad.getAdPromptPackageName());
                                if (TextUtils.isEmpty(promptPkg)) {
                                    promptPkg = safePackageName(info.getPackageName());
                                }
                                // Checks both the SDK package and the adInfo package, with the
                                // "gdt" appStatus fallback when neither is known.
                                boolean promptInstalled = isInstalledForPrompt(info);
                                if (!promptInstalled) {
                                    BLogger.d(TAG, "prompt INSTALL: pkg=%s pkgKnown=%b installed=false source=%s",
                                            promptPkg, !TextUtils.isEmpty(promptPkg), ad.source());
                                    postDelayedPrompt(PromptType.INSTALL, info);
                                } else {
                                    boolean installedDirect = !TextUtils.isEmpty(promptPkg)
                                            && PkgInstallUtils.isAPKInstalled(promptPkg);
                                    BLogger.d(TAG, "prompt BROWSE: pkg=%s installed=%b source=%s",
                                            promptPkg, installedDirect, ad.source());
                                    postDelayedBrowsePromptIfDataReady(info);
                                    ad.setOpenActionText(NativeFeedAdActivity.this, false);
                                }
                                // 注册安装完成回调
                                ad.setInstalledCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        onAppInstalledBySDK();
                                    }
                                });
                            } else {
                                // 非下载广告：弹浏览弹窗
                                postDelayedBrowsePromptIfDataReady(info);
                            }
                        } else {
                            // 没有 adInfo：启动顶部倒计时
                            startCountdown();
                        }
                    } catch (Throwable e) {
                        BLogger.e(TAG, "onRenderSuccess error: %s", e.getMessage());
                    }
                }

                @Override
                public void onRenderFail(String error) {
                    try {
                        // 防止渲染失败回调被处理多次
                        if (mRenderFailHandled) return;
                        mRenderFailHandled = true;
                        BLogger.e("UAD_FEED_LOG", "渲染失败: %s", error);
                        AdEventReporter.reportRenderFailed(error);
                        if (mListener != null) mListener.onVideoError();
                        finishWithWatchAgain();
                    } catch (Throwable e) {
                        BLogger.e(TAG, "onRenderFail error: %s", e.getMessage());
                        finishWithWatchAgain();
                    }
                }

                @Override
                public void onAdClick() {
                    try {
                        UnionAdWrapper ad = mAd;
                        if (ad == null || isPageDead()) return;
                        // 仅在没有弹窗和挽留弹窗时，跳转落地页前恢复声音
                        if (mPromptView == null && mRetentionView == null) {
                            // The user is heading to a landing page, so sound is restored unless
                            // they muted it themselves.
                            ensureAudibleBeforeOpenLanding();
                        }
                        if (mListener != null) mListener.onAdVideoBarClick();
                        AdEventReporter.reportAdClick(ad.getAdInfo());
                    } catch (Throwable e) {
                        BLogger.e(TAG, "onAdClick error: %s", e.getMessage());
                    }
                }

                @Override
                public void onAdShow() {
                    try {
                        UnionAdWrapper ad = mAd;
                        if (ad == null || isPageDead()) return;
                        // finishAd subtracts this from the close time to report exposure duration.
                        ad.lastShowTime = System.currentTimeMillis();
                        if (mListener != null) mListener.onAdShow();
                        AdEventReporter.reportAdImpress(ad.getAdInfo());
                    } catch (Throwable e) {
                        BLogger.e(TAG, "onAdShow error: %s", e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            BLogger.e(TAG, "renderAd error: %s", e.getMessage());
            finishWithWatchAgain();
        }
    }

    /** 记录待显示的弹窗，2s 后尝试弹出 */
    private void postDelayedPrompt(PromptType type, UnionAdInfo adInfo) {
        // Only one request is kept: a second call replaces the type, info and deadline, and
        // schedulePendingPromptDelay removes the earlier runnable. The runnable goes through
        // showPendingPromptIfPossible, which re-checks foreground, overlays and the render delay.
        mPendingPromptType = type;
        mPendingPromptAdInfo = adInfo;
        mPendingPromptShowAtMs = System.currentTimeMillis() + 2000L;
        schedulePendingPromptDelay(2000L);
    }

    /**
     * 安排浏览类弹窗；素材为空时仅记录日志，仍展示弹窗。
     */
    private void postDelayedBrowsePromptIfDataReady(UnionAdInfo adInfo) {
        // Without an ad there is no material to check, so BROWSE is requested directly.
        if (mAd == null) {
            postDelayedPrompt(PromptType.BROWSE, adInfo);
            return;
        }
        String iconUrl = mAd.getAdPromptIconUrl();
        String appName = mAd.getAdPromptAppName();
        String promptDesc = mAd.getAdPromptDesc();
        boolean hasMaterial = !TextUtils.isEmpty(iconUrl)
                || !TextUtils.isEmpty(appName)
                || !TextUtils.isEmpty(promptDesc);
        if (!hasMaterial) {
            BLogger.d("UAD_FEED_LOG", "BROWSE 弹窗素材为空 source=%s，仍展示浏览提示弹窗", mAd != null ? mAd.source() : "null");
        }
        postDelayedPrompt(PromptType.BROWSE, adInfo);
    }

    // ================================================================
    //  弹窗系统（原生 View + Overlay）
    // ================================================================
    /**
     * 显示弹窗
     */
    private void showPromptDialog(PromptType type, UnionAdInfo adInfo) {
        // Only one overlay exists at a time: any current prompt and retention dialog are removed
        // first, and the retention dialog is dropped without restoring what it hid.
        if (isPageDead() || type == null) return;
        try {
            // 清除待显示请求，移除已有的弹窗与挽留弹窗
            clearPendingPromptRequest();
            if (mPromptView != null) {
                cancelPromptAnimations();
                safeRemoveView(mPromptDecor, mPromptView);
                mPromptView = null;
                mPromptDecor = null;
            }
            if (mRetentionView != null) {
                safeRemoveView(mRetentionDecor, mRetentionView);
                mRetentionView = null;
                mRetentionDecor = null;
                mPromptHiddenForRetention = false;
            }

            if (mAd != null) {
                // 弹窗期间暂停视频
                try { mAd.pauseVideoPlayback(); } catch (Throwable ignored) {}
                // The user's mute choice is saved before any auto-mute so
                // restoreAutoMuteAfterPromptIfNeeded can tell the two apart.
                mMuteBeforePrompt = mIsMuted;
                mAutoMutedForPrompt = false;
                // isNativeVideoAvailable() 为 false 且未静音时，弹窗期间自动静音
                if (!mAd.isNativeVideoAvailable() && !mIsMuted) {
                    applyMuteState(true);
                    mAutoMutedForPrompt = true;
                }
            }

            this.mCurrentPromptType = type;
            // The top skip text switches to the prompt's call to action, e.g. "去安装应用可领奖 | 跳过" for
            // INSTALL.
            applyTopSkipTextForPrompt(type, adInfo);

            LayoutInflater inflater = getLayoutInflater();
            // The decor is passed only so layout params are built; attachToRoot is false and the
            // view is added at the end, after all bindings succeed.
            View promptRoot = inflater.inflate(
                    R.layout.union_native_install_prompt,
                    (ViewGroup) getWindow().getDecorView(), false);

            // 绑定控件（从 promptRoot 中查找）
            TextView tvTitle = (TextView) promptRoot.findViewById(R.id.tv_prompt_title);
            LinearLayout llBrowseTitleRow = (LinearLayout) promptRoot.findViewById(R.id.ll_browse_title_row);
            TextView tvBrowseNum = (TextView) promptRoot.findViewById(R.id.tv_browse_num);
            TextView btnAction = (TextView) promptRoot.findViewById(R.id.btn_prompt_action);
            TextView tvSkip = (TextView) promptRoot.findViewById(R.id.tv_prompt_skip);
            TextView handGuide = (TextView) promptRoot.findViewById(R.id.tv_prompt_hand_guide);
            TextView tvSwipeHint = (TextView) promptRoot.findViewById(R.id.tv_prompt_swipe_hint);
            TextView tvContinuePlay = (TextView) promptRoot.findViewById(R.id.tv_prompt_continue_play);
            TextView tvHint = (TextView) promptRoot.findViewById(R.id.tv_prompt_hint);

            // 静音按钮 / 广告标识 / 反馈
            final ImageView ivPromptSound = (ImageView) promptRoot.findViewById(R.id.iv_prompt_sound_btn);
            ImageView ivPromptAdLogo = (ImageView) promptRoot.findViewById(R.id.iv_prompt_ad_logo);
            TextView tvPromptFeedback = (TextView) promptRoot.findViewById(R.id.tv_prompt_feedback);
            TextView tvPromptAdLabel = (TextView) promptRoot.findViewById(R.id.tv_prompt_ad_label);

            // 弹窗底部应用信息（图标/名称/描述）
            LinearLayout llPromptAppInfo = (LinearLayout) promptRoot.findViewById(R.id.ll_prompt_app_info);
            // 底部卡片点击区
            View llPromptCardClickArea = promptRoot.findViewById(R.id.ll_prompt_card_click_area);
            ImageView ivAppIcon = (ImageView) promptRoot.findViewById(R.id.iv_prompt_app_icon);
            TextView tvAppName = (TextView) promptRoot.findViewById(R.id.tv_prompt_app_name);
            TextView tvAppDesc = (TextView) promptRoot.findViewById(R.id.tv_prompt_app_desc);

            // 将广告标识所在行抬高到导航栏之上，底部与右侧留 8dp
            View soundRow = ivPromptAdLogo != null ? (View) ivPromptAdLogo.getParent() : null;
            if (soundRow != null) {
                // Bottom margin is the navigation bar height plus 8 dp, e.g. a 144 px bar at
                // density 3 gives 144 + 24 = 168 px. It applies only when the row sits in a
                // FrameLayout.
                int navBarH = InstallPromptManager.getNavigationBarHeight(NativeFeedAdActivity.this);
                int bottomPadPx = navBarH + (int)(8 * getResources().getDisplayMetrics().density);
                if (soundRow.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) soundRow.getLayoutParams();
                    lp.bottomMargin = bottomPadPx;
                    lp.rightMargin = (int)(8 * getResources().getDisplayMetrics().density);
                    soundRow.setLayoutParams(lp);
                }
            }

            if (ivPromptSound != null) {
                ivPromptSound.setImageResource(mIsMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
                ivPromptSound.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { toggleSoundFromPopup(ivPromptSound); }
                });
            }
            // The text label shows only when no logo image is bound: "gdt" always uses the
            // built-in drawable, others try bindAdLogo, and "tt" falls back to its built-in
            // drawable if binding fails.
            if (ivPromptAdLogo != null && mAd != null) {
                String source = mAd.source();
                boolean adLogoBound;
                // GDT 直接使用内置 logo；其余优先绑定平台 logo，TT 绑定失败时降级为内置 logo
                if ("gdt".equalsIgnoreCase(source)) {
                    ivPromptAdLogo.setImageResource(R.drawable.gdt_ad_logo);
                    ivPromptAdLogo.setVisibility(View.VISIBLE);
                    adLogoBound = true;
                } else {
                    adLogoBound = mAd.bindAdLogo(NativeFeedAdActivity.this, ivPromptAdLogo);
                }
                if (!adLogoBound && "tt".equalsIgnoreCase(source)) {
                    ivPromptAdLogo.setImageResource(R.drawable.tt_ad_logo);
                    ivPromptAdLogo.setVisibility(View.VISIBLE);
                    adLogoBound = true;
                }
                if (tvPromptAdLabel != null) {
                    tvPromptAdLabel.setVisibility(adLogoBound ? View.GONE : View.VISIBLE);
                }
            }
            if (tvPromptFeedback != null) {
                // 仅当广告平台提供 dislike/反馈能力时才展示"反馈"
                boolean hasDislike = false;
                try {
                    hasDislike = mAd != null && mAd.hasDislikeOptions(NativeFeedAdActivity.this);
                } catch (Throwable ignored) {
                    hasDislike = false;
                }
                tvPromptFeedback.setVisibility(hasDislike ? View.VISIBLE : View.GONE);
                if (hasDislike) {
                    tvPromptFeedback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (mAd != null && !isPageDead()) {
                                    mAd.showFeedbackDialog(NativeFeedAdActivity.this);
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                }
            }

            // 应用信息优先取 mAd 上报的素材，为空时回退到 adInfo
            String iconUrl = mAd != null ? mAd.getAdPromptIconUrl() : null;
            String appName = mAd != null ? mAd.getAdPromptAppName() : null;
            String desc = mAd != null ? mAd.getAdPromptDesc() : null;
            if (TextUtils.isEmpty(iconUrl) && adInfo != null) iconUrl = adInfo.getIconUrl();
            if (TextUtils.isEmpty(appName) && adInfo != null) appName = adInfo.getAppName();
            if (TextUtils.isEmpty(appName) && adInfo != null) appName = adInfo.getTitle();
            if (TextUtils.isEmpty(desc) && adInfo != null) desc = adInfo.getTitle();

            BLogger.d(TAG, "showPromptDialog [%s] type=%s iconUrl=%s appName=%s desc=%s",
                    mAd != null ? mAd.source() : "null", type,
                    iconUrl, appName, desc);

            // 绑定应用信息（图标/名称/描述）
            if (ivAppIcon != null) {
                if (!TextUtils.isEmpty(iconUrl)) {
                    ivAppIcon.setVisibility(View.VISIBLE);
                    // 使用 Glide 加载网络图片
                    int appIconRadius = (int) (10 * getResources().getDisplayMetrics().density);
                    try {
                        Glide.with(this)
                                .load(iconUrl)
                                .transform(new MultiTransformation<Bitmap>(
                                        new CenterCrop(),
                                        new RoundedCorners(appIconRadius)))
                                .placeholder(android.R.drawable.ic_menu_gallery)
                                .into(ivAppIcon);
                    } catch (Throwable e) {
                        // A Glide failure keeps the icon's space (INVISIBLE, not GONE) so the row
                        // layout stays put.
                        ivAppIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 无图标时保留占位
                    ivAppIcon.setVisibility(View.INVISIBLE);
                }
            }
            if (tvAppName != null) {
                tvAppName.setVisibility(TextUtils.isEmpty(appName) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(appName)) {
                    tvAppName.setText(appName);
                }
            }
            if (tvAppDesc != null) {
                tvAppDesc.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(desc)) {
                    tvAppDesc.setText(desc);
                }
            }

            // "继续播放视频内容"添加下划线
            if (tvContinuePlay != null) {
                SpannableString spannable = new SpannableString("继续播放视频内容");
                spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvContinuePlay.setText(spannable);
            }
            // Computed once and reused for every prompt type's in-dialog skip link.
            final String skipText = getPromptSkipText(type, adInfo);

            // 统一跳转点击监听器（底部按钮/图标/名称/描述等区域点击）
            final View.OnClickListener adClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mInstallClicked = mCurrentPromptType == PromptType.INSTALL;
                        ensureAudibleBeforeOpenLanding();
                        if (mAd != null) mAd.performAdClick();
                        if (mListener != null) mListener.onAdVideoBarClick();
                        AdEventReporter.reportAdClick(mAd != null ? mAd.getAdInfo() : null);
                    } catch (Throwable e) {
                        BLogger.e(TAG, "adClick error: %s", e.getMessage());
                    }
                }
            };

            // 浏览类弹窗专用点击监听器：在跳转落地页前记录时间戳
            final View.OnClickListener browseClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mBrowseClickTime = System.currentTimeMillis();
                        ensureAudibleBeforeOpenLanding();
                        if (mAd != null) mAd.performAdClick();
                        if (mListener != null) mListener.onAdVideoBarClick();
                        AdEventReporter.reportAdClick(mAd != null ? mAd.getAdInfo() : null);
                        // 结果弹窗由 handleBrowseReturnIfNeeded 决定
                        dismissPromptView();
                    } catch (Throwable e) {
                        BLogger.e(TAG, "browseGoClick error: %s", e.getMessage());
                    }
                }
            };

            // 记录挽留弹窗触发前的弹窗类型，用于挽留弹窗取消后恢复
            this.mRetentionBackType = type;
            this.mRetentionBackAdInfo = adInfo;
            // 跳过入口：弹出挽留弹窗
            final View.OnClickListener retentionClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRetentionDialog(adInfo);
                }
            };

            // 浏览弹窗显示时长数字行并启动弹跳动画，其余弹窗显示标题
            if (type == PromptType.BROWSE) {
                if (tvTitle != null) tvTitle.setVisibility(View.GONE);
                if (llBrowseTitleRow != null) llBrowseTitleRow.setVisibility(View.VISIBLE);
                if (tvBrowseNum != null) {
                    tvBrowseNum.setText(String.valueOf(mCountdownSeconds));
                    startNumBounceAnimation(tvBrowseNum);
                }
            } else {
                if (llBrowseTitleRow != null) llBrowseTitleRow.setVisibility(View.GONE);
                if (tvTitle != null) tvTitle.setVisibility(View.VISIBLE);
            }

            switch (type) {
                case TASK_COMPLETE:
                    if (tvTitle != null) tvTitle.setText(mTaskResultFromInstall
                             ? "恭喜完成安装，奖励已发放" : "恭喜提前获得奖励");
                    if (btnAction != null) btnAction.setText(mTaskResultFromInstall ? "返回继续体验" : "继续浏览内容");
                    if (tvSkip != null) {
                        tvSkip.setText(skipText);
                        bindSafeActionClick(tvSkip, retentionClickListener);
                    }
                    if (tvHint != null) {
                        tvHint.setVisibility(View.GONE);
                    }
                    // Showing TASK_COMPLETE grants the reward right away; repeated shows, e.g.
                    // after the retention dialog, are no-ops thanks to mRewardGranted.
                    grantRewardIfNeed();
                    // 按钮与卡片点击区跳转广告
                    if (btnAction != null) btnAction.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { adClickListener.onClick(v); }
                    });
                    if (llPromptCardClickArea != null) llPromptCardClickArea.setOnClickListener(adClickListener);
                    if (tvContinuePlay != null) {
                        tvContinuePlay.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                dismissPromptView();
                                // 关闭弹窗，继续播放视频，允许关闭
                                if (mAd != null) {
                                    try { mAd.resumeVideoPlayback(); } catch (Throwable ignored) {}
                                }
                                // Continuing after a completed task makes the page closable and
                                // switches the top text to "奖励已领取 | 跳过".
                                mIsCanClose = true;
                                updateMainSkipToRewardState();
                            }
                        });
                    }
                    break;
                case TASK_INCOMPLETE:
                    if (tvTitle != null) tvTitle.setText(mTaskResultFromInstall
                            ? "未完成安装，奖励未发放"
                            : "任务失败 未完整浏览" + mCountdownSeconds + "秒");
                    if (btnAction != null) btnAction.setText(mTaskResultFromInstall ? "继续安装" : "再试一次");
                    if (tvSkip != null) {
                        tvSkip.setText(skipText);
                        bindSafeActionClick(tvSkip, retentionClickListener);
                    }
                    if (tvHint != null) {
                        tvHint.setVisibility(View.VISIBLE);
                        tvHint.setText("请勿中断浏览以免任务失败");
                    }
                    // "继续安装"：已安装则直接转为任务完成，否则重新触发广告点击
                    if (mTaskResultFromInstall) {
                        final View.OnClickListener installRetryListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    UnionAdInfo currentInfo = mAd != null ? mAd.getAdInfo() : null;
                                    if (currentInfo != null && isInstalledForPrompt(currentInfo)) {
                                        BLogger.d(TAG, "installRetryClick: app already installed → TASK_COMPLETE");
                                        dismissPromptView();
                                        mTaskResultFromInstall = true;
                                        showPromptDialog(PromptType.TASK_COMPLETE, currentInfo);
                                        if (mAd != null) {
                                            mAd.setOpenActionText(NativeFeedAdActivity.this, true);
                                        }
                                        return;
                                    }
                                    mCurrentPromptType = PromptType.INSTALL;
                                    adClickListener.onClick(v);
                                } catch (Throwable e) {
                                    BLogger.e(TAG, "installRetryClick error: %s", e.getMessage());
                                }
                            }
                        };
                        if (llPromptAppInfo != null) llPromptAppInfo.setOnClickListener(installRetryListener);
                        if (llPromptCardClickArea != null) llPromptCardClickArea.setOnClickListener(installRetryListener);
                        if (btnAction != null) btnAction.setOnClickListener(installRetryListener);
                        if (tvSwipeHint != null) tvSwipeHint.setOnClickListener(installRetryListener);
                        if (tvPromptAdLabel != null) tvPromptAdLabel.setOnClickListener(installRetryListener);
                    } else {
                        // "再试一次"走浏览流程，统一使用 browseClickListener（记录 mBrowseClickTime）
                        if (llPromptAppInfo != null) llPromptAppInfo.setOnClickListener(browseClickListener);
                        if (llPromptCardClickArea != null) llPromptCardClickArea.setOnClickListener(browseClickListener);
                        if (btnAction != null) btnAction.setOnClickListener(browseClickListener);
                        if (tvSwipeHint != null) tvSwipeHint.setOnClickListener(browseClickListener);
                        if (tvPromptAdLabel != null) tvPromptAdLabel.setOnClickListener(browseClickListener);
                    }
                    // "继续播放视频内容"：关闭弹窗，恢复视频并重新倒计时
                    if (tvContinuePlay != null) {
                        tvContinuePlay.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                dismissPromptView();
                                if (mAd != null) {
                                    try { mAd.resumeVideoPlayback(); } catch (Throwable ignored) {}
                                }
                                startCountdown();
                            }
                        });
                    }
                    break;
                case INSTALL:
                    // The hint promises a reward after install. Every click area uses
                    // adClickListener, which marks the install click for onResume.
                    if (tvTitle != null) tvTitle.setText("安装完成即可免看此广告");
                    if (btnAction != null) btnAction.setText("立即安装");
                    if (tvSkip != null) {
                        tvSkip.setText(skipText);
                        bindSafeActionClick(tvSkip, retentionClickListener);
                    }
                    if (tvHint != null) tvHint.setText("安装完成后返回即可领取奖励");
                    if (llPromptAppInfo != null) llPromptAppInfo.setOnClickListener(adClickListener);
                    if (llPromptCardClickArea != null) llPromptCardClickArea.setOnClickListener(adClickListener);
                    if (btnAction != null) btnAction.setOnClickListener(adClickListener);
                    if (tvSwipeHint != null) tvSwipeHint.setOnClickListener(adClickListener);
                    if (tvPromptAdLabel != null) tvPromptAdLabel.setOnClickListener(adClickListener);
                    // "继续播放视频内容"：关闭弹窗，恢复视频播放
                    if (tvContinuePlay != null) {
                        tvContinuePlay.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                dismissPromptView();
                                if (mAd != null) {
                                    try { mAd.resumeVideoPlayback(); } catch (Throwable ignored) {}
                                }
                                startCountdown();
                            }
                        });
                    }
                    break;
                case BROWSE:
                    // Every click area uses browseClickListener, so the time away starts counting
                    // on any of them.
                    if (btnAction != null) btnAction.setText("点击查看详情");
                    if (tvSkip != null) {
                        tvSkip.setText(skipText);
                        bindSafeActionClick(tvSkip, retentionClickListener);
                    }
                    if (tvHint != null) tvHint.setText("浏览达到时长即可领取奖励，中途返回则任务失败");
                    if (llPromptAppInfo != null) llPromptAppInfo.setOnClickListener(browseClickListener);
                    if (llPromptCardClickArea != null) llPromptCardClickArea.setOnClickListener(browseClickListener);
                    if (btnAction != null) btnAction.setOnClickListener(browseClickListener);
                    if (tvSwipeHint != null) tvSwipeHint.setOnClickListener(browseClickListener);
                    if (tvPromptAdLabel != null) tvPromptAdLabel.setOnClickListener(browseClickListener);
                    if (tvContinuePlay != null) {
                        tvContinuePlay.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                dismissPromptView();
                                if (mAd != null) {
                                    try { mAd.resumeVideoPlayback(); } catch (Throwable ignored) {}
                                }
                                startCountdown();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

            // 启动手势引导动画
            if (handGuide != null) startFingerBounceAnimation(handGuide);

            // 将弹窗 View 添加到 DecorView 顶层
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            // Added after prepare so it lands above the ad content; the view and its parent are
            // kept for dismissPromptView and safeRemoveView.
            decor.addView(promptRoot);
            mPromptView = promptRoot;
            mPromptDecor = decor;

        } catch (Throwable e) {
            BLogger.e(TAG, "showPromptDialog error: %s", e.getMessage());
        }
    }

    /**
     * 显示挽留弹窗（"确定要退出吗？"遮罩）。
     * 当前弹窗会被移除，"继续观看"后由 dismissRetentionDialog 重新生成。
     */
    private void showRetentionDialog(UnionAdInfo adInfo) {
        // A second open request while one is showing is ignored, so repeated skip taps add no
        // extra overlays.
        if (mRetentionView != null || isPageDead()) return;
        try {
            // 挽留期间取消待弹出弹窗的延迟任务（保留待显示请求）
            clearPendingPromptDelay(false);
            // 移除当前弹窗，并标记需要在"继续观看"后恢复
            if (mPromptView != null) {
                cancelPromptAnimations();
                safeRemoveView(mPromptDecor, mPromptView);
                mPromptView = null;
                mPromptDecor = null;
                mPromptHiddenForRetention = true;
            }

            View retentionRoot = getLayoutInflater().inflate(
                    R.layout.union_native_retention_dialog,
                    (ViewGroup) getWindow().getDecorView(), false);

            TextView tvMsg = (TextView) retentionRoot.findViewById(R.id.tv_retention_msg);
            TextView btnGo = (TextView) retentionRoot.findViewById(R.id.btn_retention_go);
            TextView tvExit = (TextView) retentionRoot.findViewById(R.id.tv_retention_exit);

            // 文案
            boolean isDownloadAd = resolveIsDownloadAd(adInfo);
            if (tvMsg != null) {
                // Download ads also mention installing; the seconds come from mCountdownSeconds,
                // e.g. "继续观看5秒...".
                tvMsg.setText(isDownloadAd
                        ? "继续观看" + mCountdownSeconds + "秒或安装应用即可领奖，\n确定要退出吗？"
                        : "继续观看" + mCountdownSeconds + "秒即可领奖，\n确定要退出吗？");
            }
            // "坚持退出"加下划线
            if (tvExit != null) {
                SpannableString spanned = new SpannableString("坚持退出");
                spanned.setSpan(new UnderlineSpan(), 0, spanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvExit.setText(spanned);
            }

            // 继续观看
            if (btnGo != null) {
                bindSafeActionClick(btnGo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissRetentionDialog(true); // true = 恢复弹窗
                    }
                });
            }

            // 坚持退出
            if (tvExit != null) {
                bindSafeActionClick(tvExit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finishAd reports skip (if unrewarded) and close to the listener, then
                        // finishes.
                        finishAd();
                    }
                });
            }

            // 添加到窗口顶层
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            // bringChildToFront keeps the dialog above the ad and any other decor children.
            decor.addView(retentionRoot);
            decor.bringChildToFront(retentionRoot);
            mRetentionView = retentionRoot;
            mRetentionDecor = decor;
        } catch (Throwable e) {
            BLogger.e(TAG, "showRetentionDialog error: %s", e.getMessage());
        }
    }

    /**
     * 关闭挽留弹窗
     * @param resumeBack true=点击"继续观看"，需要恢复被隐藏的弹窗
     */
    private void dismissRetentionDialog(boolean resumeBack) {
        // Removal tolerates a view that is already detached.
        safeRemoveView(mRetentionDecor, mRetentionView);
        mRetentionView = null;
        mRetentionDecor = null;

        // 恢复被挽留弹窗隐藏的弹窗
        if (resumeBack && mPromptHiddenForRetention && mRetentionBackType != null) {
            mPromptHiddenForRetention = false;
            showPromptDialog(mRetentionBackType, mRetentionBackAdInfo);
            // 清理备份信息
            mRetentionBackType = null;
            mRetentionBackAdInfo = null;
            return;
        }

        // 无被隐藏的弹窗时直接清除恢复信息
        mPromptHiddenForRetention = false;
        mRetentionBackType = null;
        mRetentionBackAdInfo = null;

        // 点"继续观看"时，优先显示待弹出的弹窗
        if (resumeBack && showPendingPromptIfPossible()) return;

        // 否则重启倒计时
        if (!mIsCanClose && mPromptView == null && mCountDownTimer == null) {
            startCountdown();
        }
    }

    // ================================================================
    //  弹窗 View 管理
    // ================================================================

    private void dismissPromptView() {
        // Clears the type as well as the view, restores any auto-mute, and resets the top text:
        // reward text once rewarded or closable, otherwise the remaining seconds. The video
        // resumes 120 ms later.
        cancelPromptAnimations();
        safeRemoveView(mPromptDecor, mPromptView);
        mPromptView = null;
        mPromptDecor = null;
        mCurrentPromptType = null;
        restoreAutoMuteAfterPromptIfNeeded();
        if (mRewardGranted || mIsCanClose) {
            updateMainSkipToRewardState();
        } else {
            updateTopCountdownSkipText();
        }
        autoResumeAdVideoIfVisible();
    }

    /**
     * Shared end state of the top button for every path that grants the reward or allows closing.
     */
    private void updateMainSkipToRewardState() {
        if (tvCountdownSkip == null) return;
        tvCountdownSkip.setText("奖励已领取 | 跳过");
        tvCountdownSkip.setVisibility(View.VISIBLE);
    }

    // ================================================================
    //  静音管理
    // ================================================================

    private void toggleSound() {
        // Counts as an explicit user action, so unmuting may raise the system volume from 0.
        mIsMuted = !mIsMuted;
        applyMuteState(mIsMuted, true);
        if (ivSoundBtn != null) {
            ivSoundBtn.setImageResource(mIsMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        }
    }

    /**
     * A user tap in the popup takes over from auto-mute, so dismissing the prompt won't change the
     * sound back. Both the popup icon and the page icon are updated.
     */
    private void toggleSoundFromPopup(ImageView soundButton) {
        if (mAutoMutedForPrompt) {
            mAutoMutedForPrompt = false;
        }
        mIsMuted = !mIsMuted;
        applyMuteState(mIsMuted, true);
        int resId = mIsMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on;
        if (soundButton != null) {
            soundButton.setImageResource(resId);
        }
        if (ivSoundBtn != null) {
            ivSoundBtn.setImageResource(resId);
        }
    }

    private void applyMuteState(boolean muted) {
        applyMuteState(muted, false);
    }

    /**
     * The player is always updated; the system stream only for ads without a native ad object.
     * Muting records the current volume once and sets 0. Unmuting restores that recorded volume,
     * or for a user tap at volume 0 sets the ratio volume. E.g. volume 7, mute → saved 7, set 0;
     * unmute → set 7, saved reset to -1.
     */
    private void applyMuteState(boolean muted, boolean explicitUserAction) {
        // 同步广告播放器静音状态
        if (mAd != null) {
            try {
                mAd.setVideoMuted(muted);
            } catch (Throwable ignored) {
            }
        }
        // 仅在需要时改动系统 STREAM_MUSIC 音量
        if (!shouldAdjustSystemMediaVolume()) {
            return;
        }
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return;
            if (muted) {
                if (isSystemMediaSilent(audioManager)) return;
                if (mSystemMusicVolumeBeforeMute < 0) {
                    mSystemMusicVolumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                rememberSystemVolumeBeforeTouch(audioManager);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else {
                boolean hadSystemVolume = mSystemMusicVolumeBeforeMute >= 0;
                // Automatic unmutes with nothing recorded leave the system volume alone.
                if (!explicitUserAction && !hadSystemVolume) return;
                rememberSystemVolumeBeforeTouch(audioManager);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                if (hadSystemVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemMusicVolumeBeforeMute, 0);
                    mSystemMusicVolumeBeforeMute = -1;
                } else if (explicitUserAction && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, userUnmuteVolume(audioManager), 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Never returns 0 for a positive max: max 15 → 3, max 3 → round(0.6) = 1, max 2 → round(0.4) =
     * 0, raised to 1.
     */
    private int userUnmuteVolume(AudioManager audioManager) {
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume <= 0) return 0;
        return Math.max(1, Math.round(maxVolume * USER_UNMUTE_VOLUME_RATIO));
    }

    /**
     * Any failure reading the AudioManager counts as not silent.
     */
    private boolean isSystemMediaSilent() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            return audioManager != null && isSystemMediaSilent(audioManager);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Silent means STREAM_MUSIC volume ≤ 0 or the stream is muted.
     */
    private boolean isSystemMediaSilent(AudioManager audioManager) {
        try {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0 || audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Runs only until the first capture, so the values kept are the ones from before this page
     * changed anything; a failed read stores -1, and the later restore then skips the volume step.
     */
    private void rememberSystemVolumeBeforeTouch(AudioManager audioManager) {
        if (mSystemVolumeTouched) return;
        try {
            mSystemVolumeBeforeTouch = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mSystemStreamMutedBeforeTouch = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {
            mSystemVolumeBeforeTouch = -1;
            mSystemStreamMutedBeforeTouch = false;
        }
        mSystemVolumeTouched = true;
    }

    /**
     * The flag is cleared first so a second call does nothing. The volume is restored before the
     * mute flag so the final mute state wins.
     */
    private void restoreSystemVolumeIfNeeded() {
        if (!mSystemVolumeTouched) return;
        mSystemVolumeTouched = false;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return;
            if (mSystemVolumeBeforeTouch >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVolumeBeforeTouch, 0);
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mSystemStreamMutedBeforeTouch ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The system stream is adjusted only when the ad carries no native ad object.
     */
    private boolean shouldAdjustSystemMediaVolume() {
        return mAd != null && !mAd.hasNativeAdObject();
    }

    // ================================================================
    //  动画
    // ================================================================

    /** 浏览时长数字上下弹跳动画 */
    private void startNumBounceAnimation(View target) {
        // Any earlier number animation is cancelled first so only one runs. It moves 0 → -18 → 0
        // px every 700 ms forever, and the animator is also tagged on the view under the
        // tv_browse_num key.
        if (target == null) return;
        cancelAnimator(mNumBounceAnim, R.id.tv_browse_num);
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", 0f, -18f, 0f);
        animator.setDuration(700);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new OvershootInterpolator(2f));
        animator.start();
        mNumBounceAnim = animator;
        target.setTag(R.id.tv_browse_num, animator);
    }

    /**
     * Same pattern as the number bounce: -10 px over 600 ms with deceleration, tagged under the
     * hand-guide key.
     */
    private void startFingerBounceAnimation(View target) {
        if (target == null) return;
        cancelAnimator(mFingerBounceAnim, R.id.tv_prompt_hand_guide);
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", 0f, -10f, 0f);
        animator.setDuration(600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        mFingerBounceAnim = animator;
        target.setTag(R.id.tv_prompt_hand_guide, animator);
    }

    private void cancelPromptAnimations() {
        mNumBounceAnim = cancelAnimator(mNumBounceAnim, R.id.tv_browse_num);
        mFingerBounceAnim = cancelAnimator(mFingerBounceAnim, R.id.tv_prompt_hand_guide);
    }

    /**
     * Returns null so callers can cancel and clear their field in one assignment.
     */
    private ObjectAnimator cancelAnimator(ObjectAnimator animator, int tagKey) {
        if (animator == null) return null;
        Object target = animator.getTarget();
        animator.cancel();
        if (target instanceof View) ((View) target).setTag(tagKey, null);
        return null;
    }

    /**
     * Rebuilds animations on the existing prompt view; the number only bounces for BROWSE and when
     * visible.
     */
    private void restartPromptAnimationsIfNeeded() {
        if (mPromptView == null || isPageDead()) return;
        if (mCurrentPromptType == PromptType.BROWSE) {
            View numView = mPromptView.findViewById(R.id.tv_browse_num);
            if (numView != null && numView.getVisibility() == View.VISIBLE) {
                startNumBounceAnimation(numView);
            }
        }
        View guide = mPromptView.findViewById(R.id.tv_prompt_hand_guide);
        if (guide != null) startFingerBounceAnimation(guide);
    }

    // ================================================================
    //  倒计时 & 奖励
    // ================================================================

    private void startCountdown() {
        // After the reward, no timer is needed; the page just becomes closable.
        if (mRewardGranted) {
            mIsCanClose = true;
            updateMainSkipToRewardState();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            return;
        }
        // Any running timer is replaced and the count starts from the full mTopCountdownSeconds.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        long topCountdownMs = mTopCountdownSeconds * 1000L;
        mTopRemainSeconds = mTopCountdownSeconds;
        updateTopCountdownSkipText();
        mCountDownTimer = new CountDownTimer(topCountdownMs, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks that arrive after the page dies stop the timer.
                if (isPageDead()) { cancel(); return; }
                try {
                    if (mRewardGranted) {
                        cancel();
                        mCountDownTimer = null;
                        mIsCanClose = true;
                        updateMainSkipToRewardState();
                        return;
                    }
                    // 顶部倒计时按秒递减，最小显示 1
                    mTopRemainSeconds = Math.max(1, (long) Math.ceil(millisUntilFinished / 1000f));
                    updateTopCountdownSkipText();
                } catch (Throwable ignored) {}
            }

            @Override
            public void onFinish() {
                if (isPageDead()) return;
                try {
                    if (mRewardGranted) {
                        mCountDownTimer = null;
                        mIsCanClose = true;
                        updateMainSkipToRewardState();
                        return;
                    }
                    // Running out the countdown makes the page closable and grants the reward.
                    mIsCanClose = true;
                    updateMainSkipToRewardState();
                    grantRewardIfNeed();
                } catch (Throwable ignored) {}
            }
        };
        mCountDownTimer.start();
    }

    private void cancelTimers() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        clearPendingPromptDelay(true);
    }

    /**
     * Created on first use on the main looper; cancelDeferredRunnables returns early when it was
     * never created.
     */
    private Handler promptHandler() {
        if (mPromptHandler == null) {
            mPromptHandler = new Handler(Looper.getMainLooper());
        }
        return mPromptHandler;
    }


    /**
     * isDestroyed needs API 17, so older devices rely on isFinishing alone.
     */
    private boolean isPageDead() {
        return isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed());
    }

    private void cancelDeferredRunnables() {
        if (mPromptHandler == null) return;
        if (mInstallReturnRunnable != null) {
            mPromptHandler.removeCallbacks(mInstallReturnRunnable);
            mInstallReturnRunnable = null;
        }
        if (mBrowseReturnRunnable != null) {
            mPromptHandler.removeCallbacks(mBrowseReturnRunnable);
            mBrowseReturnRunnable = null;
        }
        if (mAutoResumeRunnable != null) {
            mPromptHandler.removeCallbacks(mAutoResumeRunnable);
            mAutoResumeRunnable = null;
        }
    }

    /** 未发放过奖励时发放奖励，并回调 onVideoComplete / onRewardVerify */
    private void grantRewardIfNeed() {
        // The flag is set before any callback so re-entry from the timer or a TASK_COMPLETE prompt
        // is a no-op. The timer stops, the page becomes closable, and the listener gets
        // onVideoComplete and onRewardVerify(true, 0, "").
        UnionAdWrapper ad = mAd;
        if (mRewardGranted || ad == null) return;
        mRewardGranted = true;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mIsCanClose = true;
        updateMainSkipToRewardState();
        try {
            if (mListener != null) {
                mListener.onVideoComplete();
                mListener.onRewardVerify(true, 0, "");
            }
            AdEventReporter.reportRewardOnly(ad.getAdInfo());
        } catch (Throwable e) {
            BLogger.e(TAG, "grantReward error: %s", e.getMessage());
        }
    }

    // ================================================================
    //  关闭/结束
    // ================================================================

    private void finishAd() {
        // Teardown happens before the ad is released; listener and ad are copied to locals and
        // their fields nulled so callbacks arriving during finish do nothing.
        cancelPromptAnimations();
        cancelDeferredRunnables();
        cancelTimers();
        restoreAutoMuteAfterPromptIfNeeded();
        final UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener listenerToNotify = mListener;
        UnionAdWrapper adToDestroy = mAd;
        // 先置空引用：防止回调/Handler 在 finish() 后继续被执行
        mListener = null;
        mAd = null;
        // 停止播放
        if (adToDestroy != null) {
            try { adToDestroy.stopVideoPlayback(); } catch (Throwable ignored) {}
            // 仅渲染成功后才回调跳过/关闭
            if (mIsRenderSuccess) {
                try {
                    if (!mRewardGranted && listenerToNotify != null) {
                        listenerToNotify.onSkippedVideo();
                    }
                    AdSlotDispatcher.preloadVideoAds(adToDestroy.getAdInfo());
                    if (listenerToNotify != null) {
                        AdEventReporter.reportAdExposure(adToDestroy.getAdInfo(),
                                System.currentTimeMillis() - adToDestroy.lastShowTime);
                        AdEventReporter.reportAdClose(adToDestroy.getAdInfo());
                        listenerToNotify.onAdClose();
                    }
                } catch (Throwable e) {
                    BLogger.e(TAG, "finishAd callback error: %s", e.getMessage());
                }
            }
            try { adToDestroy.destroyAd(); } catch (Throwable ignored) {}
        }
        finish();
    }

    private void finishWithWatchAgain() {
        // Posted to the main handler so it runs after the current callback returns, even when
        // called from onCreate. The ad is destroyed without close reports, and the listener hears
        // onWatchAgain only after finish().
        promptHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isPageDead()) return;
                cancelPromptAnimations();
                cancelDeferredRunnables();
                cancelTimers();
                restoreAutoMuteAfterPromptIfNeeded();
                final UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener listener = mListener;
                // 置空引用：防止 finish() 后回调/Handler 继续访问
                final UnionAdWrapper adToDestroy = mAd;
                mListener = null;
                mAd = null;
                if (adToDestroy != null) {
                    try { adToDestroy.destroyAd(); } catch (Throwable ignored) { }
                }
                finish();
                if (listener != null) {
                    try { listener.onWatchAgain(); } catch (Throwable ignored) { }
                }
            }
        });
    }

    /**
     * Removes the child only while it is still attached to that parent, so repeated dismissals are
     * harmless.
     */
    private void safeRemoveView(ViewGroup parent, View child) {
        try {
            if (parent == null || child == null) return;
            if (child.getParent() == parent) parent.removeView(child);
        } catch (Exception ignored) { }
    }

    /**
     * 无弹窗时延迟 120ms 恢复视频播放
     */
    private void autoResumeAdVideoIfVisible() {
        // Nothing resumes under a prompt; the 120 ms delay lets a prompt shown meanwhile cancel
        // the resume, as the run-time check repeats the test.
        if (mAd == null || mPromptView != null) return;
        // 重复调度时取消前一个
        final Handler handler = promptHandler();
        if (mAutoResumeRunnable != null) {
            handler.removeCallbacks(mAutoResumeRunnable);
        }
        handler.postDelayed(mAutoResumeRunnable = new Runnable() {
            @Override
            public void run() {
                mAutoResumeRunnable = null;
                if (isPageDead() || mPromptView != null) return;
                if (mAd != null) {
                    try { mAd.resumeVideoPlayback(); } catch (Throwable ignored) {}
                }
            }
        }, 120);

    }

    /**
     * The feedback entry appears only when the ad reports dislike options; otherwise its click
     * listener is removed too.
     */
    private void refreshFeedbackButton() {
        if (tvFeedbackBtn == null) return;
        boolean hasDislike = false;
        try {
            hasDislike = mAd != null && mAd.hasDislikeOptions(NativeFeedAdActivity.this);
        } catch (Throwable ignored) {}
        tvFeedbackBtn.setVisibility(hasDislike ? View.VISIBLE : View.GONE);
        if (hasDislike) {
            tvFeedbackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mAd != null && !isPageDead()) {
                            mAd.showFeedbackDialog(NativeFeedAdActivity.this);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } else {
            tvFeedbackBtn.setOnClickListener(null);
        }
    }

    /**
     * 绑定点击：触摸抬起时调用 performClick 并消费触摸事件。
     */
    private void bindSafeActionClick(final View target, final View.OnClickListener listener) {
        // The touch listener consumes every event and clicks on ACTION_UP, so a tap fires even if
        // the finger slides off the view before lifting.
        if (target == null) return;
        target.setClickable(true);
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        target.setOnClickListener(listener);
    }

    /**
     * Prefers the ad's own answer; adInfo.isAppInstall is used only when there is no ad.
     */
    private boolean resolveIsDownloadAd(UnionAdInfo adInfo) {
        return mAd != null ? mAd.isDownloadAd() : (adInfo != null && adInfo.isAppInstall());
    }

    /**
     * The scheduled runnable is always removed; the request data only when asked.
     */
    private void clearPendingPromptDelay(boolean clearPendingData) {
        if (mPromptHandler != null && mPromptRunnable != null) {
            mPromptHandler.removeCallbacks(mPromptRunnable);
        }
        mPromptRunnable = null;
        if (clearPendingData) {
            clearPendingPromptRequest();
        }
    }

    private void clearPendingPromptRequest() {
        mPendingPromptType = null;
        mPendingPromptAdInfo = null;
        mPendingPromptShowAtMs = 0L;
    }

    /**
     * Returns true only when it actually shows the prompt. The ready time is the later of the
     * request deadline and render + 2000 ms: e.g. render at 10000 and request at 10050 gives
     * 12050, so a call at 11000 schedules a 1050 ms check and returns false.
     */
    private boolean showPendingPromptIfPossible() {
        if (mPendingPromptType == null) return false;
        if (!mIsForeground || isFinishing()) return false;
        if (mRetentionView != null || mPromptView != null) return false;
        long now = System.currentTimeMillis();
        long promptDelayReadyAt = mPendingPromptShowAtMs;
        if (mAdRenderedAtMs > 0L) {
            long renderDelayReadyAt = mAdRenderedAtMs + 2000L;
            promptDelayReadyAt = Math.max(promptDelayReadyAt, renderDelayReadyAt);
        }
        // A ready time of 0 means show now.
        long delayMs = promptDelayReadyAt > 0L ? Math.max(0L, promptDelayReadyAt - now) : 0L;
        if (delayMs > 0L) {
            // An already scheduled check is kept, so repeated calls don't stack runnables.
            if (mPromptRunnable == null) {
                schedulePendingPromptDelay(delayMs);
            }
            return false;
        }
        PromptType pendingType = mPendingPromptType;
        UnionAdInfo pendingAdInfo = mPendingPromptAdInfo;
        clearPendingPromptRequest();
        showPromptDialog(pendingType, pendingAdInfo);
        return true;
    }

    /** 从落地页返回后按浏览时长判断任务完成或失败，并延迟弹出结果弹窗 */
    private boolean handleBrowseReturnIfNeeded() {
        // Only one return is judged per click: the timestamp is cleared here. E.g. with
        // mCountdownSeconds 5 the target is 5000 ms; 6200 ms away gives TASK_COMPLETE and 3000 ms
        // gives TASK_INCOMPLETE, shown 300 ms later.
        if (mBrowseClickTime <= 0) return false;
        // 弹窗或挽留弹窗正在显示、或页面正在结束时不处理
        if (mPromptView != null || mRetentionView != null || isFinishing()) return false;
        long duration = System.currentTimeMillis() - mBrowseClickTime;
        long rewardMs = mCountdownSeconds * 1000L;
        mBrowseClickTime = 0;
        final long finalDuration = duration;
        final long finalRewardMs = rewardMs;
        Handler handler = promptHandler();
        if (mBrowseReturnRunnable != null) {
            handler.removeCallbacks(mBrowseReturnRunnable);
        }
        handler.postDelayed(mBrowseReturnRunnable = new Runnable() {
            @Override
            public void run() {
                mBrowseReturnRunnable = null;
                if (isPageDead()) return;
                UnionAdInfo info = mAd != null ? mAd.getAdInfo() : null;
                mTaskResultFromInstall = false;
                PromptType nextType = finalDuration >= finalRewardMs
                        ? PromptType.TASK_COMPLETE : PromptType.TASK_INCOMPLETE;
                showPromptDialog(nextType, info);
            }
        }, 300);
        return true;
    }

    /**
     * A user mute is respected; otherwise sound is restored as a non-user action, so the system
     * volume changes only if this page had recorded it.
     */
    private void ensureAudibleBeforeOpenLanding() {
        if (mIsMuted) {
            BLogger.d(TAG, "LANDING_AUDIO_SKIP mutedByUser=true source=%s",
                    mAd != null ? mAd.source() : "null");
            return;
        }
        BLogger.d(TAG, "LANDING_AUDIO_PRE source=%s mutedByUser=false",
                mAd != null ? mAd.source() : "null");
        applyMuteState(false);
        forceRecoverGdtSystemVolumeIfNeeded();
    }

    /**
     * For "gdt" ads only: a muted stream with a positive volume is unmuted, recording the prior
     * state first; a volume of 0 is left silent. Before and after values are logged.
     */
    private void forceRecoverGdtSystemVolumeIfNeeded() {
        if (mAd == null) return;
        if (!"gdt".equalsIgnoreCase(mAd.source())) return;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) return;
            int volBefore = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean muteBefore = false;
            try {
                muteBefore = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            } catch (Throwable ignored) {}
            if (volBefore <= 0) {
                BLogger.d(TAG, "GDT_AUDIO_SKIP_RECOVER 用户媒体音量为0，保持静音 muteBefore=%b", muteBefore);
                return;
            }
            if (muteBefore) {
                rememberSystemVolumeBeforeTouch(audioManager);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            }
            int volAfter = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean muteAfter = false;
            try {
                muteAfter = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            } catch (Throwable ignored) {}
            BLogger.d(TAG, "GDT_AUDIO_FORCE_RECOVER volBefore=%d muteBefore=%b volAfter=%d muteAfter=%b",
                    volBefore, muteBefore, volAfter, muteAfter);
        } catch (Exception ignored) {}
    }

    /**
     * 安排一个 delay 后尝试显示待弹出的弹窗。
     */
    private void schedulePendingPromptDelay(long delayMs) {
        // Creates the handler if needed and drops any earlier runnable so only one check is
        // queued. If the page is in the background when it fires, the request stays for onResume.
        promptHandler();
        clearPendingPromptDelay(false);
        mPromptRunnable = new Runnable() {
            @Override
            public void run() {
                mPromptRunnable = null;
                if (isFinishing()) {
                    clearPendingPromptRequest();
                    return;
                }
                if (!mIsForeground) {
                    return;
                }
                if (mRetentionView != null || mPromptView != null) return;
                showPendingPromptIfPossible();
            }
        };
        mPromptHandler.postDelayed(mPromptRunnable, Math.max(0, delayMs));
    }

    /**
     * Only an auto-mute is undone, and only when the user was unmuted both before the prompt and
     * now.
     */
    private void restoreAutoMuteAfterPromptIfNeeded() {
        if (!mAutoMutedForPrompt) return;
        if (!mMuteBeforePrompt && !mIsMuted) {
            applyMuteState(false);
        }
        mAutoMutedForPrompt = false;
    }

    /**
     * Starts the countdown only when nothing else owns the screen: render done, not closable, no
     * timer, no prompt or retention dialog, and no pending prompt request.
     */
    private void ensureTopCountdownRunningIfNeeded() {
        if (mRewardGranted) {
            mIsCanClose = true;
            updateMainSkipToRewardState();
            return;
        }
        if (!mIsRenderSuccess || mIsCanClose) return;
        if (mCountDownTimer != null) return;
        if (mPromptView != null || mRetentionView != null) return;
        if (mPromptRunnable != null || mPendingPromptType != null) return;
        startCountdown();
    }

    // ================================================================
    //  安装完成回调
    // ================================================================

    /**
     * 由 {@link UnionAdWrapper#setInstalledCallback(Runnable)} 注册的回调触发，
     * 表示广告平台确认本次下载已完成安装。
     */
    private void onAppInstalledBySDK() {
        // Acts only while the page is in the foreground and an INSTALL or TASK_INCOMPLETE prompt
        // is current; a background callback is dropped, and the onResume install check covers that
        // return.
        try {
            UnionAdInfo info = mAd != null ? mAd.getAdInfo() : null;
            if (info == null) return;
            if (!mIsForeground || isPageDead()) return;
            // 只有 INSTALL 或 TASK_INCOMPLETE 弹窗下才处理安装完成事件，其余情况忽略
            if (mCurrentPromptType != PromptType.INSTALL
                    && mCurrentPromptType != PromptType.TASK_INCOMPLETE) {
                BLogger.d(TAG, "SDK onInstalled ignored: currentPrompt=%s (not in install flow)",
                        mCurrentPromptType);
                // 不关闭弹窗、不恢复视频
                return;
            }

            BLogger.d(TAG, "SDK onInstalled callback: currentPrompt=%s → TASK_COMPLETE", mCurrentPromptType);

            if (mAd != null) {
                mAd.pauseVideoPlayback();
            }
            dismissPromptView();
            mTaskResultFromInstall = true;
            showPromptDialog(PromptType.TASK_COMPLETE, info);
            if (mAd != null) {
                mAd.setOpenActionText(NativeFeedAdActivity.this, true);
            }
        } catch (Throwable e) {
            BLogger.e(TAG, "onAppInstalled error: %s", e.getMessage());
        }
    }

    /**
     * 判断广告应用是否已安装：SDK 上报的包名与 {@link UnionAdInfo#getPackageName()} 任意一侧检测到已安装即返回 true。
     *
     * <p>两者都没有包名时，若为 GDT 应用广告，则以其 appStatus == 1 作为已安装。
     */
    private boolean isInstalledForPrompt(UnionAdInfo info) {
        // Package names are trimmed and blank ones ignored. If either name is known, the result is
        // whether either is installed; only when both are missing does a "gdt" app ad's appStatus
        // == 1 count as installed.
        String sdkPkg = safePackageName(mAd != null ? mAd.getAdPromptPackageName() : null);
        String infoPkg = safePackageName(info != null ? info.getPackageName() : null);
        boolean hasSdkPkg = !TextUtils.isEmpty(sdkPkg);
        boolean hasInfoPkg = !TextUtils.isEmpty(infoPkg);
        boolean hasAnyPkg = hasSdkPkg || hasInfoPkg;
        boolean sdkPkgInstalled = hasSdkPkg && PkgInstallUtils.isAPKInstalled(sdkPkg);
        boolean infoPkgInstalled = hasInfoPkg && PkgInstallUtils.isAPKInstalled(infoPkg);
        BLogger.d(TAG, "install-check sdkPkg=%s sdkInstalled=%b infoPkg=%s infoInstalled=%b hasPkg=%b",
                sdkPkg, sdkPkgInstalled, infoPkg, infoPkgInstalled, hasAnyPkg);
        if (hasAnyPkg) {
            return sdkPkgInstalled || infoPkgInstalled;
        }

        // 包名不可用时，回退到 GDT 广告对象的安装状态
        if (mAd != null && mAd.getGdtNativeAd() != null) {
            try {
                if (mAd.getGdtNativeAd().isAppAd()) {
                    boolean gdtInstalled = mAd.getGdtNativeAd().getAppStatus() == 1;
                    BLogger.d(TAG, "install-check NO_PKG GDT appStatus fallback: installed=%b", gdtInstalled);
                    return gdtInstalled;
                }
            } catch (Throwable ignored) {
            }
        }

        BLogger.d(TAG, "install-check NO_PKG no fallback available, return false");
        return false;
    }

    /**
     * Blank or whitespace-only names become null, and others are trimmed, e.g. " com.example.app "
     * → "com.example.app".
     */
    private String safePackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) return null;
        String trimmed = packageName.trim();
        return TextUtils.isEmpty(trimmed) ? null : trimmed;
    }

    // ================================================================
    //  顶部跳过文案
    // ================================================================

    private void updateTopCountdownSkipText() {
        // Never shows less than 1, e.g. a remaining value of 0 still shows "1s | 跳过".
        if (tvCountdownSkip == null) return;
        long remain = Math.max(1L, mTopRemainSeconds);
        tvCountdownSkip.setText(remain + "s | 跳过");
        tvCountdownSkip.setVisibility(View.VISIBLE);
    }

    private void applyTopSkipTextForPrompt(PromptType type, UnionAdInfo adInfo) {
        if (tvCountdownSkip == null) return;
        tvCountdownSkip.setText(getPromptSkipText(type, adInfo));
        tvCountdownSkip.setVisibility(View.VISIBLE);
    }

    /**
     * Text depends on type and, for TASK_INCOMPLETE, on mTaskResultFromInstall; a null type gives
     * plain "跳过".
     */
    private String getPromptSkipText(PromptType type, UnionAdInfo adInfo) {
        if (type == null) return "跳过";
        switch (type) {
            case INSTALL:
                return "去安装应用可领奖 | 跳过";
            case BROWSE:
                return "去体验" + mCountdownSeconds + "秒可立即领奖 | 跳过";
            case TASK_COMPLETE:
                return "奖励已领取 | 跳过";
            case TASK_INCOMPLETE:
                if (mTaskResultFromInstall) {
                    return "去安装应用可领取奖励 | 跳过";
                }
                return "去体验" + mCountdownSeconds + "秒可立即领奖 | 跳过";
            default:
                return "跳过";
        }
    }

    // ================================================================
    //  启动方法
    // ================================================================

    /**
     * 启动广告播放页
     *
     * @param activity 当前 Activity
     * @param ad       已加载的 UnionAdWrapper
     * @param listener 广告交互监听
     */
    public static void start(Activity activity, UnionAdWrapper ad,
                             UnionFullScreenVideoAd.UnionFullScreenAdInteractionListener listener) {
        // Null input does nothing. The statics are set before startActivity so onCreate finds
        // them, and the launching activity is recorded with UnionActivityUtils.
        if (activity == null || ad == null) return;
        try {
            // 通过静态字段传递数据，跳过 Intent 序列化
            sPendingAd = ad;
            sPendingListener = listener;

            Intent intent = new Intent(activity, NativeFeedAdActivity.class);
            activity.startActivity(intent);
            UnionActivityUtils.getInstance().setCurrentActivity(activity);
        } catch (Throwable e) {
            // startActivity 失败时清理已缓存的数据，避免静态引用持有大对象导致内存泄漏
            sPendingAd = null;
            sPendingListener = null;
            BLogger.e(TAG, "start error: %s", e.getMessage());
        }
    }

    // ================================================================
    //  枚举
    // ================================================================

    /**
     * 弹窗类型
     */
    private enum PromptType {
        /** 安装弹窗 */
        INSTALL,
        /** 浏览弹窗（点击后打开落地页） */
        BROWSE,
        /** 任务完成 */
        TASK_COMPLETE,
        /** 任务未完成 */
        TASK_INCOMPLETE
    }
}
