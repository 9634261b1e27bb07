package com.lannevel.union.sdk.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.cache.AdSelector;
import com.lannevel.union.sdk.cache.FeedListStage;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.feed.FeedRewardAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import java.util.List;

public class FeedListAdActivity extends Activity {
    private FeedRewardAd mWrapperAd;

    private UnionAdSlot mAdSlot;

    private List<UnionFeedAd> mAds;
    private LinearLayout mFeedContainer;
    private TextView mMatureBottomFooter;

    private FeedListStage.Stage mStage;
    private boolean mMatureUi = false;

    private long mPendingClickAtMs = 0L;

    private long mLeaveAtMs = 0L;

    private String mPendingTaskKind = null;

    private String mPendingClickPkgName = null;

    private int mPendingClickCardIndex = -1;

    private boolean[] mCardDownloadPending = new boolean[8];

    private String[] mCardPendingPkg = new String[8];

    private int mPrimaryVideoPos = -1;

    private boolean[] mVideoStarted = new boolean[8];

    private boolean[] mVideoCoverPending = new boolean[8];

    private boolean mMatureListRevealed = false;

    private boolean mEnableVideoPlaybackPolicy = false;

    private String mPageUuid = "";
    private long mPageSlotId = 0L;

    private boolean mAggregatedShowReported = false;

    private boolean mAggregatedRewardReported = false;

    private boolean mAggregatedCloseReported = false;

    private boolean mAggregatedImpressReported = false;

    private boolean mAggregatedExposureReported = false;

    private boolean mAggregatedClickReported = false;

    private boolean mFinishCalled = false;

    private boolean mWinnerCardRendered = false;

    private int mPrimaryRenderedIndex = -1;

    private String mWinnerFailDetail = "";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the index of the first non-null ad with the highest parsed CPM. Ties keep the
     * earlier index, so CPMs 3.0, 5.0, 5.0 give 1. Returns -1 if mAds is null or holds only nulls.
     */
    private int indexOfMaxCpmAd() {
        if (mAds == null) return -1;
        int bestIdx = -1;
        // The bestIdx < 0 check below makes the first non-null ad win whatever its CPM, so this
        // start value is never compared on its own.
        double bestCpm = -1;
        for (int i = 0; i < mAds.size(); i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) continue;
            double cpm = parseCpm(ad.getCpm());
            if (bestIdx < 0 || cpm > bestCpm) {
                bestIdx = i;
                bestCpm = cpm;
            }
        }
        return bestIdx;
    }

    /**
     * Re-checks the top card still present against the wrapper's eCPM. The comparison includes
     * equality, so top 5.0 against rival 5.0 passes and 4.5 against 5.0 fails.
     */
    private boolean isTopCardAboveRivalThreshold() {
        int topIdx = indexOfMaxCpmAd();
        if (topIdx < 0) return false;
        double rivalEcpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
        // A rival eCPM of zero or less, or no wrapper at all, means no threshold, so any top card
        // passes.
        if (rivalEcpm <= 0) return true;
        double topCpm = parseCpm(mAds.get(topIdx).getCpm());
        if (topCpm >= rivalEcpm) return true;
        BLogger.e("UAD_FEED_LOG", "FeedList[展示复检] 剩余最高价卡 #%d cpm=%.2f < 比价门槛 %.2f（原赢家卡已被消费）→ 让位对手", topIdx, topCpm, rivalEcpm);
        return false;
    }

    /**
     * Uses the highest-CPM card that did render as the main card, but only if it is not below the
     * rival eCPM. A rival eCPM of zero or less lets any rendered card through.
     */
    private boolean tryPromoteRenderedCardAsPrimary() {
        // mPrimaryRenderedIndex stays -1 until some card renders, and mAds may be replaced, so
        // both bounds are checked before get().
        if (mPrimaryRenderedIndex < 0 || mAds == null || mPrimaryRenderedIndex >= mAds.size()) {
            return false;
        }
        UnionFeedAd bestRendered = mAds.get(mPrimaryRenderedIndex);
        if (bestRendered == null) return false;
        double bestCpm = parseCpm(bestRendered.getCpm());
        double rivalEcpm = mWrapperAd != null ? mWrapperAd.getEcpm() : 0;
        if (rivalEcpm > 0 && bestCpm < rivalEcpm) {
            BLogger.d("UAD_FEED_LOG", "FeedList 降级放弃：已渲染最高价卡 #%d cpm=%.2f < 比价门槛 %.2f，让位激励", mPrimaryRenderedIndex, bestCpm, rivalEcpm);
            return false;
        }
        BLogger.e("UAD_FEED_LOG", "FeedList 价格感知降级：最高价卡渲染失败(%s)，用已渲染卡 #%d 顶替主展示 cpm=%.2f ≥ 门槛 %.2f", TextUtils.isEmpty(mWinnerFailDetail) ? "unknown" : mWinnerFailDetail, mPrimaryRenderedIndex, bestCpm, rivalEcpm);
        AdEventReporter.reportNfpPromoteRenderFailed(mPageSlotId, mPageUuid, mStage == null ? "" : mStage.name(), mWrapperAd != null && mWrapperAd.isWithinLimit(), mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0, getWinnerFeedAdInfo(), bestRendered.getAdInfo(), bestCpm, rivalEcpm, mWinnerFailDetail);
        return true;
    }

    // When the top card fails to render, show the wrapper's reward ad instead, or its full-screen ad if there is none.
    private boolean tryFallbackOnRenderFail() {
        UnionAdInfo loserInfo = getWinnerFeedAdInfo();
        String stageName = mStage == null ? "" : mStage.name();
        boolean within = mWrapperAd != null && mWrapperAd.isWithinLimit();
        double floor = mWrapperAd != null ? mWrapperAd.getFloorPrice() : 0;
        UnionRewardVideoAd primary = mWrapperAd != null ? mWrapperAd.getRewardAd() : null;
        if (primary == null) {
            return tryFallbackToFullOnRenderFail(loserInfo, stageName, within, floor);
        }
        UnionRewardVideoAd backup = mWrapperAd.getBackupRewardAd();
        // Without an ad slot, the page-level slot id is passed instead.
        long slotId = mAdSlot != null ? mAdSlot.getSlotId() : mPageSlotId;
        // Validity is read before the show call so the failure report can tell an invalid reward
        // ad ("reward_invalid") from a failed show ("fallback_fail").
        boolean primaryValid = primary.isValid();
        boolean shown = AdSelector.showRewardFallback(this, slotId, primary, backup, mWrapperAd.getAdInteractionListener());
        if (!shown) {
            AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, within, floor,
                    loserInfo, primary.getAdInfo(),
                    primaryValid ? "fallback_fail" : "reward_invalid", "winner_render_failed", mWinnerFailDetail);
            return false;
        }
        AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, within, floor,
                loserInfo, primary.getAdInfo(),
                "fallback_reward", "winner_render_failed", mWinnerFailDetail);
        suppressPageReportingAndFinish();
        return true;
    }

    private boolean tryFallbackToFullOnRenderFail(UnionAdInfo loserInfo, String stageName, boolean withinLimit, double floor) {
        UnionFullScreenVideoAd primaryFull = mWrapperAd != null ? mWrapperAd.getFullScreenAd() : null;
        if (primaryFull == null) {
            BLogger.d("UAD_FEED_LOG", "FeedList 最高价卡渲染失败：激励与伪激励全屏均无可回退对象");
            AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, withinLimit, floor,
                    loserInfo, null,
                    "no_reward", "winner_render_failed", mWinnerFailDetail);
            return false;
        }
        // Read before the show attempt for the same reason: it picks "full_invalid" or
        // "fallback_fail" in the report.
        boolean valid = primaryFull.isValid();
        long slotId = mAdSlot != null ? mAdSlot.getSlotId() : mPageSlotId;
        boolean shown = AdSelector.showFullScreenFallback(this, mWrapperAd.getFullScreenTimestamp(), slotId,
                primaryFull, mWrapperAd.getBackupFullScreenAd(), mWrapperAd.getAdInteractionListener());
        if (!shown) {
            AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, withinLimit, floor,
                    loserInfo, primaryFull.getAdInfo(),
                    valid ? "fallback_fail" : "full_invalid", "winner_render_failed", mWinnerFailDetail);
            return false;
        }
        AdEventReporter.reportNfpRenderFallback(mPageSlotId, mPageUuid, stageName, withinLimit, floor,
                loserInfo, primaryFull.getAdInfo(),
                "fallback_full", "winner_render_failed", mWinnerFailDetail);
        suppressPageReportingAndFinish();
        return true;
    }

    // Marks all page-level reports as done so closing the page does not report them.
    private void suppressPageReportingAndFinish() {
        mFinishCalled = true;
        mAggregatedShowReported = true;
        mAggregatedCloseReported = true;
        mAggregatedImpressReported = true;
        mAggregatedExposureReported = true;
        mAggregatedClickReported = true;
        mAggregatedRewardReported = true;
        finish();
    }

    /**
     * Returns null when there is no winner, or when the winner is not a UnionFeedAdImpl and so
     * exposes no ad info.
     */
    private UnionAdInfo getWinnerFeedAdInfo() {
        int winnerIdx = indexOfMaxCpmAd();
        if (winnerIdx < 0) return null;
        UnionFeedAd feedAd = mAds.get(winnerIdx);
        return feedAd instanceof UnionFeedAdImpl ? ((UnionFeedAdImpl) feedAd).getAdInfo() : null;
    }

    private int renderFeedAds() {
        BLogger.d("UAD_FEED_LOG", "FeedListAdActivity renderFeedAds 开始渲染 totalCount=%d slot=%d stage=%s",
                mAds.size(), mAdSlot != null ? mAdSlot.getSlotId() : 0L, mStage.name());
        mEnableVideoPlaybackPolicy = hasAnyVideoMaterial();
        if (mEnableVideoPlaybackPolicy) {
            // In Android format strings "%%" prints a single percent sign.
            BLogger.d("UAD_FEED_LOG", "FeedListAdActivity 包含视频卡，启用单主播调度（进入先全部静音，100%%可见后自动解静音）");
        }
        // In mature mode the list stays hidden until the delayed reveal near the end of this
        // method.
        if (mMatureUi && !mMatureListRevealed && mFeedContainer != null) {
            mFeedContainer.setVisibility(View.INVISIBLE);
        }
        // The winner is fixed once, before rendering, so a later render failure does not move it
        // to another card.
        int topCpmIdx = indexOfMaxCpmAd();
        int renderedCount = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mAds.size(); i++) {
            UnionFeedAd ad = mAds.get(i);
            if (ad == null) {
                BLogger.d("UAD_FEED_LOG", "FeedListAdActivity 跳过 pos=%d 广告为空", i);
                // A zero-size placeholder keeps one container child per ad, so a child's index
                // matches the ad's position in mAds.
                View placeholder = new View(this);
                mFeedContainer.addView(placeholder, new LinearLayout.LayoutParams(0, 0));
                continue;
            }
            final boolean isWinnerCard = (i == topCpmIdx);
            ViewGroup itemRoot = (ViewGroup) inflater.inflate(R.layout.union_item_feed_list_ad, mFeedContainer, false);
            if (ad instanceof UnionFeedAdImpl) {
                ((UnionFeedAdImpl) ad).refresh();
            }
            final int position = i;
            try {
                View realView = ad.getFeedAdView();
                if (realView == null) {
                    BLogger.e("UAD_FEED_LOG", "FeedList render position=%d view is null, source=%s reason=view_null isWinner=%b", i, ad.getSource(), isWinnerCard);
                    // Only the winner's failure reason is kept; failures of other cards are logged
                    // but not stored.
                    if (isWinnerCard) mWinnerFailDetail = "view_null";
                    markCardRenderFailed(i);
                    mFeedContainer.addView(itemRoot, new LinearLayout.LayoutParams(0, 0));
                    continue;
                }
                // A card counts as rendered once it has a view, before render() runs, so a card
                // whose render() throws is still included in the returned count.
                renderedCount++;
                ad.setInteractionListener(new UnionFeedAd.InteractionListener() {
                    @Override
                    public void onAdShow(View v) {
                    }

                    @Override
                    public void onAdClick(View v) {
                        mPendingClickAtMs = System.currentTimeMillis();
                        mPendingClickCardIndex = position;
                        // A new click clears any earlier leave time, so the click time is matched
                        // only with a later departure.
                        mLeaveAtMs = 0L;

                        try {
                            UnionAdInfo ai = ad instanceof UnionFeedAdImpl
                                    ? ((UnionFeedAdImpl) ad).getAdInfo() : null;
                            String pkg = ai == null ? null : ai.getPackageName();
                            boolean isDrawMode = ai != null && ai.isDrawMode();
                            String hintKind = resolveCardTaskKind(ad, position);
                            boolean isDownload = "download".equalsIgnoreCase(hintKind)
                                    || "install".equalsIgnoreCase(hintKind);
                            mPendingTaskKind = isDownload
                                    ? "download_install"
                                    : "browse";
                            mPendingClickPkgName = pkg;
                            // The per-card arrays hold 8 entries, so clicks on positions 8 and
                            // above set the page-level pending fields but no per-card download
                            // flag.
                            if (isDownload && position >= 0
                                    && position < mCardDownloadPending.length) {
                                mCardDownloadPending[position] = true;
                                mCardPendingPkg[position] = pkg;
                            }
                            BLogger.d("UAD_FEED_LOG",
                                    "FeedList click 记录: pos=%d taskKind=%s hintKind=%s pkg=%s isAppFromSdk=%b"
                                    , position, mPendingTaskKind, hintKind, pkg, isDrawMode);
                        } catch (Throwable t) {
                            // If reading the ad info fails, the click is treated as a browse task
                            // with no package name.
                            mPendingTaskKind = "browse";
                            mPendingClickPkgName = null;
                            BLogger.e("UAD_FEED_LOG", "FeedList click 信息读取异常，按浏览任务兜底: %s", t.getMessage());
                        }

                        BLogger.d("UAD_FEED_LOG", "FeedList click position=%d source=%s taskKind=%s", position, ad.getSource(), mPendingTaskKind);
                    }

                    @Override
                    public void onWatchVideoClick(View v) {
                    }
                });
                FrameLayout adContainer = itemRoot.findViewById(R.id.feed_list_item_container);
                // An Android view can have only one parent, and adding one that is still attached
                // throws. The ad's view is detached first.
                detachFromParent(realView);
                FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                if (mMatureUi) {
                    fillParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    fillParams.gravity = Gravity.TOP;
                    if (adContainer.getLayoutParams() != null) {
                        adContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                }
                adContainer.addView(realView, fillParams);
                if (mMatureUi) {
                    View scrimInChild = realView.findViewById(R.id.feed_media_scrim);
                    if (scrimInChild != null) {
                        scrimInChild.setVisibility(View.VISIBLE);
                    } else {
                        View containerScrim = itemRoot.findViewById(R.id.feed_item_scrim);
                        if (containerScrim != null) containerScrim.setVisibility(View.VISIBLE);
                    }
                }
                if (ad instanceof UnionFeedAdImpl && ((UnionFeedAdImpl) ad).canReward()) {
                    ((UnionFeedAdImpl) ad).setRenderCallback(() -> {
                        if (mHandler == null) return;
                        mHandler.post(() -> {
                            if (position >= 0 && position < mVideoStarted.length) {
                                mVideoStarted[position] = true;
                            }
                            if (position >= 0 && position < mVideoCoverPending.length) {
                                mVideoCoverPending[position] = false;
                            }
                            if (mPrimaryVideoPos == position) {
                                applyVideoMask(position, false);
                            }
                        });
                    });
                }
                ad.render();
                // These two steps are reached only if render() returned without throwing.
                if (isWinnerCard) mWinnerCardRendered = true;
                // Tracks the highest-CPM card rendered so far. Strict ">" keeps the earlier card
                // on a tie. This feeds tryPromoteRenderedCardAsPrimary.
                if (mPrimaryRenderedIndex < 0 || parseCpm(ad.getCpm()) > parseCpm(mAds.get(mPrimaryRenderedIndex).getCpm())) {
                    mPrimaryRenderedIndex = i;
                }
                if (mMatureUi) {
                    applyMatureCardFill(realView, ad);
                    // The fill is applied again after the next layout pass, and the bottom bar at
                    // 300, 900 and 1800 ms. Both calls must be safe to repeat on the same view.
                    realView.post(() -> applyMatureCardFill(realView, ad));
                    mHandler.postDelayed(() -> applyMatureImmersiveBottomBar(realView, ad), 300L);
                    mHandler.postDelayed(() -> applyMatureImmersiveBottomBar(realView, ad), 900L);
                    mHandler.postDelayed(() -> applyMatureImmersiveBottomBar(realView, ad), 1800L);
                }
            } catch (Throwable t) {
                BLogger.e("UAD_FEED_LOG", "FeedList render position=%d source=%s reason=render_throw msg=%s", position, ad.getSource(), t.getMessage());
                if (isWinnerCard) mWinnerFailDetail = "render_throw";
                markCardRenderFailed(position);
            }

            // A failed card is still added at zero size, so container children stay aligned with
            // ad positions, but it gets no CTA watcher.
            if (isCardRenderFailed(position)) {
                mFeedContainer.addView(itemRoot, new LinearLayout.LayoutParams(0, 0));
            } else {
                mFeedContainer.addView(itemRoot);
                attachCtaWatcher(itemRoot, position);
            }
        }
        if (mEnableVideoPlaybackPolicy) {
            // Muting runs right after rendering and again at 500, 1500 and 3000 ms, so it must be
            // safe to repeat.
            forceBaselineMuteAllVideos("after_render");
            mHandler.postDelayed(() -> forceBaselineMuteAllVideos("baseline_500ms"), 500L);
            mHandler.postDelayed(() -> forceBaselineMuteAllVideos("baseline_1500ms"), 1500L);
            mHandler.postDelayed(() -> forceBaselineMuteAllVideos("baseline_3000ms"), 3000L);
        }
        if (mMatureUi) {
            addMatureBottomFooter();
        }
        refreshAllCardTaskHints();
        if (mMatureUi) {
            applyMatureListDim();
            mFeedContainer.post(this::applyMatureListDim);
            // Reveals the list after 1 s unless it was already revealed. The flag stops it from
            // being shown twice.
            mHandler.postDelayed(() -> {
                if (!mMatureListRevealed && mFeedContainer != null) {
                    mMatureListRevealed = true;
                    mFeedContainer.setVisibility(View.VISIBLE);
                }
            }, 1000L);
        }
        BLogger.d("UAD_FEED_LOG", "FeedListAdActivity renderFeedAds 渲染结束 renderedCount=%d / totalCount=%d",
                renderedCount, mAds.size());
        return renderedCount;
    }

    private void addMatureBottomFooter() {
        // "&&" binds tighter than "||": the method returns only when the footer exists and is
        // attached. A footer that exists but was detached is replaced with a new one.
        if (!mMatureUi || mFeedContainer == null || mMatureBottomFooter != null
                && mMatureBottomFooter.getParent() != null) {
            return;
        }
        // Sizes are given in dp and converted to pixels. At density 3.0 the 80 dp height is 240 px
        // and the 24 dp padding is 72 px.
        float density = getResources().getDisplayMetrics().density;
        TextView footer = new TextView(this);
        footer.setText("已经滑到底了，可上滑去完成任务领奖");
        // White text with alpha 0xB3 (179/255, about 70% opaque).
        footer.setTextColor(0xB3ffffff);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(0xff000000);
        int hp = (int) (24 * density);
        footer.setPadding(hp, 0, hp, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (80 * density));
        mMatureBottomFooter = footer;
        mFeedContainer.addView(footer, p);
    }

}
