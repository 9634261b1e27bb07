package com.lannevel.union.sdk.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;

import java.util.List;

public class FeedListAdActivity extends Activity {

    private List<UnionFeedAd> mAds;
    private LinearLayout mFeedContainer;
    private ScrollView mScrollView;

    /**
     * Bound to the main looper so posted callbacks may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** 上次用户交互的时间戳。 */
    private long mLastInteractionMs;

    /** 滑动手势引导。 */
    private View mSwipeGuide;
    private android.animation.ObjectAnimator mSwipeGuideAnim;

    private boolean mMatureUi;                                               // 是否为成熟期 UI
    private android.widget.TextView mMatureCountdown;                        // 倒计时文案
    private android.view.View mMatureCountdownBox;                           // 倒计时底板
    private int mMatureCountdownTotalSec;                                    // 倒计时总长（秒）
    private int mMatureReduceSec;                                            // 完成一条任务(广告)可减少的倒计时（秒）
    private long mMatureActiveMs;                                            // 成熟期累计有效浏览时长（ms，暂停不计）
    private boolean mMatureRewardReady;                                      // true = 倒计时归零，奖励就绪
    private android.view.View mMaturePromo;                                  // 底部推广行
    private ImageView mMatureBack;                                           // 成熟期返回按钮（延迟显示）
    private boolean mMatureBackRevealed;                                     // 返回按钮是否已显示
    private TextView mMatureBottomFooter;                                    // 列表底部页脚（不算卡片）
    private int mMatureCurrentCard;                                          // 当前居中的卡片下标
    private View mPromptView;                                                // 任务提示
    private View mRetentionView;                                             // 挽留弹窗
    private int mAdTaskCompleteCount;                                     // 已完成的任务/广告数
    /**
     * Fixed at 8 cards; higher card indices are never recorded here.
     */
    private boolean[] mCardTaskDone = new boolean[8];                     // 各卡片任务是否已完成
    private boolean[] mCardPromptDismissed = new boolean[8];              // 各卡片任务提示是否已被关闭
    private boolean mCloseEnabled;                                        // true = 允许关闭
    private boolean mIsForeground;

    /**
     * 给广告装上模糊背景：广告刚插入时创意可能还没加载出来，抓不到画面——
     * 隔一小会儿重抓一次创意做毛玻璃，已铺上就停。
     */
    private void scheduleSnapshotBlur(final View creativeView, final ImageView mediaScrim) {
        if (creativeView == null || mediaScrim == null || mHandler == null) return;
        // Four retries are posted at once, one per delay; the last runs about 3 s after insertion.
        // Each one checks on its own whether a blur is already set.
        final long[] delays = {300L, 800L, 1600L, 3000L};
        for (final long delay : delays) {
            mHandler.postDelayed(() -> {
                // A drawable on the scrim means an earlier retry succeeded, so later retries do
                // nothing.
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
        if (!(v instanceof ImageView)) return null;
        android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
        // Only BitmapDrawable yields a bitmap; any other drawable type returns null.
        if (d instanceof android.graphics.drawable.BitmapDrawable) {
            Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            // Bitmaps 8 px or smaller on either side are ignored, as are recycled ones.
            return (b != null && !b.isRecycled() && b.getWidth() > 8 && b.getHeight() > 8) ? b : null;
        }
        return null;
    }

    /** 遍历整棵 view 树，返回面积最大、且有有效 bitmap 的 ImageView 里的图。 */
    private Bitmap largestImageBitmap(View root) {
        // An explicit stack instead of recursion keeps deep view trees off the call stack.
        java.util.ArrayDeque<View> stack = new java.util.ArrayDeque<>();
        stack.push(root);
        Bitmap best = null;
        long bestArea = 0;
        while (!stack.isEmpty()) {
            View v = stack.pop();
            Bitmap b = bitmapOfView(v);
            if (b != null) {
                // Cast to long before multiplying so large bitmaps cannot overflow int.
                long area = (long) b.getWidth() * b.getHeight();
                // Strict greater-than keeps the first bitmap found among equal areas. The stack
                // pops children in reverse order, so that is the later sibling. Area is bitmap
                // pixels, not on-screen view size.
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
                // The app name takes priority over the ad title as fallback text.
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
            // White at alpha 0xCC, about 80% opaque.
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
        View cur = v;
        for (int i = 0; i < maxDepth && cur != null; i++) {
            // Stops before the card container, feed container and scroll view, so clipping between
            // cards and at the list edges stays on.
            if (cur.getId() == R.id.feed_list_item_container || cur == mFeedContainer || cur == mScrollView) break;
            if (cur instanceof ViewGroup) {
                ((ViewGroup) cur).setClipChildren(false);
                ((ViewGroup) cur).setClipToPadding(false);
            }
            // The top view's parent is not a View, so the walk ends there.
            if (!(cur.getParent() instanceof View)) break;
            cur = (View) cur.getParent();
        }
    }

    /** CTA 上下 translate+scale 脉冲。 */
    private void startCardCtaPulse(View cta) {
        // Skips a view that already has an animation, so repeated calls from applyMatureListDim do
        // not restart the pulse.
        if (cta == null || cta.getAnimation() != null) return;
        float d = cta.getResources().getDisplayMetrics().density;
        // false lets each child animation keep its own interpolator.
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

    private void stretchViewToMatchParent(View root, int id) {
        if (root == null) return;
        View v = root.findViewById(id);
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        // Layout params are only reassigned when the height changes, avoiding a needless relayout.
        if (lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(lp);
        }
    }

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
        if (mFeedContainer == null || mScrollView == null) return 0;
        // Viewport centre in scroll content coordinates; child.getTop() is relative to
        // mFeedContainer, so this matches only while the container starts at the scroll content's
        // top.
        int viewportCenter = mScrollView.getScrollY() + mScrollView.getHeight() / 2;
        int bestDistance = Integer.MAX_VALUE;
        int bestIndex = 0;
        for (int i = 0; i < mFeedContainer.getChildCount(); i++) {
            View child = mFeedContainer.getChildAt(i);
            // A height of 0 means not laid out yet. The footer is never a candidate.
            if (child == null || child.getHeight() <= 0 || child == mMatureBottomFooter) continue;
            int distance = Math.abs(child.getTop() + child.getHeight() / 2 - viewportCenter);
            if (distance < bestDistance) {
                bestIndex = i;
                bestDistance = distance;
            }
        }
        // Returns 0 when no child qualifies, including an empty list. The result is a child index
        // that callers use as an index into mAds and the per-card arrays, so child order must
        // follow ad order.
        return bestIndex;
    }

    /** 当前卡片去掉压暗、显示模糊底并刷沉浸底栏；其余卡片压暗、隐藏模糊底。 */
    private void applyMatureListDim() {
        if (!mMatureUi || mFeedContainer == null) return;
        int current = computeMatureCurrentCard();
        for (int i = 0; i < mFeedContainer.getChildCount(); i++) {
            View child = mFeedContainer.getChildAt(i);
            if (child == null || child == mMatureBottomFooter) continue;
            boolean isCurrent = i == current;
            View dim = child.findViewById(R.id.feed_item_dim);
            if (dim != null) dim.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
            // Children past the end of mAds get dimming but no bottom-bar restyle.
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

    private void onMatureUserInteraction() {
        mLastInteractionMs = System.currentTimeMillis();
        hideMatureSwipeGuide();
    }

    private void hideMatureSwipeGuide() {
        ObjectAnimator anim = mSwipeGuideAnim;
        if (anim != null) anim.cancel();
        if (mSwipeGuide != null && mSwipeGuide.getVisibility() != View.GONE) {
            mSwipeGuide.setVisibility(View.GONE);
        }
    }

    /** 每秒一次：前台且无弹窗时累计有效浏览时长，再刷新返回按钮、倒计时和无操作提示。 */
    private void matureTick() {
        // Browsing time does not count in the background or while a prompt or retention dialog is
        // open.
        boolean paused = !mIsForeground || mPromptView != null || mRetentionView != null;
        if (!mMatureRewardReady && !paused) {
            // Adds a fixed 1000 ms per call, so accuracy depends on the tick firing once per
            // second.
            mMatureActiveMs += 1000L;
        }
        maybeRevealMatureBack();
        updateMatureCountdownUi();
        maybeShowMatureIdlePrompt();
    }

    /** 有效浏览满 5 秒或奖励就绪后才显示返回按钮。 */
    private void maybeRevealMatureBack() {
        if (!mMatureUi || mMatureBackRevealed) return;
        // Once shown, the back button is never hidden here; mMatureBackRevealed makes this
        // one-shot.
        if (mMatureBack != null && (mMatureActiveMs >= 5000L || mMatureRewardReady)) {
            mMatureBackRevealed = true;
            mMatureBack.setVisibility(View.VISIBLE);
            BLogger.d("UAD_FEED_LOG", "FeedList 成熟期返回按钮延迟显示（有效浏览 %dms ≥ %dms）",
                    mMatureActiveMs, 5000L);
        }
    }

    /** 成熟期倒计时剩余秒数 = 总长 - 已完成任务数 × 每条可减秒数 - 有效浏览秒数，最小为 0。 */
    private long matureCountdownRemainSec() {
        // long keeps the product from overflowing. Example: total 60 s, 2 tasks × 10 s, 15 500 ms
        // browsed gives 60 − 20 − 15 = 25 s. Milliseconds are floored to whole seconds.
        long reduce = (long) mAdTaskCompleteCount * mMatureReduceSec;
        return Math.max(0L, mMatureCountdownTotalSec - reduce - mMatureActiveMs / 1000L);
    }

    private void updateMatureCountdownUi() {
        if (!mMatureUi || mMatureCountdown == null) return;
        long remain = matureCountdownRemainSec();
        if (remain <= 0) {
            // Reward-ready is sticky; closing is enabled only on the first time the countdown
            // reaches zero.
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
        if (!mMatureUi || !mIsForeground) return;
        if (mMatureRewardReady) return;
        if (mPromptView != null || mRetentionView != null) return;
        // The idle prompt needs 3 s since the last recorded interaction.
        if (System.currentTimeMillis() - mLastInteractionMs < 3000L) return;
        int current = computeMatureCurrentCard();
        mMatureCurrentCard = current;
        // The per-card arrays hold 8 entries. Cards at index 8 or higher fail both checks and
        // always get the task prompt.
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
        // The task prompt is closed first, so the retention dialog is never stacked on it.
        if (mPromptView != null) dismissTaskPrompt();
        if (mMatureRewardReady) { grantRewardAndFinish(); return; }
        showRetentionDialog();
    }

    /**
     * 成熟期任务状态变化：任务完成 → 刷新倒计时并弹完成提示；
     * 未完成 → 已有提示则就地换成进度内容，否则弹进度提示。
     */
    private void matureOnTaskChanged(final int card, final boolean done) {
        // Once the reward is ready, task changes only close any prompt.
        if (mMatureRewardReady) { dismissTaskPrompt(); return; }
        if (done) {
            // Refreshes at once rather than on the next tick. This method does not change
            // mAdTaskCompleteCount, so the new reduction only shows if the count was already
            // updated.
            updateMatureCountdownUi();
            // Counts as user activity: resets the idle timer and hides the swipe guide.
            onMatureUserInteraction();
            BLogger.d("UAD_FEED_LOG", "FeedList 成熟期完成任务，倒计时可减 %d 秒，剩余 %d 秒，奖励就绪=%b",
                    mMatureReduceSec, matureCountdownRemainSec(), mMatureRewardReady);
            showTaskPrompt(2, card);
        } else {
            // Reuses an open prompt instead of stacking a second one.
            if (mPromptView != null) {
                bindPromptContent(1, card);
            } else {
                showTaskPrompt(1, card);
            }
        }
    }

    /** 成熟期浏览门槛（秒），由 getMatureAwayMs 换算。 */
    private int matureBrowseThresholdSec() {
        // Integer division truncates; 4500 ms becomes 4 s.
        return (int) (getMatureAwayMs() / 1000L);
    }

}
