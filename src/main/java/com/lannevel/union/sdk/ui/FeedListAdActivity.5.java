package com.lannevel.union.sdk.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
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
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;

public class FeedListAdActivity extends Activity {
    private LinearLayout mFeedContainer;
    private ObjectAnimator mPromptHandAnim;
    private AnimatorSet mPromptRingAnim;
    private ScrollView mScrollView;
    private int mMatureReduceSec = 0;

    /**
     * 成熟期弹窗：promptType 为 2 时展示恭喜弹窗，为 1 时展示「再去」文案，其余为首次文案。
     */
    private void bindMaturePromptContent(View root, UnionFeedAd ad, int promptType, int cardIndex) {
        // Runs before the congrats branch too, since both paths reassign mPromptRingAnim and
        // mPromptHandAnim below. The ad must be non-null because getAdInfo and getTitle are called
        // on it without a check.
        cancelPromptAnims();
        if (promptType == 2) {
            bindMatureCongratsPrompt(root, ad, cardIndex);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        UnionAdInfo adInfo = ad.getAdInfo();

        String taskKind = resolveCardTaskKind(ad, cardIndex);
        // A null or unknown task kind counts as browse, because equalsIgnoreCase returns false for
        // null.
        boolean isDownload = "download".equalsIgnoreCase(taskKind) || "install".equalsIgnoreCase(taskKind);
        int reduceSec = this.mMatureReduceSec;
        boolean isRevisit = promptType == 1;
        // The cast truncates the remaining time, so 12.7 becomes 12. A result of zero or less
        // falls back to the full threshold, which means a revisit never shows "0 秒".
        int remainSec = (int) cardBrowseRemainSec(cardIndex);
        int effectiveRemain = remainSec <= 0 ? matureBrowseThresholdSec() : remainSec;

        TextView accelTip = root.findViewById(R.id.tv_prompt_accel_tip);
        TextView titleView = root.findViewById(R.id.tv_prompt_title);
        LinearLayout browseTitleRow = root.findViewById(R.id.ll_browse_title_row);
        TextView browsePrefix = root.findViewById(R.id.tv_browse_prefix);
        TextView browseNum = root.findViewById(R.id.tv_browse_num);
        TextView browseSuffix = root.findViewById(R.id.tv_browse_suffix);
        TextView cornerBadge = root.findViewById(R.id.tv_prompt_corner_badge);
        TextView actionBtn = root.findViewById(R.id.btn_prompt_action);
        TextView hintView = root.findViewById(R.id.tv_prompt_hint);
        TextView hintTopView = root.findViewById(R.id.tv_prompt_hint_top);
        TextView handGuide = root.findViewById(R.id.tv_prompt_hand_guide);
        View handLayout = root.findViewById(R.id.fl_prompt_hand);
        ImageView handRing = root.findViewById(R.id.iv_prompt_hand_ring);
        View btnShine = root.findViewById(R.id.v_prompt_btn_shine);
        View btnWrap = root.findViewById(R.id.fl_prompt_btn_wrap);
        ImageView adLogo = root.findViewById(R.id.iv_prompt_ad_logo);
        TextView adLabel = root.findViewById(R.id.tv_prompt_ad_label);
        TextView swipeHint = root.findViewById(R.id.tv_prompt_swipe_hint);
        LinearLayout appInfo = root.findViewById(R.id.ll_prompt_app_info);
        View clickArea = root.findViewById(R.id.ll_prompt_card_click_area);
        ImageView appIcon = root.findViewById(R.id.iv_prompt_app_icon);
        TextView appName = root.findViewById(R.id.tv_prompt_app_name);
        TextView appDesc = root.findViewById(R.id.tv_prompt_app_desc);
        TextView compliance = root.findViewById(R.id.tv_prompt_compliance);

        if (accelTip != null) {
            accelTip.setVisibility(View.VISIBLE);
            accelTip.setText("获得加速领奖机会！");
        }

        // A first visit always shows the full threshold. Only a revisit of a browse task shows the
        // card's remaining seconds: with a threshold of 30 and 12 left, the title reads "再去浏览 12
        // 秒". Download and install titles carry no seconds.
        int browseSec = matureBrowseThresholdSec();
        String titleText;
        String titleKeyword;
        if (isDownload) {
            titleText = isRevisit ? "再去安装" : "去安装";
            titleKeyword = "安装";
        } else {
            // 再次浏览时展示卡片剩余浏览秒数
            if (isRevisit) {
                browseSec = effectiveRemain;
            }
            titleText = (isRevisit ? "再去浏览 " : "去浏览 ") + browseSec + " 秒";
            titleKeyword = String.valueOf(browseSec);
        }
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTextColor(0xFF1A1A1A);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            // For browse titles the number and "秒" are highlighted. For download titles the text
            // contains no "秒", so only "安装" is coloured.
            titleView.setText(highlightKeywords(titleText, 0xFFFF2E1A, titleKeyword, "秒"));
            ViewGroup.LayoutParams glp = titleView.getLayoutParams();
            if (glp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) glp;
                // The margins are restated on every bind because the congrats variant sets 18dp
                // and 6dp on the same title view.
                llp.topMargin = (int) (density * 10);
                llp.bottomMargin = (int) (4 * density);
                titleView.setLayoutParams(llp);
            }
        }
        // mMatureReduceSec starts at 0, so the reduce row stays hidden until a positive value is
        // set.
        if (reduceSec > 0 && browseTitleRow != null) {
            browseTitleRow.setVisibility(View.VISIBLE);
            if (browsePrefix != null) {
                browsePrefix.setText("可减 ");
                browsePrefix.setTextColor(0xFF1A1A1A);
                browsePrefix.setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (browseSuffix != null) {
                browseSuffix.setText(highlightKeywords(" 秒广告时长", 0xFFFF2E1A, "秒"));
                browseSuffix.setTextColor(0xFF1A1A1A);
                browseSuffix.setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (browseNum != null) {
                browseNum.setText(String.valueOf(reduceSec));
                browseNum.setTextColor(0xFFFF2E1A);
                browseNum.setTypeface(Typeface.DEFAULT_BOLD);
                browseNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                browseNum.setTranslationY(0f);
            }
        } else if (browseTitleRow != null) {
            browseTitleRow.setVisibility(View.GONE);
        }
        if (cornerBadge != null) {
            String badge = matureAdvanceBadge();
            if (!TextUtils.isEmpty(badge)) {
                cornerBadge.setText(badge);
                cornerBadge.setVisibility(View.VISIBLE);
            } else {
                cornerBadge.setVisibility(View.GONE);
            }
        }
        if (hintTopView != null) {
            hintTopView.setVisibility(View.GONE);
        }
        if (actionBtn != null) {
            actionBtn.setText("我要减广告时长");
        }
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
            SpannableString hintSp = new SpannableString(isRevisit ? "返回广告页面" : "不感兴趣");
            hintSp.setSpan(new UnderlineSpan(), 0, hintSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintView.setText(hintSp);
            hintView.setTextColor(0xFF888888);
            if (isRevisit) {
                // 关闭弹窗后滚回对应卡片
                hintView.setOnClickListener(v -> {
                    // The false flag here and the true flag on the first-visit path are the only
                    // difference in how the closing is recorded.
                    markCardPromptClosedByUser(cardIndex, false);
                    dismissTaskPrompt();
                    onMatureUserInteraction();
                    if (mScrollView != null) {
                        LinearLayout container = this.mFeedContainer;
                        // The index is checked again when the click fires, because the container's
                        // children may have changed since the prompt was bound.
                        if (container != null && cardIndex >= 0 && cardIndex < container.getChildCount()) {
                            View child = this.mFeedContainer.getChildAt(cardIndex);
                            if (child != null) {
                                // Posting defers the scroll until after the dismissal has been
                                // handled. getTop is read only when the posted task runs.
                                mScrollView.post(() -> mScrollView.smoothScrollTo(0, child.getTop()));
                            }
                        }
                    }
                });
            } else {
                hintView.setOnClickListener(v -> {
                    markCardPromptClosedByUser(cardIndex, true);
                    dismissTaskPrompt();
                    onMatureUserInteraction();
                });
            }
        }

        View goldGiftMature = root.findViewById(R.id.fl_prompt_gift);
        if (goldGiftMature != null && goldGiftMature.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) goldGiftMature.getLayoutParams();
            // The congrats variant moves this same gift view to top centre, so gravity and both
            // margins are restated here.
            flp.gravity = Gravity.TOP | Gravity.END;
            flp.rightMargin = (int) (14 * density);
            flp.topMargin = 0;
            goldGiftMature.setLayoutParams(flp);
        }
        if (handGuide != null) {
            handGuide.setVisibility(View.GONE);
        }
        if (handRing != null) {
            handRing.setVisibility(View.VISIBLE);
            mPromptRingAnim = startRingPulse(handRing);
        }
        if (handLayout != null) {
            handLayout.setVisibility(View.VISIBLE);
            mPromptHandAnim = startBounceAnim(handLayout, -18f, 560, new DecelerateInterpolator());
        }
        if (btnShine != null) {
            startPromptShine(btnShine, btnWrap);
        }
        bindPromptAdLogo(ad, adLogo, adLabel);

        // The app name falls back to the ad title, while the description is always the ad title.
        // With no app name, both rows show the same text.
        String iconUrl = adInfo != null ? adInfo.getIconUrl() : null;
        String title = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(title)) {
            title = ad.getTitle();
        }
        String description = ad.getTitle();

        if (appIcon != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                appIcon.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(iconUrl)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCorners((int) (density * 10))
                        ))
                        .into(appIcon);
            } else {
                // INVISIBLE rather than GONE, so the text beside the icon keeps its position.
                appIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (appName != null) {
            appName.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                appName.setText(title);
            }
        }
        if (appDesc != null) {
            appDesc.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(description)) {
                appDesc.setText(description);
            }
        }
        if (compliance != null) {
            compliance.setVisibility(View.GONE);
        }

        // The button, the app info row and the card area all start the same task for this card.
        View.OnClickListener goTask = v -> onTaskPromptGo(cardIndex);
        if (actionBtn != null) {
            actionBtn.setOnClickListener(goTask);
        }
        if (appInfo != null) {
            appInfo.setOnClickListener(goTask);
        }
        if (clickArea != null) {
            clickArea.setOnClickListener(goTask);
        }
        if (swipeHint != null) {
            swipeHint.setVisibility(View.GONE);
        }
        // Arguments are boxed explicitly to fit the logger's varargs.
        BLogger.d("UAD_FEED_LOG",
                "FeedList 成熟期弹窗 type=%d card=%d kind=%s download=%b reduce=%d remain=%d",
                Integer.valueOf(promptType), Integer.valueOf(cardIndex), taskKind, Boolean.valueOf(isDownload),
                Integer.valueOf(reduceSec), Integer.valueOf(effectiveRemain));
    }

    /**
     * 成熟期恭喜弹窗：提示已获得奖励，可返回页面或继续逛逛。
     */
    private void bindMatureCongratsPrompt(View root, UnionFeedAd ad, int takeoverCardIndex) {
        // This method does not cancel earlier animators itself. It relies on
        // bindMaturePromptContent having done so before delegating here.
        float density = getResources().getDisplayMetrics().density;
        UnionAdInfo adInfo = ad.getAdInfo();

        TextView accelTip = root.findViewById(R.id.tv_prompt_accel_tip);
        TextView titleView = root.findViewById(R.id.tv_prompt_title);
        View browseTitleRow = root.findViewById(R.id.ll_browse_title_row);
        TextView cornerBadge = root.findViewById(R.id.tv_prompt_corner_badge);
        TextView actionBtn = root.findViewById(R.id.btn_prompt_action);
        TextView hintView = root.findViewById(R.id.tv_prompt_hint);
        TextView hintTopView = root.findViewById(R.id.tv_prompt_hint_top);
        TextView handGuide = root.findViewById(R.id.tv_prompt_hand_guide);
        View handLayout = root.findViewById(R.id.fl_prompt_hand);
        ImageView handRing = root.findViewById(R.id.iv_prompt_hand_ring);
        View btnShine = root.findViewById(R.id.v_prompt_btn_shine);
        View btnWrap = root.findViewById(R.id.fl_prompt_btn_wrap);
        ImageView adLogo = root.findViewById(R.id.iv_prompt_ad_logo);
        TextView adLabel = root.findViewById(R.id.tv_prompt_ad_label);
        TextView swipeHint = root.findViewById(R.id.tv_prompt_swipe_hint);
        LinearLayout appInfo = root.findViewById(R.id.ll_prompt_app_info);
        View clickArea = root.findViewById(R.id.ll_prompt_card_click_area);
        ImageView appIcon = root.findViewById(R.id.iv_prompt_app_icon);
        TextView appName = root.findViewById(R.id.tv_prompt_app_name);
        TextView appDesc = root.findViewById(R.id.tv_prompt_app_desc);
        TextView compliance = root.findViewById(R.id.tv_prompt_compliance);

        if (accelTip != null) {
            accelTip.setVisibility(View.GONE);
        }
        if (browseTitleRow != null) {
            browseTitleRow.setVisibility(View.GONE);
        }
        if (cornerBadge != null) {
            cornerBadge.setVisibility(View.GONE);
        }
        if (hintTopView != null) {
            hintTopView.setVisibility(View.GONE);
        }
        if (swipeHint != null) {
            swipeHint.setVisibility(View.GONE);
        }
        if (compliance != null) {
            compliance.setVisibility(View.GONE);
        }

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setTextColor(0xFF1A1A1A);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(highlightKeywords("恭喜获得奖励\n你还可以继续逛逛", 0xFFFF2E1A,
                    "继续逛逛"));
            ViewGroup.LayoutParams tlp = titleView.getLayoutParams();
            if (tlp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) tlp;
                llp.topMargin = (int) (18 * density);
                llp.bottomMargin = (int) (6 * density);
                titleView.setLayoutParams(llp);
            }
        }

        View goldGift = root.findViewById(R.id.fl_prompt_gift);
        if (goldGift != null && goldGift.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) goldGift.getLayoutParams();
            flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            flp.rightMargin = 0;
            flp.topMargin = 0;
            goldGift.setLayoutParams(flp);
        }
        if (actionBtn != null) {
            actionBtn.setText("返回刚才页面");
        }
        if (handGuide != null) {
            handGuide.setVisibility(View.GONE);
        }
        if (handRing != null) {
            handRing.setVisibility(View.VISIBLE);
            mPromptRingAnim = startRingPulse(handRing);
        }
        if (handLayout != null) {
            handLayout.setVisibility(View.VISIBLE);
            mPromptHandAnim = startBounceAnim(handLayout, -18f, 560, new DecelerateInterpolator());
        }
        if (btnShine != null) {
            startPromptShine(btnShine, btnWrap);
        }
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
            SpannableString hintSp = new SpannableString("逛逛其他内容");
            hintSp.setSpan(new UnderlineSpan(), 0, hintSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintView.setText(hintSp);
            hintView.setTextColor(0xFF888888);
            // Unlike the task prompt's hint, this path records no user close for the card. It
            // shows the swipe guide instead.
            hintView.setOnClickListener(v -> {
                dismissTaskPrompt();
                onMatureUserInteraction();
                forceShowSwipeGuide();
            });
        }
        bindPromptAdLogo(ad, adLogo, adLabel);

        String iconUrl = adInfo != null ? adInfo.getIconUrl() : null;
        String title = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(title)) {
            title = ad.getTitle();
        }
        String description = ad.getTitle();

        if (appIcon != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                appIcon.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(iconUrl)
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCorners((int) (density * 10))
                        ))
                        .into(appIcon);
            } else {
                appIcon.setVisibility(View.INVISIBLE);
            }
        }
        if (appName != null) {
            appName.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                appName.setText(title);
            }
        }
        if (appDesc != null) {
            appDesc.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(description)) {
                appDesc.setText(description);
            }
        }

        // This is the same handler as the task prompt's action; only the button text differs.
        View.OnClickListener goHomeCongrats = v -> onTaskPromptGo(takeoverCardIndex);
        if (actionBtn != null) {
            actionBtn.setOnClickListener(goHomeCongrats);
        }
        if (appInfo != null) {
            appInfo.setOnClickListener(goHomeCongrats);
        }
        if (clickArea != null) {
            clickArea.setOnClickListener(goHomeCongrats);
        }
        BLogger.d("UAD_FEED_LOG", "FeedList 成熟期恭喜弹窗 card=%d", Integer.valueOf(takeoverCardIndex));
    }

    /**
     * An empty or null text is returned unchanged, which may be null. A null keyword array returns
     * the text without styling. Every non-overlapping occurrence of each keyword is coloured, so
     * "去浏览 30 秒" with "30" and "秒" gets two spans.
     */
    private CharSequence highlightKeywords(String text, int color, String... keywords) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString sp = new SpannableString(text);
        if (keywords == null) {
            return sp;
        }
        for (String kw : keywords) {
            // Empty keywords must be skipped, because indexOf("") matches at the same index on
            // every pass and the loop below would never end.
            if (TextUtils.isEmpty(kw)) {
                continue;
            }
            int start = text.indexOf(kw);
            while (start >= 0) {
                sp.setSpan(new ForegroundColorSpan(color), start, start + kw.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after the end of the match, so overlapping matches are not
                // coloured: "aaa" with "aa" yields one span.
                start = text.indexOf(kw, start + kw.length());
            }
        }
        return sp;
    }

    /**
     * Only the first occurrence is coloured, unlike highlightKeywords.
     */
    private CharSequence highlightKeyword(String text, String keyword, int color) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        SpannableString sp = new SpannableString(text);
        if (TextUtils.isEmpty(keyword)) {
            return sp;
        }
        int start = text.indexOf(keyword);
        if (start >= 0) {
            sp.setSpan(new ForegroundColorSpan(color), start, start + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sp;
    }

    /**
     * Fields are joined by " | ", and a separator is added only when something precedes it. The
     * fixed tail is always appended, so the result is never empty: with only a name "N" it reads
     * "N | 权限 | 隐私 | 功能". Either argument may be null.
     */
    private String buildComplianceText(UnionAdInfo adInfo, UnionFeedAd ad) {
        StringBuilder sb = new StringBuilder();
        String name = adInfo != null ? adInfo.getAppName() : null;
        if (TextUtils.isEmpty(name) && ad != null) {
            name = ad.getTitle();
        }
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }
        String version = adInfo != null ? adInfo.getWebLink() : null;
        if (!TextUtils.isEmpty(version)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append("版本 ").append(version);
        }
        String developer = adInfo != null ? adInfo.getDeepLink() : null;
        if (!TextUtils.isEmpty(developer)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append("开发者:").append(developer);
        }
        if (sb.length() > 0) {
            sb.append(" | ");
        }
        sb.append("权限 | 隐私 | 功能");
        return sb.toString();
    }
}
