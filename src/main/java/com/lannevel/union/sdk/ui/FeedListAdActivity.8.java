package com.lannevel.union.sdk.ui;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.core.AdUnionManager;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.feed.FeedRewardAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.report.AdEventReporter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 信息流列表广告承接页。
 *
 * 职责：
 * 1. 承载 N 条信息流广告的竖向 ScrollView 展示；
 * 2. 根据 {@link FeedListStage} 决定各控件的展示；
 * 3. MATURE 阶段使用沉浸式分页布局。
 */
public class FeedListAdActivity extends Activity {

    private static volatile FeedListAdActivity sActiveInstance;

    private FeedListStage.Stage mStage;
    private FeedListStage.StageConfig mRule;
    private FeedRewardAd mWrapperAd;
    private List<UnionFeedAd> mAds;

    private long mEnterTimeMs;

    // ===== MATURE 沉浸视频阶段状态 =====
    /** 沉浸视频 UI 模式标记 */
    private boolean mMatureUi = false;
    /** 用户主动静音 */
    private boolean mUserMuted = false;
    /** 奖励已就绪，此时隐藏加速领奖提示 */
    private boolean mMatureRewardReady = false;
    /** 沉浸布局根视图 */
    private ViewGroup mMatureRoot;
    /** 沉浸布局返回按钮 */
    private ImageView mMatureBack;
    /** 返回按钮是否已显示 */
    private boolean mMatureBackRevealed = false;
    /** 沉浸布局静音按钮 */
    private ImageView mMatureMute;
    /** 倒计时文本 */
    private TextView mMatureCountdown;
    /** 倒计时容器 */
    private View mMatureCountdownBox;
    /** 加速领奖提示区域 */
    private View mMaturePromo;
    /** 加速领奖提示第二行文案 */
    private TextView mMaturePromoLine2;
    /** 列表末尾的底部说明，不计为一页 */
    private TextView mMatureBottomFooter;
    /** 用户最后一次交互的时刻 */
    private long mLastInteractionMs = 0L;

    // ===== 底部任务提示浮层 =====
    /** 任务提示浮层对应的卡片索引，-1 表示无 */
    private int mPromptCardIndex = -1;
    /** 任务提示浮层类型，-1 表示无 */
    private int mPromptType = -1;
    /** 任务提示浮层视图 */
    private View mPromptView;
    /** 任务提示浮层所挂载的父容器 */
    private ViewGroup mPromptDecor;
    /** 延迟展示推荐提示的任务 */
    private Runnable mRecommendPromptRunnable;
    /** 任务奖励文案 */
    private TextView mRewardText;
    /** 底部主 CTA 按钮 */
    private TextView mMainCta;
    /** 关闭按钮 */
    private TextView mCloseBtn;
    /** 底部引导条左侧文案 */
    private TextView mHintLeft;
    /** 底部引导条右侧文案 */
    private TextView mHintRight;
    /** 底部任务进度环 */
    private ProgressRingView mProgressRing;
    /** 进度环内的数字进度文本 */
    private TextView mProgressRingText;
    /** 底部进度条填充 */
    private View mProgressFill;
    /** 上滑手势引导 */
    private View mSwipeGuide;
    /** 上滑手势引导动画句柄 */
    private ObjectAnimator mSwipeGuideAnim;
    /** 滚动容器 */
    private ScrollView mScrollView;
    /** 广告列表容器 */
    private LinearLayout mFeedContainer;

    // ===== 每张卡片的任务状态 =====
    private boolean[] mCardPromptDismissed = new boolean[8];
    /**
     * Per-card state holds at most 8 cards, and every access is bounds-checked against these
     * lengths.
     */
    private String[] mCardTaskKind = new String[8];
    private boolean[] mCardDownloadPending = new boolean[8];
    private String[] mCardPendingPkg = new String[8];
    /** 卡片是否已真实曝光 */
    private boolean[] mCardRealImpressed = new boolean[8];

    /** 用户当前任务阶段（A 初始 / B 接近完成 / C 可领取） */
    private enum TaskState { A_IDLE, B_NEAR, C_READY }
    /** 上次执行播放策略评估的时刻，置 0 可强制立即评估 */
    private long mLastEvaluateMs = 0L;
    private boolean mEnableVideoPlaybackPolicy = false;
    /** 任务是否已完成 */
    private boolean mTaskCompleted = false;

    // ===== 聚合上报 =====
    private String mPageUuid = "";
    private long mPageSlotId = 0L;
    /**
     * Each aggregated flag turns true once its event is sent or deliberately skipped, which
     * onDestroy relies on to avoid resending.
     */
    private boolean mAggregatedCloseReported = false;
    private boolean mAggregatedImpressReported = false;
    private boolean mAggregatedExposureReported = false;
    private boolean mAggregatedClickReported = false;
    /** 主卡片的展示索引，-1 表示尚未渲染 */
    private int mPrimaryRenderedIndex = -1;

    /**
     * This handler is bound to the main looper, and all of its callbacks are cleared in onDestroy.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The card index is bounds-checked against the 8-slot arrays, but the pending recommend prompt
     * is cancelled for any index, including -1.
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

    private void dismissTaskPrompt() {
        cancelPromptAnims();
        mPromptCardIndex = -1;
        mPromptType = -1;
        if (mPromptView != null && mPromptDecor != null) {
            // Removal errors are ignored, and the prompt fields are reset afterwards either way,
            // so calling this twice is harmless.
            try { mPromptDecor.removeView(mPromptView); } catch (Throwable ignore) {}
        }
        mPromptView = null;
        mPromptDecor = null;
    }

    /**
     * MATURE 阶段下刷新所有卡片的任务状态与提示，并更新加速领奖提示。
     */
    private void refreshAllCardTaskHints() {
        if (mStage != FeedListStage.Stage.MATURE) return;
        if (mFeedContainer == null || mAds == null) return;
        // Only indices that have both a child view and an ad are visited. For example, 4 ads plus
        // an attached footer (5 children) visit indices 0 to 3.
        int n = Math.min(mFeedContainer.getChildCount(), mAds.size());
        for (int i = 0; i < n; i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) continue;
            String kind = resolveCardTaskKind(ad, i);
            // This runs before updateCardTaskHint for the same card, so the hint is built after
            // any download completion recorded here.
            maybeCompleteDownloadByCta(i, kind);
            updateCardTaskHint(i);
        }
        updateMaturePromo();
    }

    /**
     * super is not called, so the back key never finishes the page. It can only be closed through
     * the close or back button handlers.
     */
    @Override
    public void onBackPressed() {
        // 物理返回键被拦截，只能通过关闭按钮退出
        BLogger.d("UAD_FEED_LOG", "FeedList 物理返回键被拦截，必须通过右上角 × 关闭");
    }

    @Override
    protected void onDestroy() {
        // The reporting and ad cleanup sit inside try so that the finally block always unbinds the
        // static listeners, clears the stage and calls super.onDestroy, even if any step above
        // throws.
        try {
            // 兜底补发尚未上报的聚合关闭/曝光/点击事件，已经发过的不重发
            if (mEnterTimeMs > 0 && (!mAggregatedCloseReported || !mAggregatedImpressReported
                    || !mAggregatedExposureReported || !mAggregatedClickReported)) {
                try {
                    long duration = System.currentTimeMillis() - mEnterTimeMs;
                    String stageName = mStage == null ? "" : mStage.name();
                    // Without a wrapper ad, reward is reported as false and ecpm and floor as 0.
                    boolean reward = mWrapperAd != null && mWrapperAd.isWithinLimit();
                    double ecpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0d;
                    double floor = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0d;
                    List<UnionAdInfo> cardInfos = collectImpressedCardAdInfos();
                    // Unlike impress, exposure and click, the close event is sent even when no
                    // card was impressed.
                    if (!mAggregatedCloseReported) {
                        AdEventReporter.reportNfpClose(mPageSlotId, mPageUuid, stageName,
                                reward, ecpm, floor, duration, computeProgressPercent(), mTaskCompleted, "destroy_fallback", cardInfos);
                        mAggregatedCloseReported = true;
                    }
                    if (!mAggregatedImpressReported) {
                        if (!cardInfos.isEmpty()) {
                            AdEventReporter.reportNfpImpress(mPageSlotId, mPageUuid, stageName,
                                    reward, ecpm, floor, duration, cardInfos);
                        }
                        // The flag is set even when cardInfos is empty, so an empty impression
                        // list counts as handled and is never reported.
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
                    // Only the first 8 ads can be marked as really impressed, because the flag
                    // array has fixed length 8. Ads at index 8 or later always take the refresh
                    // path instead of release.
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
            // The static slot is cleared only if it still points to this instance, so a newer page
            // that has already registered is not wiped.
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
            // This runs after dismissTaskPrompt and drops every pending main-thread callback,
            // including the delayed recommend prompt, so none runs after destroy.
            mHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
    }

    /**
     * 关闭后预加载下一次的视频广告与信息流列表。
     */
    private void triggerPreloadAfterClose() {
        try {
            AdUnionManager manager = AdUnionTool.getAdTool().getAdManager();
            // Preload errors are swallowed so a failure here cannot block the close path.
            manager.preLoadWfVideoAd(0L, null, true);
            manager.preloadFeedListWf(0L);
        } catch (Throwable ignore) {}
    }

    private void bindViews() {
        // The mature layout binds its own view set and returns early. The standard-layout fields
        // stay null, which is why applyStageRule also returns in mature mode.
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
            // INVISIBLE rather than GONE keeps the button's layout space before it is revealed.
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
        // Paging is a silent no-op unless the layout's scroll view is a FeedPagerScrollView.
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
                // An out-of-range page index resolves to offset 0, the top of the list.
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
        // The keyword is always a substring of line2, so start is never negative here. For
        // example, a 15-second threshold gives "浏览15秒可加速领奖", and the highlight covers chars 0 to
        // 5.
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
        // The cached task kind is used first. If it is empty, or the index is outside the 8 cached
        // slots, the kind is resolved from the ad itself.
        if (cardIdx >= 0 && cardIdx < mCardTaskKind.length) kind = mCardTaskKind[cardIdx];
        if (TextUtils.isEmpty(kind) && mAds != null && cardIdx >= 0 && cardIdx < mAds.size()) {
            kind = resolveCardTaskKind(mAds.get(cardIdx), cardIdx);
        }
        // Both download and install kinds count as download cards, compared case-insensitively.
        return "download".equalsIgnoreCase(kind)
                || "install".equalsIgnoreCase(kind);
    }

    /** 切换用户静音状态，并同步到可发奖的视频广告。 */
    private void toggleMatureMute() {
        mUserMuted = !mUserMuted;
        updateMatureMuteIcon();
        if (mAds != null) {
            for (UnionFeedAd ad : mAds) {
                // Only ads that can grant a reward follow the user's mute choice. Other ads keep
                // their own mute state.
                if (ad instanceof UnionFeedAdImpl &&
                        ((UnionFeedAdImpl) ad).canReward()) {
                    try {
                        ((UnionFeedAdImpl) ad).setVideoMute2(mUserMuted);
                    } catch (Throwable ignore) {}
                }
            }
        }
        // 立即重新评估一次播放策略
        if (mEnableVideoPlaybackPolicy) {
            // Resetting the timestamp to 0 bypasses the evaluation interval, so the policy is
            // applied at once.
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
            // The bottom bar is only ever hidden here. Non-COLD stages leave its existing
            // visibility unchanged.
            View bottomBar = findViewById(R.id.feed_list_bottom_bar);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * 根据阶段决定顶部任务文案。
     */
    private CharSequence buildTaskHintText() {
        String actionLabel;
        switch (mStage) {
            case MATURE: {
                int matureScreens = getRequiredScrollScreens();
                // MATURE returns a full sentence without the shared suffix. A screen count of 0 or
                // less falls back to the any-task wording.
                return matureScreens > 0
                        ? "滑 " + matureScreens + " 屏，选任务领超大额奖励"
                        : "完成任一任务领超大额奖励";
            }
            case HABIT: {
                int habitScreens = getRequiredScrollScreens();
                // For example, browseSec 10 with 3 screens gives "10 秒滑 3 屏即可领取大额奖励".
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
        if (mPrimaryRenderedIndex >= 0 && mAds != null && mPrimaryRenderedIndex < mAds.size()) {
            UnionFeedAd ad = mAds.get(mPrimaryRenderedIndex);
            if (ad != null) {
                double cpm = parseCpm(ad.getCpm());
                if (cpm > 0) return cpm;
            }
        }
        // The floor price is used when no primary card has been rendered (index -1) or its cpm
        // parses to 0 or less. It is 0 when there is no wrapper ad.
        return mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
    }

    /** 展示前移除为空或已失效的广告。 */
    private void dropInvalidAdsAtShowTime() {
        if (mAds == null || mAds.isEmpty()) return;
        // Iterating backwards keeps the not-yet-visited indices stable while items are removed. If
        // isValid throws, the ad is treated as invalid and dropped.
        for (int i = mAds.size() - 1; i >= 0; i--) {
            UnionFeedAd ad = mAds.get(i);
            boolean valid;
            try { valid = ad != null && ad.isValid(); } catch (Throwable t) { valid = false; }
            if (!valid) mAds.remove(i);
        }
    }

    /** 包装广告是否带有激励或全屏竞争广告 */
    private boolean hasBeatenRival() {
        if (mWrapperAd == null) return false;
        return mWrapperAd.getRewardAd() != null || mWrapperAd.getFullScreenAd() != null;
    }

    /**
     * 按 cpm 降序排列广告，空元素排在最后，并输出排序结果。
     */
    private void sortAdsByCpmDesc() {
        if (mAds == null || mAds.size() < 2) return;
        Collections.sort(mAds, new Comparator<UnionFeedAd>() {
            @Override
            public int compare(UnionFeedAd a, UnionFeedAd b) {
                // Nulls sort last and the rest by cpm, highest first. Collections.sort is stable,
                // so equal cpm values keep their prior order. For example, [3.2, null, 5.0]
                // becomes [5.0, 3.2, null].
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

}
