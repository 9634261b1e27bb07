package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feed screen that counts ad tasks per card: a browse task matures when time spent away after a
 * click adds up to the MATURE stage threshold, and a download task matures when the app shows up
 * as installed. Per-card state lives in fixed arrays of 8, so cards at index 8 or above are never
 * tracked.
 */
public class FeedListAdActivity extends Activity {

    private static final String TAG = "UAD_FEED_LOG";

    private List<UnionFeedAd> mAds;
    private LinearLayout mFeedContainer;

    private BroadcastReceiver mInstallBcastReceiver;

    private FeedListStage.Stage mStage;

    private int mLastCompletedCardIndex = -1;

    private boolean mPendingCongrats = false;

    private boolean mTaskCompleted = false;

    private long mResumeAtMs = 0L;

    private int mAdTaskCompleteCount = 0;

    private long mPendingClickAtMs = 0L;

    private long mLeaveAtMs = 0L;

    private static final long BROWSE_LOW_MS = 1000L;

    private static final long BROWSE_HIGH_MS = 30_000L;

    private String mPendingTaskKind = null;
    private String mPendingClickPkgName = null;

    private String mLastMatureTaskKind = null;

    /**
     * Away time summed per card across several clicks, so one card can mature over multiple short
     * visits.
     */
    private long[] mCardBrowseAccumulatedMs = new long[8];

    private boolean[] mCardTaskDone = new boolean[8];

    private boolean[] mCardPromptDismissed = new boolean[8];

    private int mPendingClickCardIndex = -1;
    private boolean[] mCardDownloadPending = new boolean[8];
    private String[] mCardPendingPkg = new String[8];

    private int[] mVideoLastState = new int[8];

    private boolean[] mVideoStarted = new boolean[8];

    private boolean[] mVideoCoverPending = new boolean[8];

    private boolean mEnableVideoPlaybackPolicy = false;

    private boolean mIsForeground = false;

    private boolean[] mCardRealClicked = new boolean[8];

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private List<UnionAdInfo> collectClickedCardAdInfos() {
        List<UnionAdInfo> out = new ArrayList<>();
        if (mAds == null) return out;
        for (int i = 0; i < mAds.size(); i++) {
            // Clicks are tracked only for the first 8 cards, matching the per-card arrays.
            if (i >= mCardRealClicked.length) break;
            if (!mCardRealClicked[i]) continue;
            UnionFeedAd a = mAds.get(i);
            if (a != null && a.getAdInfo() != null) out.add(a.getAdInfo());
        }
        return out;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        mResumeAtMs = System.currentTimeMillis();
        // Runs before the task hints are refreshed, so a card that matured on this return shows
        // its new state.
        maybeFinalizeMatureClickTask();
        refreshAllCardTaskHints();
        if (mEnableVideoPlaybackPolicy) {
            Arrays.fill(mVideoLastState, 0);
            Arrays.fill(mVideoStarted, false);
            Arrays.fill(mVideoCoverPending, false);

            // Muting is posted 100 ms after resume rather than run inline, after the per-video
            // state above is reset.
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
        mIsForeground = false;
        accumulateExposureMs();
        super.onPause();
    }

    @Override
    protected void onStop() {
        long now = System.currentTimeMillis();
        long sinceClickMs = mPendingClickAtMs > 0L ? (now - mPendingClickAtMs) : -1L;
        // A leave counts only if the screen stops within 30 s of the click; otherwise mLeaveAtMs
        // is zeroed and the next resume cannot mature a browse task.
        if (mPendingClickAtMs > 0L && sinceClickMs <= BROWSE_HIGH_MS) {
            mLeaveAtMs = now;
            BLogger.d(TAG, "FeedList onStop 因点击广告真正离开（sinceClickMs=%d 阈值=%d）", sinceClickMs, BROWSE_HIGH_MS);
        } else {
            mLeaveAtMs = 0L;
            BLogger.d(TAG, "FeedList onStop 非点击离开，不计任务（pendingClickAtMs=%d sinceClickMs=%d 阈值=%d）",
                    mPendingClickAtMs, sinceClickMs, BROWSE_HIGH_MS);
        }
        super.onStop();
    }

    private void maybeFinalizeMatureClickTask() {
        if (mPendingClickAtMs <= 0L) return;
        // Only the shared pending click is cleared here; mCardDownloadPending stays set, so the
        // broadcast or the poll can still complete the install task.
        if ("download_install".equals(mPendingTaskKind)) {
            BLogger.d(TAG, "FeedList onResume 看到下载安装类 pending（pkg=%s），交由 onInstalled 处理并清单一 pending", mPendingClickPkgName);
            clearPendingClick();
            return;
        }

        int rcIdx = mPendingClickCardIndex;
        // A card already done only clears the pending click, so returning to it never counts
        // twice.
        if (rcIdx >= 0 && rcIdx < mCardTaskDone.length && mCardTaskDone[rcIdx]) {
            BLogger.d(TAG, "FeedList 卡#%d 已完成过任务，返回视为重复浏览，跳过重复计数/扣时长/恭喜弹窗", rcIdx);
            clearPendingClick();
            return;
        }
        long now = System.currentTimeMillis();
        long sinceClickMs = now - mPendingClickAtMs;
        long gapMs = mLeaveAtMs <= 0L ? -1L : (now - mLeaveAtMs);
        // Unlike the other early returns, this keeps the pending click in place.
        if (mLeaveAtMs <= 0L) {
            BLogger.d(TAG, "FeedList 浏览任务 onResume 无有效离开（mLeaveAtMs<=0 sinceClickMs=%d），不计任务", sinceClickMs);
            return;
        }
        // Returns under 1 s are discarded and the pending click is cleared.
        if (gapMs < BROWSE_LOW_MS) {
            BLogger.d(TAG, "FeedList 浏览任务 onResume 离开过短（awayMs=%d<%d），视为无效浏览，忽略不翻状态",
                    gapMs, BROWSE_LOW_MS);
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
        // With a 15000 ms requirement, visits of 9000 ms and then 7000 ms reach 16000 ms, and the
        // card matures on the second return.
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
            // The congrats flag is raised only around evaluateTaskProgress and dropped again if
            // the overall task is still not complete.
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
            // Clearing the dismissed flag lets the return prompt show again for a card that has
            // not matured yet.
            if (gameIdx >= 0 && gameIdx < mCardPromptDismissed.length) {
                mCardPromptDismissed[gameIdx] = false;
            }
            refreshPromptForReturn(gameIdx, false);
        }
    }

    private void onAdAppInstalled(String pkgName, String source) {
        if (TextUtils.isEmpty(pkgName)) return;
        // Re-posts itself to the main looper, so all per-card state is only changed on that
        // thread.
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
        // Pending flags are cleared before the done check, so a card that is already done stops
        // matching later installs.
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
        if (mPendingClickCardIndex == matchedIdx) clearPendingClick();
        if (matchedIdx >= 0) updateCardTaskHint(matchedIdx);
        mPendingCongrats = true;
        evaluateTaskProgress();
        if (!mTaskCompleted) {
            mPendingCongrats = false;
            refreshPromptForReturn(matchedIdx, true);
        }
    }

    private void pollPendingInstalls() {
        if (mCardDownloadPending == null) return;
        for (int i = 0; i < mCardDownloadPending.length; i++) {
            if (!mCardDownloadPending[i]) continue;
            final String pkg = (mCardPendingPkg != null && i < mCardPendingPkg.length) ? mCardPendingPkg[i] : null;
            // A card with no package name cannot be probed and is left to the broadcast fallback.
            if (TextUtils.isEmpty(pkg)) continue;
            if (isPackagePresent(pkg)) {
                BLogger.d(TAG, "FeedList 轮询检测到挂起卡#%d 应用已安装(pkg=%s) → 判定下载安装任务完成", i, pkg);
                onAdAppInstalled(pkg, "poll");
                updateCardCtaToOpen(i);
            }
        }
    }

    private boolean hasAnyDownloadPending() {
        if (mCardDownloadPending == null) return false;
        for (int i = 0, c = mCardDownloadPending.length; i < c; i++) {
            if (mCardDownloadPending[i]) return true;
        }
        return false;
    }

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
                    // An update sends ADDED with EXTRA_REPLACING as well as REPLACED; skipping the
                    // first means an update is handled once, through REPLACED.
                    if (added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                    String pkg = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.isEmpty(pkg)) return;
                    // Installs are ignored unless some card is waiting on a download.
                    if (!hasAnyDownloadPending()) return;
                    BLogger.d(TAG, "FeedList 收到系统安装广播 pkg=%s action=%s → 驱动下载安装任务完成", pkg, action);
                    onAdAppInstalled(pkg, "bcast");
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a "package:" URI, and without this data scheme the filter
            // matches none of them.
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

    private void updateCardCtaToOpen(int adIndex) {
        if (mFeedContainer == null) return;
        // Child views are assumed to sit at the same index as their ads.
        if (adIndex < 0 || adIndex >= mFeedContainer.getChildCount()) return;
        try {
            View card = mFeedContainer.getChildAt(adIndex);
            if (card == null) return;
            View actionView = card.findViewById(R.id.action);
            if (actionView instanceof TextView) {
                CharSequence cur = ((TextView) actionView).getText();
                String t = cur == null ? "" : cur.toString();
                // Relabels only a button whose text mentions install or download; other labels are
                // kept.
                if (t.contains("安装") || t.contains("下载")) {
                    ((TextView) actionView).setText("立即打开");
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Per-card download pending flags are left as they are, so an install can still complete after
     * the shared click is cleared.
     */
    private void clearPendingClick() {
        mPendingClickAtMs = 0L;
        mLeaveAtMs = 0L;
        mPendingTaskKind = null;
        mPendingClickPkgName = null;
        mPendingClickCardIndex = -1;
    }

    private void registerPendingClickForCard(UnionFeedAd ad, int cardIdx) {
        if (ad == null || cardIdx < 0) return;
        mPendingClickAtMs = System.currentTimeMillis();
        mPendingClickCardIndex = cardIdx;
        // Zeroed so that an earlier leave cannot count toward this click.
        mLeaveAtMs = 0L;
        String pkg = null;
        try {
            UnionAdInfo info = ad.getAdInfo();
            if (info != null) pkg = info.getPackageName();
        } catch (Throwable ignore) {
        }
        String ctaKind = resolveCardTaskKind(ad, cardIdx);
        // "download" or "install", in any case, makes the click an install task; anything else is
        // a browse task.
        boolean isInstallEx = "download".equalsIgnoreCase(ctaKind) || "install".equalsIgnoreCase(ctaKind);
        mPendingTaskKind = isInstallEx ? "download_install" : "browse";
        mPendingClickPkgName = pkg;
        if (isInstallEx && cardIdx < mCardDownloadPending.length) {
            mCardDownloadPending[cardIdx] = true;
            mCardPendingPkg[cardIdx] = pkg;
        }
        BLogger.d(TAG, "FeedList 弹窗去完成登记 pending: card=%d kind=%s pkg=%s", cardIdx, mPendingTaskKind, pkg);
    }

    private boolean isPackagePresent(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) return false;
        try {
            // NameNotFoundException is the normal "not installed" signal; any other error also
            // reports not present.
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
            // The 1000L multiplier makes the product a long.
            if (sc != null && sc.browseSec > 0) return sc.browseSec * 1000L;
        } catch (Throwable ignore) {
        }
        return 15000L;
    }

    private int leaderBrowseCardIndex() {
        int bestIdx = -1;
        long bestMs = 0L;
        for (int i = 0; i < mCardBrowseAccumulatedMs.length; i++) {
            // Strict greater-than keeps the lowest index on ties; all zeros returns -1.
            if (mCardBrowseAccumulatedMs[i] > bestMs) {
                bestMs = mCardBrowseAccumulatedMs[i];
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    private long maxBrowseAccumulatedMs() {
        long max = 0L;
        for (long v : mCardBrowseAccumulatedMs) if (v > max) max = v;
        return max;
    }

    private long cardBrowseRemainSec(int idx) {
        long required = getMatureAwayMs();
        long cur = (idx >= 0 && idx < mCardBrowseAccumulatedMs.length) ? mCardBrowseAccumulatedMs[idx] : 0L;
        long remainMs = Math.max(0L, required - cur);
        // Rounds up to whole seconds: 15000 required minus 9500 accumulated leaves 5500 ms, shown
        // as 6 s. Index -1 counts as 0 accumulated, so the full requirement is returned.
        return (remainMs + 999L) / 1000L;
    }

    private long matureBrowseRemainSec() {
        return cardBrowseRemainSec(leaderBrowseCardIndex());
    }

    private void updateCardTaskHint(int matureCardIndex) {
        // Hints are hidden only in the MATURE stage.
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

}
