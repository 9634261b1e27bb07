package com.lannevel.union.sdk.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.feed.FeedRewardAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class FeedListAdActivity extends Activity {   // 信息流页

    private static final String PENDING_KIND_BROWSE = "browse";
    private static final String PENDING_KIND_DOWNLOAD_INSTALL = "download_install";

    private static final int GOLD_COLOR = -670440;

    private static final int PROMPT_RECOMMEND = 0;
    private static final int PROMPT_INCOMPLETE = 1;
    private static final int PROMPT_COMPLETE = 2;

    /**
     * All three values are in milliseconds: 5 s, 30 s and 3 s.
     */
    private static final long MATURE_BACK_REVEAL_MS = 5000L;
    private static final long MATURE_CLICK_TO_PAUSE_WINDOW_MS = 30000L;
    private static final long MATURE_IDLE_PROMPT_MS = 3000L;

    private FeedRewardAd mWrapperAd;
    private UnionAdSlot mAdSlot;
    private List<UnionFeedAd> mAds;
    private Set<UnionAdInfo> mWinnerAdInfos = new HashSet<>();
    private int mFillCount;
    private int mMinFillF;
    private FeedListStage.Stage mStage;
    private FeedListStage.StageConfig mRule;

    private LinearLayout mFeedContainer;
    private TextView mHintLeft;
    private TextView mHintRight;
    private View mProgressFill;
    private TextView mRewardText;
    private TextView mCloseBtn;
    private ScrollView mScrollView;
    private View mSwipeGuide;
    private ObjectAnimator mSwipeGuideAnim;
    private boolean mSwipeGuideDismissed = false;

    private ViewGroup mRetentionDecor;
    private View mRetentionView;
    private ProgressRingView mProgressRing;
    private TextView mProgressRingText;
    private TextView mMainCta;

    private boolean mMatureUi = false;
    private ViewGroup mMatureRoot;
    private ImageView mMatureMute;
    private ImageView mMatureBack;
    private TextView mMatureCountdown;
    private View mMatureCountdownBox;
    private TextView mMaturePromoLine2;
    private TextView mMatureBottomFooter;
    private View mMaturePromo;
    private boolean mUserMuted = false;
    private int mMatureCountdownTotalSec = 0;
    private int mMatureReduceSec = 0;
    private long mMatureActiveMs = 0L;
    private boolean mMatureRewardReady = false;

    private long mLastInteractionMs = 0L;
    private int mMatureCurrentCard = 0;
    private boolean mMatureBackRevealed = false;

    private boolean mRecommendPromptShown = false;
    private int mPromptCardIndex = -1;
    private int mPromptType = -1;
    private View mPromptView;
    private ViewGroup mPromptDecor;
    private ObjectAnimator mPulseAnimX;
    private ObjectAnimator mPulseAnimY;
    private ObjectAnimator mPromptHandAnim;
    private ObjectAnimator mPromptNumAnim;
    private ObjectAnimator mPromptShineAnim;
    private AnimatorSet mPromptRingAnim;

    private int mLastCompletedCardIndex = -1;
    private boolean mPendingCongrats = false;

    private enum TaskState { A_IDLE, B_NEAR, C_READY }

    private TaskState mTaskState = TaskState.A_IDLE;
    private boolean mTaskCompleted = false;
    private int mMaxScrollY = 0;
    private int mScrollScreenCount = 0;
    private int mLastScrollY = 0;

    private int mRequiredScreensCache = 0;
    private boolean mRequiredScreensReady = false;

    private long mLastTouchUpMs = 0L;
    private boolean mFastFlickGesture = false;
    private int mAntiCheatBlockedCount = 0;

    // 是否开启视频播放策略（缺省关闭）
    private boolean mEnableVideoPlaybackPolicy = false;

    // 关闭按钮是否可用
    private boolean mCloseEnabled = false;

    private boolean mIsForeground = false;

    // 上次打印的日志内容，用于去重
    private String mLastNoCandidateLog = null;
    private String mLastRequiredScreensLog = null;

    private String mPageUuid = "";
    private long mPageSlotId = 0L;
    /**
     * The default length of 8 keeps indexing in bounds even before allocateCardArrays runs.
     */
    private boolean[] mCardRealImpressed = new boolean[8];
    private boolean[] mCardRealClicked = new boolean[8];
    // 卡片是否渲染失败；失败卡不计入聚合上报
    private boolean[] mCardRenderFailed = new boolean[8];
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

    private static final long MIN_MEANINGFUL_AWAY_MS = 1000L;       // 离开时长下限
    private static final long FAST_FLICK_GAP_MS = 200L;             // 两次触摸抬起间隔 <200ms 判快速上下翻
    private static final long MATURE_AWAY_DEFAULT_MS = 15_000L;     // 离开时长的默认阈值
    private long mEnterTimeMs;                                      // 广告页进入时间
    private long mAccumulatedExposureMs = 0L;                       // 累计曝光时长
    private long mResumeAtMs = 0L;                                  // 页面可见起始时间
    private int mAdTaskCompleteCount = 0;                           // 已完成广告任务数
    private long mPendingClickAtMs = 0L;                            // 待确认点击的时间
    private long mLeaveAtMs = 0L;                                   // 离开广告页的时间
    private String mPendingTaskKind = null;                         // 待定任务类型
    private String mPendingClickPkgName = null;                     // 待定点击的包名
    private String mLastMatureTaskKind = null;
    // 每卡累计浏览时长(ms)
    private long[] mCardBrowseAccumulatedMs = new long[8];
    // 每卡任务是否已完成
    private boolean[] mCardTaskDone = new boolean[8];
    // 每卡任务提示是否已被关闭
    private boolean[] mCardPromptDismissed = new boolean[8];
    // 每卡任务类型
    private String[] mCardTaskKind = new String[8];
    private int mPendingClickCardIndex = -1;
    private boolean[] mCardDownloadPending = new boolean[8];
    private String[] mCardPendingPkg = new String[8];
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
    private boolean mMatureListRevealed = false;
    // 已为哪个 ImageView 请求过模糊背景（url 不变不重复请求）
    private final Map<ImageView, String> mBlurRequestedUrl = new WeakHashMap<>();

    // 主线程 Handler；评估节流
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mLastEvaluateMs = 0L;
    private static final long EVALUATE_THROTTLE_MS = 250L;

    private static final int VIDEO_STATE_UNKNOWN = 0;

    private static final int VIDEO_STATE_RESUMED = 1;

    private static final int VIDEO_STATE_PAUSED = 2;

    /**
     * Every per-card array is indexed by the card's position in mAds and must be at least as long
     * as mAds. With 3 ads the arrays stay at 8; with 12 ads they grow to 12. All earlier contents
     * are discarded.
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
        if (mCardRenderFailed != null && index >= 0 && index < mCardRenderFailed.length) {
            mCardRenderFailed[index] = true;
        }
    }

    private boolean isCardRenderFailed(int index) {
        return mCardRenderFailed != null && index >= 0 && index < mCardRenderFailed.length
                && mCardRenderFailed[index];
    }

    /**
     * 外部调用的启动入口
     */
    public static void start(Activity activity, FeedRewardAd wrapperAd) {
        // The call is ignored when there is no activity, no wrapper, or no ads. The wrapper is
        // stored before startActivity so that onCreate can read it.
        if (activity == null || wrapperAd == null) return;
        if (wrapperAd.getAdList() == null || wrapperAd.getAdList().isEmpty()) return;
        sPendingWrapperAd = wrapperAd;
        activity.startActivity(new Intent(activity, FeedListAdActivity.class));
        UnionActivityUtils.getInstance().setCurrentActivity(activity);
    }

    private static volatile FeedRewardAd sPendingWrapperAd;

    // 当前页实例，供静态回调转发到本页
    private static volatile FeedListAdActivity sActiveInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The pending ad is taken once and cleared at once, so a second launch of this page that
        // did not go through start() finds null and finishes instead of showing the same ad again.
        mWrapperAd = sPendingWrapperAd;
        sPendingWrapperAd = null;

        if (mWrapperAd == null) {
            BLogger.e("UAD_FEED_LOG", "FeedListAdActivity 启动失败：wrapperAd 为空");
            finish();
            return;
        }

        mAdSlot = mWrapperAd.getSlot();
        mAds = mWrapperAd.getAdList();

        // Invalid ads are dropped before sorting, so index 0 is the highest-CPM ad that is still
        // valid.
        dropInvalidAdsAtShowTime();
        sortAdsByCpmDesc();

        mWinnerAdInfos.clear();
        List<UnionFeedAd> fallbackList = mWrapperAd.getFallbackList();
        if (fallbackList != null) {
            for (UnionFeedAd ad : fallbackList) {
                if (ad != null && ad.getAdInfo() != null) {
                    mWinnerAdInfos.add(ad.getAdInfo());
                }
            }
        }
        // When the fallback list supplies no ad info, every shown ad counts as a winner for the
        // aggregated reports.
        if (mWinnerAdInfos.isEmpty() && mAds != null) {
            for (UnionFeedAd ad : mAds) {
                if (ad != null && ad.getAdInfo() != null) {
                    mWinnerAdInfos.add(ad.getAdInfo());
                }
            }
        }

        mFillCount = mWrapperAd.getPosition();
        mMinFillF = mWrapperAd.getTotal();

        // An empty list continues only when a beaten rival can be shown instead. An empty list is
        // created so that later size() calls do not fail.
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

        // This runs after invalid ads were dropped, so array indices line up with the final order
        // of mAds.
        allocateCardArrays(mAds.size());
        logFeedListBiddingBreakdown();

        mStage = FeedListStage.resolveStageByCount(mFillCount, mMinFillF);
        mRule = FeedListStage.getStageConfig(mStage);

        mMatureUi = (mStage == FeedListStage.Stage.MATURE);
        setContentView(mMatureUi ? R.layout.union_activity_feed_list_mature
                : R.layout.union_activity_feed_list);

        // Hyphens are stripped, so the uuid is 32 hex characters.
        mPageUuid = UUID.randomUUID().toString().replaceAll("-", "");
        long pageSlotId = (mAdSlot != null) ? mAdSlot.getSlotId() : 0L;
        // Any failure in the ADX lookup, or a result that is not positive, falls back to the
        // slot's own id. With no slot, that id is 0.
        try {
            long fcs = AdTool.getAdTool().getAdxManager().getFeedListPageSlotId();
            mPageSlotId = fcs > 0 ? fcs : pageSlotId;
        } catch (Throwable ignored) {
            mPageSlotId = pageSlotId;
        }
        markFeedPageCards();
        // 真实曝光/点击与应用安装回调，经静态实例路由到本页
        sActiveInstance = this;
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
        com.lannevel.union.sdk.report.AdEventReporter.notifyAppInstalled(
                (adInfo, pkg, name) -> {
                    FeedListAdActivity a = sActiveInstance;
                    if (a != null) a.onAdAppInstalled(pkg, name);
                });

        // 倒计时总时长，缺省30秒；缩减时长缺省为总时长的1/3（至少5秒）
        mMatureCountdownTotalSec = (mRule != null) ? mRule.countdownSec : 0;
        if (mMatureCountdownTotalSec <= 0) {
            mMatureCountdownTotalSec = 30;
        }
        mMatureReduceSec = FeedListStage.getMatureReduceSec();
        if (mMatureReduceSec <= 0) {
            mMatureReduceSec = Math.max(5, mMatureCountdownTotalSec / 3);
        }
        FeedListStage.markPageShown();
        FeedListStage.recordStage(mStage);
        markFeedPageStage();

        bindViews();
        applyStageRule();

        // 最高价卡不可用：尝试回退，否则取消本轮
        if (!isTopCardAboveRivalThreshold()) {
            mEnterTimeMs = System.currentTimeMillis();
            // "all_invalid" means every ad was dropped at show time. "winner_invalid" means ads
            // remain but the top card did not pass the check.
            mWinnerFailDetail = mAds.isEmpty() ? "all_invalid" : "winner_invalid";
            // A true result means the fallback took over the page. Otherwise this round is
            // cancelled.
            if (tryFallbackOnRenderFail()) {
                return;
            }
            cancelAndFinish("winner_render_failed");
            return;
        }

        int successCount = renderFeedAds();
        // When the highest-price card did not render, another rendered card may be promoted to
        // primary before giving up.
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

        setupScrollObserver();
        setupCloseDelay();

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
        double reportCpm = getDisplayedPrimaryCpm();
        boolean reportWithin = mWrapperAd.isWithinLimit();
        AdEventReporter.reportNfpShow(mPageSlotId, mPageUuid, mStage.name(), reportWithin, reportEcpm, reportCpm, collectAllCardAdInfos());
        mAggregatedShowReported = true;

        // The install receiver is registered only after a successful render, never on the fallback
        // or cancel paths.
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
            // Each card is tagged with mode value 4 and carries this page's uuid in its detail url
            // field.
            info.setAdModeValue(4);
            info.setDetailUrl(mPageUuid);
        }
    }

    /**
     * 小写的阶段名，未定阶段时为空串
     */
    private String feedStageName() {
        // Returns an empty string while the stage is unresolved; otherwise the enum name in lower
        // case.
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
            // Every card carries the stage name in its developer name field.
            info.setDeveloperName(stageName);
        }
    }

    /**
     * 真实曝光回调：每卡只记一次，上报竞胜并刷新曝光状态。
     */
    private void onCardRealImpressed(UnionAdInfo adInfo) {
        if (adInfo == null || mAds == null) return;
        // Cards are matched by identity of the ad info object. The first match returns even if
        // that card was already recorded, so repeated callbacks for the same card are ignored.
        for (int i = 0; i < mAds.size() && i < mCardRealImpressed.length; i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad != null && ad.getAdInfo() == adInfo) {
                if (!mCardRealImpressed[i]) {
                    mCardRealImpressed[i] = true;
                    // The win report for a card is sent at most once, guarded by
                    // mCardRealImpressed.
                    com.lannevel.union.sdk.cache.BiddingAdPicker.onFeedExposed(ad, mAds, i);
                    BLogger.d("UAD_FEED_LOG", "FeedList 卡 #%d 真实曝光（source=%s cpm=%s）已曝光 %d/%d，已上报竞胜",
                            i + 1, adInfo.getSource(), adInfo.getBidPrice(), impressedAdCount(), displayedAdCount());
                    // The exposure update is posted to the main-looper handler rather than run
                    // inside the callback.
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
        // The same identity match and once-per-card rule apply to clicks; nothing else is
        // triggered here.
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
     * Membership uses the HashSet, so it relies on the ad info's equals and hashCode. A null ad or
     * null ad info is never a winner.
     */
    private boolean isWinnerCard(UnionFeedAd ad) {
        return ad != null && ad.getAdInfo() != null && mWinnerAdInfos.contains(ad.getAdInfo());
    }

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
        // Only cards that rendered and belong to the winner set are included, in list order.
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

    private List<UnionAdInfo> collectImpressedCardAdInfos() {
        List<UnionAdInfo> list = new ArrayList<>();
        if (mAds == null) return list;
        for (int i = 0; i < mAds.size(); i++) {
            // Cards beyond the array length are not checked.
            if (i >= mCardRealImpressed.length) break;
            if (mCardRealImpressed[i]) {
                UnionFeedAd ad = mAds.get(i);
                if (ad != null && ad.getAdInfo() != null) list.add(ad.getAdInfo());
            }
        }
        return list;
    }

    private Runnable mRecommendPromptRunnable;

    // 每秒一次的页面轮询
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;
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

}
