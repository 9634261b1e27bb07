/*
 * Runs a rewarded page of feed ad cards. start hands the wrapper over through a static field, and
 * onCreate drops invalid cards, sorts the rest by CPM, picks a stage and layout from FeedListStage
 * and renders the cards; when the top card cannot be shown it shows the wrapper's reward or
 * full-screen ad instead. Scrolling, touches, a one-second tick, install broadcasts and static
 * reporter callbacks update per-card arrays that are indexed like the card list, and these drive
 * progress, prompts and closing. grantRewardAndFinish and cancelAndFinish each run once behind
 * mFinishCalled, and onDestroy sends any aggregated event still unsent.
 */
package com.lannevel.union.sdk.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.feed.FeedRewardAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * 信息流列表广告承接页。
 *
 * 职责：
 * 1. 承载 N 条信息流广告的竖向 ScrollView 展示；
 * 2. 根据 {@link FeedListStage} 决定各控件的展示；
 * 3. MATURE 阶段使用沉浸式分页布局。
 */
public class FeedListAdActivity extends Activity {   // 信息流页

    /**
     * Task kinds stored in mPendingTaskKind when a card click is recorded. A download or install
     * CTA gives the install kind, which only an install event, a package poll or a CTA change can
     * finish. Anything else is a browse task, settled on return in maybeFinalizeMatureClickTask.
     */
    private static final String PENDING_KIND_BROWSE = "browse";
    private static final String PENDING_KIND_DOWNLOAD_INSTALL = "download_install";

    /**
     * Emphasis colour for the highlighted middle part of the hint texts built by
     * buildGoldHighlightedPrefix.
     */
    private static final int GOLD_COLOR = -670440;

    /**
     * Prompt types for showTaskPrompt and bindPromptContent. RECOMMEND invites a card that has not
     * been browsed. INCOMPLETE is for a card with some browse time but no finished task (see
     * promptTypeForCard). COMPLETE follows a finished task. mPromptType holds -1 while nothing is
     * bound.
     */
    private static final int PROMPT_RECOMMEND = 0;
    private static final int PROMPT_INCOMPLETE = 1;
    private static final int PROMPT_COMPLETE = 2;

    /**
     * MATURE timings. The back button appears after 5000ms of active browsing. A stop within
     * 30000ms of a recorded click counts as leaving for the ad. The idle prompt needs 3000ms
     * without interaction.
     */
    private static final long MATURE_BACK_REVEAL_MS = 5000L;
    private static final long MATURE_CLICK_TO_PAUSE_WINDOW_MS = 30000L;
    private static final long MATURE_IDLE_PROMPT_MS = 3000L;

    /**
     * Wrapper handed over by start. It supplies the slot, the card list, the fallback rivals, the
     * prices and the reward listener that receives the final verdict.
     */
    private FeedRewardAd mWrapperAd;
    private UnionAdSlot mAdSlot;
    /**
     * Cards in display order, after invalid ones are dropped and the rest sorted by CPM. A card's
     * index in this list is also its index in every per-card array and among mFeedContainer's
     * children, so null or failed cards still get a zero-size child.
     */
    private List<UnionFeedAd> mAds;
    /**
     * Infos counted as winner cards for the show report. They come from the wrapper's fallback
     * list, or from every card when that list yields none; lookup relies on UnionAdInfo equality.
     */
    private Set<UnionAdInfo> mWinnerAdInfos = new HashSet<>();
    /**
     * Wrapper position and total; together they select the stage through resolveStageByCount.
     */
    private int mFillCount;
    private int mMinFillF;
    /**
     * Stage resolved once in onCreate and kept for the life of the page.
     */
    private FeedListStage.Stage mStage;
    /**
     * Config of the current stage. In this page, type is the browse seconds for stages other than
     * HABIT and MATURE, and browseSec is the HABIT and MATURE browse time. rewardType is the
     * screen count used before layout is measured, and countdownSec is the close delay or the
     * MATURE countdown total.
     */
    private FeedListStage.StageConfig mRule;

    private LinearLayout mFeedContainer;
    private TextView mHintLeft;
    private TextView mHintRight;
    private View mProgressFill;
    private TextView mRewardText;
    private TextView mCloseBtn;
    /**
     * Scroll view whose global layout and scroll callbacks drive screen counting. In MATURE,
     * paging is turned on only if it is a FeedPagerScrollView.
     */
    private ScrollView mScrollView;
    private View mSwipeGuide;
    private ObjectAnimator mSwipeGuideAnim;
    /**
     * Set once the user scrolls down or a prompt appears, which stops showSwipeGuideIfNeeded from
     * showing the guide; only forceShowSwipeGuide clears it.
     */
    private boolean mSwipeGuideDismissed = false;

    /**
     * Retention dialog and the decor view holding it. They are non-null while the dialog is up,
     * which also pauses MATURE active time and blocks the idle prompt.
     */
    private ViewGroup mRetentionDecor;
    private View mRetentionView;
    /**
     * Progress ring and its percent label in the classic layout; the COLD stage hides them.
     */
    private ProgressRingView mProgressRing;
    private TextView mProgressRingText;
    private TextView mMainCta;

    /**
     * True only for the MATURE stage. It switches the layout, the view binding, the per-second
     * tick (matureTick instead of evaluateTaskProgress) and the view that hosts prompts.
     */
    private boolean mMatureUi = false;
    private ViewGroup mMatureRoot;
    private ImageView mMatureMute;
    private ImageView mMatureBack;
    private TextView mMatureCountdown;
    private View mMatureCountdownBox;
    private TextView mMaturePromoLine2;
    private TextView mMatureBottomFooter;
    private View mMaturePromo;
    /**
     * User's mute choice in MATURE; the primary video plays muted only when this is set.
     */
    private boolean mUserMuted = false;
    /**
     * Countdown total in seconds and the seconds removed per completed task. The remaining time is
     * not stored; matureCountdownRemainSec computes it on demand.
     */
    private int mMatureCountdownTotalSec = 0;
    private int mMatureReduceSec = 0;
    /**
     * Active browsing time. matureTick adds 1000 each second while the page is in front, no dialog
     * is up and the reward is not ready.
     */
    private long mMatureActiveMs = 0L;
    /**
     * Latches true when the countdown first reaches zero. From then on back grants the reward,
     * task prompts are skipped and mCloseEnabled is set.
     */
    private boolean mMatureRewardReady = false;

    /**
     * Time of the last touch, scroll or prompt action; the idle prompt measures from it.
     * bindMatureViews sets it at start, so the first idle prompt waits the full period.
     */
    private long mLastInteractionMs = 0L;
    /**
     * Card nearest the viewport centre, refreshed on scroll and on idle checks.
     */
    private int mMatureCurrentCard = 0;
    /**
     * The back button reveal is one-way; once this is set, maybeRevealMatureBack does nothing.
     */
    private boolean mMatureBackRevealed = false;

    /**
     * Lets the delayed recommend prompt appear at most once per page.
     */
    private boolean mRecommendPromptShown = false;
    /**
     * Card and type of the prompt currently bound; dismissTaskPrompt resets both to -1.
     */
    private int mPromptCardIndex = -1;
    private int mPromptType = -1;
    /**
     * Prompt view and the parent it was added to. MATURE prompts go under mMatureRoot and the
     * others under the decor view, so removal must use the recorded parent.
     */
    private View mPromptView;
    private ViewGroup mPromptDecor;
    /**
     * Scale pulse on the main CTA while the task is ready; stopCtaPulse cancels both animators and
     * resets the scale.
     */
    private ObjectAnimator mPulseAnimX;
    private ObjectAnimator mPulseAnimY;
    /**
     * Prompt animations, replaced on every bind; cancelPromptAnims cancels them before a new bind
     * and on dismiss.
     */
    private ObjectAnimator mPromptHandAnim;
    private ObjectAnimator mPromptNumAnim;
    private ObjectAnimator mPromptShineAnim;
    private AnimatorSet mPromptRingAnim;

    /**
     * Last card whose task completed; completePromptCardIndex prefers it when choosing the card
     * for the completion prompt.
     */
    private int mLastCompletedCardIndex = -1;
    /**
     * Raised just before evaluateTaskProgress after a task completes, so that onTaskReady, if it
     * fires during that call, shows the completion prompt instead of dismissing. It is cleared
     * right after when the page is still not ready.
     */
    private boolean mPendingCongrats = false;

    /**
     * Progress bands for the classic layout: below 50%, 50% to 99%, and 100%. A change of band
     * swaps the CTA background and text in updateBottomCta.
     */
    private enum TaskState { A_IDLE, B_NEAR, C_READY }

    private TaskState mTaskState = TaskState.A_IDLE;
    /**
     * Set only by onTaskReady, which runs only from evaluateTaskProgress; that method returns at
     * once in the MATURE layout, so this stays false there.
     */
    private boolean mTaskCompleted = false;
    /**
     * Deepest scroll offset reached by gestures not flagged as fast flicks. Scrolled screens are
     * derived from it, and commitRequiredScreensCache raises the cached target only while this is
     * still 0.
     */
    private int mMaxScrollY = 0;
    private int mScrollScreenCount = 0;
    /**
     * Previous scroll offset, used to tell downward movement from upward.
     */
    private int mLastScrollY = 0;

    /**
     * Cached total of screens the task needs, and whether it has been committed. Keeping it stable
     * stops the screen count shown to the user from jumping.
     */
    private int mRequiredScreensCache = 0;
    private boolean mRequiredScreensReady = false;

    /**
     * Anti-cheat state. It holds the touch-up time of the previous gesture, and whether the
     * current gesture began less than 200ms after it. It also tallies the downward pixels ignored
     * for such gestures, which are only logged.
     */
    private long mLastTouchUpMs = 0L;
    private boolean mFastFlickGesture = false;
    private int mAntiCheatBlockedCount = 0;

    // 是否开启视频播放策略（缺省关闭）
    private boolean mEnableVideoPlaybackPolicy = false;

    // 关闭按钮是否可用
    private boolean mCloseEnabled = false;

    /**
     * True between onResume and onPause; it gates exposure time, MATURE active time and the idle
     * prompt.
     */
    private boolean mIsForeground = false;

    // 上次打印的日志内容，用于去重
    private String mLastNoCandidateLog = null;
    private String mLastRequiredScreensLog = null;

    /**
     * Page id: a random UUID without dashes, made in onCreate. It is written into every card's
     * detail url and sent with every aggregated report.
     */
    private String mPageUuid = "";
    /**
     * Slot id used in page reports: the ADX manager's feed list page slot when it is positive,
     * otherwise the wrapper's slot.
     */
    private long mPageSlotId = 0L;
    /**
     * Per-card flags, sized 8 here and reallocated by allocateCardArrays before any card is
     * handled. The reporter callbacks set impressed and clicked at most once per card.
     */
    private boolean[] mCardRealImpressed = new boolean[8];
    private boolean[] mCardRealClicked = new boolean[8];
    // 卡片是否渲染失败；失败卡不计入聚合上报
    private boolean[] mCardRenderFailed = new boolean[8];
    /**
     * Each aggregated page event goes out at most once. grantRewardAndFinish, cancelAndFinish and
     * onDestroy check these flags before reporting, and suppressPageReportingAndFinish sets them
     * all when a fallback ad takes over.
     */
    private boolean mAggregatedShowReported = false;
    private boolean mAggregatedRewardReported = false;
    private boolean mAggregatedCloseReported = false;

    private boolean mAggregatedImpressReported = false;
    private boolean mAggregatedExposureReported = false;
    private boolean mAggregatedClickReported = false;

    // finish 是否已调用
    private boolean mFinishCalled = false;

    // 最高价（第一条）自渲染卡是否已渲染出来
    private boolean mWinnerCardRendered = false;
    // 最高价自渲染卡实际所在下标
    private int mPrimaryRenderedIndex = -1;
    // 最高价卡渲染失败原因
    private String mWinnerFailDetail = "";

    /**
     * A return sooner than this after leaving discards the pending click without adding browse
     * time.
     */
    private static final long MIN_MEANINGFUL_AWAY_MS = 1000L;       // 离开时长下限
    private static final long FAST_FLICK_GAP_MS = 200L;             // 两次触摸抬起间隔 <200ms 判快速上下翻
    /**
     * Used by getMatureAwayMs when the MATURE config gives no browse seconds.
     */
    private static final long MATURE_AWAY_DEFAULT_MS = 15_000L;     // 离开时长的默认阈值
    /**
     * Also set on the fallback paths before cancelling, so report durations measure from page
     * entry. onDestroy reports only when this is positive.
     */
    private long mEnterTimeMs;                                      // 广告页进入时间
    /**
     * Foreground time is added up at each onPause; currentExposureMs adds the part still running.
     */
    private long mAccumulatedExposureMs = 0L;                       // 累计曝光时长
    private long mResumeAtMs = 0L;                                  // 页面可见起始时间
    /**
     * Completed ad tasks, counted once per card. In MATURE each one removes mMatureReduceSec from
     * the countdown.
     */
    private int mAdTaskCompleteCount = 0;                           // 已完成广告任务数
    /**
     * Non-zero from a card click until the click is settled. onStop compares against it to decide
     * whether leaving the page counts.
     */
    private long mPendingClickAtMs = 0L;                            // 待确认点击的时间
    /**
     * Set by onStop only when the stop follows a click within the window;
     * maybeFinalizeMatureClickTask needs it to measure the time away.
     */
    private long mLeaveAtMs = 0L;                                   // 离开广告页的时间
    private String mPendingTaskKind = null;                         // 待定任务类型
    private String mPendingClickPkgName = null;                     // 待定点击的包名
    /**
     * Kind of the last completed MATURE task, reported with the reward. When none exists,
     * grantRewardAndFinish derives the kind from the pending click.
     */
    private String mLastMatureTaskKind = null;
    // 每卡累计浏览时长(ms)
    private long[] mCardBrowseAccumulatedMs = new long[8];
    // 每卡任务是否已完成
    private boolean[] mCardTaskDone = new boolean[8];
    // 每卡任务提示是否已被关闭
    private boolean[] mCardPromptDismissed = new boolean[8];
    // 每卡任务类型
    private String[] mCardTaskKind = new String[8];
    /**
     * Card of the pending click, or -1.
     */
    private int mPendingClickCardIndex = -1;
    /**
     * Per card, whether an install is awaited and the package recorded at click time. An empty
     * package lets onAdAppInstalled match that card to any installed package.
     */
    private boolean[] mCardDownloadPending = new boolean[8];
    private String[] mCardPendingPkg = new String[8];
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mInstallBcastReceiver;
    // 当前主视频卡下标
    private int mPrimaryVideoPos = -1;
    // 主视频卡起算时间
    private long mPrimaryVideoSinceMs = 0L;
    // 每卡视频最近状态 + 是否已播放过
    private int[] mVideoLastState = new int[8];
    private boolean[] mVideoStarted = new boolean[8];
    // 每卡视频封面是否待补
    private boolean[] mVideoCoverPending = new boolean[8];
    /**
     * The MATURE list stays INVISIBLE during rendering and is revealed once. That happens on the
     * first global layout with a measured scroll view, or 1000ms after rendering, whichever comes
     * first.
     */
    private boolean mMatureListRevealed = false;
    // 已为哪个 ImageView 请求过模糊背景（url 不变不重复请求）
    private final Map<ImageView, String> mBlurRequestedUrl = new WeakHashMap<>();

    // 主线程 Handler；评估节流
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last run of evaluateVideoPlaybackPolicy; runs less than 250ms apart are dropped.
     * Callers that must take effect at once reset it to 0.
     */
    private long mLastEvaluateMs = 0L;
    private static final long EVALUATE_THROTTLE_MS = 250L;

    /**
     * States kept in mVideoLastState so that pause and resume reach an ad only on a change of
     * state. UNKNOWN marks a video that was never resumed, and its first resume takes a different
     * call from later ones.
     */
    private static final int VIDEO_STATE_UNKNOWN = 0;

    private static final int VIDEO_STATE_RESUMED = 1;

    private static final int VIDEO_STATE_PAUSED = 2;

    /**
     * Resizes every per-card array to max(8, card count), so bounds checks against an array's
     * length cover every card: 11 cards give 11 slots, 3 cards still give 8. It replaces the
     * arrays, so it must run before any card state is written, as onCreate does once the card list
     * is final.
     */
    private void allocateCardArrays(int n) {
        // 至少8个
        int s = Math.max(8, n);
        mCardBrowseAccumulatedMs = new long[s];
        mCardTaskDone = new boolean[s];
        mCardPromptDismissed = new boolean[s];
        mCardTaskKind = new String[s];
        mCardDownloadPending = new boolean[s];
        mCardPendingPkg = new String[s];
        mCardRealImpressed = new boolean[s];
        mCardRealClicked = new boolean[s];
        mCardRenderFailed = new boolean[s];
        mVideoLastState = new int[s];
        mVideoStarted = new boolean[s];
        mVideoCoverPending = new boolean[s];
    }

    // 标记某卡渲染失败，聚合上报将跳过
    private void markCardRenderFailed(int index) {
        // Out-of-range indexes are ignored, so such a card is still treated as rendered by
        // displayedAdCount and by the reports.
        if (mCardRenderFailed != null && index >= 0 && index < mCardRenderFailed.length) {
            mCardRenderFailed[index] = true;
        }
    }

    /**
     * Returns false for any index outside the array.
     */
    private boolean isCardRenderFailed(int index) {
        return mCardRenderFailed != null && index >= 0 && index < mCardRenderFailed.length
                && mCardRenderFailed[index];
    }

    /**
     * 外部调用的启动入口
     */
    public static void start(Activity activity, FeedRewardAd wrapperAd) {
        // Nothing happens without an activity, a wrapper, or at least one ad in the wrapper's
        // list.
        if (activity == null || wrapperAd == null) return;
        if (wrapperAd.getAdList() == null || wrapperAd.getAdList().isEmpty()) return;
        // The wrapper travels through a static field rather than the Intent. onCreate reads and
        // clears it, so a second start before that onCreate replaces the first wrapper.
        sPendingWrapperAd = wrapperAd;
        activity.startActivity(new Intent(activity, FeedListAdActivity.class));
        // Records the launching activity as current in UnionActivityUtils after the launch is
        // requested.
        UnionActivityUtils.getInstance().setCurrentActivity(activity);
    }

    /**
     * One-shot handoff from start to onCreate, declared volatile because static code writes and
     * reads it.
     */
    private static volatile FeedRewardAd sPendingWrapperAd;

    // 当前页实例，供静态回调转发到本页
    private static volatile FeedListAdActivity sActiveInstance;

    /**
     * Builds the page in a fixed order: take the wrapper, clean and sort the cards, size the
     * per-card arrays, pick the stage and layout, attach the reporter listeners, bind the views,
     * then render. If the top card fails, the page ends in a fallback ad or a cancel before the
     * scroll observer, the tick and the show report start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen window flag is set before the content view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Cleared at once, so a later recreation of this activity finds no wrapper and finishes.
        mWrapperAd = sPendingWrapperAd;
        sPendingWrapperAd = null;

        if (mWrapperAd == null) {
            BLogger.e("UAD_FEED_LOG", "FeedListAdActivity 启动失败：wrapperAd 为空");
            finish();
            return;
        }

        mAdSlot = mWrapperAd.getSlot();
        mAds = mWrapperAd.getAdList();

        // Invalid cards are removed and the rest sorted before any index is used, because every
        // per-card array and view index depends on this final order.
        dropInvalidAdsAtShowTime();
        sortAdsByCpmDesc();

        // Winner set: the infos of the fallback list, or every card's info when that list gives
        // none.
        mWinnerAdInfos.clear();
        List<UnionFeedAd> fallbackList = mWrapperAd.getFallbackList();
        if (fallbackList != null) {
            for (UnionFeedAd ad : fallbackList) {
                if (ad != null && ad.getAdInfo() != null) {
                    mWinnerAdInfos.add(ad.getAdInfo());
                }
            }
        }
        if (mWinnerAdInfos.isEmpty() && mAds != null) {
            for (UnionFeedAd ad : mAds) {
                if (ad != null && ad.getAdInfo() != null) {
                    mWinnerAdInfos.add(ad.getAdInfo());
                }
            }
        }

        mFillCount = mWrapperAd.getPosition();
        mMinFillF = mWrapperAd.getTotal();

        // With no card left, the page still goes on if the wrapper carries a reward or full-screen
        // rival. The empty list then fails isTopCardAboveRivalThreshold below, and the rival is
        // shown.
        if (mAds == null || mAds.isEmpty()) {
            if (!hasBeatenRival()) {
                BLogger.e("UAD_FEED_LOG", "FeedListAdActivity 启动失败：ads 为空且无可回退对手");
                finish();
                return;
            }
            if (mAds == null) mAds = new ArrayList<>();
            BLogger.e("UAD_FEED_LOG",
                    "FeedListAdActivity ads 复检后全为失效卡 → 直接回退展示被打败的对手");
        }

        // Arrays are sized from the final card count; an empty list keeps 8 slots.
        allocateCardArrays(mAds.size());
        logFeedListBiddingBreakdown();

        // The stage comes from the fill counts, then its config is read; the layout choice follows
        // the stage.
        mStage = FeedListStage.resolveStageByCount(mFillCount, mMinFillF);
        mRule = FeedListStage.getStageConfig(mStage);

        mMatureUi = (mStage == FeedListStage.Stage.MATURE);
        setContentView(mMatureUi ? R.layout.union_activity_feed_list_mature
                : R.layout.union_activity_feed_list);

        // The page id is made before markFeedPageCards, which copies it into each card.
        mPageUuid = UUID.randomUUID().toString().replaceAll("-", "");
        long pageSlotId = (mAdSlot != null) ? mAdSlot.getSlotId() : 0L;
        // Any error from the ADX manager keeps the wrapper's slot id.
        try {
            long fcs = AdTool.getAdTool().getAdxManager().getFeedListPageSlotId();
            mPageSlotId = fcs > 0 ? fcs : pageSlotId;
        } catch (Throwable ignored) {
            mPageSlotId = pageSlotId;
        }
        // Cards are tagged with the page mode and id before the reporter listeners are set, so
        // every callback carries tagged infos.
        markFeedPageCards();
        // 真实曝光/点击与应用安装回调，经静态实例路由到本页
        sActiveInstance = this;
        // The reporter listeners are static and global. Each lambda reads sActiveInstance when it
        // is called, so events arriving after onDestroy, which clears both the instance and the
        // listeners, go nowhere.
        com.lannevel.union.sdk.report.AdEventReporter.setCardImpressListener(
                adInfo -> {
                    FeedListAdActivity a = sActiveInstance;
                    if (a != null) a.onCardRealImpressed(adInfo);
                });
        com.lannevel.union.sdk.report.AdEventReporter.setCardClickListener(
                adInfo -> {
                    FeedListAdActivity a = sActiveInstance;
                    if (a != null) a.onCardRealClicked(adInfo);
                });
        com.lannevel.union.sdk.report.AdEventReporter.setAppInstallListener(
                (adInfo, pkg, name) -> {
                    FeedListAdActivity a = sActiveInstance;
                    if (a != null) a.onAdAppInstalled(pkg, name);
                });

        // 倒计时总时长，缺省30秒；缩减时长缺省为总时长的1/3（至少5秒）
        mMatureCountdownTotalSec = (mRule != null) ? mRule.countdownSec : 0;
        // Example: countdownSec 0 gives 30s, and with no configured reduction each completed task
        // removes max(5, 30/3) = 10s.
        if (mMatureCountdownTotalSec <= 0) {
            mMatureCountdownTotalSec = 30;
        }
        mMatureReduceSec = FeedListStage.getMatureReduceSec();
        if (mMatureReduceSec <= 0) {
            mMatureReduceSec = Math.max(5, mMatureCountdownTotalSec / 3);
        }
        // Counts this show and publishes the stage globally before each card is tagged with the
        // stage name; onDestroy sets the stage back to null.
        FeedListStage.incrementShowCount();
        FeedListStage.setStage(mStage);
        markFeedPageStage();

        // bindViews must run first because applyStageRule writes to the views it finds; in MATURE
        // applyStageRule does nothing.
        bindViews();
        applyStageRule();

        // 最高价卡不可用：尝试回退，否则取消本轮
        if (!isTopCardAboveRivalThreshold()) {
            // The entry time is set on this early path too, so cancel and destroy reports get a
            // duration.
            mEnterTimeMs = System.currentTimeMillis();
            // Failure detail for the fallback report: either every card was invalid, or the best
            // remaining card is priced below the rival.
            mWinnerFailDetail = mAds.isEmpty() ? "all_invalid" : "winner_invalid";
            if (tryFallbackOnRenderFail()) {
                return;
            }
            cancelAndFinish("winner_render_failed");
            return;
        }

        // Renders every card. It sets mWinnerCardRendered when the top-CPM card renders, and
        // tracks in mPrimaryRenderedIndex the highest-CPM card that did render.
        int successCount = renderFeedAds();
        // If the top card failed, a rendered card priced at or above the rival eCPM may take its
        // place.
        if (!mWinnerCardRendered) {
            mWinnerCardRendered = tryPromoteRenderedCardAsPrimary();
        }
        if (!mWinnerCardRendered) {
            mEnterTimeMs = System.currentTimeMillis();
            BLogger.e("UAD_FEED_LOG", "FeedList 最高价(第一条)自渲染卡未渲染出来(renderedCount=%d，共%d张)，回退激励/伪激励全屏", successCount, mAds.size());
            if (tryFallbackOnRenderFail()) {
                return;
            }
            cancelAndFinish("winner_render_failed");
            return;
        }

        // Scroll tracking, the one-second tick and the close delay start only once a card is on
        // screen.
        setupScrollObserver();
        setupCloseDelay();

        // Entry time used for the durations in every later report.
        mEnterTimeMs = System.currentTimeMillis();

        BLogger.d("UAD_FEED_LOG", "FeedListAdActivity onCreate slot=%d stage=%s showCount=%d fillCount=%d minFillF=%d browseSec=%d swipeScreens=%d closeBtnDelaySec=%d",
                mAdSlot != null ? mAdSlot.getSlotId() : 0L,
                mStage.name(),
                FeedListStage.getShowCount(),
                mFillCount,
                mMinFillF,
                mRule.type,
                mRule.rewardType,
                mRule.countdownSec);

        // 聚合展示上报
        double reportEcpm = mWrapperAd.getEcpm();
        // The show report uses the price of the primary rendered card, or the floor price, and
        // lists only rendered winner cards.
        double reportCpm = getDisplayedPrimaryCpm();
        boolean reportWithin = mWrapperAd.isWithinLimit();
        AdEventReporter.reportNfpShow(mPageSlotId, mPageUuid, mStage.name(), reportWithin, reportEcpm, reportCpm, collectAllCardAdInfos());
        mAggregatedShowReported = true;

        // Install broadcasts are registered last, since a pending download can exist only after a
        // click.
        registerInstallBroadcastReceiver();
    }

    /**
     * 给每张卡标记页面模式和页面 uuid
     */
    private void markFeedPageCards() {
        if (mAds == null) return;
        for (UnionFeedAd ad : mAds) {
            if (ad == null) continue;
            UnionAdInfo info = ad.getAdInfo();
            if (info == null) continue;
            info.setAdModeValue(4);
            info.setDetailUrl(mPageUuid);
        }
    }

    /**
     * 小写的阶段名，未定阶段时为空串
     */
    private String feedStageName() {
        return mStage == null ? "" : mStage.name().toLowerCase();
    }

    /**
     * 把阶段名写入每张卡
     */
    private void markFeedPageStage() {
        if (mAds == null) return;
        String stageName = feedStageName();
        for (UnionFeedAd ad : mAds) {
            if (ad == null) continue;
            UnionAdInfo info = ad.getAdInfo();
            if (info == null) continue;
            info.setDeveloperName(stageName);
        }
    }

    /**
     * 真实曝光回调：每卡只记一次，上报竞胜并刷新曝光状态。
     */
    private void onCardRealImpressed(UnionAdInfo adInfo) {
        if (adInfo == null || mAds == null) return;
        // Cards are matched by identity of their info object. The loop is bounded by the array, so
        // a card beyond it cannot be counted.
        for (int i = 0; i < mAds.size() && i < mCardRealImpressed.length; i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad != null && ad.getAdInfo() == adInfo) {
                if (!mCardRealImpressed[i]) {
                    mCardRealImpressed[i] = true;
                    // The first real impression of a card reports it as the bid winner, together
                    // with its position among all cards.
                    com.lannevel.union.sdk.cache.BiddingAdPicker.onFeedExposed(ad, mAds, i);
                    BLogger.d("UAD_FEED_LOG", "FeedList 卡 #%d 真实曝光（source=%s cpm=%s）已曝光 %d/%d，已上报竞胜",
                            i + 1, adInfo.getSource(), adInfo.getBidPrice(), impressedAdCount(), displayedAdCount());
                    // Progress is re-evaluated later through the main handler, not inside the
                    // callback.
                    mHandler.post(this::onExposureChanged);
                }
                return;
            }
        }
    }

    /**
     * 真实点击回调：每卡只记一次。
     */
    private void onCardRealClicked(UnionAdInfo adInfo) {
        if (adInfo == null || mAds == null) return;
        // Same identity match as for impressions. A click is recorded once per card and later goes
        // into the click report.
        for (int i = 0; i < mAds.size() && i < mCardRealClicked.length; i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad != null && ad.getAdInfo() == adInfo) {
                if (!mCardRealClicked[i]) {
                    mCardRealClicked[i] = true;
                    BLogger.d("UAD_FEED_LOG", "FeedList 卡 #%d 真实点击（source=%s cpm=%s）",
                            i + 1, adInfo.getSource(), adInfo.getBidPrice());
                }
                return;
            }
        }
    }

    /**
     * Membership test against mWinnerAdInfos; a null ad or info is never a winner.
     */
    private boolean isWinnerCard(UnionFeedAd ad) {
        return ad != null && ad.getAdInfo() != null && mWinnerAdInfos.contains(ad.getAdInfo());
    }

    /**
     * Debug log counting bid and non-bid cards, with each card's source and CPM.
     */
    private void logFeedListBiddingBreakdown() {
        if (mAds == null) return;
        StringBuilder detail = new StringBuilder();
        int biddingCount = 0;
        int normalCount = 0;
        for (int i = 0; i < mAds.size(); i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) continue;
            boolean bidding = com.lannevel.union.sdk.cache.BiddingAdPicker.isBidAd(ad);
            if (bidding) {
                biddingCount++;
            } else {
                normalCount++;
            }
            detail.append(String.format(java.util.Locale.getDefault(),
                    "[#%d src=%s cpm=%s %s] ", i, ad.source(), ad.getCpm(), bidding ? "比价" : "非比价"));
        }
        BLogger.d("UAD_FEED_LOG", "FeedList 可展示广告共 %d 个：比价 %d 个 / 非比价 %d 个 | %s",
                mAds.size(), biddingCount, normalCount, detail.toString());
    }

    /**
     * 已渲染的胜出卡的 adInfo；渲染失败的卡跳过。
     */
    private List<UnionAdInfo> collectAllCardAdInfos() {
        // Feeds the show report. Cards whose render failed are left out even when they are
        // winners.
        List<UnionAdInfo> list = new ArrayList<>();
        if (mAds == null) return list;
        for (int i = 0; i < mAds.size(); i++) {
            // 失败卡跳过
            if (isCardRenderFailed(i)) continue;
            UnionFeedAd ad = mAds.get(i);
            if (isWinnerCard(ad)) list.add(ad.getAdInfo());
        }
        return list;
    }

    /**
     * Infos of cards that really impressed, in card order; used by the close, impress, exposure
     * and reward reports.
     */
    private List<UnionAdInfo> collectImpressedCardAdInfos() {
        List<UnionAdInfo> list = new ArrayList<>();
        if (mAds == null) return list;
        for (int i = 0; i < mAds.size(); i++) {
            if (i >= mCardRealImpressed.length) break;
            if (mCardRealImpressed[i]) {
                UnionFeedAd ad = mAds.get(i);
                if (ad != null && ad.getAdInfo() != null) list.add(ad.getAdInfo());
            }
        }
        return list;
    }

    /**
     * Queued recommend prompt. It is non-null while waiting, so at most one is scheduled at a
     * time.
     */
    private Runnable mRecommendPromptRunnable;

    // 每秒一次的页面轮询
    private final Runnable mTickRunnable = new Runnable() {
        // Per-second tick. It polls installs, then runs the MATURE countdown logic or the classic
        // progress and close countdown, then the video policy, and finally re-posts itself.
        // setupScrollObserver posts it first.
        @Override
        public void run() {
            // Stops re-posting once the activity is finishing; onDestroy also clears the handler.
            if (isFinishing()) return;
            // Polling catches installs that no broadcast reported. It runs before the stage logic,
            // so a completion counts in the same tick.
            pollPendingInstalls();
            if (mMatureUi) {
                matureTick();
            } else {
                evaluateTaskProgress();
                updateCloseCountdownUi();
            }
            if (mEnableVideoPlaybackPolicy) {
                evaluateVideoPlaybackPolicy();
            }
            mHandler.postDelayed(this, 1000L);
        }
    };

    private static final String TAG = "UAD_FEED_LOG";
    /** 滑屏完成后延迟弹推荐弹窗的时间（ms） */
    private static final long FEED_PROMPT_DELAY_AFTER_SCROLL_MS = 3000L;

    /**
     * Infos of cards that were really clicked, in card order, for the click report.
     */
    private List<UnionAdInfo> collectClickedCardAdInfos() {
        List<UnionAdInfo> out = new ArrayList<>();
        if (mAds == null) return out;
        for (int i = 0; i < mAds.size(); i++) {
            // Clicks are tracked only for cards within the per-card arrays.
            if (i >= mCardRealClicked.length) break;
            if (!mCardRealClicked[i]) continue;
            UnionFeedAd a = mAds.get(i);
            if (a != null && a.getAdInfo() != null) out.add(a.getAdInfo());
        }
        return out;
    }

    /**
     * On return, the pending click is settled first, so the hints refreshed next already see its
     * result. With video cards the playback state is reset and every video is muted 100ms later,
     * so the policy picks a primary from scratch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        mResumeAtMs = System.currentTimeMillis();
        maybeFinalizeMatureClickTask();
        refreshAllCardTaskHints();
        if (mEnableVideoPlaybackPolicy) {
            Arrays.fill(mVideoLastState, VIDEO_STATE_UNKNOWN);
            Arrays.fill(mVideoStarted, false);
            Arrays.fill(mVideoCoverPending, false);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceBaselineMuteAllVideos("on_resume");
                }
            }, 100);
        }
    }

    @Override
    protected void onPause() {
        // Stops the foreground clock and adds the time since onResume to the accumulated exposure.
        mIsForeground = false;
        accumulateExposureMs();
        super.onPause();
    }

    /**
     * A stop within 30000ms of a recorded click is taken as the user leaving for the ad and stamps
     * mLeaveAtMs. Any other stop clears it, so the next resume adds no browse time. Example: click
     * at t and stop at t+5s records a leave; a stop at t+40s does not.
     */
    @Override
    protected void onStop() {
        long now = System.currentTimeMillis();
        long sinceClickMs = mPendingClickAtMs > 0L ? (now - mPendingClickAtMs) : -1L;
        if (mPendingClickAtMs > 0L && sinceClickMs <= MATURE_CLICK_TO_PAUSE_WINDOW_MS) {
            mLeaveAtMs = now;
            BLogger.d(TAG, "FeedList onStop 因点击广告真正离开（sinceClickMs=%d 阈值=%d）", sinceClickMs, MATURE_CLICK_TO_PAUSE_WINDOW_MS);
        } else {
            mLeaveAtMs = 0L;
            BLogger.d(TAG, "FeedList onStop 非点击离开，不计任务（pendingClickAtMs=%d sinceClickMs=%d 阈值=%d）",
                    mPendingClickAtMs, sinceClickMs, MATURE_CLICK_TO_PAUSE_WINDOW_MS);
        }
        super.onStop();
    }

    /**
     * Settles a pending click on resume. Install clicks are dropped here, since only an install
     * event can finish them. A browse click adds the time away (resume minus leave) to its card's
     * total, and the task completes once the total reaches getMatureAwayMs. Example with 15000ms
     * needed: 9000ms away leaves 9000/15000, and a second visit of 7000ms makes 16000 and
     * completes the card.
     */
    private void maybeFinalizeMatureClickTask() {
        if (mPendingClickAtMs <= 0L) return;
        if ("download_install".equals(mPendingTaskKind)) {
            BLogger.d(TAG, "FeedList onResume 看到下载安装类 pending（pkg=%s），交由 onInstalled 处理并清单一 pending", mPendingClickPkgName);
            clearPendingClick();
            return;
        }

        // A card that has already finished gains no time and no count from another visit.
        int rcIdx = mPendingClickCardIndex;
        if (rcIdx >= 0 && rcIdx < mCardTaskDone.length && mCardTaskDone[rcIdx]) {
            BLogger.d(TAG, "FeedList 卡#%d 已完成过任务，返回视为重复浏览，跳过重复计数/扣时长/恭喜弹窗", rcIdx);
            clearPendingClick();
            return;
        }
        long now = System.currentTimeMillis();
        long sinceClickMs = now - mPendingClickAtMs;
        long gapMs = mLeaveAtMs <= 0L ? -1L : (now - mLeaveAtMs);
        // No leave was stamped because the stop did not closely follow the click, so the pending
        // click is kept for a later valid leave.
        if (mLeaveAtMs <= 0L) {
            BLogger.d(TAG, "FeedList 浏览任务 onResume 无有效离开（mLeaveAtMs<=0 sinceClickMs=%d），不计任务", sinceClickMs);
            return;
        }
        // A return under 1000ms discards the click without adding time.
        if (gapMs < MIN_MEANINGFUL_AWAY_MS) {
            BLogger.d(TAG, "FeedList 浏览任务 onResume 离开过短（awayMs=%d<%d），视为无效浏览，忽略不翻状态",
                    gapMs, MIN_MEANINGFUL_AWAY_MS);
            clearPendingClick();
            return;
        }
        long matureAwayMs = getMatureAwayMs();
        int gameIdx = mPendingClickCardIndex;
        if (gameIdx >= 0 && gameIdx < mCardBrowseAccumulatedMs.length) {
            mCardBrowseAccumulatedMs[gameIdx] += gapMs;
        }
        long cardCumulativeMs = (gameIdx >= 0 && gameIdx < mCardBrowseAccumulatedMs.length)
                ? mCardBrowseAccumulatedMs[gameIdx] : 0L;
        // Completion counts the task, records the card and kind, and hides the card's hint.
        if (cardCumulativeMs >= matureAwayMs) {
            mAdTaskCompleteCount += 1;
            mLastMatureTaskKind = "click_browse";
            mLastCompletedCardIndex = gameIdx;
            if (gameIdx >= 0 && gameIdx < mCardTaskDone.length) {
                mCardTaskDone[gameIdx] = true;
            }
            BLogger.d(TAG, "FeedList 卡#%d 浏览任务累计达标 +1（本次 awayMs=%d 该卡累计=%d required=%d sinceClickMs=%d total=%d）",
                    gameIdx, gapMs, cardCumulativeMs, matureAwayMs, sinceClickMs, mAdTaskCompleteCount);
            updateCardTaskHint(gameIdx);
            clearPendingClick();
            // The flag is raised before evaluateTaskProgress so that onTaskReady, if reached,
            // shows the completion prompt. In the MATURE layout evaluateTaskProgress returns at
            // once, so mTaskCompleted stays false and the prompt is refreshed through
            // refreshPromptForReturn.
            mPendingCongrats = true;
            evaluateTaskProgress();
            if (!mTaskCompleted) {
                mPendingCongrats = false;
                refreshPromptForReturn(gameIdx, true);
            }
        } else {
            BLogger.d(TAG, "FeedList 卡#%d 浏览任务累计未达标（本次 awayMs=%d 该卡累计=%d/%d），保留累计等再次打开",
                    gameIdx, gapMs, cardCumulativeMs, matureAwayMs);
            updateCardTaskHint(gameIdx);
            clearPendingClick();
            evaluateTaskProgress();
            // The goal is not reached yet, so clearing the card's dismissed flag lets its prompt
            // show again with the remaining seconds.
            if (gameIdx >= 0 && gameIdx < mCardPromptDismissed.length) {
                mCardPromptDismissed[gameIdx] = false;
            }
            refreshPromptForReturn(gameIdx, false);
        }
    }

    /**
     * Completes a download task for an installed package. The reporter, the install broadcast and
     * polling all call it, and calls off the main thread are re-posted to it. The first pending
     * card with the same package wins, else the first pending card whose package was unknown, and
     * each card counts at most once.
     */
    private void onAdAppInstalled(String pkgName, String source) {
        if (TextUtils.isEmpty(pkgName)) return;
        // All card state is touched only on the main thread.
        if (mHandler.getLooper().getThread() != Thread.currentThread()) {
            mHandler.post(() -> onAdAppInstalled(pkgName, source));
            return;
        }
        int probe = -1;
        for (int i = 0; i < mCardDownloadPending.length; i++) {
            if (mCardDownloadPending[i] && pkgName.equals(mCardPendingPkg[i])) {
                probe = i;
                break;
            }
        }
        // Fall back to a pending card whose package name was unknown at click time
        if (probe < 0) {
            for (int i = 0; i < mCardDownloadPending.length; i++) {
                if (mCardDownloadPending[i] && TextUtils.isEmpty(mCardPendingPkg[i])) {
                    probe = i;
                    break;
                }
            }
        }
        if (probe < 0) {
            BLogger.d(TAG, "FeedList 收到 onInstalled 但无匹配的下载挂起卡（pkg=%s src=%s），忽略", pkgName, source);
            return;
        }
        int matchedIdx = probe;
        // The pending wait ends even when the card had already finished.
        mCardDownloadPending[matchedIdx] = false;
        mCardPendingPkg[matchedIdx] = null;
        if (matchedIdx < mCardTaskDone.length && mCardTaskDone[matchedIdx]) {
            BLogger.d(TAG, "FeedList onInstalled 卡#%d 已完成过，跳过重复计数 pkg=%s", matchedIdx, pkgName);
            return;
        }
        mAdTaskCompleteCount += 1;
        mLastMatureTaskKind = "click_install";
        mLastCompletedCardIndex = matchedIdx;
        if (matchedIdx >= 0 && matchedIdx < mCardTaskDone.length) {
            mCardTaskDone[matchedIdx] = true;
        }
        BLogger.d(TAG, "FeedList 下载安装任务完成 +1（pkg=%s src=%s card=%d total=%d）",
                pkgName, source, matchedIdx, mAdTaskCompleteCount);
        // The page-level pending click is cleared only if it belongs to this card.
        if (mPendingClickCardIndex == matchedIdx) clearPendingClick();
        if (matchedIdx >= 0) updateCardTaskHint(matchedIdx);
        // Same completion flow as a browse task: the congrats flag, a progress check, then a
        // prompt refresh if the page is not ready.
        mPendingCongrats = true;
        evaluateTaskProgress();
        if (!mTaskCompleted) {
            mPendingCongrats = false;
            refreshPromptForReturn(matchedIdx, true);
        }
    }

    /**
     * Checks by package name each card that waits for an install, skipping cards with no known
     * package. On a hit the install is handled and the card's CTA label is switched to open.
     */
    private void pollPendingInstalls() {
        if (mCardDownloadPending == null) return;
        for (int i = 0; i < mCardDownloadPending.length; i++) {
            if (!mCardDownloadPending[i]) continue;
            final String pkg = (mCardPendingPkg != null && i < mCardPendingPkg.length) ? mCardPendingPkg[i] : null;
            if (TextUtils.isEmpty(pkg)) continue;
            if (isPackagePresent(pkg)) {
                BLogger.d(TAG, "FeedList 轮询检测到挂起卡#%d 应用已安装(pkg=%s) → 判定下载安装任务完成", i, pkg);
                onAdAppInstalled(pkg, "poll");
                updateCardCtaToOpen(i);
            }
        }
    }

    /**
     * True if any card waits for an install; the broadcast receiver ignores events otherwise.
     */
    private boolean hasAnyDownloadPending() {
        if (mCardDownloadPending == null) return false;
        for (int i = 0, c = mCardDownloadPending.length; i < c; i++) {
            if (mCardDownloadPending[i]) return true;
        }
        return false;
    }

    /**
     * Receives package added and replaced broadcasts for the package scheme. If registration fails
     * the error is logged, and polling remains the only install check.
     */
    private void registerInstallBroadcastReceiver() {
        try {
            mInstallBcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || intent.getData() == null) return;
                    final String action = intent.getAction();
                    final boolean added = Intent.ACTION_PACKAGE_ADDED.equals(action);
                    final boolean replaced = Intent.ACTION_PACKAGE_REPLACED.equals(action);
                    if (!added && !replaced) return;
                    // An added broadcast flagged as replacing belongs to an update, which is
                    // handled once through the replaced broadcast.
                    if (added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                    String pkg = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.isEmpty(pkg)) return;
                    if (!hasAnyDownloadPending()) return;
                    BLogger.d(TAG, "FeedList 收到系统安装广播 pkg=%s action=%s → 驱动下载安装任务完成", pkg, action);
                    onAdAppInstalled(pkg, "bcast");
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            registerReceiver(mInstallBcastReceiver, filter);
        } catch (Throwable e) {
            BLogger.e(TAG, "registerInstallBroadcastReceiver error: %s", e.getMessage());
        }
    }

    private void unregisterInstallBroadcastReceiver() {
        if (mInstallBcastReceiver == null) return;
        try {
            unregisterReceiver(mInstallBcastReceiver);
        } catch (Throwable ignore) {
        }
        mInstallBcastReceiver = null;
    }

    /**
     * Switches the card's CTA to the open label only while its text still mentions install or
     * download. Setting the text also fires the watcher from attachCtaWatcher, which then resolves
     * the card's kind again.
     */
    private void updateCardCtaToOpen(int adIndex) {
        if (mFeedContainer == null) return;
        if (adIndex < 0 || adIndex >= mFeedContainer.getChildCount()) return;
        try {
            View card = mFeedContainer.getChildAt(adIndex);
            if (card == null) return;
            View actionView = card.findViewById(R.id.action);
            if (actionView instanceof TextView) {
                CharSequence cur = ((TextView) actionView).getText();
                String t = cur == null ? "" : cur.toString();
                if (t.contains("安装") || t.contains("下载")) {
                    ((TextView) actionView).setText("立即打开");
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Resets the page-level pending click; the per-card download flags are left for the install
     * paths.
     */
    private void clearPendingClick() {
        mPendingClickAtMs = 0L;
        mLeaveAtMs = 0L;
        mPendingTaskKind = null;
        mPendingClickPkgName = null;
        mPendingClickCardIndex = -1;
    }

    /**
     * Records a pending click from a task prompt the same way a card click does. It stores the
     * click time and card and clears the leave so onStop decides. For download or install kinds it
     * also marks the card's pending install with its package.
     */
    private void registerPendingClickForCard(UnionFeedAd ad, int cardIdx) {
        if (ad == null || cardIdx < 0) return;
        mPendingClickAtMs = System.currentTimeMillis();
        mPendingClickCardIndex = cardIdx;
        mLeaveAtMs = 0L;
        String pkg = null;
        try {
            UnionAdInfo info = ad.getAdInfo();
            if (info != null) pkg = info.getPackageName();
        } catch (Throwable ignore) {
        }
        String ctaKind = resolveCardTaskKind(ad, cardIdx);
        boolean isInstallEx = "download".equalsIgnoreCase(ctaKind) || "install".equalsIgnoreCase(ctaKind);
        mPendingTaskKind = isInstallEx ? "download_install" : "browse";
        mPendingClickPkgName = pkg;
        if (isInstallEx && cardIdx < mCardDownloadPending.length) {
            mCardDownloadPending[cardIdx] = true;
            mCardPendingPkg[cardIdx] = pkg;
        }
        BLogger.d(TAG, "FeedList 弹窗去完成登记 pending: card=%d kind=%s pkg=%s", cardIdx, mPendingTaskKind, pkg);
    }

    /**
     * Install check through getPackageInfo. A not-found result or any other error counts as
     * absent, and the latter is logged.
     */
    private boolean isPackagePresent(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) return false;
        try {
            getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException nf) {
            return false;
        } catch (Throwable t) {
            BLogger.e(TAG, "isPackagePresent(%s) error: %s", pkgName, t.getMessage());
            return false;
        }
    }

    // Browse time required in the MATURE stage; 15s when no usable config is available
    private long getMatureAwayMs() {
        try {
            FeedListStage.StageConfig sc = FeedListStage.getStageConfig(FeedListStage.Stage.MATURE);
            // Example: browseSec 20 gives 20000ms; a missing or non-positive value falls back to
            // 15000ms.
            if (sc != null && sc.browseSec > 0) return sc.browseSec * 1000L;
        } catch (Throwable ignore) {
        }
        return MATURE_AWAY_DEFAULT_MS;
    }

    /**
     * Card with the most browse time, ties keeping the lower index. Returns -1 when no card has
     * any, and cardBrowseRemainSec then reports the full requirement.
     */
    private int leaderBrowseCardIndex() {
        int bestIdx = -1;
        long bestMs = 0L;
        for (int i = 0; i < mCardBrowseAccumulatedMs.length; i++) {
            if (mCardBrowseAccumulatedMs[i] > bestMs) {
                bestMs = mCardBrowseAccumulatedMs[i];
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Largest per-card browse time; 0 when no card has been browsed.
     */
    private long maxBrowseAccumulatedMs() {
        long max = 0L;
        for (long v : mCardBrowseAccumulatedMs) if (v > max) max = v;
        return max;
    }

    /**
     * Seconds still needed for a card, rounded up. Example: 15000ms required and 9200ms browsed
     * leave 5800ms, shown as (5800+999)/1000 = 6. An index outside the array counts as unbrowsed.
     */
    private long cardBrowseRemainSec(int idx) {
        long required = getMatureAwayMs();
        long cur = (idx >= 0 && idx < mCardBrowseAccumulatedMs.length) ? mCardBrowseAccumulatedMs[idx] : 0L;
        long remainMs = Math.max(0L, required - cur);
        return (remainMs + 999L) / 1000L;
    }

    private long matureBrowseRemainSec() {
        return cardBrowseRemainSec(leaderBrowseCardIndex());
    }

    /**
     * Hides a card's task hint in the MATURE stage; out-of-range indexes and other stages are
     * ignored.
     */
    private void updateCardTaskHint(int matureCardIndex) {
        if (mStage != FeedListStage.Stage.MATURE) return;
        if (mFeedContainer == null) return;
        if (matureCardIndex < 0 || matureCardIndex >= mFeedContainer.getChildCount()) return;
        try {
            View card = mFeedContainer.getChildAt(matureCardIndex);
            if (card == null) return;
            View hintView = card.findViewById(R.id.task_hint);
            if (hintView != null) hintView.setVisibility(View.GONE);
        } catch (Throwable ignore) {
        }
    }

    /**
     * 为卡片 CTA TextView 注册 TextWatcher：成熟阶段下文案变化时重新判定该卡片任务类型，
     * 必要时判定下载安装完成，并刷新任务提示与底栏。
     */
    private void attachCtaWatcher(final View card, final int index) {
        // Watches the CTA label of a rendered card; renderFeedAds registers it once per card. In
        // MATURE, each text change re-resolves the card's kind, and a pending download card that
        // now reads as open completes its task.
        if (card == null) return;
        try {
            View actionView = card.findViewById(R.id.action);
            if (!(actionView instanceof TextView)) return;
            TextView ctaTv = (TextView) actionView;
            ctaTv.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(android.text.Editable s) {
                    if (mStage != FeedListStage.Stage.MATURE) return;
                    if (mAds == null || index < 0 || index >= mAds.size()) return;
                    UnionFeedAd ad = mAds.get(index);
                    String kind = resolveCardTaskKind(ad, index);
                    // May complete the card's download task when the new kind is open.
                    maybeCompleteDownloadByCta(index, kind);
                    // 任务状态可能已翻转，刷新卡片任务提示
                    updateCardTaskHint(index);
                    // CTA 变化后刷新成熟版沉浸式底栏
                    if (mMatureUi && mFeedContainer != null && index < mFeedContainer.getChildCount()) {
                        View cardView = mFeedContainer.getChildAt(index);
                        // The footer is a plain TextView in the same container and gets no bar
                        // styling.
                        if (cardView != null && cardView != mMatureBottomFooter) {
                            UnionFeedAd fresh = mAds.get(index);
                            applyMatureImmersiveBottomBar(cardView, fresh);
                        }
                    }
                }
            });
        } catch (Throwable ignore) { }
    }

    /** 读取指定下标卡片的 CTA 文案；取不到时返回 null */
    private String readCardCtaText(int index) {
        // Reads the label that the task kind is resolved from; null when the card or its action
        // view is missing.
        if (mFeedContainer == null) return null;
        if (index < 0 || index >= mFeedContainer.getChildCount()) return null;
        try {
            View card = mFeedContainer.getChildAt(index);
            if (card == null) return null;
            View cta = card.findViewById(R.id.action);
            if (cta instanceof TextView) {
                CharSequence text = ((TextView) cta).getText();
                return text != null ? text.toString() : null;
            }
        } catch (Throwable ignore) { }
        return null;
    }

    /** 判定卡片任务类型；已完成的卡片直接返回记录的结果 */
    private String resolveCardTaskKind(UnionFeedAd ad, int index) {
        // A finished card returns the kind cached before it finished, so later label changes do
        // not alter its kind.
        if (index >= 0 && index < mCardTaskDone.length && mCardTaskDone[index]) {
            return index < mCardTaskKind.length ? mCardTaskKind[index] : null;
        }

        // Only UnionFeedAdImpl resolves a kind from the label. Other ads get null, which every
        // caller treats as a browse task.
        final String kind = ad instanceof UnionFeedAdImpl
                ? ((UnionFeedAdImpl) ad).getTaskKind(this, readCardCtaText(index))
                : null;
        if (index >= 0 && index < mCardTaskKind.length) {
            mCardTaskKind[index] = kind;
        }
        return kind;
    }

    /** 等待下载的卡片在任务类型判定为 "open" 时记为完成 */
    private void maybeCompleteDownloadByCta(int index, String kind) {
        // A card outside the state arrays can never be completed here.
        if (index < 0 || index >= mCardTaskDone.length) return;
        // Only a card that is not finished, waits for an install and now resolves to open is
        // completed.
        if (mCardTaskDone[index]) return;
        if (index >= mCardDownloadPending.length || !mCardDownloadPending[index]) return;
        if (!"open".equalsIgnoreCase(kind)) return;
        markCardTaskCompletedByCta(index);
    }

    /**
     * Completes a download task detected from the CTA label. Callers have bounds-checked the index
     * against mCardTaskDone, and allocateCardArrays gives the pending arrays the same length.
     * Counting, the congrats flag and the prompt refresh follow the install path.
     */
    private void markCardTaskCompletedByCta(int cardIndex) {
        mCardTaskDone[cardIndex] = true;
        if (cardIndex < mCardDownloadPending.length) {
            mCardDownloadPending[cardIndex] = false;
            mCardPendingPkg[cardIndex] = null;
        }
        mAdTaskCompleteCount++;
        mLastMatureTaskKind = "click_install";
        mLastCompletedCardIndex = cardIndex;

        if (mPendingClickCardIndex == cardIndex) {
            clearPendingClick();
        }

        BLogger.d("UAD_FEED_LOG", "FeedList 卡#%d CTA 变为'立即打开' → 判定下载安装任务完成"
                + "（total=%d）", cardIndex, mAdTaskCompleteCount);
        updateCardTaskHint(cardIndex);

        mPendingCongrats = true;
        evaluateTaskProgress();
        if (!mTaskCompleted) {
            mPendingCongrats = false;
            refreshPromptForReturn(cardIndex, true);
        }
    }

    /** 尚未滑动且需要滑屏时显示滑动引导并启动上下浮动动画；无需滑屏则隐藏 */
    private void showSwipeGuideIfNeeded() {
        // Shown only while the user has not scrolled yet and the task needs screens; when no
        // screens are needed the guide is hidden.
        if (mSwipeGuide == null || mSwipeGuideDismissed) return;
        if (mMaxScrollY > 0) return;
        if (getRequiredScrollScreens() <= 0) {
            if (mSwipeGuide.getVisibility() != View.GONE) {
                mSwipeGuide.setVisibility(View.GONE);
            }
            return;
        }
        mSwipeGuide.setVisibility(View.VISIBLE);
        if (mSwipeGuideAnim == null) {
            // The animator is created once and reused: a 12dp bob, 650ms each way, reversing
            // forever.
            float offset = getResources().getDisplayMetrics().density * 12f;
            mSwipeGuideAnim = ObjectAnimator.ofFloat(mSwipeGuide, "translationY", 0f, offset);
            mSwipeGuideAnim.setDuration(650);
            mSwipeGuideAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mSwipeGuideAnim.setRepeatMode(ObjectAnimator.REVERSE);
            mSwipeGuideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        if (!mSwipeGuideAnim.isStarted()) {
            mSwipeGuideAnim.start();
        }
    }

    /** 隐藏滑动引导并停止动画 */
    private void hideSwipeGuide() {
        // Marks the guide dismissed so showSwipeGuideIfNeeded stops showing it; the animator is
        // kept for reuse.
        mSwipeGuideDismissed = true;
        if (mSwipeGuideAnim != null) {
            mSwipeGuideAnim.cancel();
        }
        if (mSwipeGuide != null && mSwipeGuide.getVisibility() != View.GONE) {
            mSwipeGuide.setVisibility(View.GONE);
        }
    }

    /** 滑动曝光未完成时重新展示滑动引导 */
    private void forceShowSwipeGuide() {
        // Shows the guide even after earlier scrolling, unless the scroll goal is already met; it
        // also clears the dismissed flag.
        if (mSwipeGuide == null) return;
        if (isScrollExposureDone()) return;
        mSwipeGuideDismissed = false;
        mSwipeGuide.setVisibility(View.VISIBLE);
        if (mSwipeGuideAnim == null) {
            float offset = getResources().getDisplayMetrics().density * 12f;
            mSwipeGuideAnim = ObjectAnimator.ofFloat(mSwipeGuide, "translationY", 0f, offset);
            mSwipeGuideAnim.setDuration(650);
            mSwipeGuideAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mSwipeGuideAnim.setRepeatMode(ObjectAnimator.REVERSE);
            mSwipeGuideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        if (!mSwipeGuideAnim.isStarted()) {
            mSwipeGuideAnim.start();
        }
    }

    /**
     * 成熟版：卡片高度 = 滚动区高度减去底部留白（滚动区 20%，至少 120dp），
     * 底部留白视图同步该高度；卡片间距 18dp，去掉左右边距。
     */
    private void applyMatureCardHeights() {
        // Runs on every global layout while the listener is attached, and changes only the params
        // that differ.
        if (!mMatureUi || mScrollView == null || mFeedContainer == null) return;
        int viewportHeight = mScrollView.getHeight();
        if (viewportHeight <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        // The footer is 20% of the viewport but at least 120dp, and cards take the rest. Example
        // at density 3: a 2000px viewport gives a 400px footer and a 1600px card; a 1500px
        // viewport gives 300px, raised to 360px, and a 1140px card.
        int footerHeight = (int) (viewportHeight * 0.2f);
        int minFooterHeight = (int) (120 * density);
        if (footerHeight < minFooterHeight) {
            footerHeight = minFooterHeight;
        }
        int cardHeight = viewportHeight;
        // If the footer would fill the viewport, cards keep the full viewport height.
        if (viewportHeight - footerHeight > 0) {
            cardHeight = viewportHeight - footerHeight;
        }
        int cardGap = (int) (density * 18);
        for (int i = 0; i < mFeedContainer.getChildCount(); i++) {
            View child = mFeedContainer.getChildAt(i);
            if (child == mMatureBottomFooter) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp != null && lp.height != footerHeight) {
                    lp.height = footerHeight;
                    child.setLayoutParams(lp);
                }
            } else if (child instanceof ViewGroup && !isCardRenderFailed(i)) {
                // Failed cards keep their zero-size params and are skipped.
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) continue;
                boolean changed = false;
                if (lp.height != cardHeight) {
                    lp.height = cardHeight;
                    changed = true;
                }
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    if (llp.bottomMargin != cardGap) {
                        llp.bottomMargin = cardGap;
                        changed = true;
                    }
                    if (llp.leftMargin != 0 || llp.rightMargin != 0) {
                        llp.leftMargin = 0;
                        llp.rightMargin = 0;
                        changed = true;
                    }
                }
                // setLayoutParams is called only on a change, since this runs inside global layout
                // and each call requests another layout.
                if (changed) {
                    child.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Stretches an ad's own view so its media fills the card. SDK containers go to full height,
     * the card root becomes transparent with no padding, and the media container is weighted to
     * take the remaining height with an 8dp gap. Then come the blur backdrop and the immersive
     * bar. renderFeedAds calls it right after render and again after a post; errors are logged and
     * leave the card as it is.
     */
    private void applyMatureCardFill(View cardView, UnionFeedAd ad) {
        if (cardView == null) return;
        try {
            View rootV = cardView.findViewById(R.id.feed_card_root);
            if (!(rootV instanceof LinearLayout)) return;

            LinearLayout root = (LinearLayout) rootV;

            // ========== 0. SDK 容器宽度铺满 ==========
            stretchViewToMatchParent(cardView, R.id.layout_container_ad);
            stretchViewToMatchParent(cardView, R.id.ad_group);

            // ========== 1. 卡片根容器：高度铺满 ==========
            ViewGroup.LayoutParams rootLp = root.getLayoutParams();
            if (rootLp != null) {
                if (rootLp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    rootLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    root.setLayoutParams(rootLp);
                }
            }
            // 清掉背景与内边距
            root.setBackgroundColor(0x00000000);
            root.setPadding(0, 0, 0, 0);

            // ========== 2. 视频/图占满剩余空间 ==========
            // 有 image1 时按多图卡处理，否则按视频 / 单图卡处理
            View image1 = cardView.findViewById(R.id.image1);
            // An image1 view marks a multi-image card; its parent and grandparent are taken as the
            // video root and the ad container.
            if (image1 != null) {
                // ----------------- A) 多图卡路径 -----------------
                View videoRoot = image1.getParent() instanceof View ? (View) image1.getParent() : null;
                View adContainer = videoRoot != null && videoRoot.getParent() instanceof View
                        ? (View) videoRoot.getParent() : null;

                if (adContainer != null && adContainer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams clp = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                    clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    clp.height = 0;
                    clp.weight = 1f;
                    clp.leftMargin = 0;
                    clp.rightMargin = 0;
                    clp.topMargin = 0;
                    clp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
                    adContainer.setLayoutParams(clp);
                    adContainer.setBackgroundColor(0x00000000);
                }
                if (videoRoot != null && videoRoot.getLayoutParams() != null) {
                    ViewGroup.LayoutParams vrLp = videoRoot.getLayoutParams();
                    vrLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    videoRoot.setLayoutParams(vrLp);
                }
                // Multi-image pictures fit inside their cells on a transparent background.
                int[] imgIds = { R.id.image1, R.id.image2, R.id.image3 };
                for (int id : imgIds) {
                    ImageView iv = cardView.findViewById(id);
                    if (iv != null) {
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        iv.setBackgroundColor(0x00000000);
                    }
                }
            } else {
                // ----------------- B) 视频 / 单图卡路径 -----------------
                // 素材容器（根的首个子视图）占满剩余高度，底部留 8dp
                if (root.getChildCount() > 0) {
                    View mediaContainer = root.getChildAt(0);
                    if (mediaContainer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams cml = (LinearLayout.LayoutParams) mediaContainer.getLayoutParams();
                        cml.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        cml.height = 0;
                        cml.weight = 1f;
                        cml.leftMargin = 0;
                        cml.rightMargin = 0;
                        cml.topMargin = 0;
                        cml.bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
                        mediaContainer.setLayoutParams(cml);
                    }
                    mediaContainer.setBackgroundColor(0x00000000);
                }

                // Video roots and players are stretched in both dimensions.
                stretchViewToFill(cardView, R.id.video_root);
                stretchViewToFill(cardView, R.id.video);
                stretchViewToFill(cardView, R.id.native_video_container);
                // 清掉素材容器背景（遮罩与反馈按钮除外）
                View vr = cardView.findViewById(R.id.video_root);
                if (vr != null) {
                    vr.setBackgroundColor(0x00000000);
                    if (vr instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) vr;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            // The scrim and the feedback button keep their backgrounds; all other
                            // direct children are cleared.
                            View child = vg.getChildAt(i);
                            if (child != null
                                    && child.getId() != R.id.feed_media_scrim
                                    && child.getId() != R.id.feedback_btn) {
                                child.setBackgroundColor(0x00000000);
                            }
                        }
                    }
                }

                // 单图：铺满并居中显示
                ImageView image = cardView.findViewById(R.id.image);
                // For a single image, bounds adjustment is turned off and the height cap removed
                // so it can fill its container, scaled to fit.
                if (image != null) {
                    image.setAdjustViewBounds(false);
                    image.setMaxHeight(Integer.MAX_VALUE);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setBackgroundColor(0x00000000);

                    ViewGroup.LayoutParams iLp = image.getLayoutParams();
                    if (iLp != null) {
                        iLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        iLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        image.setLayoutParams(iLp);
                    }

                    if (image.getParent() instanceof View) {
                        ((View) image.getParent()).setBackgroundColor(0x00000000);
                    }
                }

                // 素材容器按权重占满剩余高度
                if (root.getChildCount() > 0) {
                    View mediaContainer = root.getChildAt(0);
                    if (mediaContainer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams cml = (LinearLayout.LayoutParams) mediaContainer.getLayoutParams();
                        cml.height = 0;
                        cml.weight = 1f;
                        mediaContainer.setLayoutParams(cml);
                    }
                }
            }

            // ========== 3. 背景模糊：封面图模糊后垫在卡片外层容器最底层 ==========
            applyMatureBlurBackdrop(cardView, ad);

            // ========== 4. 沉浸式底栏 ==========
            applyMatureImmersiveBottomBar(cardView, ad);

        } catch (Throwable t) {
            BLogger.e("UAD_FEED_LOG", "applyMatureCardFill error: %s", t.getMessage());
        }
    }

    /**
     * 成熟版底部：{@code title}（首行）/{@code desc}（次行）。
     *
     * <p>规则：
     * <ul>
     *   <li>第一行 {@code title}：已有文字不动；为空时用 AdInfo 的 app 名，再退回广告标题。</li>
     *   <li>第二行 {@code desc}：为空时用广告标题兜底，与 title 相同则不填。</li>
     * </ul>
     */
    private void applyMatureCardBottomBar(View cardView, UnionFeedAd ad) {
        // Light-theme bottom styling. It fills an empty title from the app name or the ad title,
        // and an empty desc from the ad title unless that would repeat the title. It also hides
        // the feedback button and hint, pads the action row and starts the CTA pulse.
        if (cardView == null) return;
        final float density = getResources().getDisplayMetrics().density;
        final int sidePad = (int) (16 * density);
        final int vertPad = (int) (12 * density);

        String adTitle = ad != null ? ad.getTitle() : null;
        String appNameOriginal = null;
        if (ad instanceof UnionFeedAdImpl) {
            UnionAdInfo info = ((UnionFeedAdImpl) ad).getAdInfo();
            if (info != null) appNameOriginal = info.getAppName();
        }

        // ===== 第一行：title =====
        TextView titleTv = cardView.findViewById(R.id.title);
        if (titleTv != null) {
            // 已填充的字不动，空才兜底（app 名 → 广告标题）
            if (TextUtils.isEmpty(titleTv.getText())) {
                String fallback = !TextUtils.isEmpty(appNameOriginal) ? appNameOriginal : adTitle;
                if (!TextUtils.isEmpty(fallback)) titleTv.setText(fallback);
            }
            titleTv.setTextColor(0xFF14192D);
            titleTv.setVisibility(TextUtils.isEmpty(titleTv.getText()) ? View.GONE : View.VISIBLE);
        }

        // ===== 第二行：desc，空则用广告标题兜底 =====
        TextView descTv = cardView.findViewById(R.id.desc);
        if (descTv != null) {
            if (TextUtils.isEmpty(descTv.getText()) && !TextUtils.isEmpty(adTitle)) {
                // 与标题相同则不兜底（避免底部两行文字完全相同）
                if (titleTv == null || !adTitle.contentEquals(titleTv.getText())) {
                    descTv.setText(adTitle);
                }
            }
            descTv.setTextColor(0xFF77797D);
            descTv.setVisibility(TextUtils.isEmpty(descTv.getText()) ? View.GONE : View.VISIBLE);
        }

        // 隐藏反馈按钮与任务提示
        View feedbackBtn = cardView.findViewById(R.id.feedback_btn);
        if (feedbackBtn != null) feedbackBtn.setVisibility(View.GONE);
        View hintTv = cardView.findViewById(R.id.task_hint);
        if (hintTv != null) hintTv.setVisibility(View.GONE);

        // action 容器：左右与底部 padding，并取消祖先裁剪
        View actionV = cardView.findViewById(R.id.action);
        if (actionV != null && actionV.getParent() instanceof View) {
            View parent = (View) actionV.getParent();
            parent.setPadding(sidePad, parent.getPaddingTop(), sidePad, vertPad);
            // Up to six ancestor levels stop clipping, so the pulsing CTA is not cut off.
            disableClipOnAncestors(actionV, 6);
        }
        startCardCtaPulse(actionV);
    }

    /**
     * 成熟版背景模糊：在卡片外层容器最底层插入模糊封面图。
     * <p>
     * 1. 封面 URL 就绪 → Glide CenterCrop + Blur 加载到背景 ImageView；
     * 2. URL 为空 / Glide 失败 → 交给 {@link #scheduleSnapshotBlur} 兜底；
     * 3. 背景 ImageView 尚无图片时，外层容器先用渐变底色（union_feed_media_fill_purple）。
     */
    private void applyMatureBlurBackdrop(View cardView, UnionFeedAd ad) {
        // Only UnionFeedAdImpl provides the backdrop URL; other ads get no backdrop.
        if (cardView == null) return;
        if (!(ad instanceof UnionFeedAdImpl)) return;
        try {
            ViewGroup root = null;
            // The backdrop goes into the card's grandparent, the inflated item root, at index 0,
            // so it sits beneath the ad.
            if (cardView.getParent() instanceof View) {
                View child = (View) cardView.getParent();
                if (child.getParent() instanceof ViewGroup) root = (ViewGroup) child.getParent();
            }
            if (root == null) return;

            // 复用 / 新建 blur ImageView
            ImageView blurIv = root.findViewById(R.id.union_feed_blur_backdrop);
            // The backdrop view is created once per item and found by id on later calls.
            boolean justCreated = false;
            if (blurIv == null) {
                blurIv = new ImageView(this);
                blurIv.setId(R.id.union_feed_blur_backdrop);
                blurIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                blurIv.setClickable(false);
                blurIv.setFocusable(false);
                // 半透明白色蒙层
                blurIv.setColorFilter(new PorterDuffColorFilter(0x59FFFFFF, PorterDuff.Mode.SRC_OVER));
                justCreated = true;
            }
            // 兜底底色：blurIv 尚无 drawable 时才把 root 设为渐变
            if (blurIv.getDrawable() == null) {
                root.setBackgroundResource(R.drawable.union_feed_media_fill_purple);
            }

            if (justCreated) {
                FrameLayout.LayoutParams blurLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Added only when new, at the bottom of the child stack, filling the item.
                root.addView(blurIv, 0, blurLp);
            }

            String coverUrl = ((UnionFeedAdImpl) ad).getBackdropUrl();
            if (!TextUtils.isEmpty(coverUrl)) {
                // 同一 URL 已加载出图片则不重复请求
                if (coverUrl.equals(mBlurRequestedUrl.get(blurIv)) && blurIv.getDrawable() != null) {
                    return;
                }
                // 记录本次请求 URL
                mBlurRequestedUrl.put(blurIv, coverUrl);
                // Glide blurs the image after a center crop. On failure the URL record is dropped
                // so a later call retries, and the snapshot fallback runs.
                final ImageView blurRef = blurIv;
                Glide.with(this)
                        .load(coverUrl)
                        .transform(new CenterCrop(), new BlurTransformation(28, 16))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                mBlurRequestedUrl.remove(blurRef);
                                scheduleSnapshotBlur(cardView, blurRef);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // 加载成功，URL map 里保留
                                return false;
                            }
                        })
                        .into(blurIv);
                return;
            }
            // 封面 URL 空 → 立刻走兜底
            mBlurRequestedUrl.remove(blurIv);
            scheduleSnapshotBlur(cardView, blurIv);
        } catch (Throwable t) {
            BLogger.e("UAD_FEED_LOG", "applyMatureBlurBackdrop error: %s", t.getMessage());
        }
    }

    /**
     * 给广告装上模糊背景：广告刚插入时创意可能还没加载出来，抓不到画面——
     * 隔一小会儿重抓一次创意做毛玻璃，已铺上就停。
     */
    private void scheduleSnapshotBlur(final View creativeView, final ImageView mediaScrim) {
        // Snapshot fallback with four tries, at 300, 800, 1600 and 3000ms. Each try stops if the
        // backdrop already has a drawable or no usable bitmap is found; otherwise it blurs the
        // creative's bitmap into the backdrop.
        if (creativeView == null || mediaScrim == null || mHandler == null) return;
        final long[] delays = {300L, 800L, 1600L, 3000L};
        for (final long delay : delays) {
            mHandler.postDelayed(() -> {
                if (mediaScrim.getDrawable() != null) return;   // 已铺好，停
                Bitmap bmp = findCreativeBitmap(creativeView);
                if (bmp == null || bmp.isRecycled()) return;
                try {
                    Bitmap out = BlurTransformation.blur(bmp, 28, 16);
                    if (out != null) {
                        mediaScrim.setImageBitmap(out);
                        BLogger.d("UAD_FEED_LOG", "FeedList blur 用广告已加载创意 bitmap 兜底成功 %dx%d",
                                bmp.getWidth(), bmp.getHeight());
                    }
                } catch (Throwable t) {
                    BLogger.e("UAD_FEED_LOG", "snapshot blur error: %s", t.getMessage());
                }
            }, delay);
        }
    }

    /**
     * 抓本广告的创意图片 bitmap 兜底模糊。
     * <p>
     * 两步走：
     * <ol>
     *   <li>已声明的几个常见创意 id 试一遍（最快路径）</li>
     *   <li>上面没撞上就兜底扫整棵 view 树，取<b>面积最大的那张图</b></li>
     * </ol>
     */
    private Bitmap findCreativeBitmap(View root) {
        // Tries the known image ids first, then takes the largest bitmap anywhere under the view.
        if (root == null) return null;
        int[] ids = new int[]{
                R.id.image, R.id.image1, R.id.image2, R.id.image3,
        };
        // 1) 已知 id 快路径
        for (int id : ids) {
            Bitmap b = bitmapOfView(root.findViewById(id));
            if (b != null) return b;
        }
        // 2) 兜底：扫整棵树取面积最大的图片
        return largestImageBitmap(root);
    }

    /** 取一个 ImageView 里当前的 bitmap（有效才返回）。 */
    private Bitmap bitmapOfView(View v) {
        // Only a BitmapDrawable with a live bitmap larger than 8px on each side counts; other
        // drawables give null.
        if (!(v instanceof ImageView)) return null;
        android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
        if (d instanceof android.graphics.drawable.BitmapDrawable) {
            Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            return (b != null && !b.isRecycled() && b.getWidth() > 8 && b.getHeight() > 8) ? b : null;
        }
        return null;
    }

    /** 遍历整棵 view 树，返回面积最大、且有有效 bitmap 的 ImageView 里的图。 */
    private Bitmap largestImageBitmap(View root) {
        // Depth-first walk with an explicit stack. Area is computed as long so large bitmaps
        // cannot overflow int, and the first bitmap with the largest area wins.
        java.util.ArrayDeque<View> stack = new java.util.ArrayDeque<>();
        stack.push(root);
        Bitmap best = null;
        long bestArea = 0;
        while (!stack.isEmpty()) {
            View v = stack.pop();
            Bitmap b = bitmapOfView(v);
            if (b != null) {
                long area = (long) b.getWidth() * b.getHeight();
                if (area > bestArea) {
                    bestArea = area;
                    best = b;
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    stack.push(g.getChildAt(i));
                }
            }
        }
        return best;
    }

    /**
     * 把卡片底部刷成沉浸样式：应用名/标题白字、描述淡白字、隐藏反馈按钮、
     * 信息条与任务提示换深色渐变底，CTA 做脉冲动画。
     */
    private void applyMatureImmersiveBottomBar(View card, UnionFeedAd feedAd) {
        // Dark immersive styling for the current card. It fills an empty title from the app name
        // or ad title in white, and an empty desc from the ad title in translucent white unless
        // that repeats the title. It hides feedback, gives the info bar and hint a scrim
        // background, unclips the CTA and pulses it. It is called at render, after delays and when
        // the card becomes current, so it must stay repeatable.
        if (card == null) return;
        float d = getResources().getDisplayMetrics().density;
        String desc = (feedAd != null) ? feedAd.getTitle() : null;
        String appName = null;
        if (feedAd instanceof UnionFeedAdImpl) {
            UnionAdInfo info = ((UnionFeedAdImpl) feedAd).getAdInfo();
            if (info != null) appName = info.getAppName();
        }
        // 应用名：title 为空时优先用广告的应用名，再回退 desc（白字）
        TextView title = (TextView) card.findViewById(R.id.title);
        if (title != null) {
            if (TextUtils.isEmpty(title.getText())) {
                String fb = !TextUtils.isEmpty(appName) ? appName : desc;
                if (!TextUtils.isEmpty(fb)) title.setText(fb);
            }
            title.setTextColor(Color.WHITE);
            title.setVisibility(TextUtils.isEmpty(title.getText()) ? View.GONE : View.VISIBLE);
        }
        // 描述：与标题相同时不重复（淡白字）
        TextView descView = (TextView) card.findViewById(R.id.desc);
        if (descView != null) {
            if (TextUtils.isEmpty(descView.getText()) && !TextUtils.isEmpty(desc)
                    && (title == null || !desc.contentEquals(title.getText()))) {
                descView.setText(desc);
            }
            descView.setTextColor(0xCCFFFFFF);
            descView.setVisibility(TextUtils.isEmpty(descView.getText()) ? View.GONE : View.VISIBLE);
        }
        // 隐藏反馈按钮
        View fastFollow = card.findViewById(R.id.feedback_btn);
        if (fastFollow != null) {
            fastFollow.setVisibility(View.GONE);
        }
        // info 条换成深色底渐变
        View infoBar = card.findViewById(R.id.feed_info_bar);
        if (infoBar != null) {
            infoBar.setBackgroundResource(R.drawable.union_feed_infobar_scrim);
            int ph = (int) (14 * d), pv = (int) (12 * d);
            infoBar.setPadding(ph, pv, ph, pv);
            if (infoBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) infoBar.getLayoutParams()).topMargin = 0;
                infoBar.setLayoutParams(infoBar.getLayoutParams());
            }
        }
        View taskHint = card.findViewById(R.id.task_hint);
        if (taskHint != null) {
            taskHint.setBackgroundResource(R.drawable.union_feed_infobar_scrim);
            int ph = (int) (14 * d);
            taskHint.setPadding(ph, 0, ph, (int) (10 * d));
            if (taskHint.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) taskHint.getLayoutParams()).topMargin = 0;
                taskHint.setLayoutParams(taskHint.getLayoutParams());
            }
        }
        View action = card.findViewById(R.id.action);
        if (action != null) {
            disableClipOnAncestors(action, 8);
        }
        // CTA 上下 + 缩放脉冲，提醒去点
        startCardCtaPulse(action);
    }

    /** 向上逐级关闭裁剪（最多 maxDepth 层，到卡片容器/列表为止），让 CTA 脉冲不被裁掉。 */
    private void disableClipOnAncestors(View v, int maxDepth) {
        // Walks up at most maxDepth levels, stopping at the item container, the list or the scroll
        // view so that their clipping stays.
        View cur = v;
        for (int i = 0; i < maxDepth && cur != null; i++) {
            if (cur.getId() == R.id.feed_list_item_container || cur == mFeedContainer || cur == mScrollView) break;
            if (cur instanceof ViewGroup) {
                ((ViewGroup) cur).setClipChildren(false);
                ((ViewGroup) cur).setClipToPadding(false);
            }
            if (!(cur.getParent() instanceof View)) break;
            cur = (View) cur.getParent();
        }
    }

    /** CTA 上下 translate+scale 脉冲。 */
    private void startCardCtaPulse(View cta) {
        // A CTA that already has an animation keeps it, so repeated styling passes do not restart
        // or stack the pulse. The pulse scales to 112% around the centre and lifts 4dp, 420ms each
        // way, forever.
        if (cta == null || cta.getAnimation() != null) return;
        float d = cta.getResources().getDisplayMetrics().density;
        android.view.animation.AnimationSet set = new android.view.animation.AnimationSet(false);
        android.view.animation.ScaleAnimation scale = new android.view.animation.ScaleAnimation(
                1f, 1.12f, 1f, 1.12f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(420);
        scale.setRepeatCount(android.view.animation.Animation.INFINITE);
        scale.setRepeatMode(android.view.animation.Animation.REVERSE);
        scale.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        android.view.animation.TranslateAnimation trans = new android.view.animation.TranslateAnimation(
                0f, 0f, 0f, -4f * d);
        trans.setDuration(420);
        trans.setRepeatCount(android.view.animation.Animation.INFINITE);
        trans.setRepeatMode(android.view.animation.Animation.REVERSE);
        trans.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        set.addAnimation(scale);
        set.addAnimation(trans);
        cta.startAnimation(set);
    }

    /**
     * Sets only the height to match the parent; the width is left as declared.
     */
    private void stretchViewToMatchParent(View root, int id) {
        if (root == null) return;
        View v = root.findViewById(id);
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Sets both width and height to match the parent, unconditionally.
     */
    private void stretchViewToFill(View root, int id) {
        if (root == null) return;
        View v = root.findViewById(id);
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);
    }

    /** 当前卡片 = 中心离滚动视口中心最近的卡片（跳过页脚和未布局的子 view）。 */
    private int computeMatureCurrentCard() {
        // Example: scrollY 1800 and a 1600px viewport put the centre at 2600; a card spanning 1740
        // to 3340 has its centre at 2540, a distance of 60. Returns 0 when no child qualifies.
        if (mFeedContainer == null || mScrollView == null) return 0;
        int viewportCenter = mScrollView.getScrollY() + mScrollView.getHeight() / 2;
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = 0;
        for (int i = 0; i < mFeedContainer.getChildCount(); i++) {
            View child = mFeedContainer.getChildAt(i);
            if (child == null || child.getHeight() <= 0 || child == mMatureBottomFooter) continue;
            int distance = Math.abs(child.getTop() + child.getHeight() / 2 - viewportCenter);
            if (distance < bestDistance) {
                bestIndex = i;
                bestDistance = distance;
            }
        }
        return bestIndex;
    }

    /** 当前卡片去掉压暗、显示模糊底并刷沉浸底栏；其余卡片压暗、隐藏模糊底。 */
    private void applyMatureListDim() {
        // The current card is undimmed, with its scrim and immersive bar; the other cards are
        // dimmed and lose the scrim.
        if (!mMatureUi || mFeedContainer == null) return;
        int current = computeMatureCurrentCard();
        for (int i = 0; i < mFeedContainer.getChildCount(); i++) {
            View child = mFeedContainer.getChildAt(i);
            if (child == null || child == mMatureBottomFooter) continue;
            boolean isCurrent = i == current;
            View dim = child.findViewById(R.id.feed_item_dim);
            if (dim != null) dim.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
            if (isCurrent && i < mAds.size()) {
                applyMatureImmersiveBottomBar(child, mAds.get(i));
            }
            View mediaScrim = child.findViewById(R.id.feed_media_scrim);
            if (mediaScrim != null) mediaScrim.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            View itemScrim = child.findViewById(R.id.feed_item_scrim);
            // 只有没有 media scrim 的卡片才用 item scrim
            if (itemScrim != null && mediaScrim == null) {
                itemScrim.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Stamps the interaction time and hides the swipe guide. It is called from touches, scrolls
     * and prompt actions, in any stage.
     */
    private void onMatureUserInteraction() {
        mLastInteractionMs = System.currentTimeMillis();
        hideMatureSwipeGuide();
    }

    /**
     * Unlike hideSwipeGuide, this leaves the dismissed flag alone, so showSwipeGuideIfNeeded can
     * still bring the guide back.
     */
    private void hideMatureSwipeGuide() {
        ObjectAnimator anim = mSwipeGuideAnim;
        if (anim != null) anim.cancel();
        if (mSwipeGuide != null && mSwipeGuide.getVisibility() != View.GONE) {
            mSwipeGuide.setVisibility(View.GONE);
        }
    }

    /** 每秒一次：前台且无弹窗时累计有效浏览时长，再刷新返回按钮、倒计时和无操作提示。 */
    private void matureTick() {
        // Active time pauses while the page is in the background or a prompt or the retention
        // dialog is up, and stops for good once the reward is ready.
        boolean paused = !mIsForeground || mPromptView != null || mRetentionView != null;
        if (!mMatureRewardReady && !paused) {
            mMatureActiveMs += 1000L;
        }
        maybeRevealMatureBack();
        updateMatureCountdownUi();
        maybeShowMatureIdlePrompt();
    }

    /** 有效浏览满 5 秒或奖励就绪后才显示返回按钮。 */
    private void maybeRevealMatureBack() {
        // Example: after five counted ticks active time is 5000ms and the back button appears; a
        // ready reward reveals it sooner.
        if (!mMatureUi || mMatureBackRevealed) return;
        if (mMatureBack != null && (mMatureActiveMs >= MATURE_BACK_REVEAL_MS || mMatureRewardReady)) {
            mMatureBackRevealed = true;
            mMatureBack.setVisibility(View.VISIBLE);
            BLogger.d("UAD_FEED_LOG", "FeedList 成熟期返回按钮延迟显示（有效浏览 %dms ≥ %dms）",
                    mMatureActiveMs, MATURE_BACK_REVEAL_MS);
        }
    }

    /** 成熟期倒计时剩余秒数 = 总长 - 已完成任务数 × 每条可减秒数 - 有效浏览秒数，最小为 0。 */
    private long matureCountdownRemainSec() {
        // Example: a 30s total, 10s per task, one task done and 12000ms active give 30-10-12 = 8s;
        // two tasks with 12000ms active clamp to 0.
        long reduce = (long) mAdTaskCompleteCount * mMatureReduceSec;
        return Math.max(0L, mMatureCountdownTotalSec - reduce - mMatureActiveMs / 1000L);
    }

    /**
     * Reaching zero latches the reward and enables closing once. After that, every call hides the
     * countdown box and the promo line.
     */
    private void updateMatureCountdownUi() {
        if (!mMatureUi || mMatureCountdown == null) return;
        long remain = matureCountdownRemainSec();
        if (remain <= 0) {
            if (!mMatureRewardReady) {
                mMatureRewardReady = true;
                mCloseEnabled = true;   // 奖励就绪，允许关闭
                BLogger.d("UAD_FEED_LOG", "FeedList 成熟期倒计时归零 → 奖励就绪，返回即可领奖");
            }
            if (mMatureCountdownBox != null) mMatureCountdownBox.setVisibility(View.GONE);
            mMatureCountdown.setVisibility(View.GONE);
            if (mMaturePromo != null) mMaturePromo.setVisibility(View.GONE);   // 奖励就绪后收起底部推广行
        } else {
            if (mMatureCountdownBox != null) mMatureCountdownBox.setVisibility(View.VISIBLE);
            mMatureCountdown.setVisibility(View.VISIBLE);
            mMatureCountdown.setText("再逛" + remain + "秒后可领奖");
        }
    }

    /**
     * 成熟期无操作提示：前台、奖励未就绪、无弹窗且 3 秒无操作时，
     * 当前卡片任务已完成或提示已被关闭 → 显示滑动引导，否则弹任务提示。
     */
    private void maybeShowMatureIdlePrompt() {
        // Needs the page in front, no ready reward, no dialog, and 3000ms since the last
        // interaction. A finished or dismissed current card gets the swipe guide instead of a
        // prompt. forceShowSwipeGuide does not reset the interaction time, so this check repeats
        // every tick until the user acts.
        if (!mMatureUi || !mIsForeground) return;
        if (mMatureRewardReady) return;
        if (mPromptView != null || mRetentionView != null) return;
        if (System.currentTimeMillis() - mLastInteractionMs < MATURE_IDLE_PROMPT_MS) return;
        int current = computeMatureCurrentCard();
        mMatureCurrentCard = current;
        // Cards outside the per-card arrays fail both checks and always get the task prompt.
        if (current >= 0 && current < mCardTaskDone.length && mCardTaskDone[current]) {
            forceShowSwipeGuide();
            return;
        }
        if (current >= 0 && current < mCardPromptDismissed.length && mCardPromptDismissed[current]) {
            forceShowSwipeGuide();
            return;
        }
        showTaskPrompt(promptTypeForCard(current), current);
    }

    /** 返回：先关任务提示，奖励就绪则领奖退出，否则弹挽留弹窗。 */
    private void handleMatureBack() {
        // With the reward ready, back grants it; otherwise the retention dialog asks before
        // cancelling.
        if (mPromptView != null) dismissTaskPrompt();
        if (mMatureRewardReady) { grantRewardAndFinish(); return; }
        showRetentionDialog();
    }

    /**
     * 成熟期任务状态变化：任务完成 → 刷新倒计时并弹完成提示；
     * 未完成 → 已有提示则就地换成进度内容，否则弹进度提示。
     */
    private void matureOnTaskChanged(final int card, final boolean done) {
        // No task prompt is shown once the reward is ready. A completed task refreshes the
        // countdown at once and shows the completion prompt. Otherwise an open prompt is rebound
        // in place to the incomplete content.
        if (mMatureRewardReady) { dismissTaskPrompt(); return; }
        if (done) {
            updateMatureCountdownUi();
            onMatureUserInteraction();
            BLogger.d("UAD_FEED_LOG", "FeedList 成熟期完成任务，倒计时可减 %d 秒，剩余 %d 秒，奖励就绪=%b",
                    mMatureReduceSec, matureCountdownRemainSec(), mMatureRewardReady);
            showTaskPrompt(PROMPT_COMPLETE, card);
        } else {
            if (mPromptView != null) {
                bindPromptContent(PROMPT_INCOMPLETE, card);
            } else {
                showTaskPrompt(PROMPT_INCOMPLETE, card);
            }
        }
    }

    /** 成熟期浏览门槛（秒），由 getMatureAwayMs 换算。 */
    private int matureBrowseThresholdSec() {
        // Whole seconds, truncated: 15500ms gives 15.
        return (int) (getMatureAwayMs() / 1000L);
    }

    /**
     * 成熟期弹窗：promptType 为 2 时展示恭喜弹窗，为 1 时展示「再去」文案，其余为首次文案。
     */
    private void bindMaturePromptContent(View root, UnionFeedAd ad, int promptType, int cardIndex) {
        // Binds the MATURE prompt for a card. Download kinds ask the user to install; browse kinds
        // ask for the threshold seconds, or on a revisit for the card's remaining seconds. The
        // reduce row states how many seconds a task removes, and every go target clicks the ad
        // through onTaskPromptGo.
        cancelPromptAnims();
        if (promptType == PROMPT_COMPLETE) {
            bindMatureCongratsPrompt(root, ad, cardIndex);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        UnionAdInfo adInfo = ad.getAdInfo();

        String taskKind = resolveCardTaskKind(ad, cardIndex);
        boolean isDownload = "download".equalsIgnoreCase(taskKind) || "install".equalsIgnoreCase(taskKind);
        int reduceSec = this.mMatureReduceSec;
        boolean isRevisit = promptType == PROMPT_INCOMPLETE;
        int remainSec = (int) cardBrowseRemainSec(cardIndex);
        // A card whose remaining time is 0 shows the full threshold instead.
        int effectiveRemain = remainSec <= 0 ? matureBrowseThresholdSec() : remainSec;

        TextView accelTip = root.findViewById(R.id.tv_prompt_accel_tip);
        TextView titleView = root.findViewById(R.id.tv_prompt_title);
        LinearLayout browseTitleRow = root.findViewById(R.id.ll_browse_title_row);
        TextView browsePrefix = root.findViewById(R.id.tv_browse_prefix);
        TextView browseNum = root.findViewById(R.id.tv_browse_num);
        TextView browseSuffix = root.findViewById(R.id.tv_browse_suffix);
        TextView cornerBadge = root.findViewById(R.id.tv_prompt_corner_badge);
        TextView actionBtn = root.findViewById(R.id.btn_prompt_action);
        TextView hintView = root.findViewById(R.id.tv_prompt_hint);
        TextView hintTopView = root.findViewById(R.id.tv_prompt_hint_top);
        TextView handGuide = root.findViewById(R.id.tv_prompt_hand_guide);
        View handLayout = root.findViewById(R.id.fl_prompt_hand);
        ImageView handRing = root.findViewById(R.id.iv_prompt_hand_ring);
        View btnShine = root.findViewById(R.id.v_prompt_btn_shine);
        View btnWrap = root.findViewById(R.id.fl_prompt_btn_wrap);
        ImageView adLogo = root.findViewById(R.id.iv_prompt_ad_logo);
        TextView adLabel = root.findViewById(R.id.tv_prompt_ad_label);
        TextView swipeHint = root.findViewById(R.id.tv_prompt_swipe_hint);
        LinearLayout appInfo = root.findViewById(R.id.ll_prompt_app_info);
        View clickArea = root.findViewById(R.id.ll_prompt_card_click_area);
        ImageView appIcon = root.findViewById(R.id.iv_prompt_app_icon);
        TextView appName = root.findViewById(R.id.tv_prompt_app_name);
        TextView appDesc = root.findViewById(R.id.tv_prompt_app_desc);
        TextView compliance = root.findViewById(R.id.tv_prompt_compliance);

        if (accelTip != null) {
            accelTip.setVisibility(View.VISIBLE);
            accelTip.setText("获得加速领奖机会！");
        }

        int browseSec = matureBrowseThresholdSec();
        String titleText;
        String titleKeyword;
        if (isDownload) {
            titleText = isRevisit ? "再去安装" : "去安装";
            titleKeyword = "安装";
        } else {
            // 再次浏览时展示卡片剩余浏览秒数
            if (isRevisit) {
                // Example: with a 15s threshold and 9.2s browsed, the revisit title shows the
                // remaining 6 seconds.
                browseSec = effectiveRemain;
            }
            titleText = (isRevisit ? "再去浏览 " : "去浏览 ") + browseSec + " 秒";
            titleKeyword = String.valueOf(browseSec);
        }
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTextColor(0xFF1A1A1A);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(highlightKeywords(titleText, 0xFFFF2E1A, titleKeyword, "秒"));
            ViewGroup.LayoutParams glp = titleView.getLayoutParams();
            if (glp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) glp;
                llp.topMargin = (int) (density * 10);
                llp.bottomMargin = (int) (4 * density);
                titleView.setLayoutParams(llp);
            }
        }
        // The reduce row is shown only when a task removes a positive number of seconds.
        if (reduceSec > 0 && browseTitleRow != null) {
            browseTitleRow.setVisibility(View.VISIBLE);
            if (browsePrefix != null) {
                browsePrefix.setText("可减 ");
                browsePrefix.setTextColor(0xFF1A1A1A);
                browsePrefix.setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (browseSuffix != null) {
                browseSuffix.setText(highlightKeywords(" 秒广告时长", 0xFFFF2E1A, "秒"));
                browseSuffix.setTextColor(0xFF1A1A1A);
                browseSuffix.setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (browseNum != null) {
                browseNum.setText(String.valueOf(reduceSec));
                browseNum.setTextColor(0xFFFF2E1A);
                browseNum.setTypeface(Typeface.DEFAULT_BOLD);
                browseNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                browseNum.setTranslationY(0f);
            }
        } else if (browseTitleRow != null) {
            browseTitleRow.setVisibility(View.GONE);
        }
        if (cornerBadge != null) {
            String badge = matureAdvanceBadge();
            if (!TextUtils.isEmpty(badge)) {
                cornerBadge.setText(badge);
                cornerBadge.setVisibility(View.VISIBLE);
            } else {
                cornerBadge.setVisibility(View.GONE);
            }
        }
        if (hintTopView != null) {
            hintTopView.setVisibility(View.GONE);
        }
        if (actionBtn != null) {
            actionBtn.setText("我要减广告时长");
        }
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
            SpannableString hintSp = new SpannableString(isRevisit ? "返回广告页面" : "不感兴趣");
            hintSp.setSpan(new UnderlineSpan(), 0, hintSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintView.setText(hintSp);
            hintView.setTextColor(0xFF888888);
            if (isRevisit) {
                // 关闭弹窗后滚回对应卡片
                hintView.setOnClickListener(v -> {
                    // Closing a revisit prompt keeps the pending click, then scrolls back to the
                    // card's top after layout.
                    markCardPromptClosedByUser(cardIndex, false);
                    dismissTaskPrompt();
                    onMatureUserInteraction();
                    if (mScrollView != null) {
                        LinearLayout container = this.mFeedContainer;
                        if (container != null && cardIndex >= 0 && cardIndex < container.getChildCount()) {
                            View child = this.mFeedContainer.getChildAt(cardIndex);
                            if (child != null) {
                                mScrollView.post(() -> mScrollView.smoothScrollTo(0, child.getTop()));
                            }
                        }
                    }
                });
            } else {
                hintView.setOnClickListener(v -> {
                    // "Not interested" also drops the pending click and the card's install wait.
                    markCardPromptClosedByUser(cardIndex, true);
                    dismissTaskPrompt();
                    onMatureUserInteraction();
                });
            }
        }

        View goldGiftMature = root.findViewById(R.id.fl_prompt_gift);
        if (goldGiftMature != null && goldGiftMature.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) goldGiftMature.getLayoutParams();
            flp.gravity = Gravity.TOP | Gravity.END;
            flp.rightMargin = (int) (14 * density);
            flp.topMargin = 0;
            goldGiftMature.setLayoutParams(flp);
        }
        if (handGuide != null) {
            handGuide.setVisibility(View.GONE);
        }
        if (handRing != null) {
            handRing.setVisibility(View.VISIBLE);
            mPromptRingAnim = startRingPulse(handRing);
        }
        if (handLayout != null) {
            handLayout.setVisibility(View.VISIBLE);
            mPromptHandAnim = startBounceAnim(handLayout, -18f, 560, new DecelerateInterpolator());
        }
        if (btnShine != null) {
            startPromptShine(btnShine, btnWrap);
        }
        bindPromptAdLogo(ad, adLogo, adLabel);

        String iconUrl = adInfo != null ? adInfo.getIconUrl() : null;
        String title = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(title)) {
            title = ad.getTitle();
        }
        String description = ad.getTitle();

        if (appIcon != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                appIcon.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(iconUrl)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCorners((int) (density * 10))
                        ))
                        .into(appIcon);
            } else {
                appIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (appName != null) {
            appName.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                appName.setText(title);
            }
        }
        if (appDesc != null) {
            appDesc.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(description)) {
                appDesc.setText(description);
            }
        }
        if (compliance != null) {
            compliance.setVisibility(View.GONE);
        }

        // The button, the app info block and the card area all run the same go action.
        View.OnClickListener goTask = v -> onTaskPromptGo(cardIndex);
        if (actionBtn != null) {
            actionBtn.setOnClickListener(goTask);
        }
        if (appInfo != null) {
            appInfo.setOnClickListener(goTask);
        }
        if (clickArea != null) {
            clickArea.setOnClickListener(goTask);
        }
        if (swipeHint != null) {
            swipeHint.setVisibility(View.GONE);
        }
        BLogger.d("UAD_FEED_LOG",
                "FeedList 成熟期弹窗 type=%d card=%d kind=%s download=%b reduce=%d remain=%d",
                Integer.valueOf(promptType), Integer.valueOf(cardIndex), taskKind, Boolean.valueOf(isDownload),
                Integer.valueOf(reduceSec), Integer.valueOf(effectiveRemain));
    }

    /**
     * 成熟期恭喜弹窗：提示已获得奖励，可返回页面或继续逛逛。
     */
    private void bindMatureCongratsPrompt(View root, UnionFeedAd ad, int takeoverCardIndex) {
        // Completion prompt content. Its action button runs onTaskPromptGo for the card, which
        // records a new pending click and clicks the ad. The underlined link only closes the
        // prompt and shows the swipe guide.
        float density = getResources().getDisplayMetrics().density;
        UnionAdInfo adInfo = ad.getAdInfo();

        TextView accelTip = root.findViewById(R.id.tv_prompt_accel_tip);
        TextView titleView = root.findViewById(R.id.tv_prompt_title);
        View browseTitleRow = root.findViewById(R.id.ll_browse_title_row);
        TextView cornerBadge = root.findViewById(R.id.tv_prompt_corner_badge);
        TextView actionBtn = root.findViewById(R.id.btn_prompt_action);
        TextView hintView = root.findViewById(R.id.tv_prompt_hint);
        TextView hintTopView = root.findViewById(R.id.tv_prompt_hint_top);
        TextView handGuide = root.findViewById(R.id.tv_prompt_hand_guide);
        View handLayout = root.findViewById(R.id.fl_prompt_hand);
        ImageView handRing = root.findViewById(R.id.iv_prompt_hand_ring);
        View btnShine = root.findViewById(R.id.v_prompt_btn_shine);
        View btnWrap = root.findViewById(R.id.fl_prompt_btn_wrap);
        ImageView adLogo = root.findViewById(R.id.iv_prompt_ad_logo);
        TextView adLabel = root.findViewById(R.id.tv_prompt_ad_label);
        TextView swipeHint = root.findViewById(R.id.tv_prompt_swipe_hint);
        LinearLayout appInfo = root.findViewById(R.id.ll_prompt_app_info);
        View clickArea = root.findViewById(R.id.ll_prompt_card_click_area);
        ImageView appIcon = root.findViewById(R.id.iv_prompt_app_icon);
        TextView appName = root.findViewById(R.id.tv_prompt_app_name);
        TextView appDesc = root.findViewById(R.id.tv_prompt_app_desc);
        TextView compliance = root.findViewById(R.id.tv_prompt_compliance);

        if (accelTip != null) {
            accelTip.setVisibility(View.GONE);
        }
        if (browseTitleRow != null) {
            browseTitleRow.setVisibility(View.GONE);
        }
        if (cornerBadge != null) {
            cornerBadge.setVisibility(View.GONE);
        }
        if (hintTopView != null) {
            hintTopView.setVisibility(View.GONE);
        }
        if (swipeHint != null) {
            swipeHint.setVisibility(View.GONE);
        }
        if (compliance != null) {
            compliance.setVisibility(View.GONE);
        }

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTextColor(0xFF1A1A1A);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(highlightKeywords("恭喜获得奖励\n你还可以继续逛逛", 0xFFFF2E1A,
                    "继续逛逛"));
            ViewGroup.LayoutParams tlp = titleView.getLayoutParams();
            if (tlp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tlp;
                llp.topMargin = (int) (18 * density);
                llp.bottomMargin = (int) (6 * density);
                titleView.setLayoutParams(llp);
            }
        }

        View goldGift = root.findViewById(R.id.fl_prompt_gift);
        if (goldGift != null && goldGift.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) goldGift.getLayoutParams();
            flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            flp.rightMargin = 0;
            flp.topMargin = 0;
            goldGift.setLayoutParams(flp);
        }
        if (actionBtn != null) {
            actionBtn.setText("返回刚才页面");
        }
        if (handGuide != null) {
            handGuide.setVisibility(View.GONE);
        }
        if (handRing != null) {
            handRing.setVisibility(View.VISIBLE);
            mPromptRingAnim = startRingPulse(handRing);
        }
        if (handLayout != null) {
            handLayout.setVisibility(View.VISIBLE);
            mPromptHandAnim = startBounceAnim(handLayout, -18f, 560, new DecelerateInterpolator());
        }
        if (btnShine != null) {
            startPromptShine(btnShine, btnWrap);
        }
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
            SpannableString hintSp = new SpannableString("逛逛其他内容");
            hintSp.setSpan(new UnderlineSpan(), 0, hintSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintView.setText(hintSp);
            hintView.setTextColor(0xFF888888);
            hintView.setOnClickListener(v -> {
                dismissTaskPrompt();
                onMatureUserInteraction();
                forceShowSwipeGuide();
            });
        }
        bindPromptAdLogo(ad, adLogo, adLabel);

        String iconUrl = adInfo != null ? adInfo.getIconUrl() : null;
        String title = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(title)) {
            title = ad.getTitle();
        }
        String description = ad.getTitle();

        if (appIcon != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                appIcon.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(iconUrl)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCorners((int) (density * 10))
                        ))
                        .into(appIcon);
            } else {
                appIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (appName != null) {
            appName.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                appName.setText(title);
            }
        }
        if (appDesc != null) {
            appDesc.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(description)) {
                appDesc.setText(description);
            }
        }

        View.OnClickListener goHomeCongrats = v -> onTaskPromptGo(takeoverCardIndex);
        if (actionBtn != null) {
            actionBtn.setOnClickListener(goHomeCongrats);
        }
        if (appInfo != null) {
            appInfo.setOnClickListener(goHomeCongrats);
        }
        if (clickArea != null) {
            clickArea.setOnClickListener(goHomeCongrats);
        }
        BLogger.d("UAD_FEED_LOG", "FeedList 成熟期恭喜弹窗 card=%d", Integer.valueOf(takeoverCardIndex));
    }

    /**
     * Colours every occurrence of each non-empty keyword, resuming the search after each match.
     * Example: "去浏览 15 秒" with the keywords "15" and "秒" colours both parts.
     */
    private CharSequence highlightKeywords(String text, int color, String... keywords) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString sp = new SpannableString(text);
        if (keywords == null) {
            return sp;
        }
        for (String kw : keywords) {
            if (TextUtils.isEmpty(kw)) {
                continue;
            }
            int start = text.indexOf(kw);
            while (start >= 0) {
                sp.setSpan(new ForegroundColorSpan(color), start, start + kw.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = text.indexOf(kw, start + kw.length());
            }
        }
        return sp;
    }

    /**
     * Colours only the first occurrence of a single keyword.
     */
    private CharSequence highlightKeyword(String text, String keyword, int color) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString sp = new SpannableString(text);
        if (TextUtils.isEmpty(keyword)) {
            return sp;
        }
        int start = text.indexOf(keyword);
        if (start >= 0) {
            sp.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    /**
     * Joins the available name and two adInfo fields with " | ", and always ends with the fixed
     * permission, privacy and function labels.
     */
    private String buildComplianceText(UnionAdInfo adInfo, UnionFeedAd ad) {
        StringBuilder sb = new StringBuilder();
        String name = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(name) && ad != null) {
            name = ad.getTitle();
        }
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }
        String version = adInfo != null ? adInfo.getWebLink() : null;
        if (!TextUtils.isEmpty(version)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append("版本 ").append(version);
        }
        String developer = adInfo != null ? adInfo.getDeepLink() : null;
        if (!TextUtils.isEmpty(developer)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append("开发者:").append(developer);
        }
        if (sb.length() > 0) {
            sb.append(" | ");
        }
        sb.append("权限 | 隐私 | 功能");
        return sb.toString();
    }


    /** MATURE 阶段滑屏曝光完成后，延迟弹出推荐弹窗 */
    private void scheduleRecommendPromptIfNeeded() {
        // Queues one recommend prompt in the MATURE stage. It does so only after the scroll goal
        // is met, with no task done or click pending and no prompt already queued.
        if (mStage != FeedListStage.Stage.MATURE) return;
        if (mRecommendPromptShown || mTaskCompleted) return;
        if (mAdTaskCompleteCount > 0 || mPendingClickAtMs > 0) return;
        if (mRecommendPromptRunnable != null) return;
        if (!isScrollExposureDone()) return;

        mRecommendPromptRunnable = () -> {
            // Cleared first so a later call can queue again. The state is checked again because it
            // may have changed during the 3000ms wait.
            mRecommendPromptRunnable = null;
            if (mTaskCompleted || mAdTaskCompleteCount > 0 || mPendingClickAtMs > 0) return;
            if (mPromptView != null) return;
            int cardIdx = selectMaxCpmCardIndex();
            if (cardIdx < 0) return;
            mRecommendPromptShown = true;
            int promptType = promptTypeForCard(cardIdx);
            showTaskPrompt(promptType, cardIdx);
        };
        mHandler.postDelayed(mRecommendPromptRunnable, FEED_PROMPT_DELAY_AFTER_SCROLL_MS);
        BLogger.d(TAG, "FeedList 滑屏完成，3 秒后弹推荐弹窗");
    }

    /**
     * 在所有未完成且已渲染的卡中选 cpm 最高的索引。
     * 返回 -1 表示无可用卡（全部完成 / 全部渲染失败 / 列表为空）。
     */
    private int selectMaxCpmCardIndex() {
        // Highest-CPM card that rendered and is not finished, limited to cards that have a child
        // view. Starting from -1 lets a card whose CPM parses to 0 still be picked, and ties keep
        // the earlier card.
        if (mAds == null || mFeedContainer == null) return -1;
        double maxCpm = -1;
        int idx = -1;
        int count = Math.min(mAds.size(), mFeedContainer.getChildCount());
        for (int i = 0; i < count; i++) {
            UnionFeedAd card = mAds.get(i);
            if (card == null) continue;
            if (isCardRenderFailed(i)) continue;
            // Cards outside the flag arrays are always treated as not done.
            if (i < mCardTaskDone.length && mCardTaskDone[i]) continue;
            double cpm = parseCpm(card.getCpm());
            if (cpm > maxCpm) {
                maxCpm = cpm;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Empty or unparseable prices count as 0, so they sort after any positive price.
     */
    private static double parseCpm(String cpmStr) {
        if (TextUtils.isEmpty(cpmStr)) return 0;
        try {
            return Double.parseDouble(cpmStr.trim());
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * 弹出任务引导弹框；type 决定弹框内容，cardIndex 为对应的卡片索引。
     */
    private void showTaskPrompt(int type, int cardIndex) {
        // Shows a prompt for a card, replacing any existing one. Recommend and incomplete prompts
        // are skipped once the MATURE reward is ready or when the card's prompt was dismissed; the
        // completion prompt ignores both checks.
        if (isFinishing()) return;
        if (mAds == null || cardIndex < 0 || cardIndex >= mAds.size()) return;
        UnionFeedAd ad = mAds.get(cardIndex);
        if (ad == null) return;
        // 奖励已就绪：不再提示任务引导
        if (mMatureUi && mMatureRewardReady && (type == PROMPT_RECOMMEND || type == PROMPT_INCOMPLETE)) {
            BLogger.d(TAG, "FeedList 奖励已就绪(倒计时归零)，跳过任务引导弹窗 type=%d card=%d", type, cardIndex);
            dismissTaskPrompt();
            return;
        }
        // per-card 防重弹：该卡已交互/已关闭则不再自动弹出
        if (type == PROMPT_RECOMMEND || type == PROMPT_INCOMPLETE) {
            // Cards outside the per-card arrays are never treated as dismissed.
            if (cardIndex < mCardPromptDismissed.length
                    && mCardPromptDismissed[cardIndex]) {
                BLogger.d(TAG, "FeedList 跳过弹窗 card=%d type=%d（该卡已交互/已关闭，不再自动弹）",
                        cardIndex, type);
                return;
            }
        }
        // At most one prompt exists, so the previous one is removed before inflating.
        dismissTaskPrompt();
        try {
            // mature 模式挂到 mMatureRoot，否则挂到 decor
            ViewGroup promptHost = mMatureUi && mMatureRoot != null
                    ? mMatureRoot : (ViewGroup) getWindow().getDecorView();
            View prompt = LayoutInflater.from(this)
                    .inflate(R.layout.union_native_install_prompt, promptHost, false);

            View promptSoundBtn = prompt.findViewById(R.id.iv_prompt_sound_btn);
            View promptFeedbackBtn = prompt.findViewById(R.id.tv_prompt_feedback);
            View promptContinueBtn = prompt.findViewById(R.id.tv_prompt_continue_play);
            if (promptSoundBtn != null) promptSoundBtn.setVisibility(View.GONE);
            if (promptFeedbackBtn != null) promptFeedbackBtn.setVisibility(View.GONE);
            if (promptContinueBtn != null) promptContinueBtn.setVisibility(View.GONE);

            // mature 模式下隐藏“跳过”按钮
            TextView skipBtn = prompt.findViewById(R.id.tv_prompt_skip);
            if (skipBtn != null) {
                if (mMatureUi) {
                    skipBtn.setVisibility(View.GONE);
                } else {
                    skipBtn.setText("跳过");
                    skipBtn.setOnClickListener(v -> dismissTaskPrompt());
                }
            }

            // 拦截穿透
            prompt.setClickable(true);
            prompt.setFocusable(true);

            // Added full-screen and clickable, so touches do not reach the list below.
            promptHost.addView(prompt, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPromptView = prompt;
            mPromptDecor = promptHost;
            mPromptCardIndex = cardIndex;

            // A prompt hides the swipe guide and marks it dismissed.
            hideSwipeGuide();
            // 弹框加入后把顶部栏重新拉到最顶层
            if (mMatureUi && mMatureRoot != null) {
                View topBar = mMatureRoot.findViewById(R.id.feed_mature_top_bar);
                if (topBar != null) mMatureRoot.bringChildToFront(topBar);
            }

            bindPromptContent(type, cardIndex);
        } catch (Throwable t) {
            BLogger.e(TAG, "FeedList 展示任务引导弹窗异常: %s", t.getMessage());
        }
    }

    /**
     * Used both for new prompts and for rebinding an open one. It records the type and card, then
     * hands off to the MATURE binding or builds the classic content; both paths first cancel the
     * old prompt animations.
     */
    private void bindPromptContent(int type, int cardIndex) {
        if (mPromptView == null || mAds == null || cardIndex < 0 || cardIndex >= mAds.size()) return;
        UnionFeedAd ad = mAds.get(cardIndex);
        if (ad == null) return;
        mPromptType = type;
        mPromptCardIndex = cardIndex;
        if (mMatureUi) {
            bindMaturePromptContent(mPromptView, ad, type, cardIndex);
            return;
        }

        // ===== 清理上次绑定的动画 =====
        cancelPromptAnims();

        // ===== 广告信息 =====
        UnionAdInfo adInfo = ad.getAdInfo();
        String kind = resolveCardTaskKind(ad, cardIndex);
        boolean isDownload = "download".equalsIgnoreCase(kind) || "install".equalsIgnoreCase(kind);
        FeedListStage.StageConfig rule = mRule;
        // Browse seconds from the stage rule, or 15 when unset.
        int browseSec = (rule != null && rule.browseSec > 0) ? rule.browseSec : 15;

        // ===== 查找所有 view =====
        TextView tvAccelTip = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_accel_tip);
        TextView tvTitle = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_title);
        LinearLayout llBrowseTitleRow = mPromptView.findViewById(com.lannevel.union.sdk.R.id.ll_browse_title_row);
        TextView tvBrowsePrefix = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_browse_prefix);
        TextView tvBrowseNum = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_browse_num);
        TextView tvBrowseSuffix = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_browse_suffix);
        TextView tvCornerBadge = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_corner_badge);
        TextView tvBtn = mPromptView.findViewById(com.lannevel.union.sdk.R.id.btn_prompt_action);
        TextView tvHint = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_hint);
        TextView tvHintTop = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_hint_top);
        TextView tvSkip = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_skip);
        TextView tvHandGuide = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_hand_guide);
        View flHand = mPromptView.findViewById(com.lannevel.union.sdk.R.id.fl_prompt_hand);
        ImageView ivHandRing = mPromptView.findViewById(com.lannevel.union.sdk.R.id.iv_prompt_hand_ring);
        View vBtnShine = mPromptView.findViewById(com.lannevel.union.sdk.R.id.v_prompt_btn_shine);
        View flBtnWrap = mPromptView.findViewById(com.lannevel.union.sdk.R.id.fl_prompt_btn_wrap);
        // 广告标识 + "点击跳转到详情页或第三方应用"
        ImageView ivAdLogo = mPromptView.findViewById(com.lannevel.union.sdk.R.id.iv_prompt_ad_logo);
        TextView tvAdLabel = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_ad_label);
        TextView tvSwipeHint = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_swipe_hint);
        LinearLayout llAppInfo = mPromptView.findViewById(com.lannevel.union.sdk.R.id.ll_prompt_app_info);
        // 整卡点击（等同 app 信息块点击）
        View llCardClickArea = mPromptView.findViewById(com.lannevel.union.sdk.R.id.ll_prompt_card_click_area);
        ImageView ivIcon = mPromptView.findViewById(com.lannevel.union.sdk.R.id.iv_prompt_app_icon);
        TextView tvAppName = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_app_name);
        TextView tvAppDesc = mPromptView.findViewById(com.lannevel.union.sdk.R.id.tv_prompt_app_desc);

        // 当前卡片剩余浏览秒数，取不到时用规则秒数
        int remainSec = (int) cardBrowseRemainSec(cardIndex);
        // A card with no time left falls back to the rule's browse seconds.
        if (remainSec <= 0) remainSec = browseSec;

        String browsePrefix = "去看 ";
        String browseSuffix = " 秒可直接拿奖励";
        String cornerText = "预计 5 秒安装完成";
        // 任务已完成阶段(type==2)不显示手势引导与按钮扫光
        final boolean isRewardStage = type == PROMPT_COMPLETE;
        boolean showHand = !isRewardStage;
        String tipText;
        String topTitle;
        String btnText;
        String numText;
        boolean showBrowseNum;
        boolean showSwipeHint;
        if (isRewardStage) {
            tipText = null;
            numText = null;
            cornerText = null;
            showBrowseNum = false;
            // The task is done but the page is not ready, so the prompt states how many more
            // screens are needed and brings back the swipe guide.
            if (!mTaskCompleted) {
                // 尚未领奖：提示再滑若干屏
                int waitScreens = remainingExposureScreens();
                topTitle = "任务已完成，再滑 " + waitScreens + " 屏即可领奖";
                btnText = "再滑 " + waitScreens + " 屏即可领奖";
                showSwipeHint = true;
            } else {
                topTitle = "恭喜提前获得奖励！";
                btnText = "立即领取奖励";
                showSwipeHint = false;
            }
        } else if (type == PROMPT_INCOMPLETE) {
            // 任务未完成
            tipText = "任务还差一点！";
            btnText = "返回继续体验";
            if (isDownload) {
                topTitle = "下载安装即可领奖";
                showBrowseNum = false;
            } else {
                browsePrefix = "再看 ";
                browseSuffix = " 秒即可领奖";
                topTitle = null;
                showBrowseNum = true;
                cornerText = matureAdvanceBadge();
            }
            numText = null;
            showSwipeHint = false;
        } else if (isDownload) {
            // 下载安装类：加速引导
            tipText = "获得超大额奖励机会！";
            btnText = "立即前往加速";
            browsePrefix = "去 ";
            browseSuffix = " 可免看广告";
            numText = "安装应用";
            cornerText = "预计 5 秒安装完成";
            showBrowseNum = true;
            topTitle = null;
            showSwipeHint = false;
        } else {
            // 其他：浏览加速引导
            tipText = "获得加速机会！";
            btnText = "我要加速领奖";
            cornerText = matureAdvanceBadge();
            numText = null;
            showBrowseNum = true;
            topTitle = null;
            showSwipeHint = false;
        }

        // ===== 顶部加速提示 =====
        if (tvAccelTip != null) {
            tvAccelTip.setVisibility(tipText != null ? View.VISIBLE : View.GONE);
            if (tipText != null) tvAccelTip.setText(tipText);
        }
        // ===== 标题 / 浏览秒数行 =====
        if (showBrowseNum) {
            if (tvTitle != null) tvTitle.setVisibility(View.GONE);
            if (llBrowseTitleRow != null) llBrowseTitleRow.setVisibility(View.VISIBLE);
            if (tvBrowsePrefix != null) tvBrowsePrefix.setText(browsePrefix);
            if (tvBrowseSuffix != null) tvBrowseSuffix.setText(browseSuffix);
            if (tvBrowseNum != null) {
                // 下载类广告以"安装应用"代替秒数
                tvBrowseNum.setText(numText != null ? numText : String.valueOf(remainSec));
                // A label is shown at 28sp, a number at 40sp.
                tvBrowseNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, numText != null ? 28f : 40f);
                mPromptNumAnim = startBounceAnim(tvBrowseNum, -18f, 700,
                        new OvershootInterpolator(2f));
            }
        } else {
            if (llBrowseTitleRow != null) llBrowseTitleRow.setVisibility(View.GONE);
            if (tvTitle != null) {
                tvTitle.setVisibility(topTitle != null ? View.VISIBLE : View.GONE);
                if (topTitle != null) tvTitle.setText(topTitle);
                // 任务完成且可领奖时给标题加顶部间距
                if (tvTitle.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                    // Only the ready completion prompt gets a 16dp top gap.
                    lp.topMargin = (type == PROMPT_COMPLETE && mTaskCompleted) ? (int) (16 * getResources().getDisplayMetrics().density) : 0;
                    tvTitle.setLayoutParams(lp);
                }
            }
        }

        // ===== 角标提示 =====
        if (tvCornerBadge != null) {
            tvCornerBadge.setVisibility(cornerText != null ? View.VISIBLE : View.GONE);
            if (cornerText != null) tvCornerBadge.setText(cornerText);
        }

        // ===== 按钮文案 =====
        if (tvBtn != null) tvBtn.setText(btnText);

        // ===== 礼盒图标位置：任务完成且可领奖时顶部居中，否则靠右上 =====
        View flGift = mPromptView.findViewById(com.lannevel.union.sdk.R.id.fl_prompt_gift);
        if (flGift != null && flGift.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams giftLp = (FrameLayout.LayoutParams) flGift.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            if (type == PROMPT_COMPLETE && mTaskCompleted) {
                giftLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                giftLp.rightMargin = 0;
            } else {
                giftLp.gravity = Gravity.TOP | Gravity.END;
                giftLp.rightMargin = (int) (14 * density);
            }
            giftLp.topMargin = 0;
            flGift.setLayoutParams(giftLp);
        }

        if (tvHint != null) tvHint.setVisibility(View.GONE);
        if (tvHintTop != null) tvHintTop.setVisibility(View.GONE);
        if (tvSkip != null) {
            if (type == PROMPT_COMPLETE) {
                tvSkip.setText("跳过");
            } else if (isDownload) {
                tvSkip.setText("去安装应用即可领奖 ｜ 跳过");
            } else {
                tvSkip.setText("再体验" + remainSec + "秒可领奖 ｜ 跳过");
            }
        }
        if (tvHandGuide != null) tvHandGuide.setVisibility(View.GONE);
        if (ivHandRing != null) {
            ivHandRing.setVisibility(showHand ? View.VISIBLE : View.GONE);
            if (showHand) mPromptRingAnim = startRingPulse(ivHandRing);
        }
        if (flHand != null) {
            flHand.setVisibility(showHand ? View.VISIBLE : View.GONE);
            if (showHand) mPromptHandAnim = startBounceAnim(flHand, -18f, 560,
                    new DecelerateInterpolator());
        }
        if (vBtnShine != null) {
            if (showHand) startPromptShine(vBtnShine, flBtnWrap);
            else vBtnShine.setVisibility(View.INVISIBLE);
        }

        // ===== 任务完成未领奖时弹出滑动引导 =====
        if (showSwipeHint) forceShowSwipeGuide();

        // ===== 广告标识 =====
        bindPromptAdLogo(ad, ivAdLogo, tvAdLabel);

        // ===== 应用信息(图标、名称、描述) =====
        String iconUrl = adInfo != null ? adInfo.getIconUrl() : null;
        String appName = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(appName)) appName = ad.getTitle();
        String appDesc = ad.getTitle();

        if (ivIcon != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                ivIcon.setVisibility(View.VISIBLE);
                int radiusPx = (int) (10 * getResources().getDisplayMetrics().density);
                Glide.with(this).load(iconUrl)
                        .transform(new MultiTransformation<Bitmap>(
                                new CenterCrop(),
                                new RoundedCorners(radiusPx)))
                        .into(ivIcon);
            } else {
                ivIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (tvAppName != null) {
            tvAppName.setVisibility(TextUtils.isEmpty(appName) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(appName)) tvAppName.setText(appName);
        }
        if (tvAppDesc != null) {
            tvAppDesc.setVisibility(TextUtils.isEmpty(appDesc) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(appDesc)) tvAppDesc.setText(appDesc);
        }

        // ===== 点击事件 =====
        View.OnClickListener goListener = v -> {
            // In the completion stage the button grants the reward only when the page, or in
            // MATURE the reward, is ready; otherwise it just closes the prompt. In task stages it
            // clicks the card's ad.
            if (isRewardStage) {
                if (mMatureUi) {
                    if (mMatureRewardReady) {
                        // 已满足领奖条件，直接发放
                        grantRewardAndFinish();
                    } else {
                        // 未满足：关闭弹窗，让用户继续任务
                        dismissTaskPrompt();
                        onMatureUserInteraction();
                    }
                } else {
                    // 非 mature 模式按 mTaskCompleted 走分支
                    if (mTaskCompleted) {
                        grantRewardAndFinish();
                    } else {
                        dismissTaskPrompt(); // 点击后直接关闭弹窗
                        forceShowSwipeGuide();
                    }
                }
            } else {
                // 任务阶段：跳转当前卡片广告
                onTaskPromptGo(cardIndex);
            }
        };
        if (tvBtn != null) tvBtn.setOnClickListener(goListener);
        // app 信息块点击等同按钮；任务完成阶段禁用
        if (llAppInfo != null) llAppInfo.setOnClickListener(isRewardStage ? null : goListener);
        // 整卡点击同 app 信息块
        if (llCardClickArea != null) llCardClickArea.setOnClickListener(isRewardStage ? null : goListener);
        // 跳转提示文案点击同 app 信息块
        if (tvSwipeHint != null) {
            tvSwipeHint.setVisibility(isRewardStage ? View.GONE : View.VISIBLE);
            tvSwipeHint.setText("点击跳转到详情页或第三方应用");
            tvSwipeHint.setOnClickListener(isRewardStage ? null : goListener);
        }

        BLogger.d("UAD_FEED_LOG", "FeedList 绑定弹窗内容 type=%d card=%d kind=%s download=%b cpm=%s",
                type, cardIndex, kind, isDownload, ad.getCpm());
    }

    /**
     * Cancels and clears every prompt animation before a rebind or a dismiss.
     */
    private void cancelPromptAnims() {
        if (mPromptHandAnim != null) { mPromptHandAnim.cancel(); mPromptHandAnim = null; }
        if (mPromptRingAnim != null) { mPromptRingAnim.cancel(); mPromptRingAnim = null; }
        if (mPromptNumAnim != null) { mPromptNumAnim.cancel(); mPromptNumAnim = null; }
        if (mPromptShineAnim != null) { mPromptShineAnim.cancel(); mPromptShineAnim = null; }
    }

    // ==================== 可提前领奖角标文案 ====================

    private String matureAdvanceBadge() {
        // Null hides the corner badge when tasks remove no time.
        return mMatureReduceSec > 0
                ? "可提前" + mMatureReduceSec + "秒领奖" : null;
    }

    /**
     * Refreshes prompts after a task result; the second argument is true when the card's task has
     * just completed. The MATURE layout hands over to matureOnTaskChanged. Outside it, only the
     * MATURE stage uses prompts, so other stages return.
     */
    private void refreshPromptForReturn(int cardIndex, boolean promptAlready) {
        // mature 模式交由 matureOnTaskChanged 处理
        if (mMatureUi) {
            matureOnTaskChanged(cardIndex, promptAlready);
            return;
        }
        if (mStage != FeedListStage.Stage.MATURE) return;
        // 任务已完成：已有弹窗则刷新为完成态，否则在未领奖且未滑够时弹出
        if (promptAlready) {
            if (mPromptView != null) {
                bindPromptContent(PROMPT_COMPLETE, cardIndex);
            } else if (!mTaskCompleted && !isScrollExposureDone()) {
                showTaskPrompt(PROMPT_COMPLETE, cardIndex);
            }
            return;
        }
        // 尚无完成的任务：弹出或刷新"任务未完成"弹窗
        if (mAdTaskCompleteCount <= 0 && !mTaskCompleted) {
            if (mPromptView != null) bindPromptContent(PROMPT_INCOMPLETE, cardIndex);
            else showTaskPrompt(PROMPT_INCOMPLETE, cardIndex);
            return;
        }
        // A task was done earlier or the page is ready, and this card did not complete, so the
        // prompt is closed.
        dismissTaskPrompt();
    }

    /**
     * 某张卡片当前应弹的任务类型：已有浏览时长但任务未完成时为 1，否则为 0。
     */
    private int promptTypeForCard(int cardIndex) {
        // Both arrays are checked, so any index outside them returns 0. A card
        // with 3200ms browsed and no finished task gives 1. A card never browsed gives 0.
        if (cardIndex >= 0 && cardIndex < mCardBrowseAccumulatedMs.length
                && cardIndex < mCardTaskDone.length
                && !mCardTaskDone[cardIndex] && mCardBrowseAccumulatedMs[cardIndex] > 0L) {
            return PROMPT_INCOMPLETE;
        }
        return PROMPT_RECOMMEND;
    }

    /**
     * 在 translationY 上循环上下跳动：0 → 幅度 → 0。
     */
    private ObjectAnimator startBounceAnim(View target, float amplitudePx, long halfDurationMs,
                                           TimeInterpolator interp) {
        // translationY 关键帧：0 → amp → 0，无限重复
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "translationY",
                0f, amplitudePx, 0f);
        // The given duration covers one full 0 → amplitude → 0 cycle, which restarts forever; a
        // negative amplitude moves the view up.
        anim.setDuration(halfDurationMs);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
        anim.setInterpolator(interp);
        anim.start();
        return anim;
    }

    /**
     * 手图标外圈呼吸光环：scale 0.75 ↔ 1.05 + alpha 1.0 ↔ 0.45，
     * 来回循环 560ms/半程。
     */
    private AnimatorSet startRingPulse(View ring) {
        // A null ring gives a null set, which cancelPromptAnims accepts.
        if (ring == null) return null;
        ObjectAnimator sx = ObjectAnimator.ofFloat(ring, "scaleX", 0.75f, 1.05f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(ring, "scaleY", 0.75f, 1.05f);
        ObjectAnimator al = ObjectAnimator.ofFloat(ring, "alpha", 1f, 0.45f);
        for (ObjectAnimator a : new ObjectAnimator[]{sx, sy, al}) {
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.setRepeatMode(ValueAnimator.REVERSE);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy, al);
        set.setDuration(560);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
        return set;
    }

    /**
     * 按钮高光扫光：高光从按钮外左侧滑到右侧，
     * 每周期 1500ms。
     */
    private void startPromptShine(View shine, View wrap) {
        if (shine == null || wrap == null) return;
        // Posted so that widths are measured; an unmeasured shine is taken as 70dp. Example: a
        // 600px wrap and a 70px shine move it from -70 to 740 over 1500ms.
        wrap.post(() -> {
            int wrapW = wrap.getWidth();
            int shineW = shine.getWidth();
            if (wrapW <= 0) return;
            // 起点 = -shineW（完全在 wrap 左侧看不到）；终点 = wrapW + 2*shineW（完全右侧看不到）
            if (shineW <= 0) shineW = (int) (70 * getResources().getDisplayMetrics().density);
            float startX = -shineW;
            float endX = (float) wrapW + shineW * 2f;
            shine.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(shine, "translationX", startX, endX);
            anim.setDuration(1500);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setRepeatMode(ValueAnimator.RESTART);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
            mPromptShineAnim = anim;
        });
    }

    /**
     * 隐藏弹窗中的广告标识 logo 与文字。
     */
    private void bindPromptAdLogo(UnionFeedAd ad, ImageView ivLogo, TextView tvLabel) {
        if (ivLogo != null) ivLogo.setVisibility(View.GONE);
        if (tvLabel != null) tvLabel.setVisibility(View.GONE);
    }

    /**
     * 弹窗"去完成"点击：登记当前卡片的待验证点击并转发广告点击；
     * 转发失败时把卡片滚动到顶部。
     */
    private void onTaskPromptGo(int cardIndex) {
        // The pending click is recorded and the card's prompt marked dismissed before clicking.
        // That way the click and the later return are matched to this card, and no automatic
        // prompt comes back for it.
        UnionFeedAd ad = (mAds != null && cardIndex >= 0 && cardIndex < mAds.size())
                ? mAds.get(cardIndex) : null;
        // 登记本卡的待验证点击
        if (ad != null) registerPendingClickForCard(ad, cardIndex);
        if (cardIndex >= 0 && cardIndex < mCardPromptDismissed.length)
            mCardPromptDismissed[cardIndex] = true;
        // 转发广告点击
        boolean clicked = false;
        if (ad != null) {
            try {
                clicked = ad.performAdClick();
            } catch (Throwable ex) {
                BLogger.e("UAD_FEED_LOG", "FeedList 弹窗转发点击异常: %s", ex.getMessage());
            }
        }
        BLogger.d("UAD_FEED_LOG", "FeedList 弹窗去完成 card=%d 转发点击=%b", cardIndex, clicked);
        dismissTaskPrompt();
        onMatureUserInteraction(); // 跳广告也算一次交互
        // When the click cannot be forwarded, the list scrolls to the card instead.
        if (clicked) return; // 点击已转发，无需再滚动列表
        // 转发失败时把卡片滚动到顶部
        if (mScrollView != null && mFeedContainer != null && cardIndex >= 0
                && cardIndex < mFeedContainer.getChildCount()) {
            View target = mFeedContainer.getChildAt(cardIndex);
            if (target == null) return;
            mScrollView.post(() -> mScrollView.smoothScrollTo(0, target.getTop()));
        }
    }

    /**
     * The user closed a card's prompt, so it stays dismissed and any queued recommend prompt is
     * cancelled. With muteReward the pending click and the card's install wait are dropped too, so
     * a later return or install earns nothing.
     */
    private void markCardPromptClosedByUser(int cardIdx, boolean muteReward) {
        if (cardIdx >= 0 && cardIdx < mCardPromptDismissed.length) {
            mCardPromptDismissed[cardIdx] = true;
        }
        if (mRecommendPromptRunnable != null) {
            mHandler.removeCallbacks(mRecommendPromptRunnable);
            mRecommendPromptRunnable = null;
        }
        if (muteReward) {
            clearPendingClick();
            if (cardIdx >= 0 && cardIdx < mCardDownloadPending.length) {
                mCardDownloadPending[cardIdx] = false;
                mCardPendingPkg[cardIdx] = null;
            }
        }
    }

    /**
     * Cancels the animations, resets the bound card and type, and removes the prompt from the
     * parent it was added to; with no prompt only the fields are reset.
     */
    private void dismissTaskPrompt() {
        cancelPromptAnims();
        mPromptCardIndex = -1;
        mPromptType = -1;
        if (mPromptView != null && mPromptDecor != null) {
            try { mPromptDecor.removeView(mPromptView); } catch (Throwable ignore) {}
        }
        mPromptView = null;
        mPromptDecor = null;
    }

    /**
     * MATURE 阶段下刷新所有卡片的任务状态与提示，并更新加速领奖提示。
     */
    private void refreshAllCardTaskHints() {
        // Re-resolves each rendered card's task kind and completes download cards whose CTA now
        // reads open. It then hides the hints and refreshes the promo line.
        if (mStage != FeedListStage.Stage.MATURE) return;
        if (mFeedContainer == null || mAds == null) return;
        int n = Math.min(mFeedContainer.getChildCount(), mAds.size());
        for (int i = 0; i < n; i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) continue;
            String kind = resolveCardTaskKind(ad, i);
            maybeCompleteDownloadByCta(i, kind);
            updateCardTaskHint(i);
        }
        updateMaturePromo();
    }

    @Override
    public void onBackPressed() {
        // 物理返回键被拦截，只能通过关闭按钮退出
        BLogger.d("UAD_FEED_LOG", "FeedList 物理返回键被拦截，必须通过右上角 × 关闭");
    }

    /**
     * Sends any aggregated close, impress, exposure or click event not yet sent, with the reason
     * destroy_fallback. It then releases impressed ads, refreshes the others and starts
     * preloading. The finally block detaches the global listeners, the receiver, the animations,
     * the prompt and the handler callbacks even if that work throws.
     */
    @Override
    protected void onDestroy() {
        try {
            // 兜底补发尚未上报的聚合关闭/曝光/点击事件，已经发过的不重发
            if (mEnterTimeMs > 0 && (!mAggregatedCloseReported || !mAggregatedImpressReported
                    || !mAggregatedExposureReported || !mAggregatedClickReported)) {
                // Pages that finished before an entry time was set skip this block; the duration
                // runs from entry.
                try {
                    long duration = System.currentTimeMillis() - mEnterTimeMs;
                    String stageName = mStage == null ? "" : mStage.name();
                    boolean reward = mWrapperAd != null && mWrapperAd.isWithinLimit();
                    double ecpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0d;
                    double floor = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0d;
                    List<UnionAdInfo> cardInfos = collectImpressedCardAdInfos();
                    if (!mAggregatedCloseReported) {
                        AdEventReporter.reportNfpClose(mPageSlotId, mPageUuid, stageName,
                                reward, ecpm, floor, duration, computeProgressPercent(), mTaskCompleted, "destroy_fallback", cardInfos);
                        mAggregatedCloseReported = true;
                    }
                    if (!mAggregatedImpressReported) {
                        // Impress and exposure events are skipped when no card impressed, but
                        // their flags are still set.
                        if (!cardInfos.isEmpty()) {
                            AdEventReporter.reportNfpImpress(mPageSlotId, mPageUuid, stageName,
                                    reward, ecpm, floor, duration, cardInfos);
                        }
                        mAggregatedImpressReported = true;
                    }
                    if (!mAggregatedExposureReported) {
                        if (!cardInfos.isEmpty()) {
                            AdEventReporter.reportNfpExposure(mPageSlotId, mPageUuid, stageName,
                                    reward, ecpm, floor, duration, cardInfos);
                        }
                        mAggregatedExposureReported = true;
                    }
                    if (!mAggregatedClickReported) {
                        List<UnionAdInfo> clicked = collectClickedCardAdInfos();
                        if (!clicked.isEmpty()) {
                            AdEventReporter.reportNfpClick(mPageSlotId, mPageUuid, stageName,
                                    reward, ecpm, floor, duration, clicked);
                        }
                        mAggregatedClickReported = true;
                    }
                } catch (Throwable ignore) {}
            }

            // 已真实曝光的广告释放，未曝光的交由 UnionFeedAdImpl 处理
            if (mAds != null) {
                for (int i = 0; i < mAds.size(); i++) {
                    UnionFeedAd ad = mAds.get(i);
                    if (ad == null) continue;
                    // Only ads within the flag array can be marked as really impressed; ads
                    // outside it always take the refresh path instead of release.
                    boolean rendered = i < mCardRealImpressed.length && mCardRealImpressed[i];
                    try {
                        if (rendered) {
                            ad.release();
                        } else if (ad instanceof UnionFeedAdImpl) {
                            ((UnionFeedAdImpl) ad).refresh();
                        }
                    } catch (Throwable ignore) {}
                }
            }
            triggerPreloadAfterClose();
        } finally {
            // Only this instance clears the static reference, so a newer page stays attached.
            if (sActiveInstance == this) {
                sActiveInstance = null;
            }
            // 解绑静态监听器
            AdEventReporter.setCardImpressListener(null);
            AdEventReporter.setCardClickListener(null);
            AdEventReporter.setAppInstallListener(null);
            FeedListStage.setStage(null);
            unregisterInstallBroadcastReceiver();
            if (mSwipeGuideAnim != null) {
                mSwipeGuideAnim.cancel();
                mSwipeGuideAnim = null;
            }
            dismissTaskPrompt();
            // Removes the tick, queued prompts, blur retries, video timers and delayed styling
            // passes.
            mHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
    }

    /**
     * 关闭后预加载下一次的视频广告与信息流列表。
     */
    private void triggerPreloadAfterClose() {
        // Preloads the next video and feed list through the ad manager; errors are ignored.
        try {
            UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
            manager.preLoadWfVideoAd(0L, null, true);
            manager.preloadFeedListWf(0L);
        } catch (Throwable ignore) {}
    }

    /**
     * Bindings for the classic layout; the MATURE layout goes to bindMatureViews instead. The
     * close button starts disabled until setupCloseDelay or task completion enables it.
     */
    private void bindViews() {
        if (mMatureUi) { bindMatureViews(); return; }
        mRewardText = findViewById(R.id.feed_list_reward_text);
        mCloseBtn = findViewById(R.id.feed_list_close_btn);
        mProgressFill = findViewById(R.id.feed_list_progress_fill);
        mHintLeft = findViewById(R.id.feed_list_hint_left);
        mHintRight = findViewById(R.id.feed_list_hint_right);
        mScrollView = findViewById(R.id.feed_list_scroll);
        mFeedContainer = findViewById(R.id.feed_list_container);
        mProgressRing = findViewById(R.id.feed_list_progress_ring);
        mProgressRingText = findViewById(R.id.feed_list_progress_ring_text);
        mMainCta = findViewById(R.id.feed_list_main_cta);
        mSwipeGuide = findViewById(R.id.feed_list_swipe_guide);
        // 关闭按钮初始不可用并置灰
        mCloseBtn.setEnabled(false);
        mCloseBtn.setAlpha(0.4f);
        bindSafeClick(mCloseBtn, v -> handleCloseClick());
        bindSafeClick(mMainCta, v -> handleMainCtaClick());
    }

    /** 沉浸布局的控件绑定：返回/静音按钮、分页滚动、倒计时与加速领奖提示 */
    private void bindMatureViews() {
        // Bindings for the MATURE layout. The back button starts invisible until
        // maybeRevealMatureBack, and the countdown, promo and mute icon are drawn before
        // rendering.
        mMatureRoot = findViewById(R.id.feed_mature_root);
        mScrollView = findViewById(R.id.feed_list_scroll);
        mFeedContainer = findViewById(R.id.feed_list_container);
        mSwipeGuide = findViewById(R.id.feed_list_swipe_guide);
        mMatureBack = findViewById(R.id.feed_mature_back);
        mMatureMute = findViewById(R.id.feed_mature_mute);
        mMatureCountdown = findViewById(R.id.feed_mature_countdown);
        mMatureCountdownBox = findViewById(R.id.feed_mature_countdown_box);
        mMaturePromo = findViewById(R.id.feed_mature_promo);
        mMaturePromoLine2 = findViewById(R.id.feed_mature_promo_line2);
        if (mMatureBack != null) {
            bindSafeClick(mMatureBack, v -> handleCloseClick());
            // 白色图标，初始隐藏
            mMatureBack.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
            mMatureBack.setVisibility(View.INVISIBLE);
            mMatureBackRevealed = false;
        }
        if (mMatureMute != null) {
            bindSafeClick(mMatureMute, v -> toggleMatureMute());
        }
        enableMaturePaging();
        mLastInteractionMs = System.currentTimeMillis();
        updateMatureMuteIcon();
        updateMatureCountdownUi();
        updateMaturePromo();
    }

    /**
     * 让竖向 ScrollView 按卡片分页滚动。
     */
    private void enableMaturePaging() {
        // Paging works only when the scroll view is a FeedPagerScrollView. Pages are the
        // container's children, excluding the footer once it is attached, and page tops are the
        // children's laid-out tops.
        if (!(mScrollView instanceof FeedPagerScrollView)) return;
        FeedPagerScrollView pager = (FeedPagerScrollView) mScrollView;
        pager.setPageResolver(new FeedPagerScrollView.PageResolver() {
            @Override public int getPageCount() {
                if (mFeedContainer == null) return 0;
                int c = mFeedContainer.getChildCount();
                // 容器末尾的 mMatureBottomFooter 不计为一页
                return Math.max(0, c - ((mMatureBottomFooter == null
                        || mMatureBottomFooter.getParent() != mFeedContainer) ? 0 : 1));
            }
            @Override public int getPageTop(int i) {
                if (mFeedContainer == null) return 0;
                if (i < 0 || i >= mFeedContainer.getChildCount()) return 0;
                View v = mFeedContainer.getChildAt(i);
                return v == null ? 0 : v.getTop();
            }
            @Override public int getCurrentPage() { return computeMatureCurrentCard(); }
        });
        pager.setPagingEnabled(true);
    }

    /**
     * 更新加速领奖提示。
     *
     * <p>文案：
     * <ul>
     *   <li>当前卡为下载类 → "去下载可加速领奖"</li>
     *   <li>其它类型 → "浏览{N}秒可加速领奖"</li>
     * </ul>
     * 奖励已就绪时隐藏。
     */
    private void updateMaturePromo() {
        // Highlights the keyword in yellow bold. Example: a 15s threshold gives "浏览15秒可加速领奖" with
        // "浏览15秒" highlighted.
        if (!mMatureUi || mMaturePromo == null || mMaturePromoLine2 == null) return;
        if (mMatureRewardReady) {
            mMaturePromo.setVisibility(View.GONE);
            return;
        }
        int curCard = computeMatureCurrentCard();
        String line2;
        String keyword;
        if (isMatureDownloadKindCard(curCard)) {
            line2 = "去下载可加速领奖";
            keyword = "下载";
        } else {
            int deadlineSec = matureBrowseThresholdSec();
            line2 = "浏览" + deadlineSec + "秒可加速领奖";
            keyword = "浏览" + deadlineSec + "秒";
        }
        SpannableString spannable = new SpannableString(line2);
        int start = line2.indexOf(keyword);
        if (start >= 0) {
            int highlightColor = 0xFFFFD84D; // 关键词高亮：黄色 #FFD84D
            spannable.setSpan(new ForegroundColorSpan(highlightColor),
                    start, start + keyword.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    start, start + keyword.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mMaturePromoLine2.setText(spannable);
        mMaturePromo.setVisibility(View.VISIBLE);
    }

    private boolean isMatureDownloadKindCard(int cardIdx) {
        String kind = null;
        // The cached task kind is used first. If it is empty, or the index is outside the cached
        // slots, the kind is resolved from the ad itself.
        if (cardIdx >= 0 && cardIdx < mCardTaskKind.length) kind = mCardTaskKind[cardIdx];
        if (TextUtils.isEmpty(kind) && mAds != null && cardIdx >= 0 && cardIdx < mAds.size()) {
            kind = resolveCardTaskKind(mAds.get(cardIdx), cardIdx);
        }
        return "download".equalsIgnoreCase(kind)
                || "install".equalsIgnoreCase(kind);
    }

    /** 切换用户静音状态，并同步到可发奖的视频广告。 */
    private void toggleMatureMute() {
        // Toggles the user's mute choice for every ad with canReward, which this page treats as a
        // video card. It then forces a policy pass so the primary video follows the choice at
        // once.
        mUserMuted = !mUserMuted;
        updateMatureMuteIcon();
        if (mAds != null) {
            for (UnionFeedAd ad : mAds) {
                if (ad instanceof UnionFeedAdImpl &&
                        ((UnionFeedAdImpl) ad).canReward()) {
                    try {
                        ((UnionFeedAdImpl) ad).setVideoMute(mUserMuted);
                    } catch (Throwable ignore) {}
                }
            }
        }
        // 立即重新评估一次播放策略
        if (mEnableVideoPlaybackPolicy) {
            mLastEvaluateMs = 0L;
            evaluateVideoPlaybackPolicy();
        }
        onMatureUserInteraction();
    }

    private void updateMatureMuteIcon() {
        if (mMatureMute == null) return;
        mMatureMute.setImageResource(mUserMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        mMatureMute.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /** 按当前阶段刷新任务文案、底部 CTA 和各控件的显隐；沉浸布局下不处理。 */
    private void applyStageRule() {
        // Classic layout only: sets the hint text, the idle CTA and a 0% hint row, then the stage
        // visibility.
        if (mMatureUi) return;
        mRewardText.setText(buildTaskHintText());
        updateBottomCta(TaskState.A_IDLE);
        updateHintRow(0);

        applyStageVisibility();
    }

    /** COLD 阶段隐藏右侧提示、进度环、主 CTA 与底部栏。 */
    private void applyStageVisibility() {
        boolean isCold = mStage == FeedListStage.Stage.COLD;
        if (mHintRight != null) mHintRight.setVisibility(isCold ? View.GONE : View.VISIBLE);
        if (mProgressRing != null) mProgressRing.setVisibility(isCold ? View.GONE : View.VISIBLE);
        if (mProgressRingText != null) mProgressRingText.setVisibility(isCold ? View.GONE : View.VISIBLE);
        if (mMainCta != null) mMainCta.setVisibility(isCold ? View.GONE : View.VISIBLE);
        if (isCold) {
            View bottomBar = findViewById(R.id.feed_list_bottom_bar);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * 根据阶段决定顶部任务文案。
     */
    private CharSequence buildTaskHintText() {
        // MATURE returns a full sentence, while HABIT and the other stages build an action phrase
        // and append the reward text. Example: HABIT with browseSec 20 and 2 screens gives "20 秒滑
        // 2 屏" before the suffix.
        String actionLabel;
        switch (mStage) {
            case MATURE: {
                int matureScreens = getRequiredScrollScreens();
                return matureScreens > 0
                        ? "滑 " + matureScreens + " 屏，选任务领超大额奖励"
                        : "完成任一任务领超大额奖励";
            }
            case HABIT: {
                int habitScreens = getRequiredScrollScreens();
                actionLabel = habitScreens > 0
                        ? mRule.browseSec + " 秒滑 " + habitScreens + " 屏"
                        : "浏览 " + mRule.browseSec + " 秒";
                break;
            }
            default: {
                actionLabel = "浏览 " + mRule.type + " 秒";
                break;
            }
        }
        return actionLabel + "即可领取大额奖励";
    }

    /**
     * 当前主卡片的 cpm；主卡片未渲染或 cpm 无效时取包装广告的底价。
     */
    private double getDisplayedPrimaryCpm() {
        // Price of the highest-priced card that rendered. Falls back to the wrapper's floor price
        // when none rendered or that price is not positive.
        if (mPrimaryRenderedIndex >= 0 && mAds != null && mPrimaryRenderedIndex < mAds.size()) {
            UnionFeedAd ad = mAds.get(mPrimaryRenderedIndex);
            if (ad != null) {
                double cpm = parseCpm(ad.getCpm());
                if (cpm > 0) return cpm;
            }
        }
        return mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
    }

    /** 展示前移除为空或已失效的广告。 */
    private void dropInvalidAdsAtShowTime() {
        if (mAds == null || mAds.isEmpty()) return;
        // Walks backwards so removals do not shift indexes still to be checked; an isValid call
        // that throws counts as invalid.
        for (int i = mAds.size() - 1; i >= 0; i--) {
            UnionFeedAd ad = mAds.get(i);
            boolean valid;
            try { valid = ad != null && ad.isValid(); } catch (Throwable t) { valid = false; }
            if (!valid) mAds.remove(i);
        }
    }

    /** 包装广告是否带有激励或全屏竞争广告 */
    private boolean hasBeatenRival() {
        // True when the wrapper holds a reward or full-screen rival to fall back to.
        if (mWrapperAd == null) return false;
        return mWrapperAd.getRewardAd() != null || mWrapperAd.getFullScreenAd() != null;
    }

    /**
     * 按 cpm 降序排列广告，空元素排在最后，并输出排序结果。
     */
    private void sortAdsByCpmDesc() {
        // Null cards sort last. Collections.sort is stable, so cards with equal prices keep their
        // original order.
        if (mAds == null || mAds.size() < 2) return;
        Collections.sort(mAds, new Comparator<UnionFeedAd>() {
            @Override
            public int compare(UnionFeedAd a, UnionFeedAd b) {
                if (a == null) return b == null ? 0 : 1;
                if (b == null) return -1;
                double ca = parseCpm(a.getCpm());
                double cb = parseCpm(b.getCpm());
                return Double.compare(cb, ca);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mAds.size(); i++) {
            UnionFeedAd ad = mAds.get(i);
            if (i > 0) sb.append(" > ");
            sb.append(ad == null ? "null" : ad.getSource() + ":" + parseCpm(ad.getCpm()));
        }
        BLogger.d("UAD_FEED_LOG", "FeedList[展示排序] 按 cpm 降序：%s", sb.toString());
    }

    /**
     * First non-null card with the highest price; -1 only for an empty or all-null list. Starting
     * from -1 lets a card priced 0 be chosen.
     */
    private int indexOfMaxCpmAd() {
        if (mAds == null) return -1;
        int bestIdx = -1;
        double bestCpm = -1;
        for (int i = 0; i < mAds.size(); i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) continue;
            double cpm = parseCpm(ad.getCpm());
            if (bestIdx < 0 || cpm > bestCpm) {
                bestIdx = i;
                bestCpm = cpm;
            }
        }
        return bestIdx;
    }

    /**
     * The best remaining card must be priced at least at the rival's eCPM. Example: a rival at
     * 12.0 and a best card at 10.5 return false, sending the page to the fallback; a rival at 0 or
     * less passes any existing card.
     */
    private boolean isTopCardAboveRivalThreshold() {
        int topIdx = indexOfMaxCpmAd();
        if (topIdx < 0) return false;
        double rivalEcpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
        if (rivalEcpm <= 0) return true;
        double topCpm = parseCpm(mAds.get(topIdx).getCpm());
        if (topCpm >= rivalEcpm) return true;
        BLogger.e("UAD_FEED_LOG", "FeedList[展示复检] 剩余最高价卡 #%d cpm=%.2f < 比价门槛 %.2f（原赢家卡已被消费）→ 让位对手", topIdx, topCpm, rivalEcpm);
        return false;
    }

    private boolean tryPromoteRenderedCardAsPrimary() {
        if (mPrimaryRenderedIndex < 0 || mAds == null || mPrimaryRenderedIndex >= mAds.size()) {
            return false;
        }
        UnionFeedAd bestRendered = mAds.get(mPrimaryRenderedIndex);
        if (bestRendered == null) return false;
        double bestCpm = parseCpm(bestRendered.getCpm());
        double rivalEcpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
        if (rivalEcpm > 0 && bestCpm < rivalEcpm) {
            BLogger.d("UAD_FEED_LOG", "FeedList 降级放弃：已渲染最高价卡 #%d cpm=%.2f < 比价门槛 %.2f，让位激励", mPrimaryRenderedIndex, bestCpm, rivalEcpm);
            return false;
        }
        BLogger.e("UAD_FEED_LOG", "FeedList 价格感知降级：最高价卡渲染失败(%s)，用已渲染卡 #%d 顶替主展示 cpm=%.2f ≥ 门槛 %.2f", TextUtils.isEmpty(mWinnerFailDetail) ? "unknown" : mWinnerFailDetail, mPrimaryRenderedIndex, bestCpm, rivalEcpm);
        AdEventReporter.reportNfpPromoteRenderFailed(mPageSlotId, mPageUuid, mStage == null ? "" : mStage.name(), mWrapperAd != null && mWrapperAd.isWithinLimit(), mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0, getWinnerFeedAdInfo(), bestRendered.getAdInfo(), bestCpm, rivalEcpm, mWinnerFailDetail);
        return true;
    }

    // When the top card fails to render, show the wrapper's reward ad instead, or its full-screen ad if there is none.
    private boolean tryFallbackOnRenderFail() {
        // Fallback order: the reward ad with its backup, else the full-screen ad. Each outcome is
        // reported. On success page reports are suppressed and the page finishes; on failure the
        // caller cancels.
        UnionAdInfo loserInfo = getWinnerFeedAdInfo();
        String stageName = mStage == null ? "" : mStage.name();
        boolean within = mWrapperAd != null && mWrapperAd.isWithinLimit();
        double floor = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
        UnionRewardVideoAd primary = mWrapperAd != null ? mWrapperAd.getRewardAd() : null;
        if (primary == null) {
            return tryFallbackToFullOnRenderFail(loserInfo, stageName, within, floor);
        }
        UnionRewardVideoAd backup = mWrapperAd.getBackupRewardAd();
        long slotId = mAdSlot != null ? mAdSlot.getSlotId() : mPageSlotId;
        boolean primaryValid = primary.isValid();
        // The primary's validity is read before showing, so a failure report can tell an invalid
        // reward ad from a failed show.
        boolean shown = AdSelector.showRewardFallback(this, slotId, primary, backup, mWrapperAd.getAdInteractionListener());
        if (!shown) {
            AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, within, floor,
                    loserInfo, primary.getAdInfo(),
                    primaryValid ? "fallback_fail" : "reward_invalid", "winner_render_failed", mWinnerFailDetail);
            return false;
        }
        AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, within, floor,
                loserInfo, primary.getAdInfo(),
                "fallback_reward", "winner_render_failed", mWinnerFailDetail);
        suppressPageReportingAndFinish();
        return true;
    }

    private boolean tryFallbackToFullOnRenderFail(UnionAdInfo loserInfo, String stageName, boolean withinLimit, double floor) {
        // Same flow for the full-screen rival. With no rival at all, a no_reward report is sent
        // and false returned.
        UnionFullScreenVideoAd primaryFull = mWrapperAd != null ? mWrapperAd.getFullScreenAd() : null;
        if (primaryFull == null) {
            BLogger.d("UAD_FEED_LOG", "FeedList 最高价卡渲染失败：激励与伪激励全屏均无可回退对象");
            AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, withinLimit, floor,
                    loserInfo, null,
                    "no_reward", "winner_render_failed", mWinnerFailDetail);
            return false;
        }
        boolean valid = primaryFull.isValid();
        long slotId = mAdSlot != null ? mAdSlot.getSlotId() : mPageSlotId;
        boolean shown = AdSelector.showFullScreenFallback(this, mWrapperAd.getFullScreenTimestamp(), slotId,
                primaryFull, mWrapperAd.getBackupFullScreenAd(), mWrapperAd.getAdInteractionListener());
        if (!shown) {
            AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, withinLimit, floor,
                    loserInfo, primaryFull.getAdInfo(),
                    valid ? "fallback_fail" : "full_invalid", "winner_render_failed", mWinnerFailDetail);
            return false;
        }
        AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, withinLimit, floor,
                loserInfo, primaryFull.getAdInfo(),
                "fallback_full", "winner_render_failed", mWinnerFailDetail);
        suppressPageReportingAndFinish();
        return true;
    }

    // Marks all page-level reports as done so closing the page does not report them.
    private void suppressPageReportingAndFinish() {
        // Sets every aggregated flag and mFinishCalled before finishing. Neither cancel nor
        // destroy then reports for a page whose slot went to another ad.
        mFinishCalled = true;
        mAggregatedShowReported = true;
        mAggregatedCloseReported = true;
        mAggregatedImpressReported = true;
        mAggregatedExposureReported = true;
        mAggregatedClickReported = true;
        mAggregatedRewardReported = true;
        finish();
    }

    private UnionAdInfo getWinnerFeedAdInfo() {
        // Info of the top-priced card, only for UnionFeedAdImpl; null otherwise, or when there is
        // no card.
        int winnerIdx = indexOfMaxCpmAd();
        if (winnerIdx < 0) return null;
        UnionFeedAd feedAd = mAds.get(winnerIdx);
        return feedAd instanceof UnionFeedAdImpl ? ((UnionFeedAdImpl) feedAd).getAdInfo() : null;
    }

    /**
     * Adds one child per card to mFeedContainer in list order, so a child's index equals its
     * card's index; null, view-less and failed cards get zero-size children. Rendered cards get a
     * click listener that records pending clicks, a video start callback and, in MATURE, repeated
     * fill and bar styling. Returns the number of cards that produced a view.
     */
    private int renderFeedAds() {
        BLogger.d("UAD_FEED_LOG", "FeedListAdActivity renderFeedAds 开始渲染 totalCount=%d slot=%d stage=%s",
                mAds.size(), mAdSlot != null ? mAdSlot.getSlotId() : 0L, mStage.name());
        // The video policy is on only if some card has canReward.
        mEnableVideoPlaybackPolicy = hasAnyVideoMaterial();
        if (mEnableVideoPlaybackPolicy) {
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity 包含视频卡，启用单主播调度（进入先全部静音，100%%可见后自动解静音）");
        }
        if (mMatureUi && !mMatureListRevealed && mFeedContainer != null) {
            mFeedContainer.setVisibility(View.INVISIBLE);
        }
        // The top card is the first with the highest price; its failure reason is kept for the
        // fallback reports.
        int topCpmIdx = indexOfMaxCpmAd();
        int renderedCount = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mAds.size(); i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) {
                BLogger.d("UAD_FEED_LOG", "FeedListAdActivity 跳过 pos=%d 广告为空", i);
                View placeholder = new View(this);
                mFeedContainer.addView(placeholder, new LinearLayout.LayoutParams(0, 0));
                continue;
            }
            final boolean isWinnerCard = (i == topCpmIdx);
            ViewGroup itemRoot = (ViewGroup) inflater.inflate(R.layout.union_item_feed_list_ad, mFeedContainer, false);
            if (ad instanceof UnionFeedAdImpl) {
                ((UnionFeedAdImpl) ad).refresh();
            }
            final int position = i;
            try {
                View realView = ad.getFeedAdView();
                if (realView == null) {
                    BLogger.e("UAD_FEED_LOG", "FeedList render position=%d view is null, source=%s reason=view_null isWinner=%b", i, ad.getSource(), isWinnerCard);
                    if (isWinnerCard) mWinnerFailDetail = "view_null";
                    markCardRenderFailed(i);
                    mFeedContainer.addView(itemRoot, new LinearLayout.LayoutParams(0, 0));
                    continue;
                }
                renderedCount++;
                ad.setInteractionListener(new UnionFeedAd.InteractionListener() {
                    @Override
                    public void onAdShow(View v) {
                    }

                    @Override
                    public void onAdClick(View v) {
                        // A click on the card starts a pending click just as a prompt click does;
                        // onStop then decides whether the user left for the ad.
                        mPendingClickAtMs = System.currentTimeMillis();
                        mPendingClickCardIndex = position;
                        mLeaveAtMs = 0L;

                        try {
                            UnionAdInfo ai = ad instanceof UnionFeedAdImpl
                                    ? ((UnionFeedAdImpl) ad).getAdInfo() : null;
                            String pkg = ai == null ? null : ai.getPackageName();
                            boolean isDrawMode = ai != null && ai.isDrawMode();
                            String hintKind = resolveCardTaskKind(ad, position);
                            boolean isDownload = "download".equalsIgnoreCase(hintKind)
                                    || "install".equalsIgnoreCase(hintKind);
                            mPendingTaskKind = isDownload
                                    ? "download_install"
                                    : "browse";
                            mPendingClickPkgName = pkg;
                            // Clicks on positions outside the per-card arrays set the page-level
                            // pending fields but no per-card download flag.
                            if (isDownload && position >= 0
                                    && position < mCardDownloadPending.length) {
                                mCardDownloadPending[position] = true;
                                mCardPendingPkg[position] = pkg;
                            }
                            BLogger.d("UAD_FEED_LOG",
                                    "FeedList click 记录: pos=%d taskKind=%s hintKind=%s pkg=%s isAppFromSdk=%b"
                                    , position, mPendingTaskKind, hintKind, pkg, isDrawMode);
                        } catch (Throwable t) {
                            // If reading the ad fails, the click is treated as a browse with no
                            // package.
                            mPendingTaskKind = "browse";
                            mPendingClickPkgName = null;
                            BLogger.e("UAD_FEED_LOG", "FeedList click 信息读取异常，按浏览任务兜底: %s", t.getMessage());
                        }

                        BLogger.d("UAD_FEED_LOG", "FeedList click position=%d source=%s taskKind=%s", position, ad.getSource(), mPendingTaskKind);
                    }

                    @Override
                    public void onWatchVideoClick(View v) {
                    }
                });
                FrameLayout adContainer = itemRoot.findViewById(R.id.feed_list_item_container);
                // The ad view is removed from any previous parent before being added to this card.
                detachFromParent(realView);
                FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // In MATURE both the ad view and its container fill the card height.
                if (mMatureUi) {
                    fillParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    fillParams.gravity = Gravity.TOP;
                    if (adContainer.getLayoutParams() != null) {
                        adContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
                adContainer.addView(realView, fillParams);
                if (mMatureUi) {
                    // The scrim inside the ad view is preferred; the item's own scrim is used only
                    // when the ad has none.
                    View scrimInChild = realView.findViewById(R.id.feed_media_scrim);
                    if (scrimInChild != null) {
                        scrimInChild.setVisibility(View.VISIBLE);
                    } else {
                        View containerScrim = itemRoot.findViewById(R.id.feed_item_scrim);
                        if (containerScrim != null) containerScrim.setVisibility(View.VISIBLE);
                    }
                }
                if (ad instanceof UnionFeedAdImpl && ((UnionFeedAdImpl) ad).canReward()) {
                    ((UnionFeedAdImpl) ad).setVideoStartCallback(() -> {
                        // The start callback moves to the main thread, marks the card started,
                        // cancels its pending cover, and removes the mask if the card is the
                        // primary.
                        if (mHandler == null) return;
                        mHandler.post(() -> {
                            if (position >= 0 && position < mVideoStarted.length) {
                                mVideoStarted[position] = true;
                            }
                            if (position >= 0 && position < mVideoCoverPending.length) {
                                mVideoCoverPending[position] = false;
                            }
                            if (mPrimaryVideoPos == position) {
                                applyVideoMask(position, false);
                            }
                        });
                    });
                }
                ad.render();
                // The top card counts as rendered only after render() returns without throwing.
                if (isWinnerCard) mWinnerCardRendered = true;
                // Keeps the highest-priced rendered card; since the cards are sorted, this is the
                // first one that renders.
                if (mPrimaryRenderedIndex < 0 || parseCpm(ad.getCpm()) > parseCpm(mAds.get(mPrimaryRenderedIndex).getCpm())) {
                    mPrimaryRenderedIndex = i;
                }
                if (mMatureUi) {
                    // Styling runs now and after the next frame, and the bar again at 300, 900 and
                    // 1800ms, so views the ad fills in after render() also get it.
                    applyMatureCardFill(realView, ad);
                    realView.post(() -> applyMatureCardFill(realView, ad));
                    mHandler.postDelayed(() -> applyMatureImmersiveBottomBar(realView, ad), 300L);
                    mHandler.postDelayed(() -> applyMatureImmersiveBottomBar(realView, ad), 900L);
                    mHandler.postDelayed(() -> applyMatureImmersiveBottomBar(realView, ad), 1800L);
                }
            } catch (Throwable t) {
                BLogger.e("UAD_FEED_LOG", "FeedList render position=%d source=%s reason=render_throw msg=%s", position, ad.getSource(), t.getMessage());
                if (isWinnerCard) mWinnerFailDetail = "render_throw";
                markCardRenderFailed(position);
            }

            // Failed cards are added at zero size and without a CTA watcher, so indexes stay
            // aligned.
            if (isCardRenderFailed(position)) {
                mFeedContainer.addView(itemRoot, new LinearLayout.LayoutParams(0, 0));
            } else {
                mFeedContainer.addView(itemRoot);
                attachCtaWatcher(itemRoot, position);
            }
        }
        if (mEnableVideoPlaybackPolicy) {
            // Every video is muted now and again at 500, 1500 and 3000ms.
            forceBaselineMuteAllVideos("after_render");
            mHandler.postDelayed(() -> forceBaselineMuteAllVideos("baseline_500ms"), 500L);
            mHandler.postDelayed(() -> forceBaselineMuteAllVideos("baseline_1500ms"), 1500L);
            mHandler.postDelayed(() -> forceBaselineMuteAllVideos("baseline_3000ms"), 3000L);
        }
        if (mMatureUi) {
            // The footer is added after all cards, so it is the last child.
            addMatureBottomFooter();
        }
        // Hints resolve kinds here because every CTA exists at this point.
        refreshAllCardTaskHints();
        if (mMatureUi) {
            applyMatureListDim();
            mFeedContainer.post(this::applyMatureListDim);
            // Fallback reveal in case no global layout has revealed the list first.
            mHandler.postDelayed(() -> {
                if (!mMatureListRevealed && mFeedContainer != null) {
                    mMatureListRevealed = true;
                    mFeedContainer.setVisibility(View.VISIBLE);
                }
            }, 1000L);
        }
        BLogger.d("UAD_FEED_LOG", "FeedListAdActivity renderFeedAds 渲染结束 renderedCount=%d / totalCount=%d",
                renderedCount, mAds.size());
        return renderedCount;
    }

    /**
     * Adds the end-of-list footer once. The guard returns when the layout is not MATURE, there is
     * no container, or a footer is already attached.
     */
    private void addMatureBottomFooter() {
        if (!mMatureUi || mFeedContainer == null || mMatureBottomFooter != null
                && mMatureBottomFooter.getParent() != null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        TextView footer = new TextView(this);
        footer.setText("已经滑到底了，可上滑去完成任务领奖");
        footer.setTextColor(0xB3ffffff);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(0xff000000);
        int hp = (int) (24 * density);
        footer.setPadding(hp, 0, hp, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (80 * density));
        mMatureBottomFooter = footer;
        mFeedContainer.addView(footer, p);
    }

    /**
     * Mutes every canReward ad without pausing it, then resets the throttle and reruns the policy
     * so the primary can be unmuted in the same pass.
     */
    private void forceBaselineMuteAllVideos(String reason) {
        if (mAds == null) return;
        int videoCount = 0;
        for (UnionFeedAd ad : mAds) {
            if (!(ad instanceof UnionFeedAdImpl)) continue;
            UnionFeedAdImpl ui = (UnionFeedAdImpl) ad;
            if (!ui.canReward()) continue;
            videoCount++;
            ui.setVideoMute(true);
        }
        BLogger.d("UAD_FEED_LOG", "FeedList forceBaselineMuteAllVideos reason=%s videoCount=%d (mute only, no pause)", reason, videoCount);
        // 避免 250ms 节流锁住导致后续静音/暂停无法触发
        mLastEvaluateMs = 0L;
        evaluateVideoPlaybackPolicy();
    }

    private static void detachFromParent(View v) {
        if (v == null) return;
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * 滚动观察：
     *  - LayoutListener：init / 内容变化时尝试 cache requiredScreens，对齐 total screens
     *  - ScrollChangedListener：实时跟踪 maxScrollY，并重算已滑屏数与任务进度
     *  - 周期 tick（1s）
     */
    private void setupScrollObserver() {
        // Global layout listener. In MATURE it sizes the cards, updates the dim and reveals the
        // list; then, once the layout is measured, it caches the required screens. It removes
        // itself on the first pass after the cache is ready and the user has scrolled, which also
        // ends the MATURE sizing done here.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (mMatureUi) {
                    applyMatureCardHeights();
                    applyMatureListDim();
                    if (!mMatureListRevealed && mScrollView != null && mScrollView.getHeight() > 0 && mFeedContainer != null) {
                        mMatureListRevealed = true;
                        mFeedContainer.setVisibility(View.VISIBLE);
                    }
                }
                if (mRequiredScreensReady && mMaxScrollY > 0) {
                    removeSelf();
                    return;
                }
                if (!isLayoutMeasured()) return;
                commitRequiredScreensCache(computeRequiredScrollScreens());
            }
            private void removeSelf() {
                try {
                    if (mScrollView != null) {
                        mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
                catch (Throwable ignore) {}
            }
        });

        // Scroll listener. In MATURE every move counts as interaction and refreshes the current
        // card, the promo and the dim. Only downward moves outside fast flicks can raise
        // mMaxScrollY, and each such move re-evaluates progress.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (mScrollView == null) return;
            int y = mScrollView.getScrollY();
            int dy = y - mLastScrollY;
            mLastScrollY = y;
            if (mMatureUi) {
                onMatureUserInteraction();
                mMatureCurrentCard = computeMatureCurrentCard();
                updateMaturePromo();
                applyMatureListDim();
            }
            if (mEnableVideoPlaybackPolicy) {
                evaluateVideoPlaybackPolicy();
            }
            // Any downward scroll dismisses the swipe guide.
            if (dy > 0) hideSwipeGuide();
            if (dy <= 0) return;

            // Downward pixels of a fast-flick gesture are tallied but do not raise the scroll
            // depth.
            if (mFastFlickGesture) {
                mAntiCheatBlockedCount += dy;
                return;
            }

            if (y > mMaxScrollY) {
                final int beforeScreens = mScrollScreenCount;
                mMaxScrollY = y;
                recomputeScrolledScreens();
                if (mScrollScreenCount != beforeScreens) {
                    BLogger.d("UAD_FEED_LOG", "FeedList 已滑屏数 %d → %d（maxScrollY=%d viewportH=%d required=%d）",
                            beforeScreens, mScrollScreenCount, mMaxScrollY, mScrollView.getHeight(), getRequiredScrollScreens());
                }
            }
            evaluateTaskProgress();
        });

        // The tick starts one second after setup; with video cards the policy also runs at 100 and
        // 500ms.
        mHandler.postDelayed(mTickRunnable, 1000);
        if (mEnableVideoPlaybackPolicy) {
            mHandler.postDelayed(() -> evaluateVideoPlaybackPolicy(), 100);
            mHandler.postDelayed(() -> evaluateVideoPlaybackPolicy(), 500);
        }
    }

    /**
     * Counts cards that are non-null and did not fail to render.
     */
    private int displayedAdCount() {
        if (mAds == null) return 0;
        int count = 0;
        for (int i = 0; i < mAds.size(); i++) {
            if (mAds.get(i) == null || isCardRenderFailed(i)) continue;
            count++;
        }
        return count;
    }

    /**
     * Counts non-null cards that really impressed, limited to the flag array.
     */
    private int impressedAdCount() {
        if (mAds == null) return 0;
        int count = 0;
        for (int i = 0; i < mAds.size() && i < mCardRealImpressed.length; i++) {
            if (mAds.get(i) == null || !mCardRealImpressed[i]) continue;
            count++;
        }
        return count;
    }

    /**
     * Scroll progress is measured by impressions, not pixels. It is done when no screens are
     * needed, no card is displayed, or every displayed card has impressed.
     */
    private boolean isScrollExposureDone() {
        if (getRequiredScrollScreens() <= 0) return true;
        final int expectedAds = displayedAdCount();
        return expectedAds <= 0 || impressedAdCount() >= expectedAds;
    }

    /**
     * Screens still to scroll, estimated as two unseen cards per screen and capped at the required
     * total. Example: 7 displayed and 2 impressed leave 5 unseen, giving (5+1)/2 = 3, within a
     * required 3. A single unseen card still gives 1.
     */
    private int remainingExposureScreens() {
        if (isScrollExposureDone()) return 0;
        final int expectedAds = displayedAdCount();
        final int unseenAds = Math.max(0, expectedAds - impressedAdCount());
        final int fromAds = Math.max(1, (unseenAds + 1) / 2);
        final int totalScreens = getRequiredScrollScreens();
        return totalScreens > 0 ? Math.min(totalScreens, fromAds) : fromAds;
    }

    private void onExposureChanged() {
        // Only MATURE and HABIT progress depends on impressions, so only they refresh here.
        if (isFinishing()) return;
        if (mStage == FeedListStage.Stage.MATURE || mStage == FeedListStage.Stage.HABIT) {
            evaluateTaskProgress();
            updateHintRow(computeProgressPercent());
        }
    }

    /**
     * Target in total screen lengths, not remaining screens.
     * It only changes when the cache is recomputed, so the denominator stays stable.
     */
    private int getRequiredScrollScreens() {
        // Order of sources: the cached value; else a count from the displayed cards, then cached;
        // else a count from the measured layout, then cached. Before measurement it returns the
        // rule's rewardType, or 2, without caching.
        if (mRequiredScreensReady) {
            return mRequiredScreensCache;
        }
        if (displayedAdCount() > 0) {
            commitRequiredScreensCache(computeRequiredScrollScreens());
            return mRequiredScreensCache;
        }
        // Before layout is measured, do not cache 0; that would lock the denominator shown to users.
        if (isLayoutMeasured()) {
            commitRequiredScreensCache(computeRequiredScrollScreens());
            return mRequiredScreensCache;
        }
        return mRule != null && mRule.rewardType > 0 ? mRule.rewardType : 2;
    }

    private boolean isLayoutMeasured() {
        // Both views must have a height before counts based on layout are trusted.
        return mScrollView != null && mFeedContainer != null
                && mScrollView.getHeight() > 0 && mFeedContainer.getHeight() > 0;
    }

    /**
     * Save total screens after content and layout are stable.
     * Once cached, it is only raised again while the user has not scrolled yet.
     */
    private void commitRequiredScreensCache(int newRequired) {
        // Commits on the first call; after that, only a larger value arriving before any scroll
        // replaces it. Each commit caps the scrolled count and refreshes the texts, the CTA and
        // the swipe guide that show the target.
        if (newRequired < 0) newRequired = 0;
        boolean changed = !mRequiredScreensReady
                || (mMaxScrollY == 0 && newRequired > mRequiredScreensCache);
        if (!changed) return;
        mRequiredScreensCache = newRequired;
        mRequiredScreensReady = true;
        // Cap the scrolled-screen counter at the new requirement.
        recomputeScrolledScreens();
        if (mRewardText != null && (mStage == FeedListStage.Stage.HABIT || mStage == FeedListStage.Stage.MATURE)) {
            mRewardText.setText(buildTaskHintText());
        }
        updateHintRow(computeProgressPercent());
        if (mMainCta != null && mTaskState != TaskState.C_READY) {
            if (mStage == FeedListStage.Stage.HABIT) applyHabitCtaText();
            else if (mStage == FeedListStage.Stage.MATURE) applyMatureCtaText();
        }
        showSwipeGuideIfNeeded();
        BLogger.d("UAD_FEED_LOG", "FeedList 任务所需总屏数 cache 完成 = %d，scrolledScreens=%d（0=内容塞得下视口，无需滑屏）",
                newRequired, mScrollScreenCount);
    }

    /**
     * Count scrolled screens by viewport height H:
     *  - reaching the bottom of the content counts as all required screens
     *  - otherwise (maxScrollY + H - 1) / H, capped at requiredScreens
     *  - always 0 while the list still fits in one viewport
     */
    private void recomputeScrolledScreens() {
        // Example: a 1600px viewport and a deepest scroll of 1700px give (1700+1599)/1600 = 2
        // screens, capped at the required count. Scrolling to the very bottom of scrollable
        // content counts as all required screens.
        if (mScrollView == null) return;
        int H = mScrollView.getHeight();
        if (H <= 0) return;
        int required = getRequiredScrollScreens();
        int contentH = mFeedContainer != null ? mFeedContainer.getHeight() : 0;
        int scrollable = Math.max(0, contentH - H);
        if (scrollable > 0 && mMaxScrollY >= scrollable) {
            mScrollScreenCount = required;
            return;
        }
        int trulyScrolled = (mMaxScrollY + H - 1) / H;
        mScrollScreenCount = Math.min(trulyScrolled, required);
    }

    /**
     * Ad display target: ceil(n / 2) - 1.
     *
     * If no ad is displayed yet, fall back to the measured layout heights; an unmeasured
     * layout yields a temporary 0 so the layout listener can cache it later.
     */
    private int computeRequiredScrollScreens() {
        // Example: 5 displayed cards give (5+1)/2 - 1 = 2 screens; 1 or 2 cards give 0, which
        // counts as done.
        int n = displayedAdCount();
        if (n > 0) {
            int req = Math.max(0, (n + 1) / 2 - 1);
            String logKey = "byCount|" + req + "|" + n;
            if (!logKey.equals(mLastRequiredScreensLog)) {
                BLogger.d("UAD_FEED_LOG", "FeedList computeRequiredScreens=%d（按广告数 n=%d：⌈n/2⌉-1）", req, n);
                mLastRequiredScreensLog = logKey;
            }
            return req;
        }
        // Fallback by layout height when no ad is displayed.
        if (mScrollView == null || mFeedContainer == null) return 0;
        int viewportH = mScrollView.getHeight();
        int contentH = mFeedContainer != null ? mFeedContainer.getHeight() : 0;
        if (viewportH <= 0) {
            String logKey = "skip|" + viewportH + "|" + contentH;
            if (!logKey.equals(mLastRequiredScreensLog)) {
                BLogger.d("UAD_FEED_LOG", "FeedList computeRequiredScreens skip：viewportH=%d contentH=%d（measure 未完）", viewportH, contentH);
                mLastRequiredScreensLog = logKey;
            }
            return 0;
        }
        if (contentH <= viewportH) {
            String logKey = "zero|" + viewportH + "|" + contentH;
            if (!logKey.equals(mLastRequiredScreensLog)) {
                BLogger.d("UAD_FEED_LOG", "FeedList computeRequiredScreens=0：5 卡总高 %d ≤ viewportH %d（无需滑动）", contentH, viewportH);
                mLastRequiredScreensLog = logKey;
            }
            return 0;
        }
        // Layout fallback: the extra content height in whole viewports. Example: 5000px of content
        // and a 1600px viewport give (5000-1600)/1600 = 2.
        int result = (contentH - viewportH) / viewportH;
        String logKey = "req|" + result + "|" + contentH + "|" + viewportH;
        if (!logKey.equals(mLastRequiredScreensLog)) {
            BLogger.d("UAD_FEED_LOG", "FeedList computeRequiredScreens=%d contentH=%d viewportH=%d", result, contentH, viewportH);
            mLastRequiredScreensLog = logKey;
        }
        return result;
    }

    /**
     * True if any card has canReward; such cards are the ones the video policy handles.
     */
    private boolean hasAnyVideoMaterial() {
        if (mAds == null || mAds.isEmpty()) return false;
        for (UnionFeedAd ad : mAds) {
            if (ad instanceof UnionFeedAdImpl && ((UnionFeedAdImpl) ad).canReward()) return true;
        }
        return false;
    }

    /**
     * True when at least half of the child's height lies inside the viewport.
     */
    private boolean childMostlyVisible(int pos, int viewportTop, int viewportBottom) {
        if (mFeedContainer == null || pos < 0 || pos >= mFeedContainer.getChildCount()) return false;
        View child = mFeedContainer.getChildAt(pos);
        if (child == null || child.getHeight() <= 0) return false;
        int childTop = child.getTop();
        int childBottom = childTop + child.getHeight();
        int visH = Math.max(0, Math.min(childBottom, viewportBottom) - Math.max(childTop, viewportTop));
        return visH * 2 >= child.getHeight();
    }

    /**
     * Pick only one video ad that is 100% visible as primary and play it.
     * Other video ads are muted, and paused and masked unless already started and mostly visible.
     */
    private void evaluateVideoPlaybackPolicy() {
        // Throttled policy pass. The only primary candidates are canReward cards fully inside the
        // viewport, and the tallest wins, the first on ties. The primary is resumed, and muted
        // only in MATURE when the user chose mute. Other videos are muted, and also paused and
        // masked unless they have started and are at least half visible.
        long now = System.currentTimeMillis();
        if (now - mLastEvaluateMs < EVALUATE_THROTTLE_MS) return;
        mLastEvaluateMs = now;
        if (mScrollView == null || mFeedContainer == null || mAds == null) return;
        int childCount = mFeedContainer.getChildCount();
        if (childCount == 0) return;
        int scrollY = mScrollView.getScrollY();
        int viewportTop = scrollY;
        int viewportBottom = scrollY + mScrollView.getHeight();

        int best = -1;
        int bestVisible = 0;
        boolean sawVideo = false;
        for (int pos = 0; pos < childCount && pos < mAds.size(); pos++) {
            UnionFeedAd ad = mAds.get(pos);
            if (!(ad instanceof UnionFeedAdImpl) || !((UnionFeedAdImpl) ad).canReward()) continue;
            View child = mFeedContainer.getChildAt(pos);
            if (child == null || child.getHeight() <= 0) continue;
            int childTop = child.getTop();
            int childBottom = childTop + child.getHeight();
            int visH = Math.max(0, Math.min(childBottom, viewportBottom) - Math.max(childTop, viewportTop));
            if (visH >= child.getHeight() && visH > bestVisible) {
                best = pos;
                bestVisible = visH;
            }
            sawVideo = true;
        }
        if (best < 0) {
            boolean keepPrevHidden = false;
            // Without a candidate, a previous primary still partly on screen is left alone and
            // keeps its position.
            if (mPrimaryVideoPos >= 0 && mPrimaryVideoPos < childCount && mPrimaryVideoPos < mAds.size()) {
                View prevChild = mFeedContainer.getChildAt(mPrimaryVideoPos);
                if (prevChild != null && prevChild.getHeight() > 0) {
                    int prevTop = prevChild.getTop();
                    int prevBottom = prevTop + prevChild.getHeight();
                    keepPrevHidden = Math.max(0, Math.min(prevBottom, viewportBottom) - Math.max(prevTop, viewportTop)) > 0;
                }
            }
            for (int pos = 0; pos < mAds.size(); pos++) {
                UnionFeedAd ad = mAds.get(pos);
                if (!(ad instanceof UnionFeedAdImpl)) continue;
                UnionFeedAdImpl ui = (UnionFeedAdImpl) ad;
                if (!ui.canReward() || (keepPrevHidden && pos == mPrimaryVideoPos)) continue;
                ui.setVideoMute(true);
                boolean started = pos < mVideoStarted.length && mVideoStarted[pos];
                if (!started || !childMostlyVisible(pos, viewportTop, viewportBottom)) {
                    // Pausing happens only if some video card had a measured height.
                    if (sawVideo) pauseVideoOnce(ui, pos, keepPrevHidden ? "non_primary_keep" : "viewport_outside");
                    if (!started) applyVideoMask(pos, true);
                }
            }
            String logKey = keepPrevHidden + "|" + mPrimaryVideoPos + "|" + sawVideo;
            if (!logKey.equals(mLastNoCandidateLog)) {
                BLogger.d("UAD_FEED_LOG", "FeedList 无 100%% 主播候选 keepPrev=%b prevPos=%d measured=%b", keepPrevHidden, mPrimaryVideoPos, sawVideo);
                mLastNoCandidateLog = logKey;
            }
            if (!keepPrevHidden) mPrimaryVideoPos = -1;
            return;
        }
        mLastNoCandidateLog = null;
        if (best != mPrimaryVideoPos) {
            BLogger.d("UAD_FEED_LOG", "FeedList 视频主播切换 %d → %d", mPrimaryVideoPos, best);
            mPrimaryVideoSinceMs = now;
        }
        UnionFeedAdImpl primary = (UnionFeedAdImpl) mAds.get(best);
        boolean primaryStarted = best >= 0 && best < mVideoStarted.length && mVideoStarted[best];
        resumeVideoOnce(primary, best, "primary");
        // Outside MATURE the primary plays with sound; in MATURE it follows the user's mute
        // choice.
        primary.setVideoMute(mMatureUi && mUserMuted);
        if (primaryStarted) {
            applyVideoMask(best, false);
        } else if (best < mVideoCoverPending.length && !mVideoCoverPending[best]) {
            // A primary that has not started gets a cover mask. If no start callback arrives
            // within 1500ms, the card is treated as started and the mask is removed if it is still
            // the primary.
            mVideoCoverPending[best] = true;
            applyVideoMask(best, true);
            final int pendingPos = best;
            mHandler.postDelayed(() -> {
                mVideoCoverPending[pendingPos] = false;
                if (pendingPos < mVideoStarted.length) mVideoStarted[pendingPos] = true;
                if (mPrimaryVideoPos == pendingPos) applyVideoMask(pendingPos, false);
            }, 1500);
        }

        for (int pos = 0; pos < mAds.size(); pos++) {
            if (pos == best) continue;
            UnionFeedAd ad = mAds.get(pos);
            if (!(ad instanceof UnionFeedAdImpl)) continue;
            UnionFeedAdImpl ui = (UnionFeedAdImpl) ad;
            if (!ui.canReward()) continue;
            ui.setVideoMute(true);
            boolean started = pos < mVideoStarted.length && mVideoStarted[pos];
            if (!started || !childMostlyVisible(pos, viewportTop, viewportBottom)) {
                pauseVideoOnce(ui, pos, "non_primary");
                if (!started) applyVideoMask(pos, true);
            }
        }
        mPrimaryVideoPos = best;
    }

    private void pauseVideoOnce(UnionFeedAdImpl ui, int pos, String reason) {
        // Pauses only on a change of recorded state; indexes outside the array are ignored.
        if (ui == null) return;
        if (pos >= 0 && pos < mVideoLastState.length) {
            if (mVideoLastState[pos] == VIDEO_STATE_PAUSED) return;
            ui.pauseVideo();
            mVideoLastState[pos] = VIDEO_STATE_PAUSED;
            BLogger.d("UAD_FEED_LOG", "FeedList pause pos=%d reason=%s", pos, reason);
        }
    }

    private void resumeVideoOnce(UnionFeedAdImpl ui, int pos, String reason) {
        // Resumes only on a change of recorded state; indexes outside the array are ignored.
        if (ui == null) return;
        if (pos >= 0 && pos < mVideoLastState.length) {
            if (mVideoLastState[pos] == VIDEO_STATE_RESUMED) return;
            // First entry into 100% primary still needs video ads to start loading and playing.
            if (mVideoLastState[pos] == VIDEO_STATE_UNKNOWN) {
                ui.isVideoAd();
            } else {
                ui.resumeVideo();
            }
            mVideoLastState[pos] = VIDEO_STATE_RESUMED;
            BLogger.d("UAD_FEED_LOG", "FeedList resume pos=%d reason=%s", pos, reason);
        }
    }

    /**
     * 给指定 feed item 添加／移除视频封面遮罩 View。
     */
    private void applyVideoMask(int position, boolean mask) {
        // Adds or removes a cover over a card's video area. The cover is found by its tag, so each
        // card has at most one. It shows the ad's cover image when a URL exists, over a drawable
        // fill in MATURE or a solid fill otherwise, with a play icon at the bottom end.
        if (mFeedContainer == null) return;
        if (position < 0 || position >= mFeedContainer.getChildCount()) return;
        if (position >= mAds.size()) return;
        try {
            View itemView = mFeedContainer.getChildAt(position);
            if (!(itemView instanceof ViewGroup)) return;
            ViewGroup vg = (ViewGroup) itemView;
            // 找 video_root（video layout root）；找不到时降级用 video 区域本身
            ViewGroup videoRoot = vg.findViewById(R.id.video_root);
            if (videoRoot == null) {
                View videoView = vg.findViewById(R.id.video);
                if (videoView instanceof ViewGroup) videoRoot = (ViewGroup) videoView;
            }
            if (videoRoot == null) return;

            // 根据 tag 查找遮罩
            View existingMask = videoRoot.findViewWithTag("feed_video_mask");
            if (mask) {
                // An existing mask is only brought to the front.
                if (existingMask != null) {
                    videoRoot.bringChildToFront(existingMask);
                    return;
                }
                // 添加封面遮罩（普通 UI 用纯浅灰，成熟 UI 用 drawable）
                FrameLayout maskView = new FrameLayout(this);
                maskView.setTag("feed_video_mask");

                // 1) 容器背景
                if (mMatureUi) {
                    maskView.setBackgroundResource(R.drawable.union_feed_media_fill_purple);
                } else {
                    maskView.setBackgroundColor(0xFFEFEFEF);
                }
                maskView.setClickable(false);
                maskView.setFocusable(false);

                // 2) 封面图 ImageView（尝试用 Glide 加载广告 cover 图）
                ImageView coverImg = new ImageView(this);
                coverImg.setScaleType(mMatureUi ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                maskView.addView(coverImg, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // 3) 右下角播放按钮 ▶
                ImageView playIcon = new ImageView(this);
                playIcon.setImageResource(R.drawable.ic_video_paused_play);
                int size = (int) (32 * getResources().getDisplayMetrics().density);
                int margin = (int) (8 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
                lp.setMargins(0, 0, margin, margin);
                maskView.addView(playIcon, lp);

                videoRoot.addView(maskView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                videoRoot.bringChildToFront(maskView);

                // 4) 尝试从广告 model 拿 cover URL
                UnionFeedAd ad = mAds.get(position);
                if (ad instanceof UnionFeedAdImpl) {
                    String coverUrl = ((UnionFeedAdImpl) ad).getCoverUrl();
                    // 5) Glide 加载封面；URL 为空则只显示容器 fill 和播放按钮
                    if (!TextUtils.isEmpty(coverUrl)) {
                        try {
                            Glide.with(this).load(coverUrl).into(coverImg);
                            BLogger.d("UAD_FEED_LOG", "FeedList video mask + pos=%d cover=%s", position, coverUrl);
                        } catch (Throwable e2) {
                            BLogger.e("UAD_FEED_LOG", "Glide load cover error pos=%d: %s", position, e2.getMessage());
                        }
                    } else {
                        BLogger.d("UAD_FEED_LOG", "FeedList video mask + pos=%d cover=null（降级用灰底）", position);
                    }
                }
            } else {
                // 移除遮罩
                if (existingMask != null) {
                    videoRoot.removeView(existingMask);
                    BLogger.d("UAD_FEED_LOG", "FeedList video mask - pos=%d", position);
                }
            }
        } catch (Throwable t) {
            BLogger.e("UAD_FEED_LOG", "applyVideoMask pos=%d showMask=%b error: %s", position, mask, t.getMessage());
        }
    }

    /* ====================================================================
     * 防作弊工具方法
     * ==================================================================== */

    /**
     * 拦截手势 MotionEvent：记录上一次手指抬起时间并计算本次手势间隔。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Anti-cheat timing. A touch-down less than 200ms after the previous touch-up flags the
        // gesture as a fast flick; up or cancel records the time and clears the flag. The event is
        // passed on in every case.
        if (ev != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // 用户交互计时：用户正在操作
                if (mMatureUi) onMatureUserInteraction();
                // 本次手势开始：检测上一次抬起到现在的间隔
                long nowMs = System.currentTimeMillis();
                long intervalMs = mLastTouchUpMs > 0 ? (nowMs - mLastTouchUpMs) : Long.MAX_VALUE;
                mFastFlickGesture = (intervalMs < FAST_FLICK_GAP_MS);
                if (mFastFlickGesture) {
                    BLogger.d("UAD_FEED_LOG",
                            "FeedList anti-cheat 命中：两次手势间隔=%dms < %dms，本次手势不计任务进度",
                            intervalMs, FAST_FLICK_GAP_MS);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mLastTouchUpMs = System.currentTimeMillis();
                // 手指抬起：快速手势标记在下一次 DOWN 时重新判定
                mFastFlickGesture = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /* ====================================================================
     * 任务进度 UI
     * ==================================================================== */

    private void accumulateExposureMs() {
        // Adds the time since onResume to the total and stops the clock; a second call without a
        // new resume adds nothing.
        if (mResumeAtMs > 0) {
            mAccumulatedExposureMs += System.currentTimeMillis() - mResumeAtMs;
            mResumeAtMs = 0;
        }
    }

    /**
     * Accumulated foreground time, plus the running part while the page is in front.
     */
    private long currentExposureMs() {
        long total = mAccumulatedExposureMs;
        if (mResumeAtMs > 0 && mIsForeground) {
            total += (System.currentTimeMillis() - mResumeAtMs);
        }
        return total;
    }

    /**
     * Classic progress check. It updates the bar and hints, moves the task state by percent, keeps
     * the HABIT and MATURE CTA countdowns live, then either reports readiness or queues the
     * recommend prompt.
     */
    private void evaluateTaskProgress() {
        if (mMatureUi) return;
        if (mTaskCompleted) return;
        int percent = computeProgressPercent();
        applyProgressUi(percent);

        TaskState newState;
        // Bands: 100 is ready, 50 to 99 is near, below 50 is idle.
        if (percent >= 100) newState = TaskState.C_READY;
        else if (percent >= 50) newState = TaskState.B_NEAR;
        else newState = TaskState.A_IDLE;

        if (newState != mTaskState) {
            mTaskState = newState;
            updateBottomCta(newState);
        } else if (mStage == FeedListStage.Stage.HABIT && newState != TaskState.C_READY) {
            // 习惯阶段：A/B 连续刷新倒计时，避免长时间停住
            applyHabitCtaText();
        } else if (mStage == FeedListStage.Stage.MATURE && newState != TaskState.C_READY) {
            // 成熟阶段：A/B 阶段文案倒计时要保持动态
            applyMatureCtaText();
        }

        if (newState == TaskState.C_READY) {
            onTaskReady();
        } else if (mStage == FeedListStage.Stage.MATURE) {
            // 未就绪：按需安排推荐提示
            scheduleRecommendPromptIfNeeded();
        }
    }

    /**
     * MATURE gives up to 40 for scrolling plus up to 60 for tasks. HABIT takes the lower of the
     * scroll and browse-time percentages. Other stages compare browse time with type seconds.
     * Example for MATURE: 3 screens with 2 scrolled give 26, and 9000ms browsed of 15000ms give
     * 36, for a total of 62.
     */
    private int computeProgressPercent() {
        int percent;
        switch (mStage) {
            case MATURE: {
                // 双轨：scrollScore (0~40) + timeScore (0~60)
                int scrollScore = 40;
                if (!isScrollExposureDone()) {
                    int requiredScreens = getRequiredScrollScreens();
                    int scrolledScreens = Math.max(0, requiredScreens - remainingExposureScreens());
                    if (requiredScreens > 0) {
                        scrollScore = (int) Math.min(40L, (scrolledScreens * 40L) / requiredScreens);
                    }
                }

                int timeScore;
                if (mAdTaskCompleteCount > 0) {
                    // 至少完成过一次广告任务：time 直接满分
                    timeScore = 60;
                } else {
                    // 按浏览累计时长相对离开时长折算
                    long awayMs = getMatureAwayMs();
                    long browseAccMs = maxBrowseAccumulatedMs();
                    if (awayMs > 0) {
                        timeScore = (int) Math.min(60L, (browseAccMs * 60L) / awayMs);
                    } else {
                        timeScore = 0;
                    }
                }
                percent = Math.min(100, scrollScore + timeScore);
                break;
            }
            case HABIT: {
                int base;
                if (!isScrollExposureDone()) {
                    int requiredScreens = getRequiredScrollScreens();
                    int scrolledScreens = Math.max(0, requiredScreens - remainingExposureScreens());
                    base = requiredScreens > 0
                            ? (int) Math.min(100, (scrolledScreens * 100L) / requiredScreens)
                            : 100;
                } else {
                    base = 100;
                }
                int extra;
                if (mRule.browseSec > 0) {
                    long spentMs = currentExposureMs();
                    long requiredMs = mRule.browseSec * 1000L;
                    // Example: 12000ms in front against a 20s requirement gives 60, so with
                    // scrolling done the HABIT percent is 60.
                    extra = (int) Math.min(100, spentMs * 100 / requiredMs);
                } else {
                    extra = 100;
                }
                percent = Math.min(base, extra);
                break;
            }
            default: {
                // A non-positive type leaves progress at 0.
                if (mRule.type <= 0) return 0;
                long spentMs = currentExposureMs();
                long requiredMs = mRule.type * 1000L;
                percent = (int) Math.min(100, spentMs * 100 / requiredMs);
                break;
            }
        }
        return percent;
    }

    /**
     * Caches the required screens once the layout is measured, unless they are already cached and
     * the user has scrolled.
     */
    private void ensureRequiredScreensReady() {
        if (mRequiredScreensReady && mMaxScrollY > 0) return;
        if (!isLayoutMeasured()) return;
        commitRequiredScreensCache(computeRequiredScrollScreens());
    }

    /**
     * The bar width is a share of its parent's width. Example: a 600px parent at 62% gives 372px.
     */
    private void applyProgressUi(int percent) {
        ensureRequiredScreensReady();

        if (mProgressFill != null && mProgressFill.getParent() instanceof FrameLayout) {
            FrameLayout parent = (FrameLayout) mProgressFill.getParent();
            int parentW = parent.getWidth();
            if (parentW > 0) {
                ViewGroup.LayoutParams lp = mProgressFill.getLayoutParams();
                lp.width = parentW * percent / 100;
                mProgressFill.setLayoutParams(lp);
            }
        }
        if (mProgressRing != null) mProgressRing.setProgress(percent);
        if (mProgressRingText != null) mProgressRingText.setText(percent + "%");
        updateHintRow(percent);
    }

    /**
     * The left hint shows the percent, or for HABIT with screens needed the scrolled and required
     * screens. The right hint shows what is still missing for each stage.
     */
    private void updateHintRow(int percent) {
        if (mHintLeft != null) {
            if (mStage == FeedListStage.Stage.MATURE) {
                mHintLeft.setText(buildGoldHighlightedPrefix(
                        "已完成 ", percent + "%", ""));
            } else if (mStage == FeedListStage.Stage.HABIT) {
                int requiredScreens = getRequiredScrollScreens();
                if (requiredScreens > 0) {
                    int scrolledScreens = Math.max(0, requiredScreens - remainingExposureScreens());
                    mHintLeft.setText(buildGoldHighlightedPrefix(
                            "已滑 ", scrolledScreens + "/" + requiredScreens + " 屏", ""));
                } else {
                    mHintLeft.setText(buildGoldHighlightedPrefix(
                            "已完成 ", percent + "%", ""));
                }
            } else {
                mHintLeft.setText(buildGoldHighlightedPrefix(
                        "已完成 ", percent + "%", ""));
            }
        }
        if (mHintRight == null) return;

        switch (mStage) {
            case MATURE: {
                boolean scrollDone = isScrollExposureDone();
                boolean hasReward = mAdTaskCompleteCount >= 1;
                boolean hasBrowse = !hasReward && maxBrowseAccumulatedMs() > 0;

                if (scrollDone && hasReward) {
                    mHintRight.setText(buildGoldHighlightedPrefix("", "已获取奖励", ""));
                } else if (!scrollDone) {
                    // 还没滑够：提示剩余屏数
                    mHintRight.setText(buildGoldHighlightedPrefix(
                            "还差 ", remainingExposureScreens() + " 屏", ""));
                } else {
                    // 滑满，广告卡未完成
                    if (hasBrowse) {
                        mHintRight.setText(buildGoldHighlightedPrefix(
                                "还差 ", matureBrowseRemainSec() + " 秒", "即可完成任务"));
                    } else {
                        mHintRight.setText(buildGoldHighlightedPrefix(
                                "还差 ", "1 次任务", ""));
                    }
                }
                break;
            }
            case HABIT: {
                // A 双轨：滑动屏数 + 浏览秒数
                int requiredScreens = getRequiredScrollScreens();
                boolean scrollDone = isScrollExposureDone();
                int screensLeft = remainingExposureScreens();
                long remainSec = Math.max(0, mRule.browseSec - currentExposureMs() / 1000);

                if (scrollDone || remainSec <= 0) {
                    if (!scrollDone) {
                        mHintRight.setText(buildGoldHighlightedPrefix("还差 ", screensLeft + " 屏", ""));
                    } else if (remainSec > 0) {
                        mHintRight.setText(buildGoldHighlightedPrefix("还差 ", remainSec + " 秒", ""));
                    } else {
                        mHintRight.setText(buildGoldHighlightedPrefix("", "已获取奖励", ""));
                    }
                } else {
                    // A 双轨都未满足：按"差距比例"显示更大的缺口：滑屏差距 vs 浏览差距
                    long screenImport = (long) screensLeft * mRule.browseSec;
                    // Cross-multiplication compares the shares still missing: screensLeft/required
                    // against remainSec/browseSec. Example: 2 of 3 screens and 10 of 20s left give
                    // 2*20 = 40 against 3*10 = 30, so screens are shown.
                    long browseImport = (long) Math.max(1, requiredScreens) * remainSec;
                    if (screenImport >= browseImport) {
                        mHintRight.setText(buildGoldHighlightedPrefix("还差 ", screensLeft + " 屏", ""));
                    } else {
                        mHintRight.setText(buildGoldHighlightedPrefix("还差 ", remainSec + " 秒", ""));
                    }
                }
                break;
            }
            default: {
                long remainSec = Math.max(0, mRule.type - currentExposureMs() / 1000);
                mHintRight.setText(buildGoldHighlightedPrefix("还差 ", remainSec + "s", ""));
                break;
            }
        }
    }

    /**
     * Joins prefix, highlight and suffix, colouring and bolding only the middle part; an empty
     * middle gets no span.
     */
    private CharSequence buildGoldHighlightedPrefix(String prefix, String highlight, String suffix) {
        String combined = prefix + highlight + suffix;
        SpannableString span = new SpannableString(combined);
        int start = prefix.length();
        int end = start + highlight.length();
        if (end > start) {
            span.setSpan(new ForegroundColorSpan(GOLD_COLOR), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Sets the CTA text and background for each state. Near vibrates briefly, and ready pulses and
     * vibrates, both only when the rule is closable.
     */
    private void updateBottomCta(TaskState state) {
        if (mMainCta == null || mRule == null) return;
        switch (state) {
            case A_IDLE:
                if (mStage == FeedListStage.Stage.HABIT) {
                    // A/B 连续刷新倒计时，不再把 CTA 卡死在 idleText
                    applyHabitCtaText();
                } else if (mStage == FeedListStage.Stage.MATURE) {
                    applyMatureCtaText();
                } else {
                    mMainCta.setText(mRule.continueText);
                }
                mMainCta.setBackgroundResource(R.drawable.feed_list_cta_idle_bg);
                stopCtaPulse(mMainCta);
                break;
            case B_NEAR:
                if (mStage == FeedListStage.Stage.HABIT) {
                    applyHabitCtaText();
                } else if (mStage == FeedListStage.Stage.MATURE) {
                    applyMatureCtaText();
                } else {
                    mMainCta.setText(mRule.hint);
                }
                mMainCta.setBackgroundResource(R.drawable.feed_list_cta_near_bg);
                stopCtaPulse(mMainCta);
                if (mRule.closable) vibrateOnce(20);
                break;
            case C_READY:
                mMainCta.setText(mRule.buttonText);
                mMainCta.setBackgroundResource(R.drawable.feed_list_cta_ready_bg);
                if (mRule.closable) {
                    startCtaPulse(mMainCta);
                    vibratePattern(new long[]{0, 40, 60, 80});
                }
                break;
        }
    }

    /**
     * Same choice as the HABIT hint row, worded for the CTA.
     */
    private void applyHabitCtaText() {
        if (mMainCta == null || mRule == null) return;
        int requiredScreens = getRequiredScrollScreens();
        boolean scrollDone = isScrollExposureDone();
        int screensLeft = remainingExposureScreens();
        long remainSec = Math.max(0, mRule.browseSec - currentExposureMs() / 1000);

        String text;
        if (scrollDone || remainSec <= 0) {
            if (!scrollDone) text = "再滑 " + screensLeft + " 屏即可领奖";
            else if (remainSec > 0) text = "再看 " + remainSec + " 秒即可领奖";
            else text = mRule.buttonText;
        } else {
            long screenImport = (long) screensLeft * mRule.browseSec;
            long browseImport = (long) Math.max(1, requiredScreens) * remainSec;
            if (screenImport >= browseImport) {
                text = "再滑 " + screensLeft + " 屏即可领奖";
            } else {
                text = "再看 " + remainSec + " 秒即可领奖";
            }
        }
        mMainCta.setText(text);
    }

    /**
     * MATURE CTA text for the classic layout, chosen by whether scrolling is done and whether a
     * task is done.
     */
    private void applyMatureCtaText() {
        if (mMainCta == null || mRule == null) return;
        boolean scrollDone = isScrollExposureDone();
        boolean hasReward = mAdTaskCompleteCount >= 1;
        int screensLeft = remainingExposureScreens();

        String text;
        if (scrollDone && hasReward) {
            text = mRule.buttonText;
        } else if (!scrollDone && !hasReward) {
            text = "再滑 " + screensLeft + " 屏，选任务领奖";
        } else if (!scrollDone) {
            text = "再滑 " + screensLeft + " 屏即可领奖";
        } else {
            // 滑动满足、广告未满足
            long browseLeftMs = Math.max(0, maxBrowseAccumulatedMs());
            if (browseLeftMs > 0) {
                text = "再浏览 " + matureBrowseRemainSec() + " 秒即可完成任务";
            } else {
                text = "选个任务即可领奖";
            }
        }
        mMainCta.setText(text);
    }

    /**
     * The previous pulse is stopped first so only one pair runs; each scales up 4% and back every
     * 1500ms.
     */
    private void startCtaPulse(View view) {
        stopCtaPulse(view);
        mPulseAnimX = android.animation.ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.04f, 1f);
        mPulseAnimX.setDuration(1500);
        mPulseAnimX.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        mPulseAnimX.setInterpolator(new android.view.animation.DecelerateInterpolator());
        mPulseAnimX.start();
        mPulseAnimY = android.animation.ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.04f, 1f);
        mPulseAnimY.setDuration(1500);
        mPulseAnimY.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        mPulseAnimY.setInterpolator(new android.view.animation.DecelerateInterpolator());
        mPulseAnimY.start();
    }

    private void stopCtaPulse(View view) {
        if (mPulseAnimX != null) { mPulseAnimX.cancel(); mPulseAnimX = null; }
        if (mPulseAnimY != null) { mPulseAnimY.cancel(); mPulseAnimY = null; }
        if (view != null) { view.setScaleX(1f); view.setScaleY(1f); }
    }

    /**
     * Uses VibrationEffect from API 26 and the older call before that; a missing vibrator or any
     * error is ignored.
     */
    private void vibrateOnce(long ms) {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createOneShot(ms, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Throwable ignore) { }
    }

    /**
     * Repeat index -1 plays the pattern once.
     */
    private void vibratePattern(long[] pattern) {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Throwable ignore) { }
    }

    /** 任务达标：解锁关闭按钮，mature 阶段按需切换为完成态提示或收起提示。 */
    private void onTaskReady() {
        // Runs once. It unlocks the × button and, in the MATURE stage, shows the completion prompt
        // if a task just finished, or otherwise closes any prompt. It is reached only from
        // evaluateTaskProgress, so only in the classic layout where mCloseBtn exists.
        if (mTaskCompleted) {
            return;
        }
        mTaskCompleted = true;
        hideSwipeGuide();
        mCloseEnabled = true;
        mCloseBtn.setEnabled(true);
        mCloseBtn.setAlpha(1f);
        mCloseBtn.setText("×");
        if (mStage == FeedListStage.Stage.MATURE) {
            if (mPendingCongrats) {
                int cardIdx = completePromptCardIndex();
                if (mPromptView != null) {
                    bindPromptContent(PROMPT_COMPLETE, cardIdx);
                } else if (cardIdx >= 0) {
                    showTaskPrompt(PROMPT_COMPLETE, cardIdx);
                }
            } else {
                dismissTaskPrompt();
            }
        }
        mPendingCongrats = false;
        BLogger.d("UAD_FEED_LOG", "FeedList 任务达标 latencyMs=%d stage=%s closeBtn 立即显示× congrats=%b",
                System.currentTimeMillis() - mEnterTimeMs, mStage == null ? "" : mStage.name(), mPendingCongrats);
    }

    /**
     * 完成态提示所在卡片：优先最近完成的卡，其次当前提示卡，再降级到首卡；无卡返回 -1。
     */
    private int completePromptCardIndex() {
        if (mLastCompletedCardIndex >= 0 && mAds != null && mLastCompletedCardIndex < mAds.size()) {
            return mLastCompletedCardIndex;
        }
        if (mPromptCardIndex >= 0 && mAds != null && mPromptCardIndex < mAds.size()) {
            return mPromptCardIndex;
        }
        return (mAds == null || mAds.isEmpty()) ? -1 : 0;
    }

    /** 主 CTA 点击：已达标直接发奖；mature 阶段未完成任何任务时对 CPM 最大卡显示任务提示。 */
    private void handleMainCtaClick() {
        if (mTaskState == TaskState.C_READY) {
            grantRewardAndFinish();
            return;
        }
        if (mStage == FeedListStage.Stage.MATURE
                && !mTaskCompleted
                && mAdTaskCompleteCount <= 0
                && mPromptView == null) {
            int maxCpmIdx = selectMaxCpmCardIndex();
            if (maxCpmIdx >= 0) {
                showTaskPrompt(promptTypeForCard(maxCpmIdx), maxCpmIdx);
            }
        }
    }

    // ---- 关闭（X） ----

    /** X 点击：已达标发奖；可挽留时弹挽留弹窗，否则直接取消关闭。 */
    private void handleCloseClick() {
        // In MATURE, back goes through handleMatureBack regardless of mCloseEnabled; the classic
        // close does nothing while disabled.
        if (mMatureUi) {
            handleMatureBack();
            return;
        }
        if (!mCloseEnabled) return;
        if (mTaskCompleted) {
            grantRewardAndFinish();
            return;
        }
        if (mRule != null && mRule.skippable) {
            showRetentionDialog();
        } else {
            cancelAndFinish("close_no_retain");
        }
    }

    /** 达标发奖并关闭页面，聚合事件各只上报一次。 */
    private void grantRewardAndFinish() {
        // Guarded by mFinishCalled, so a double tap grants only once. It sends the close event
        // with the task done and fills in any missing aggregated events. It then reports the
        // reward with the task kind and tells the listener the reward is verified before
        // finishing.
        if (mFinishCalled) {
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity grantRewardAndFinish 重入被守卫拦截（mFinishCalled=true）");
            return;
        }
        mFinishCalled = true;
        try {
            long durationMs = System.currentTimeMillis() - mEnterTimeMs;
            String mStageKey = mStage == null ? "" : mStage.name();
            boolean forcedMature = mWrapperAd != null && mWrapperAd.isWithinLimit();
            double ecpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
            double floorPrice = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
            // Pages within the limit report 2, others 1.
            int forcedMatureInt = forcedMature ? 2 : 1;
            String taskKind;
            // MATURE reports the last completed task kind, or one derived from the pending click.
            // Other stages report scroll when screens were needed and done, else browse.
            if (mStage == FeedListStage.Stage.MATURE) {
                taskKind = mLastMatureTaskKind != null ? mLastMatureTaskKind
                        : ("download_install".equals(mPendingTaskKind) ? "click_install" : "click_browse");
            } else {
                taskKind = (getRequiredScrollScreens() > 0 && isScrollExposureDone()) ? "scroll" : "browse";
            }

            List<UnionAdInfo> cardAdInfos = collectImpressedCardAdInfos();

            // 关闭事件一次性上报（任务已完成）
            if (!mAggregatedCloseReported) {
                AdEventReporter.reportNfpClose(mPageSlotId, mPageUuid, mStageKey,
                        forcedMature, ecpm, floorPrice, durationMs,
                        computeProgressPercent(),
                        true, "task_done_grant",
                        cardAdInfos);
                mAggregatedCloseReported = true;
            }

            // impress / exposure / click 补报
            if (!mAggregatedImpressReported) {
                if (!cardAdInfos.isEmpty()) {
                    AdEventReporter.reportNfpImpress(mPageSlotId, mPageUuid, mStageKey,
                            forcedMature, ecpm, floorPrice, durationMs, cardAdInfos);
                }
                mAggregatedImpressReported = true;
            }
            if (!mAggregatedExposureReported) {
                if (!cardAdInfos.isEmpty()) {
                    AdEventReporter.reportNfpExposure(mPageSlotId, mPageUuid, mStageKey,
                            forcedMature, ecpm, floorPrice, durationMs, cardAdInfos);
                }
                mAggregatedExposureReported = true;
            }
            if (!mAggregatedClickReported) {
                List<UnionAdInfo> clickCardAdInfos = collectClickedCardAdInfos();
                if (!clickCardAdInfos.isEmpty()) {
                    AdEventReporter.reportNfpClick(mPageSlotId, mPageUuid, mStageKey,
                            forcedMature, ecpm, floorPrice, durationMs, clickCardAdInfos);
                }
                mAggregatedClickReported = true;
            }
            // 奖励事件一次性上报
            if (!mAggregatedRewardReported) {
                AdEventReporter.reportNfpReward(mPageSlotId, mPageUuid, mStageKey,
                        forcedMature, ecpm, floorPrice, durationMs, taskKind,
                        forcedMatureInt, cardAdInfos);
                mAggregatedRewardReported = true;
            }

            UnionRewardVideoAd.UnionRewardAdInteractionListener l = mWrapperAd != null
                    ? mWrapperAd.getAdInteractionListener() : null;
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity grantReward stage=%s fillCount=%d " +
                            "minFillF=%d forcedMature=%b durationMs=%d taskCompleteCount=%d " +
                            "screenCount=%d antiCheatBlockedPx=%d hasListener=%b",
                    mStageKey, mFillCount, mMinFillF, forcedMature,
                    durationMs, mAdTaskCompleteCount, mScrollScreenCount,
                    mAntiCheatBlockedCount, l != null);
            if (l != null) {
                l.onRewardVerify(true, mWrapperAd.getAdIndex(), 0, "");
                l.onAdClose();
            } else {
                BLogger.e("UAD_FEED_LOG", "FeedList 发奖跳过：业务侧未 setUnionRewardAdInteractionListener");
            }
        } finally {
            // finish runs even if reporting or the listener throws.
            finish();
        }
    }

    /** 未达标关闭：透传取消原因上报，不发奖。 */
    private void cancelAndFinish(String reason) {
        // Same guard and reports as granting, without the reward event; the listener gets a failed
        // verification.
        if (mFinishCalled) {
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity cancelAndFinish 重入被守卫拦截（reason=%s mFinishCalled=true）", reason);
            return;
        }
        mFinishCalled = true;
        try {
            long durationMs = System.currentTimeMillis() - mEnterTimeMs;
            int progressPct = computeProgressPercent();
            String stageKey = mStage == null ? "" : mStage.name();
            boolean forcedMature = mWrapperAd != null && mWrapperAd.isWithinLimit();
            double ecpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
            double floorPrice = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
            String cancelReason = reason != null ? reason : "user_close";

            List<UnionAdInfo> cardAdInfos = collectImpressedCardAdInfos();

            // 关闭事件一次性上报；winner_render_failed 不上报
            if (!mAggregatedCloseReported) {
                // A render failure sends no close event but still marks it as sent.
                if (!"winner_render_failed".equals(cancelReason)) {
                    AdEventReporter.reportNfpClose(mPageSlotId, mPageUuid, stageKey,
                            forcedMature, ecpm, floorPrice, durationMs,
                            progressPct, mTaskCompleted,
                            cancelReason, cardAdInfos);
                }
                mAggregatedCloseReported = true;
            }

            // impress / exposure / click 补报
            if (!mAggregatedImpressReported) {
                if (!cardAdInfos.isEmpty()) {
                    AdEventReporter.reportNfpImpress(mPageSlotId, mPageUuid, stageKey,
                            forcedMature, ecpm, floorPrice, durationMs, cardAdInfos);
                }
                mAggregatedImpressReported = true;
            }
            if (!mAggregatedExposureReported) {
                if (!cardAdInfos.isEmpty()) {
                    AdEventReporter.reportNfpExposure(mPageSlotId, mPageUuid, stageKey,
                            forcedMature, ecpm, floorPrice, durationMs, cardAdInfos);
                }
                mAggregatedExposureReported = true;
            }
            if (!mAggregatedClickReported) {
                List<UnionAdInfo> clickCardAdInfos = collectClickedCardAdInfos();
                if (!clickCardAdInfos.isEmpty()) {
                    AdEventReporter.reportNfpClick(mPageSlotId, mPageUuid, stageKey,
                            forcedMature, ecpm, floorPrice, durationMs, clickCardAdInfos);
                }
                mAggregatedClickReported = true;
            }

            UnionRewardVideoAd.UnionRewardAdInteractionListener l = mWrapperAd != null
                    ? mWrapperAd.getAdInteractionListener() : null;
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity cancel reason=%s stage=%s progress=%d%% " +
                            "durationMs=%d screenCount=%d antiCheatBlockedPx=%d hasListener=%b",
                    cancelReason, stageKey, progressPct,
                    durationMs, mScrollScreenCount, mAntiCheatBlockedCount, l != null);
            if (l != null) {
                l.onRewardVerify(false, mWrapperAd.getAdIndex(), 0, "");
                l.onAdClose();
            }
        } finally {
            finish();
        }
    }

    // region 倒计时关闭

    private void setupCloseDelay() {
        // Classic close countdown. With no delay, × is enabled at once; otherwise the button shows
        // the seconds and updateCloseCountdownUi counts down. The MATURE layout has no close
        // button, so it returns here.
        int secounds = mRule != null ? mRule.countdownSec : 0;
        if (mCloseBtn == null) return;
        if (secounds <= 0) {
            mCloseEnabled = true;
            mCloseBtn.setEnabled(true);
            mCloseBtn.setAlpha(1f);
            mCloseBtn.setText("×");
        } else {
            mCloseEnabled = false;
            mCloseBtn.setEnabled(false);
            mCloseBtn.setAlpha(1f);
            mCloseBtn.setText("" + secounds);
        }
    }

    /** 按前台曝光时长刷新关闭按钮倒计时，到时解锁 ×。 */
    private void updateCloseCountdownUi() {
        // Counts foreground time only. Example: a 15s countdown with 9800ms in front shows 15 - 9
        // = 6.
        if (mCloseBtn == null || mRule == null) return;
        if (mCloseEnabled) return;
        int countdownSec = mRule.countdownSec;
        if (countdownSec <= 0) return;
        long expMs = currentExposureMs();
        long remain = countdownSec - expMs / 1000;
        if (remain <= 0) {
            mCloseEnabled = true;
            mCloseBtn.setText("×");
            mCloseBtn.setEnabled(true);
            mCloseBtn.setAlpha(1f);
            BLogger.d("UAD_FEED_LOG", "FeedList 关闭按钮倒计时结束（前台 %ds ≥ 阈值 %ds），× 可点 stage=%s",
                    expMs / 1000, countdownSec, mStage);
        } else {
            mCloseBtn.setText("" + remain);
        }
    }

    private void showRetentionDialog() {
        // Shows one dialog at a time on the decor view, with a message for the stage. Continue
        // only closes it; exit closes it and cancels with user_exit.
        if (mRetentionView != null) return;
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            View dialog = inflater.inflate(R.layout.union_native_retention_dialog, decorView, false);
            TextView msg = dialog.findViewById(R.id.tv_retention_msg);
            TextView go = dialog.findViewById(R.id.btn_retention_go);
            TextView exit = dialog.findViewById(R.id.tv_retention_exit);

            if (msg != null) {
                String text;
                switch (mStage) {
                    case HABIT: {
                        boolean scrollOk = isScrollExposureDone();
                        int remainScreens = remainingExposureScreens();
                        long remainBrowseSec = Math.max(0, mRule.browseSec - currentExposureMs() / 1000);
                        if (!scrollOk) {
                            text = "再滑 " + remainScreens + " 屏即可领奖，\n确定要退出吗？";
                        } else {
                            text = "继续浏览 " + remainBrowseSec + " 秒即可领奖，\n确定要退出吗？";
                        }
                        break;
                    }
                    case MATURE: {
                        // The MATURE layout quotes the countdown; the classic MATURE text lists
                        // what is still missing.
                        if (mMatureUi) {
                            text = "再逛 " + matureCountdownRemainSec() + " 秒即可领奖，\n确定要退出吗？";
                        } else {
                            boolean scrollOk = isScrollExposureDone();
                            boolean taskOk = mAdTaskCompleteCount >= 1;
                            int remainScreens = remainingExposureScreens();
                            if (!scrollOk && !taskOk) {
                                text = "再滑 " + remainScreens + " 屏并完成任一任务即可领奖，\n确定要退出吗？";
                            } else if (!scrollOk) {
                                text = "再滑 " + remainScreens + " 屏即可领奖，\n确定要退出吗？";
                            } else if (!taskOk) {
                                long maxBrowse = maxBrowseAccumulatedMs();
                                text = maxBrowse > 0
                                        ? ("再浏览 " + matureBrowseRemainSec() + " 秒即可领奖，\n确定要退出吗？")
                                        : "完成任一任务即可领奖，\n确定要退出吗？";
                            } else {
                                text = "任务即将完成，\n确定要退出吗？";
                            }
                        }
                        break;
                    }
                    default: {
                        long remain = Math.max(0, mRule.type - currentExposureMs() / 1000);
                        text = "继续浏览 " + remain + " 秒即可领奖，\n确定要退出吗？";
                        break;
                    }
                }
                msg.setText(text);
            }

            if (exit != null) {
                SpannableString spannable = new SpannableString("坚持退出");
                spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                exit.setText(spannable);
            }

            if (go != null) bindSafeClick(go, v -> dismissRetentionDialog());
            if (exit != null) bindSafeClick(exit, v -> {
                dismissRetentionDialog();
                cancelAndFinish("user_exit");
            });

            decorView.addView(dialog);
            decorView.bringChildToFront(dialog);
            mRetentionView = dialog;
            mRetentionDecor = decorView;
        } catch (Throwable t) {
            BLogger.e("UAD_FEED_LOG", "FeedList 挽留弹窗弹出失败：%s", t.getMessage());
        }
    }

    private void dismissRetentionDialog() {
        // Removed only if still attached to the recorded parent; the fields are cleared in every
        // case.
        try {
            if (mRetentionDecor != null && mRetentionView != null
                    && mRetentionView.getParent() == mRetentionDecor) {
                mRetentionDecor.removeView(mRetentionView);
            }
        } catch (Throwable ignore) {
        }
        mRetentionView = null;
        mRetentionDecor = null;
    }

    /** 吞掉所有触摸事件，仅在抬起时触发点击。 */
    private void bindSafeClick(View target, View.OnClickListener clickListener) {
        // The touch listener consumes every event and clicks on ACTION_UP wherever the finger
        // ends, which replaces normal click handling for these controls.
        if (target == null) return;
        target.setClickable(true);
        target.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
            return true;
        });
        target.setOnClickListener(clickListener);
    }

}
