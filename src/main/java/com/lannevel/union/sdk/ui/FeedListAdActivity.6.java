package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.UnionFeedAd;
import java.util.List;

/**
 * 信息流列表多卡渲染容器。
 */
public class FeedListAdActivity extends Activity {

    private static final String TAG = "UAD_FEED_LOG";
    /** 滑屏完成后延迟弹推荐弹窗的时间（ms） */
    private static final long FEED_PROMPT_DELAY_AFTER_SCROLL_MS = 3000L;

    private LinearLayout mFeedContainer;
    private ViewGroup mMatureRoot;
    private Runnable mRecommendPromptRunnable;
    private View mPromptView;
    private ViewGroup mPromptDecor;
    private FeedListStage.Stage mStage;
    private boolean mMatureUi = false;
    private boolean mMatureRewardReady = false;
    /** 本次 Activity 内是否已经弹过“推荐安装”弹窗（避免滚动触发多次弹出） */
    private boolean mRecommendPromptShown = false;
    /** 当前弹窗对应的卡片索引 */
    private int mPromptCardIndex = -1;
    private boolean mTaskCompleted = false;
    private int mAdTaskCompleteCount = 0;
    /**
     * per-card 任务完成状态：已完成的卡不再参与推荐弹窗的选择。
     */
    private boolean[] mCardTaskDone = new boolean[8];
    /** per-card：该卡已交互/已关闭后不再自动弹框 */
    private boolean[] mCardPromptDismissed = new boolean[8];
    /**
     * 待处理点击的时间戳；大于 0 时不弹推荐弹窗。
     */
    private long mPendingClickAtMs = 0L;

    private List<UnionFeedAd> mAds;

    private final Handler mHandler = new Handler(Looper.getMainLooper());


    /** MATURE 阶段滑屏曝光完成后，延迟弹出推荐弹窗 */
    private void scheduleRecommendPromptIfNeeded() {
        if (mStage != FeedListStage.Stage.MATURE) return;
        if (mRecommendPromptShown || mTaskCompleted) return;
        if (mAdTaskCompleteCount > 0 || mPendingClickAtMs > 0) return;
        // A delayed prompt is already posted; avoid posting a second one.
        if (mRecommendPromptRunnable != null) return;
        if (!isScrollExposureDone()) return;

        mRecommendPromptRunnable = () -> {
            // Clear the pending reference first, so a later scroll can schedule again if this run
            // bails out.
            mRecommendPromptRunnable = null;
            // Recheck task and click state, since it may have changed during the 3000 ms delay.
            if (mTaskCompleted || mAdTaskCompleteCount > 0 || mPendingClickAtMs > 0) return;
            if (mPromptView != null) return;
            int cardIdx = selectMaxCpmCardIndex();
            if (cardIdx < 0) return;
            // Set before showing, so a skipped or failed prompt is not retried by later scrolls in
            // this Activity.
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
        if (mAds == null || mFeedContainer == null) return -1;
        // Starts below 0 so a card whose cpm parses to 0 can still be chosen.
        double maxCpm = -1;
        int idx = -1;
        // Only cards that have both an ad and a rendered child are eligible; extra ads beyond the
        // container's children are never picked.
        int count = Math.min(mAds.size(), mFeedContainer.getChildCount());
        for (int i = 0; i < count; i++) {
            UnionFeedAd card = mAds.get(i);
            if (card == null) continue;
            if (isCardRenderFailed(i)) continue;
            // The flag arrays hold 8 entries; cards at index 8 or above are always treated as not
            // done.
            if (i < mCardTaskDone.length && mCardTaskDone[i]) continue;
            double cpm = parseCpm(card.getCpm());
            // Strict comparison keeps the first card on ties, e.g. cpms "12.5", "abc", "12.5"
            // select index 0 ("abc" counts as 0).
            if (cpm > maxCpm) {
                maxCpm = cpm;
                idx = i;
            }
        }
        return idx;
    }

    private static double parseCpm(String cpmStr) {
        // Empty or unparseable cpm counts as 0 rather than excluding the card.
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
        if (isFinishing()) return;
        if (mAds == null || cardIndex < 0 || cardIndex >= mAds.size()) return;
        UnionFeedAd ad = mAds.get(cardIndex);
        if (ad == null) return;
        // 奖励已就绪：不再提示任务引导
        if (mMatureUi && mMatureRewardReady && (type == 0 || type == 1)) {
            BLogger.d(TAG, "FeedList 奖励已就绪(倒计时归零)，跳过任务引导弹窗 type=%d card=%d", type, cardIndex);
            dismissTaskPrompt();
            return;
        }
        // per-card 防重弹：该卡已交互/已关闭则不再自动弹出
        if (type == 0 || type == 1) {
            // Cards at index 8 or above are never treated as dismissed.
            if (cardIndex < mCardPromptDismissed.length
                    && mCardPromptDismissed[cardIndex]) {
                BLogger.d(TAG, "FeedList 跳过弹窗 card=%d type=%d（该卡已交互/已关闭，不再自动弹）",
                        cardIndex, type);
                return;
            }
        }
        // Only one prompt view exists at a time; the previous one is removed before a new one is
        // added.
        dismissTaskPrompt();
        try {
            // mature 模式挂到 mMatureRoot，否则挂到 decor
            ViewGroup promptHost = mMatureUi && mMatureRoot != null
                    ? mMatureRoot : (ViewGroup) getWindow().getDecorView();
            // Inflated unattached and added below with MATCH_PARENT, so it covers the whole host.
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

            promptHost.addView(prompt, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Recorded only after addView succeeds; an exception leaves these untouched.
            mPromptView = prompt;
            mPromptDecor = promptHost;
            mPromptCardIndex = cardIndex;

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

}
