package com.lannevel.union.sdk.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per-card task state lives in parallel arrays of fixed length 8, indexed by child position in
 * mFeedContainer. Cards beyond index 7 are not tracked.
 */
public class FeedListAdActivity extends Activity {

    private List<UnionFeedAd> mAds;
    private LinearLayout mFeedContainer;
    /** 成熟版列表末尾的底部留白视图 */
    private TextView mMatureBottomFooter;
    private ScrollView mScrollView;
    private FeedListStage.Stage mStage;

    private View mSwipeGuide;
    private ObjectAnimator mSwipeGuideAnim;
    /** 滑动引导已被隐藏后置 true，showSwipeGuideIfNeeded 不再展示 */
    private boolean mSwipeGuideDismissed = false;
    /** 成熟版 UI 标记 */
    private boolean mMatureUi = false;
    /** 最近一次完成任务的卡片索引 */
    private int mLastCompletedCardIndex = -1;
    /** 待展示的恭喜提示 */
    private boolean mPendingCongrats = false;
    /** 任务已达成则置 true */
    private boolean mTaskCompleted = false;
    /** 累计最大滚动距离（像素） */
    private int mMaxScrollY = 0;
    /** 累计完成任务的广告数 */
    private int mAdTaskCompleteCount = 0;
    /** 最近一次完成的任务类型（如 "click_install"） */
    private String mLastMatureTaskKind = null;

    /** 每张卡片的任务完成状态，索引与 feed 卡片顺序一致 */
    private boolean[] mCardTaskDone = new boolean[8];
    /** 每张卡片判定出的任务类型；null=未判定 */
    private String[] mCardTaskKind = new String[8];
    /** 正在等待点击完成的卡片索引（-1=无） */
    private int mPendingClickCardIndex = -1;
    /** 每张卡片是否在等待下载安装完成 */
    private boolean[] mCardDownloadPending = new boolean[8];
    /** 每张卡片等待安装的包名 */
    private String[] mCardPendingPkg = new String[8];

    /**
     * 为卡片 CTA TextView 注册 TextWatcher：成熟阶段下文案变化时重新判定该卡片任务类型，
     * 必要时判定下载安装完成，并刷新任务提示与底栏。
     */
    private void attachCtaWatcher(final View card, final int index) {
        if (card == null) return;
        try {
            View actionView = card.findViewById(R.id.action);
            if (!(actionView instanceof TextView)) return;
            TextView ctaTv = (TextView) actionView;
            ctaTv.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(android.text.Editable s) {
                    // The watcher fires on every CTA text change, including ones the ad SDK makes
                    // itself, but it only acts in the MATURE stage. The captured index is the
                    // card's position in mFeedContainer, so that position must keep matching the
                    // same ad in mAds.
                    if (mStage != FeedListStage.Stage.MATURE) return;
                    if (mAds == null || index < 0 || index >= mAds.size()) return;
                    UnionFeedAd ad = mAds.get(index);
                    String kind = resolveCardTaskKind(ad, index);
                    maybeCompleteDownloadByCta(index, kind);
                    // 任务状态可能已翻转，刷新卡片任务提示
                    updateCardTaskHint(index);
                    // CTA 变化后刷新成熟版沉浸式底栏
                    if (mMatureUi && mFeedContainer != null && index < mFeedContainer.getChildCount()) {
                        View cardView = mFeedContainer.getChildAt(index);
                        // The footer is a child of the same container but has no ad, so it gets no
                        // bottom bar.
                        if (cardView != null && cardView != mMatureBottomFooter) {
                            // The ad is read again from the list at callback time rather than
                            // captured when the watcher is attached.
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
        // The index is the child position in mFeedContainer. A missing card, a non-text CTA or an
        // exception all give null rather than an empty string.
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
        // Once a card is done, its kind is frozen and the CTA text is no longer read. Indices of 8
        // and above never hit this cache and are re-resolved on every call.
        if (index >= 0 && index < mCardTaskDone.length && mCardTaskDone[index]) {
            return index < mCardTaskKind.length ? mCardTaskKind[index] : null;
        }

        final String kind = ad instanceof UnionFeedAdImpl
                ? ((UnionFeedAdImpl) ad).getCacheKey(this, readCardCtaText(index))
                : null;
        // The result is stored even when it is null, which overwrites any kind resolved earlier
        // for this card.
        if (index >= 0 && index < mCardTaskKind.length) {
            mCardTaskKind[index] = kind;
        }
        return kind;
    }

    /** 等待下载的卡片在任务类型判定为 "open" 时记为完成 */
    private void maybeCompleteDownloadByCta(int index, String kind) {
        // The state arrays have a fixed length of 8, so a card at index 8 or later can never be
        // completed here.
        if (index < 0 || index >= mCardTaskDone.length) return;
        if (mCardTaskDone[index]) return;
        if (index >= mCardDownloadPending.length || !mCardDownloadPending[index]) return;
        // Calling equalsIgnoreCase on the literal means a null kind simply fails the check instead
        // of throwing.
        if (!"open".equalsIgnoreCase(kind)) return;
        markCardTaskCompletedByCta(index);
    }

    private void markCardTaskCompletedByCta(int cardIndex) {
        // This assumes cardIndex is already bounds-checked against mCardTaskDone; an index of 8 or
        // more throws here.
        mCardTaskDone[cardIndex] = true;
        // mCardPendingPkg has the same length as mCardDownloadPending, so this one check covers
        // both arrays.
        if (cardIndex < mCardDownloadPending.length) {
            mCardDownloadPending[cardIndex] = false;
            mCardPendingPkg[cardIndex] = null;
        }
        // The done flag is checked before this point, so each card adds at most one to the count.
        mAdTaskCompleteCount++;
        mLastMatureTaskKind = "click_install";
        mLastCompletedCardIndex = cardIndex;

        if (mPendingClickCardIndex == cardIndex) {
            clearPendingClick();
        }

        BLogger.d("UAD_FEED_LOG", "FeedList 卡#%d CTA 变为'立即打开' → 判定下载安装任务完成"
                + "（total=%d）", cardIndex, mAdTaskCompleteCount);
        updateCardTaskHint(cardIndex);

        // The flag is raised before evaluateTaskProgress runs and cleared again when the task is
        // still incomplete afterwards. It stays pending only if mTaskCompleted ends up true.
        mPendingCongrats = true;
        evaluateTaskProgress();
        if (!mTaskCompleted) {
            mPendingCongrats = false;
            refreshPromptForReturn(cardIndex, true);
        }
    }

    /** 尚未滑动且需要滑屏时显示滑动引导并启动上下浮动动画；无需滑屏则隐藏 */
    private void showSwipeGuideIfNeeded() {
        // After a dismissal, only forceShowSwipeGuide can bring the guide back. Any recorded
        // scroll also keeps it hidden.
        if (mSwipeGuide == null || mSwipeGuideDismissed) return;
        if (mMaxScrollY > 0) return;
        if (getRequiredScrollScreens() <= 0) {
            if (mSwipeGuide.getVisibility() != View.GONE) {
                mSwipeGuide.setVisibility(View.GONE);
            }
            return;
        }
        mSwipeGuide.setVisibility(View.VISIBLE);
        // The animator is created once and shared with forceShowSwipeGuide. The offset is 12dp,
        // which is 36px at density 3, and it moves 650ms each way, reversing forever.
        if (mSwipeGuideAnim == null) {
            float offset = getResources().getDisplayMetrics().density * 12f;
            mSwipeGuideAnim = ObjectAnimator.ofFloat(mSwipeGuide, "translationY", 0f, offset);
            mSwipeGuideAnim.setDuration(650);
            mSwipeGuideAnim.setRepeatCount(ObjectAnimator.INFINITE);
            mSwipeGuideAnim.setRepeatMode(ObjectAnimator.REVERSE);
            mSwipeGuideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // The isStarted check keeps a running float from restarting mid-cycle.
        if (!mSwipeGuideAnim.isStarted()) {
            mSwipeGuideAnim.start();
        }
    }

    /** 隐藏滑动引导并停止动画 */
    private void hideSwipeGuide() {
        // The flag is set first so that a later showSwipeGuideIfNeeded call cannot bring the guide
        // back. cancel() stops at the current translationY.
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
        if (mSwipeGuide == null) return;
        // Unlike showSwipeGuideIfNeeded, this ignores both the scroll distance and the required
        // screen count; only a finished scroll exposure blocks it.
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
        if (!mMatureUi || mScrollView == null || mFeedContainer == null) return;
        int viewportHeight = mScrollView.getHeight();
        // Before the first layout pass the ScrollView height is 0, so nothing is resized.
        if (viewportHeight <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        // Example at density 3: a 2000px viewport gives a footer of 400px (above the 360px
        // minimum) and a card of 1600px. A 1200px viewport gives 240px, which is raised to 360px,
        // so the card is 840px.
        int footerHeight = (int) (viewportHeight * 0.2f);
        int minFooterHeight = (int) (120 * density);
        if (footerHeight < minFooterHeight) {
            footerHeight = minFooterHeight;
        }
        int cardHeight = viewportHeight;
        // If the footer would take the whole viewport, for example 300px against a 360px minimum,
        // the card keeps the full viewport height.
        if (viewportHeight - footerHeight > 0) {
            cardHeight = viewportHeight - footerHeight;
        }
        int cardGap = (int) (density * 18);
        for (int i = 0; i < mFeedContainer.getChildCount(); i++) {
            View child = mFeedContainer.getChildAt(i);
            if (child == mMatureBottomFooter) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // setLayoutParams triggers a layout request, so it is only called when a value
                // actually changed.
                if (lp != null && lp.height != footerHeight) {
                    lp.height = footerHeight;
                    child.setLayoutParams(lp);
                }
            } else if (child instanceof ViewGroup && !isCardRenderFailed(i)) {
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
                if (changed) {
                    child.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Makes an SDK-rendered card fill its assigned height and adds the blurred backdrop and
     * immersive bottom bar. Any throw is logged and leaves the card partly restyled.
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
            // The presence of image1 is what selects the multi-image layout.
            if (image1 != null) {
                // ----------------- A) 多图卡路径 -----------------
                View videoRoot = image1.getParent() instanceof View ? (View) image1.getParent() : null;
                View adContainer = videoRoot != null && videoRoot.getParent() instanceof View
                        ? (View) videoRoot.getParent() : null;

                if (adContainer != null && adContainer.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams clp = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
                    clp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // A height of 0 with weight 1 lets the LinearLayout give this view all the
                    // space its siblings leave over.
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
                            View child = vg.getChildAt(i);
                            // The scrim and the feedback button keep their own backgrounds.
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
                if (image != null) {
                    image.setAdjustViewBounds(false);
                    // With adjustViewBounds off and no height cap, the MATCH_PARENT params alone
                    // decide the image size.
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
        // The title falls back to the app name and then to the ad title. The desc falls back to
        // the ad title. A row left empty is set to GONE.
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
            // Clipping is turned off on up to 6 ancestor levels of the action view before the
            // pulse starts.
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
        if (cardView == null) return;
        if (!(ad instanceof UnionFeedAdImpl)) return;
        try {
            // The backdrop goes into the card's grandparent, not into the card itself.
            ViewGroup root = null;
            if (cardView.getParent() instanceof View) {
                View child = (View) cardView.getParent();
                if (child.getParent() instanceof ViewGroup) root = (ViewGroup) child.getParent();
            }
            if (root == null) return;

            // 复用 / 新建 blur ImageView
            ImageView blurIv = root.findViewById(R.id.union_feed_blur_backdrop);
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
                // Index 0 places the backdrop beneath every existing child.
                root.addView(blurIv, 0, blurLp);
            }

            String coverUrl = ((UnionFeedAdImpl) ad).getAppName2();
            if (!TextUtils.isEmpty(coverUrl)) {
                // 同一 URL 已加载出图片则不重复请求
                if (coverUrl.equals(mBlurRequestedUrl.get(blurIv)) && blurIv.getDrawable() != null) {
                    return;
                }
                // 记录本次请求 URL
                mBlurRequestedUrl.put(blurIv, coverUrl);
                final ImageView blurRef = blurIv;
                // Glide.with(this) ties the request to this activity's lifecycle.
                Glide.with(this)
                        .load(coverUrl)
                        .transform(new CenterCrop(), new BlurTransformation(28, 16))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The URL is removed on failure so that a later call retries it
                                // instead of being skipped.
                                mBlurRequestedUrl.remove(blurRef);
                                scheduleSnapshotBlur(cardView, blurRef);
                                // Returning false lets Glide continue its normal failure handling
                                // on the target.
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

    /** 记录 blurIv 上次 Glide 加载请求的 coverUrl —— 同 URL 重入不重建 */
    private final Map<ImageView, String> mBlurRequestedUrl = new WeakHashMap<>();
}
