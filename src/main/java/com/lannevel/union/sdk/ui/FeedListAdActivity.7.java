package com.lannevel.union.sdk.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import java.util.List;

/**
 * Activity showing the feed ads in a scrolling list, with a task prompt bound to one card at a
 * time.
 */
public class FeedListAdActivity extends Activity {
    private List<UnionFeedAd> mAds;
    private LinearLayout mFeedContainer;
    private ScrollView mScrollView;
    private FeedListStage.StageConfig mRule;
    private FeedListStage.Stage mStage;

    // ==================== 任务弹窗 ====================
    private View mPromptView;
    private boolean mMatureUi = false;        // 是否 mature 模式
    private int mMatureReduceSec = 0;         // 可提前领奖秒数
    private ObjectAnimator mPromptHandAnim;
    private AnimatorSet mPromptRingAnim;      // 手图标外圈呼吸光环
    private ObjectAnimator mPromptNumAnim;    // 秒数弹跳
    private ObjectAnimator mPromptShineAnim;  // 按钮高光扫光
    private int mPromptCardIndex = -1;        // 当前弹窗关联卡片索引
    /** 当前弹窗类型（0=加速引导，1=任务未完成，2=任务已完成）。 */
    private int mPromptType = -1;

    private boolean mMatureRewardReady = false; // 是否已满足领奖条件，可直接发放

    // ==================== 任务进度 ====================
    private boolean mTaskCompleted = false;      // 任务是否已完成
    private int mAdTaskCompleteCount = 0;        // 已完成的广告任务数
    // 每张卡片累计浏览时长(ms)
    private long[] mCardBrowseAccumulatedMs = new long[8];
    /**
     * The per-card arrays have 8 fixed entries. The code here checks indexes against their length
     * before use.
     */
    private boolean[] mCardTaskDone = new boolean[8];
    /** 每张卡片的任务弹窗是否已被关闭。 */
    private boolean[] mCardPromptDismissed = new boolean[8];

    /**
     * Rebinds the shared prompt view for a prompt type (0, 1 or 2) and a card. Nothing happens
     * without a prompt view, with an index outside mAds, or with a null ad. Type and card are
     * recorded before the mature branch, so both paths see them.
     */
    private void bindPromptContent(int type, int cardIndex) {
        if (mPromptView == null || mAds == null || cardIndex < 0 || cardIndex >= mAds.size()) return;
        UnionFeedAd ad = mAds.get(cardIndex);
        if (ad == null) return;
        mPromptType = type;
        mPromptCardIndex = cardIndex;
        // This return comes before cancelPromptAnims and the layout resets below. On this path the
        // animation fields and margins stay as the previous bind left them.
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
        // A missing rule or a non-positive browseSec falls back to 15 seconds.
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
        // A remaining time of zero or less, including a card whose time is used up, shows the full
        // rule seconds instead, for example 15 when no rule is set. The long value is truncated to
        // int.
        if (remainSec <= 0) remainSec = browseSec;

        // These defaults are used only by the browse acceleration branch. Type 1 replaces them,
        // and the download branches either replace them or hide the row.
        String browsePrefix = "去看 ";
        String browseSuffix = " 秒可直接拿奖励";
        // Every branch except type 1 for download ads overwrites this, so the default text only
        // shows there.
        String cornerText = "预计 5 秒安装完成";
        // 任务已完成阶段(type==2)不显示手势引导与按钮扫光
        final boolean isRewardStage = type == 2;
        boolean showHand = !isRewardStage;
        String tipText;
        String topTitle;
        String btnText;
        String numText;
        boolean showBrowseNum;
        boolean showSwipeHint;
        // The reward stage is tested first and then type 1, so type 0 and any other value fall
        // through to the acceleration branches.
        if (isRewardStage) {
            tipText = null;
            numText = null;
            cornerText = null;
            showBrowseNum = false;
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
        } else if (type == 1) {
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
                // Text that replaces the number uses 28sp, smaller than the 40sp used for seconds.
                tvBrowseNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, numText != null ? 28f : 40f);
                // The animator is kept in mPromptNumAnim so the next bind can cancel it.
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
                    lp.topMargin = (type == 2 && mTaskCompleted) ? (int) (16 * getResources().getDisplayMetrics().density) : 0;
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
        // Gravity, right margin and top margin are all written on every bind, so nothing from an
        // earlier type carries over. 14dp is 42px at density 3.
        if (flGift != null && flGift.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams giftLp = (FrameLayout.LayoutParams) flGift.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            if (type == 2 && mTaskCompleted) {
                giftLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                giftLp.rightMargin = 0;
            } else {
                giftLp.gravity = Gravity.TOP | Gravity.END;
                giftLp.rightMargin = (int) (14 * density);
            }
            giftLp.topMargin = 0;
            flGift.setLayoutParams(giftLp);
        }

        // Both hint lines are hidden for every prompt type.
        if (tvHint != null) tvHint.setVisibility(View.GONE);
        if (tvHintTop != null) tvHintTop.setVisibility(View.GONE);
        if (tvSkip != null) {
            if (type == 2) {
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
            // The shine follows showHand, so it is off in the reward stage. INVISIBLE keeps its
            // space.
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
        // Without an app name the ad title is used. The description is also the title, so both
        // lines can show the same text.
        if (TextUtils.isEmpty(appName)) appName = ad.getTitle();
        String appDesc = ad.getTitle();

        if (ivIcon != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                ivIcon.setVisibility(View.VISIBLE);
                // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped
                // image. 10dp is 30px at density 3.
                int radiusPx = (int) (10 * getResources().getDisplayMetrics().density);
                Glide.with(this).load(iconUrl)
                        .transform(new MultiTransformation<Bitmap>(
                                new CenterCrop(),
                                new RoundedCorners(radiusPx)))
                        .into(ivIcon);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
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
     * Every prompt animator repeats forever, so each rebind must cancel the previous ones first or
     * they keep running on the reused views. The fields are nulled, so a second call does nothing.
     */
    private void cancelPromptAnims() {
        if (mPromptHandAnim != null) { mPromptHandAnim.cancel(); mPromptHandAnim = null; }
        if (mPromptRingAnim != null) { mPromptRingAnim.cancel(); mPromptRingAnim = null; }
        if (mPromptNumAnim != null) { mPromptNumAnim.cancel(); mPromptNumAnim = null; }
        if (mPromptShineAnim != null) { mPromptShineAnim.cancel(); mPromptShineAnim = null; }
    }

    // ==================== 可提前领奖角标文案 ====================

    private String matureAdvanceBadge() {
        // Null hides the corner badge. For example, 3 gives "可提前3秒领奖".
        return mMatureReduceSec > 0
                ? "可提前" + mMatureReduceSec + "秒领奖" : null;
    }

    /**
     * Outside mature UI this acts only in the MATURE stage. With promptAlready set, an open prompt
     * is rebound as type 2. If no prompt is open, a new one is shown only while the reward is not
     * taken and scroll exposure is not done. Without promptAlready, a type 1 prompt is shown or
     * rebound while no ad task has completed. Any other state dismisses the prompt.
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
                bindPromptContent(2, cardIndex);
            } else if (!mTaskCompleted && !isScrollExposureDone()) {
                showTaskPrompt(2, cardIndex);
            }
            return;
        }
        // 尚无完成的任务：弹出或刷新"任务未完成"弹窗
        if (mAdTaskCompleteCount <= 0 && !mTaskCompleted) {
            if (mPromptView != null) bindPromptContent(1, cardIndex);
            else showTaskPrompt(1, cardIndex);
            return;
        }
        dismissTaskPrompt();
    }

    /**
     * 某张卡片当前应弹的任务类型：已有浏览时长但任务未完成时为 1，否则为 0。
     */
    private int promptTypeForCard(int cardIndex) {
        // Both arrays are checked, so any index outside their 8 fixed entries returns 0. A card
        // with 3200ms browsed and no finished task gives 1. A card never browsed gives 0.
        if (cardIndex >= 0 && cardIndex < mCardBrowseAccumulatedMs.length
                && cardIndex < mCardTaskDone.length
                && !mCardTaskDone[cardIndex] && mCardBrowseAccumulatedMs[cardIndex] > 0L) {
            return 1;
        }
        return 0;
    }

    /**
     * 在 translationY 上循环上下跳动：0 → 幅度 → 0。
     */
    private ObjectAnimator startBounceAnim(View target, float amplitudePx, long halfDurationMs,
                                           TimeInterpolator interp) {
        // translationY 关键帧：0 → amp → 0，无限重复
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "translationY",
                0f, amplitudePx, 0f);
        // The duration covers the whole 0 → amplitude → 0 path, so 700 gives one complete bounce
        // every 700ms. The amplitude is in pixels, so -18 lifts the view 18px.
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
        // Returns null when the ring is missing, and the caller stores that as no animation.
        if (ring == null) return null;
        ObjectAnimator sx = ObjectAnimator.ofFloat(ring, "scaleX", 0.75f, 1.05f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(ring, "scaleY", 0.75f, 1.05f);
        ObjectAnimator al = ObjectAnimator.ofFloat(ring, "alpha", 1f, 0.45f);
        // The repeat settings go on each child because the set itself is not repeated. REVERSE
        // makes the ring grow and fade, then shrink back. The set's 560ms duration replaces each
        // child's own duration.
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
        // The widths are read inside post because they are zero until the views have been laid
        // out. If the wrapper still has no width, no animation starts and the shine keeps the
        // visibility it already had.
        wrap.post(() -> {
            int wrapW = wrap.getWidth();
            int shineW = shine.getWidth();
            if (wrapW <= 0) return;
            // 起点 = -shineW（完全在 wrap 左侧看不到）；终点 = wrapW + 2*shineW（完全右侧看不到）
            if (shineW <= 0) shineW = (int) (70 * getResources().getDisplayMetrics().density);
            // The shine starts one shine width left of the wrapper and ends two widths past its
            // right edge, so it is out of view at both ends. For example, a 900px wrapper with the
            // 70dp fallback at density 3 (210px) runs from -210 to 1320 every 1500ms.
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
        // Both views are always hidden, whatever ad is passed.
        if (ivLogo != null) ivLogo.setVisibility(View.GONE);
        if (tvLabel != null) tvLabel.setVisibility(View.GONE);
    }

    /**
     * 弹窗"去完成"点击：登记当前卡片的待验证点击并转发广告点击；
     * 转发失败时把卡片滚动到顶部。
     */
    private void onTaskPromptGo(int cardIndex) {
        // The pending click is registered and the card is marked dismissed before the ad click is
        // forwarded. Both are therefore recorded even when performAdClick throws.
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
                // Any throwable leaves clicked false, so the code falls through to scrolling the
                // card into view.
                BLogger.e("UAD_FEED_LOG", "FeedList 弹窗转发点击异常: %s", ex.getMessage());
            }
        }
        BLogger.d("UAD_FEED_LOG", "FeedList 弹窗去完成 card=%d 转发点击=%b", cardIndex, clicked);
        // The prompt is dismissed and the interaction counted whatever the click result was.
        dismissTaskPrompt();
        onMatureUserInteraction(); // 跳广告也算一次交互
        if (clicked) return; // 点击已转发，无需再滚动列表
        // 转发失败时把卡片滚动到顶部
        if (mScrollView != null && mFeedContainer != null && cardIndex >= 0
                && cardIndex < mFeedContainer.getChildCount()) {
            View target = mFeedContainer.getChildAt(cardIndex);
            if (target == null) return;
            // The scroll is posted so it runs after the dismiss has been handled. getTop is the
            // card's offset inside mFeedContainer and is used directly as the scroll position.
            mScrollView.post(() -> mScrollView.smoothScrollTo(0, target.getTop()));
        }
    }

}
