package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.feed.FeedRewardAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import java.util.List;

/**
 * 信息流任务页：内层滚动 + 卡片提示框 + 关闭/挽留/发奖处理。
 */
public class FeedListAdActivity extends Activity {

    // ---- 进入 ----
    private FeedRewardAd mWrapperAd;
    private List<UnionFeedAd> mAds;
    private int mFillCount;
    private int mMinFillF;
    private FeedListStage.Stage mStage;
    private FeedListStage.StageConfig mRule;

    // ---- mature 双形态 ----
    /** mature 满屏/非满屏 双形态切换开关。 */
    private boolean mMatureUi = false;

    // ---- Prompt ----
    /** 当前提示框关联的卡片 index，-1 表示无。 */
    private int mPromptCardIndex = -1;
    /** 最近一次完成任务的卡片 index，-1 表示无。 */
    private int mLastCompletedCardIndex = -1;
    /** 达标时是否需要切换为完成态提示（promptType=2）。 */
    private boolean mPendingCongrats = false;

    private TaskState mTaskState = TaskState.A_IDLE;
    private boolean mTaskCompleted = false;

    private long mEnterTimeMs;
    private int mScrollScreenCount = 0;
    private int mAntiCheatBlockedCount = 0;
    /** 已完成的卡片任务数。 */
    private int mAdTaskCompleteCount = 0;
    private String mPendingTaskKind = null;
    private String mLastMatureTaskKind = null;

    /** 任务达标：解锁关闭按钮，mature 阶段按需切换为完成态提示或收起提示。 */
    private void onTaskReady() {
        // Repeat calls return here, so the close button unlock and the prompt switch run at most
        // once per page.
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
                // This is -1 only when there are no cards. It then shows no new prompt, but a
                // prompt already on screen is still rebound to type 2.
                int cardIdx = completePromptCardIndex();
                // An open prompt is rebound in place rather than shown again, so only one prompt
                // view exists.
                if (mPromptView != null) {
                    bindPromptContent(2, cardIdx);
                } else if (cardIdx >= 0) {
                    showTaskPrompt(2, cardIdx);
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
        // Stored indexes are used only while inside the current mAds range. Otherwise it falls
        // through: last completed card, then prompt card, then card 0, then -1 for a null or empty
        // list.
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
        // The mPromptView null check keeps repeated CTA taps from stacking prompts over an open
        // one.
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
        // The mature UI goes to handleMatureBack before the mCloseEnabled check, so the countdown
        // lock does not apply to it.
        if (mMatureUi) {
            handleMatureBack();
            return;
        }
        // Taps are ignored while the countdown is still running.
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
        // This flag is shared with cancelAndFinish, so whichever of the two runs first wins and
        // the other only logs.
        if (mFinishCalled) {
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity grantRewardAndFinish 重入被守卫拦截（mFinishCalled=true）");
            return;
        }
        // The flag is set before any reporting, so a re-entry during reporting or a listener
        // callback also returns early.
        mFinishCalled = true;
        try {
            long durationMs = System.currentTimeMillis() - mEnterTimeMs;
            String mStageKey = mStage == null ? "" : mStage.name();
            boolean forcedMature = mWrapperAd != null && mWrapperAd.isWithinLimit();
            double ecpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
            double floorPrice = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
            // This is 2 when the wrapper is within its limit, and 1 otherwise, including when
            // there is no wrapper.
            int forcedMatureInt = forcedMature ? 2 : 1;
            String taskKind;
            if (mStage == FeedListStage.Stage.MATURE) {
                // Outside a recorded mature kind, "download_install" maps to "click_install". Any
                // other pending kind, null included, maps to "click_browse".
                taskKind = mLastMatureTaskKind != null ? mLastMatureTaskKind
                        : ("download_install".equals(mPendingTaskKind) ? "click_install" : "click_browse");
            } else {
                // "scroll" is used only when screens are required and the scroll exposure is done.
                // It is "browse" otherwise, including when zero screens are required.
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
                // The flag is set even when nothing impressed, so an empty list is never reported
                // later.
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
                // Reward verification is sent before onAdClose.
                l.onRewardVerify(true, mWrapperAd.getAdIndex(), 0, "");
                l.onAdClose();
            } else {
                BLogger.e("UAD_FEED_LOG", "FeedList 发奖跳过：业务侧未 setUnionRewardAdInteractionListener");
            }
        } finally {
            // finish runs even if a report or listener call throws.
            finish();
        }
    }

    /** 未达标关闭：透传取消原因上报，不发奖。 */
    private void cancelAndFinish(String reason) {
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
            // A null reason is reported as "user_close".
            String cancelReason = reason != null ? reason : "user_close";

            List<UnionAdInfo> cardAdInfos = collectImpressedCardAdInfos();

            // 关闭事件一次性上报；winner_render_failed 不上报
            if (!mAggregatedCloseReported) {
                // "winner_render_failed" sends no close event but still sets the flag, so no close
                // is ever sent for this page.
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
                // Cancel tells the listener the reward is not verified. A missing listener is not
                // logged here, unlike in the grant path.
                l.onRewardVerify(false, mWrapperAd.getAdIndex(), 0, "");
                l.onAdClose();
            }
        } finally {
            finish();
        }
    }

    // region 倒计时关闭

    private void setupCloseDelay() {
        // A null rule counts as zero seconds, which unlocks × at once.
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
            // While locked the button stays fully opaque and shows the seconds left instead of ×.
            mCloseBtn.setAlpha(1f);
            mCloseBtn.setText("" + secounds);
        }
    }

    /** 按前台曝光时长刷新关闭按钮倒计时，到时解锁 ×。 */
    private void updateCloseCountdownUi() {
        if (mCloseBtn == null || mRule == null) return;
        if (mCloseEnabled) return;
        int countdownSec = mRule.countdownSec;
        if (countdownSec <= 0) return;
        long expMs = currentExposureMs();
        // Integer division floors the elapsed seconds. For example, countdownSec 5 and expMs 3700
        // give 5 - 3 = 2. × unlocks once expMs reaches 5000.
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

    // endregion

    // region 挽留弹窗

    private View mRetentionView;
    private ViewGroup mRetentionDecor;

    private void showRetentionDialog() {
        // Taps while a dialog is open do nothing, so dialogs never stack.
        if (mRetentionView != null) return;
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            // The decor view is passed only for layout params. The dialog is attached by hand
            // below.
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
                        // Clamped so the message never shows negative seconds.
                        long remainBrowseSec = Math.max(0, mRule.browseSec - currentExposureMs() / 1000);
                        if (!scrollOk) {
                            text = "再滑 " + remainScreens + " 屏即可领奖，\n确定要退出吗？";
                        } else {
                            text = "继续浏览 " + remainBrowseSec + " 秒即可领奖，\n确定要退出吗？";
                        }
                        break;
                    }
                    case MATURE: {
                        if (mMatureUi) {
                            text = "再逛 " + matureCountdownRemainSec() + " 秒即可领奖，\n确定要退出吗？";
                        } else {
                            boolean scrollOk = isScrollExposureDone();
                            // In the non-full-screen mature form, both the scroll screens and at
                            // least one card task are needed before the reward.
                            boolean taskOk = mAdTaskCompleteCount >= 1;
                            int remainScreens = remainingExposureScreens();
                            if (!scrollOk && !taskOk) {
                                text = "再滑 " + remainScreens + " 屏并完成任一任务即可领奖，\n确定要退出吗？";
                            } else if (!scrollOk) {
                                text = "再滑 " + remainScreens + " 屏即可领奖，\n确定要退出吗？";
                            } else if (!taskOk) {
                                long maxBrowse = maxBrowseAccumulatedMs();
                                // The remaining browse time is offered only once some browse time
                                // has accumulated. Otherwise the text asks for any task.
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
                        // mRule.type is used here as the seconds threshold.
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

            // "Go" only closes the dialog and the user stays on the page.
            if (go != null) bindSafeClick(go, v -> dismissRetentionDialog());
            if (exit != null) bindSafeClick(exit, v -> {
                // The dialog is removed before cancelAndFinish, which finishes the activity.
                dismissRetentionDialog();
                cancelAndFinish("user_exit");
            });

            decorView.addView(dialog);
            // Keeps the dialog above the other decor children.
            decorView.bringChildToFront(dialog);
            // The fields are set only after the view is attached. If anything above throws,
            // mRetentionView stays null and a later tap can try again.
            mRetentionView = dialog;
            mRetentionDecor = decorView;
        } catch (Throwable t) {
            // Any failure, such as a missing stage or rule, is logged here and no dialog appears.
            BLogger.e("UAD_FEED_LOG", "FeedList 挽留弹窗弹出失败：%s", t.getMessage());
        }
    }

    private void dismissRetentionDialog() {
        try {
            // The view is removed only if it is still attached to the same decor.
            if (mRetentionDecor != null && mRetentionView != null
                    && mRetentionView.getParent() == mRetentionDecor) {
                mRetentionDecor.removeView(mRetentionView);
            }
        } catch (Throwable ignore) {
        }
        // The fields are cleared even if removal failed, so the next showRetentionDialog is not
        // blocked.
        mRetentionView = null;
        mRetentionDecor = null;
    }

    /** 吞掉所有触摸事件，仅在抬起时触发点击。 */
    private void bindSafeClick(View target, View.OnClickListener clickListener) {
        if (target == null) return;
        target.setClickable(true);
        // The listener returns true for every event, so nothing reaches the view's own touch
        // handling. The click fires on ACTION_UP only, even when the finger has moved off the
        // view.
        target.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
            return true;
        });
        target.setOnClickListener(clickListener);
    }

    // endregion

    private TextView mCloseBtn;

    /** close 是否上报过 */
    private boolean mAggregatedCloseReported = false;
    /** impress 是否上报过 */
    private boolean mAggregatedImpressReported = false;
    /** exposure 是否上报过 */
    private boolean mAggregatedExposureReported = false;
    /** click 是否上报过 */
    private boolean mAggregatedClickReported = false;
    /** reward 是否上报过 */
    private boolean mAggregatedRewardReported = false;

    private View mPromptView;
    private boolean mCloseEnabled = false;

    /** 防止 grantRewardAndFinish / cancelAndFinish 重入 */
    private boolean mFinishCalled = false;
    /**
     * These defaults are sent in every report unless they are set elsewhere first.
     */
    private long mPageSlotId = 0;
    private String mPageUuid = "";

    private enum TaskState {
        A_IDLE,
        B_NEAR,
        C_READY
    }

}
