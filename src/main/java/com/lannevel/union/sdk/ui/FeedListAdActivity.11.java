package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import java.util.List;

public class FeedListAdActivity extends Activity {

    private LinearLayout mFeedContainer;
    private View mProgressFill;
    private ProgressRingView mProgressRing;
    private TextView mProgressRingText;
    private TextView mHintLeft;
    private TextView mHintRight;
    private TextView mMainCta;

    private List<UnionFeedAd> mAds;
    private FeedListStage.Stage mStage;
    private FeedListStage.StageConfig mRule;

    private boolean mMatureUi = false;
    private android.animation.ObjectAnimator mPulseAnimX;
    private android.animation.ObjectAnimator mPulseAnimY;

    private TaskState mTaskState = TaskState.A_IDLE;
    private boolean mTaskCompleted = false;
    private int mMaxScrollY = 0;
    private boolean mRequiredScreensReady = false;

    /** 上一次手指抬起时刻，用于防作弊间隔判断 */
    private long mLastTouchUpMs = 0;
    /** 防作弊状态 */
    private boolean mFastFlickGesture = false;

    private long mAccumulatedExposureMs = 0;
    private long mResumeAtMs = 0;

    private int mAdTaskCompleteCount = 0;
    private boolean mIsForeground = false;

    private enum TaskState { A_IDLE, B_NEAR, C_READY }

    /**
     * 给指定 feed item 添加／移除视频封面遮罩 View。
     */
    private void applyVideoMask(int position, boolean mask) {
        if (mFeedContainer == null) return;
        // position must be valid both as a container child and as an index into mAds.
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
                // A non-clickable, non-focusable mask does not take touches or focus from the
                // item.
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
                // Sizes in dp turned into pixels. Example: density 3 gives a 96 px icon with a 24
                // px margin.
                int size = (int) (32 * getResources().getDisplayMetrics().density);
                int margin = (int) (8 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
                lp.setMargins(0, 0, margin, margin);
                maskView.addView(playIcon, lp);

                videoRoot.addView(maskView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Brought to the front so it draws over the video content added earlier.
                videoRoot.bringChildToFront(maskView);

                // 4) 尝试从广告 model 拿 cover URL
                UnionFeedAd ad = mAds.get(position);
                if (ad instanceof UnionFeedAdImpl) {
                    String coverUrl = ((UnionFeedAdImpl) ad).getButtonText();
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
        if (ev != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // 用户交互计时：用户正在操作
                if (mMatureUi) onMatureUserInteraction();
                // 本次手势开始：检测上一次抬起到现在的间隔
                long nowMs = System.currentTimeMillis();
                // A first gesture with no earlier lift gets Long.MAX_VALUE, so it is never
                // flagged. A DOWN less than 200 ms after the last lift marks the whole gesture as
                // a fast flick.
                long intervalMs = mLastTouchUpMs > 0 ? (nowMs - mLastTouchUpMs) : Long.MAX_VALUE;
                mFastFlickGesture = (intervalMs < 200L);
                if (mFastFlickGesture) {
                    BLogger.d("UAD_FEED_LOG",
                            "FeedList anti-cheat 命中：两次手势间隔=%dms < %dms，本次手势不计任务进度",
                            intervalMs, 200L);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // CANCEL counts as a lift too, so an interrupted gesture still starts the 200 ms
                // window.
                mLastTouchUpMs = System.currentTimeMillis();
                // 手指抬起：快速手势标记在下一次 DOWN 时重新判定
                mFastFlickGesture = false;
            }
        }
        // Touches are always passed on. The flag only records the gesture and never consumes it.
        return super.dispatchTouchEvent(ev);
    }

    /* ====================================================================
     * 任务进度 UI
     * ==================================================================== */

    private void accumulateExposureMs() {
        if (mResumeAtMs > 0) {
            // Folds the running foreground span into the total and clears mResumeAtMs, so a second
            // call adds nothing twice.
            mAccumulatedExposureMs += System.currentTimeMillis() - mResumeAtMs;
            mResumeAtMs = 0;
        }
    }

    private long currentExposureMs() {
        long total = mAccumulatedExposureMs;
        // Read-only. The running span counts only while in the foreground and is not stored.
        if (mResumeAtMs > 0 && mIsForeground) {
            total += (System.currentTimeMillis() - mResumeAtMs);
        }
        return total;
    }

    private void evaluateTaskProgress() {
        // MATURE UI and an already completed task never update progress here.
        if (mMatureUi) return;
        if (mTaskCompleted) return;
        int percent = computeProgressPercent();
        applyProgressUi(percent);

        TaskState newState;
        if (percent >= 100) newState = TaskState.C_READY;
        else if (percent >= 50) newState = TaskState.B_NEAR;
        else newState = TaskState.A_IDLE;

        // CTA style changes only on a state change. When the state stays the same, HABIT and
        // MATURE still rewrite the text so their countdowns keep moving.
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

        // onTaskReady runs on every evaluation while ready, not only when the state first changes
        // to C_READY.
        if (newState == TaskState.C_READY) {
            onTaskReady();
        } else if (mStage == FeedListStage.Stage.MATURE) {
            // 未就绪：按需安排推荐提示
            scheduleRecommendPromptIfNeeded();
        }
    }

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
                        // Multiply before dividing, in long, to keep precision. Example: 5 screens
                        // required and 2 remaining gives 3 scrolled, so 3*40/5 = 24. The min caps
                        // the score at 40 if more than the required screens count as scrolled.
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
                        // Browse time is scored against time away. Example: 30 000 ms browsed over
                        // 60 000 ms away gives 30. A non-positive awayMs scores 0 instead of
                        // dividing by zero.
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
                    // requiredMs is positive here because browseSec > 0 was checked. Example:
                    // browseSec 30 with 15 000 ms spent gives 50.
                    extra = (int) Math.min(100, spentMs * 100 / requiredMs);
                } else {
                    extra = 100;
                }
                // HABIT progress is the lower of the two tracks, so 100 needs both scrolling and
                // browsing done. Example: scroll 80, time 50 gives 50.
                percent = Math.min(base, extra);
                break;
            }
            default: {
                // A non-positive type means no time requirement and always reports 0, which also
                // avoids dividing by zero below. Here type is read as seconds.
                if (mRule.type <= 0) return 0;
                long spentMs = currentExposureMs();
                long requiredMs = mRule.type * 1000L;
                percent = (int) Math.min(100, spentMs * 100 / requiredMs);
                break;
            }
        }
        return percent;
    }

    private void ensureRequiredScreensReady() {
        // The cached screen count is reused only when the flag is set and mMaxScrollY is positive.
        // Otherwise it is recomputed once layout has been measured.
        if (mRequiredScreensReady && mMaxScrollY > 0) return;
        if (!isLayoutMeasured()) return;
        commitRequiredScreensCache(computeRequiredScrollScreens());
    }

    private void applyProgressUi(int percent) {
        ensureRequiredScreensReady();

        if (mProgressFill != null && mProgressFill.getParent() instanceof FrameLayout) {
            FrameLayout parent = (FrameLayout) mProgressFill.getParent();
            int parentW = parent.getWidth();
            // A parent not yet laid out has width 0, and the fill keeps its old width. Example:
            // parentW 600 at 45% gives 270 px.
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
                // Browse time counts only while no reward has been earned.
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
                // Floored at 0, and the integer division truncates, so 29 900 ms counts as 29 s.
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
                // The DEFAULT stage treats type as required seconds.
                long remainSec = Math.max(0, mRule.type - currentExposureMs() / 1000);
                mHintRight.setText(buildGoldHighlightedPrefix("还差 ", remainSec + "s", ""));
                break;
            }
        }
    }

    private CharSequence buildGoldHighlightedPrefix(String prefix, String highlight, String suffix) {
        String combined = prefix + highlight + suffix;
        SpannableString span = new SpannableString(combined);
        int start = prefix.length();
        int end = start + highlight.length();
        // An empty highlight adds no spans.
        if (end > start) {
            span.setSpan(new ForegroundColorSpan(0xFFF5C518), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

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
                    mMainCta.setText(mRule.idleText);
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
                // The short buzz fires on each entry into B_NEAR, and only when the rule is
                // closable.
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
            // Uses the same gap rule as the HABIT hint row, so the button and the hint always name
            // the same missing part.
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

    private void startCtaPulse(View view) {
        // Stopping first keeps a single pair of animators running and resets the scale.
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
        // Resets the scale so a pulse stopped midway does not leave the button enlarged.
        if (view != null) { view.setScaleX(1f); view.setScaleY(1f); }
    }

    private void vibrateOnce(long ms) {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // VibrationEffect exists only from API 26, and older devices take the plain duration
            // call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createOneShot(ms, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Throwable ignore) { }
    }

    private void vibratePattern(long[] pattern) {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once.
                v.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Throwable ignore) { }
    }

}
