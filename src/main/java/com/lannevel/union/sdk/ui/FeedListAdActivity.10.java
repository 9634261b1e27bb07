package com.lannevel.union.sdk.ui;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import java.util.List;

public class FeedListAdActivity extends Activity {

    /**
     * In C_READY the CTA text is no longer rewritten when the required screens change.
     */
    private enum TaskState { A_IDLE, B_NEAR, C_READY }

    private LinearLayout mFeedContainer;
    private List<UnionFeedAd> mAds;
    private TextView mMainCta;
    private TextView mRewardText;
    private ScrollView mScrollView;
    private FeedListStage.Stage mStage;
    private FeedListStage.StageConfig mRule;
    private boolean mMatureUi = false;
    private boolean mUserMuted = false;
    private int mMatureCurrentCard = 0;

    // progress computation
    private TaskState mTaskState = TaskState.A_IDLE;
    // Cached value here is total screens, not remaining screens.
    private int mRequiredScreensCache = 0;
    private boolean mRequiredScreensReady = false;
    private int mScrollScreenCount = 0;
    private boolean mFastFlickGesture = false;
    // maxScrollY is used to recompute scrolled screens; lastScrollY only detects direction.
    private int mMaxScrollY = 0;
    private int mLastScrollY = 0;
    private boolean[] mCardRealImpressed = new boolean[8];
    private int mAntiCheatBlockedCount = 0;
    private int mPrimaryVideoPos = -1;
    private long mPrimaryVideoSinceMs = 0L;
    private int[] mVideoLastState = new int[8];
    private boolean[] mVideoStarted = new boolean[8];
    private boolean[] mVideoCoverPending = new boolean[8];
    private boolean mMatureListRevealed = false;
    private long mLastEvaluateMs = 0L;
    private boolean mEnableVideoPlaybackPolicy = false;
    private String mLastNoCandidateLog = null;
    private String mLastRequiredScreensLog = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Mutes every rewardable video without pausing any, then re-runs the playback policy at once.
     */
    private void forceBaselineMuteAllVideos(String reason) {
        if (mAds == null) return;
        int videoCount = 0;
        for (UnionFeedAd ad : mAds) {
            if (!(ad instanceof UnionFeedAdImpl)) continue;
            UnionFeedAdImpl ui = (UnionFeedAdImpl) ad;
            if (!ui.canReward()) continue;
            videoCount++;
            ui.setVideoMute2(true);
        }
        BLogger.d("UAD_FEED_LOG", "FeedList forceBaselineMuteAllVideos reason=%s videoCount=%d (mute only, no pause)", reason, videoCount);
        // 避免 250ms 节流锁住导致后续静音/暂停无法触发
        mLastEvaluateMs = 0L;
        evaluateVideoPlaybackPolicy();
    }

    /**
     * A view still attached to another parent cannot be added to a new ViewGroup, so it is removed
     * first.
     */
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
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (mMatureUi) {
                    applyMatureCardHeights();
                    applyMatureListDim();
                    // The list stays hidden until the scroll view has a height, so the card
                    // heights and dim are applied before the first visible frame. This runs only
                    // once.
                    if (!mMatureListRevealed && mScrollView != null && mScrollView.getHeight() > 0 && mFeedContainer != null) {
                        mMatureListRevealed = true;
                        mFeedContainer.setVisibility(View.VISIBLE);
                    }
                }
                // Stop listening once the cache is set and the user has scrolled down, because
                // commits can no longer change the cache after that. Until then, every layout pass
                // may raise it.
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

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (mScrollView == null) return;
            int y = mScrollView.getScrollY();
            // dy must be taken before mLastScrollY is overwritten. A positive dy means a downward
            // scroll.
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
            if (dy > 0) hideSwipeGuide();
            // Only downward movement counts toward progress. Upward and zero moves have already
            // refreshed the mature UI and video state above.
            if (dy <= 0) return;

            // Pixels scrolled during a fast flick are only tallied. They never raise mMaxScrollY,
            // so they add no screens.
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

        mHandler.postDelayed(mTickRunnable, 1000);
        if (mEnableVideoPlaybackPolicy) {
            // These retries catch the layout once it has settled. They are spaced wider than the
            // 250 ms throttle, so neither is dropped.
            mHandler.postDelayed(() -> evaluateVideoPlaybackPolicy(), 100);
            mHandler.postDelayed(() -> evaluateVideoPlaybackPolicy(), 500);
        }
    }

    private int displayedAdCount() {
        if (mAds == null) return 0;
        int count = 0;
        for (int i = 0; i < mAds.size(); i++) {
            // Null ads and cards whose render failed are not counted as displayed.
            if (mAds.get(i) == null || isCardRenderFailed(i)) continue;
            count++;
        }
        return count;
    }

    private int impressedAdCount() {
        if (mAds == null) return 0;
        int count = 0;
        // Impressions are tracked for at most mCardRealImpressed.length cards.
        for (int i = 0; i < mAds.size() && i < mCardRealImpressed.length; i++) {
            if (mAds.get(i) == null || !mCardRealImpressed[i]) continue;
            count++;
        }
        return count;
    }

    private boolean isScrollExposureDone() {
        // Exposure is done when no screens are required, no ad is displayed, or every displayed ad
        // has a real impression.
        if (getRequiredScrollScreens() <= 0) return true;
        final int expectedAds = displayedAdCount();
        return expectedAds <= 0 || impressedAdCount() >= expectedAds;
    }

    private int remainingExposureScreens() {
        if (isScrollExposureDone()) return 0;
        final int expectedAds = displayedAdCount();
        final int unseenAds = Math.max(0, expectedAds - impressedAdCount());
        // Two unseen ads count as one screen, with a minimum of 1, e.g. 5 unseen gives (5+1)/2 =
        // 3, then the result is capped at the total required screens.
        final int fromAds = Math.max(1, (unseenAds + 1) / 2);
        final int totalScreens = getRequiredScrollScreens();
        return totalScreens > 0 ? Math.min(totalScreens, fromAds) : fromAds;
    }

    private void onExposureChanged() {
        if (isFinishing()) return;
        // Progress and the hint row update only in the MATURE and HABIT stages.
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
        if (mRequiredScreensReady) {
            return mRequiredScreensCache;
        }
        // Calling this getter can commit the cache as a side effect.
        if (displayedAdCount() > 0) {
            commitRequiredScreensCache(computeRequiredScrollScreens());
            return mRequiredScreensCache;
        }
        // Before layout is measured, do not cache 0; that would lock the denominator shown to users.
        if (isLayoutMeasured()) {
            commitRequiredScreensCache(computeRequiredScrollScreens());
            return mRequiredScreensCache;
        }
        // Before anything is measured, the count falls back to the rule's rewardType when
        // positive, otherwise 2. This value is not cached.
        return mRule != null && mRule.rewardType > 0 ? mRule.rewardType : 2;
    }

    private boolean isLayoutMeasured() {
        return mScrollView != null && mFeedContainer != null
                && mScrollView.getHeight() > 0 && mFeedContainer.getHeight() > 0;
    }

    /**
     * Save total screens after content and layout are stable.
     * Once cached, it is only raised again while the user has not scrolled yet.
     */
    private void commitRequiredScreensCache(int newRequired) {
        // A negative count is stored as 0.
        if (newRequired < 0) newRequired = 0;
        // The first commit always lands. After that the cache only grows, and only while
        // mMaxScrollY is still 0, so the denominator never shifts once the user has scrolled down.
        boolean changed = !mRequiredScreensReady
                || (mMaxScrollY == 0 && newRequired > mRequiredScreensCache);
        if (!changed) return;
        mRequiredScreensCache = newRequired;
        // This must be set before recomputeScrolledScreens, which calls getRequiredScrollScreens.
        // If the flag were still false, that call would commit again and re-enter this method.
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
        if (mScrollView == null) return;
        int H = mScrollView.getHeight();
        if (H <= 0) return;
        int required = getRequiredScrollScreens();
        int contentH = mFeedContainer != null ? mFeedContainer.getHeight() : 0;
        int scrollable = Math.max(0, contentH - H);
        // Reaching the scroll bottom grants all required screens even when maxScrollY/H is
        // smaller.
        if (scrollable > 0 && mMaxScrollY >= scrollable) {
            mScrollScreenCount = required;
            return;
        }
        // Any partial screen rounds up, e.g. with H=1000, maxScrollY 1 or 1000 gives 1 and 1001
        // gives 2.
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
        int n = displayedAdCount();
        if (n > 0) {
            // e.g. n=5 gives (5+1)/2-1 = 2, while n=1 or n=2 gives 0.
            int req = Math.max(0, (n + 1) / 2 - 1);
            String logKey = "byCount|" + req + "|" + n;
            // Each log line repeats only when its key changes, because this runs on every layout
            // pass.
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
        // Whole screens beyond the first viewport, rounded down, e.g. contentH 2500 and viewportH
        // 1000 give 1.
        int result = (contentH - viewportH) / viewportH;
        String logKey = "req|" + result + "|" + contentH + "|" + viewportH;
        if (!logKey.equals(mLastRequiredScreensLog)) {
            BLogger.d("UAD_FEED_LOG", "FeedList computeRequiredScreens=%d contentH=%d viewportH=%d", result, contentH, viewportH);
            mLastRequiredScreensLog = logKey;
        }
        return result;
    }

    private boolean hasAnyVideoMaterial() {
        if (mAds == null || mAds.isEmpty()) return false;
        for (UnionFeedAd ad : mAds) {
            if (ad instanceof UnionFeedAdImpl && ((UnionFeedAdImpl) ad).canReward()) return true;
        }
        return false;
    }

    private boolean childMostlyVisible(int pos, int viewportTop, int viewportBottom) {
        if (mFeedContainer == null || pos < 0 || pos >= mFeedContainer.getChildCount()) return false;
        View child = mFeedContainer.getChildAt(pos);
        if (child == null || child.getHeight() <= 0) return false;
        int childTop = child.getTop();
        int childBottom = childTop + child.getHeight();
        int visH = Math.max(0, Math.min(childBottom, viewportBottom) - Math.max(childTop, viewportTop));
        // True when at least half of the card is inside the viewport, e.g. a 400 px card with 200
        // px visible.
        return visH * 2 >= child.getHeight();
    }

    /**
     * Pick only one video ad that is 100% visible as primary and play it.
     * Other video ads are muted, and paused and masked unless already started and mostly visible.
     */
    private void evaluateVideoPlaybackPolicy() {
        long now = System.currentTimeMillis();
        // Calls within 250 ms of the last run are dropped.
        if (now - mLastEvaluateMs < 250) return;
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
        // Child index and ad index are assumed to match, so the loop stops at the shorter of the
        // two lists.
        for (int pos = 0; pos < childCount && pos < mAds.size(); pos++) {
            UnionFeedAd ad = mAds.get(pos);
            if (!(ad instanceof UnionFeedAdImpl) || !((UnionFeedAdImpl) ad).canReward()) continue;
            View child = mFeedContainer.getChildAt(pos);
            if (child == null || child.getHeight() <= 0) continue;
            int childTop = child.getTop();
            int childBottom = childTop + child.getHeight();
            int visH = Math.max(0, Math.min(childBottom, viewportBottom) - Math.max(childTop, viewportTop));
            // A candidate must be fully visible. Among those, the tallest visible one wins, and
            // the lower index wins a tie.
            if (visH >= child.getHeight() && visH > bestVisible) {
                best = pos;
                bestVisible = visH;
            }
            // Set only for video cards that have been measured.
            sawVideo = true;
        }
        if (best < 0) {
            boolean keepPrevHidden = false;
            if (mPrimaryVideoPos >= 0 && mPrimaryVideoPos < childCount && mPrimaryVideoPos < mAds.size()) {
                View prevChild = mFeedContainer.getChildAt(mPrimaryVideoPos);
                if (prevChild != null && prevChild.getHeight() > 0) {
                    int prevTop = prevChild.getTop();
                    int prevBottom = prevTop + prevChild.getHeight();
                    // The previous primary is left untouched while any part of it is still on
                    // screen.
                    keepPrevHidden = Math.max(0, Math.min(prevBottom, viewportBottom) - Math.max(prevTop, viewportTop)) > 0;
                }
            }
            for (int pos = 0; pos < mAds.size(); pos++) {
                UnionFeedAd ad = mAds.get(pos);
                if (!(ad instanceof UnionFeedAdImpl)) continue;
                UnionFeedAdImpl ui = (UnionFeedAdImpl) ad;
                if (!ui.canReward() || (keepPrevHidden && pos == mPrimaryVideoPos)) continue;
                ui.setVideoMute2(true);
                boolean started = pos < mVideoStarted.length && mVideoStarted[pos];
                if (!started || !childMostlyVisible(pos, viewportTop, viewportBottom)) {
                    // Nothing is paused unless at least one video card has been measured.
                    if (sawVideo) pauseVideoOnce(ui, pos, keepPrevHidden ? "non_primary_keep" : "viewport_outside");
                    if (!started) applyVideoMask(pos, true);
                }
            }
            String logKey = keepPrevHidden + "|" + mPrimaryVideoPos + "|" + sawVideo;
            if (!logKey.equals(mLastNoCandidateLog)) {
                BLogger.d("UAD_FEED_LOG", "FeedList 无 100%% 主播候选 keepPrev=%b prevPos=%d measured=%b", keepPrevHidden, mPrimaryVideoPos, sawVideo);
                mLastNoCandidateLog = logKey;
            }
            // The previous primary is kept only while it is partly on screen, so it can take over
            // again without a switch.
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
        // The primary plays with sound unless the mature UI is active and the user muted it.
        primary.setVideoMute2(mMatureUi && mUserMuted);
        if (primaryStarted) {
            applyVideoMask(best, false);
        } else if (best < mVideoCoverPending.length && !mVideoCoverPending[best]) {
            mVideoCoverPending[best] = true;
            applyVideoMask(best, true);
            final int pendingPos = best;
            mHandler.postDelayed(() -> {
                mVideoCoverPending[pendingPos] = false;
                if (pendingPos < mVideoStarted.length) mVideoStarted[pendingPos] = true;
                // The cover is lifted only if this card is still primary. Otherwise it stays until
                // a later evaluation handles it.
                if (mPrimaryVideoPos == pendingPos) applyVideoMask(pendingPos, false);
            }, 1500);
        }

        for (int pos = 0; pos < mAds.size(); pos++) {
            if (pos == best) continue;
            UnionFeedAd ad = mAds.get(pos);
            if (!(ad instanceof UnionFeedAdImpl)) continue;
            UnionFeedAdImpl ui = (UnionFeedAdImpl) ad;
            if (!ui.canReward()) continue;
            // Non-primary videos are always muted. One that has already started and is at least
            // half visible keeps playing silently. Any other is paused, and masked if it never
            // started.
            ui.setVideoMute2(true);
            boolean started = pos < mVideoStarted.length && mVideoStarted[pos];
            if (!started || !childMostlyVisible(pos, viewportTop, viewportBottom)) {
                pauseVideoOnce(ui, pos, "non_primary");
                if (!started) applyVideoMask(pos, true);
            }
        }
        mPrimaryVideoPos = best;
    }

    private void pauseVideoOnce(UnionFeedAdImpl ui, int pos, String reason) {
        if (ui == null) return;
        if (pos >= 0 && pos < mVideoLastState.length) {
            // State 2 means paused, so a repeat pause is skipped. Positions outside
            // mVideoLastState are neither paused nor resumed.
            if (mVideoLastState[pos] == 2) return;
            ui.pauseVideo();
            mVideoLastState[pos] = 2;
            BLogger.d("UAD_FEED_LOG", "FeedList pause pos=%d reason=%s", pos, reason);
        }
    }

    private void resumeVideoOnce(UnionFeedAdImpl ui, int pos, String reason) {
        if (ui == null) return;
        if (pos >= 0 && pos < mVideoLastState.length) {
            // State 1 means playing and state 0 means never played.
            if (mVideoLastState[pos] == 1) return;
            // First entry into 100% primary still needs video ads to start loading and playing.
            if (mVideoLastState[pos] == 0) {
                ui.isVideoAd();
            } else {
                ui.resumeVideo();
            }
            mVideoLastState[pos] = 1;
            BLogger.d("UAD_FEED_LOG", "FeedList resume pos=%d reason=%s", pos, reason);
        }
    }
}
