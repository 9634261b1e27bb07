/*
 * Decides whether a page of feed-list ads takes the place of a reward or full-screen video. It
 * compares the feed list's highest cpm with the video cpm times a ratio. buildFeedListContext
 * gathers the page from BiddingAdPicker and works out its fill count and stage. dispatchToListener
 * makes the decision. When the feed list wins, it reprices the picked ads in place and passes a
 * FeedRewardAd to the reward listener's onLoad. Separate helpers build dedup keys for an ad and
 * test whether two key sets overlap.
 */
package com.lannevel.union.sdk.cache;

import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.FeedRewardAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 信息流列表接管激励/全屏页的比价逻辑。
 */
public final class FeedListBidding {

    private static final String TAG = "UAD_FEED_LOG";

    /**
     * 不携带视频品源组的比价入口。
     */
    public static boolean compareCpmAndLoad(UnionAdSlot adSlot, UnionAdInfo vvNativeModel, double showEcpmRatio,
                                            UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener) {
        // Same decision with no video ads attached to the resulting FeedRewardAd.
        return compareCpmAndLoadWithGroup(adSlot, vvNativeModel, showEcpmRatio, rewardListener, null);
    }

    /**
     * 激励/全屏侧 cpm（乘以比价乘子后）与信息流列表 topCpm 比对并决策是否接管。
     *
     * @param adSlot         媒体位
     * @param vvNativeModel  vv 原生广告（可为 null，走本地 avgCpm fallback）
     * @param showEcpmRatio  比价乘子（不大于 0 时按 1.0）
     * @param rewardListener 激励视频加载回调
     * @param videoAdGroup   激励+全屏配套视频品源（可为 null）
     */
    public static boolean compareCpmAndLoadWithGroup(UnionAdSlot adSlot, UnionAdInfo vvNativeModel,
                                                     double showEcpmRatio,
                                                     UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener,
                                                     VideoAdGroup videoAdGroup) {
        // Any throwable from context building or dispatch is logged and returns false, so the
        // caller treats it as "no takeover".
        try {
            FeedListContext ctx = buildFeedListContext(adSlot);
            if (ctx == null || ctx.isInvalid()) {
                return false;
            }
            // With no native model, the slot's average cpm is used instead. A lookup failure or a
            // non-positive average gives 0. Because topCpm is never below 0, a video cpm of 0
            // always lets a valid feed list take over.
            boolean isLocalFallback = (vvNativeModel == null);
            double videoCpm;
            if (isLocalFallback) {
                double avg = 0;
                try {
                    avg = AdTool.getAdTool().getAdxManager().getAvgCpm(adSlot.getSlotId());
                } catch (Throwable ignored) {
                }
                videoCpm = (avg > 0) ? avg : 0;
            } else {
                // An empty or non-numeric bid price parses to 0, with the same always-take-over
                // effect.
                videoCpm = parseCpm(vvNativeModel.getBidPrice());
            }
            return dispatchToListener(ctx, videoCpm, showEcpmRatio, rewardListener, videoAdGroup, isLocalFallback);
        } catch (Throwable t) {
            BLogger.e(TAG, "FeedList onBackFeedPageWindAd 比价异常: %s", t.getMessage());
            return false;
        }
    }

    /**
     * Returns null when the slot is null, when no feed-list slot ids are configured, or when the
     * picked page has no non-null ads. The trace id is the hex of System.nanoTime and only ties
     * together this run's log lines.
     */
    public static FeedListContext buildFeedListContext(UnionAdSlot adSlot) {
        if (adSlot == null) {
            return null;
        }
        String traceId = Long.toHexString(System.nanoTime());
        List<Long> nbsids = AdTool.getAdTool().getAdxManager().getFeedListSlotIds();
        int minFillCount = AdTool.getAdTool().getAdxManager().getFeedListMinFillCount();

        if (nbsids == null || nbsids.isEmpty()) {
            BLogger.d(TAG, "FeedList[trace=%s] 比价跳过：未下发 nbsids", traceId);
            return null;
        }

        // displayAds is the page as shown. uniqueAds is the same page with duplicates folded, used
        // only for counting.
        BiddingAdPicker.FeedPageResult pageResult = BiddingAdPicker.pickFeedListPage(nbsids, traceId);
        List<UnionFeedAd> pageAdsRaw = pageResult.displayAds;
        int rawValidCount = countValidAds(pageAdsRaw);
        if (rawValidCount <= 0) {
            BLogger.d(TAG, "FeedList[trace=%s] 比价跳过：所有场景全空", traceId);
            return null;
        }

        // 填充家数按去重后的广告计
        // Duplicate ads count once toward the fill count and stage, but the shown list and topCpm
        // still use every raw ad.
        int fillCount = countValidAds(pageResult.uniqueAds);
        double topCpm = maxCpm(pageAdsRaw);
        // The stage name comes from how the deduplicated fill count compares with the configured
        // minimum.
        String bidLevel = FeedListStage.resolveStageByCount(fillCount, minFillCount).name();
        // The raw list is passed as both ads and feedAds, and topCpm as both topCpm and avgCpm.
        return new FeedListContext(adSlot, pageAdsRaw, pageAdsRaw, fillCount, minFillCount, bidLevel,
                topCpm, topCpm, traceId);
    }

    /**
     * Returns true only when the feed list wins and the listener's onLoad returns normally. Every
     * other path returns false and leaves the listener uncalled.
     */
    public static boolean dispatchToListener(FeedListContext ctx, double videoCpm, double showEcpmRatio,
                                             UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener,
                                             VideoAdGroup videoAdGroup, boolean isLocalFallback) {
        if (ctx == null || ctx.isInvalid()) {
            return false;
        }
        if (rewardListener == null) {
            BLogger.e(TAG, "FeedList[trace=%s] 接管失败：rewardListener 为空", ctx.traceId);
            return false;
        }

        // 比价用 cpm × 乘子，乘子无效时取 1.0
        double effectiveRatio = (showEcpmRatio > 0) ? showEcpmRatio : 1.0;
        double effectiveVideoCpm = videoCpm * effectiveRatio;

        // 信息流最高 cpm 不低于有效 cpm 时接管，否则展示激励/全屏
        if (!(ctx.topCpm >= effectiveVideoCpm)) {
            BLogger.d(TAG, "【FeedList决策】trace=%s 信息流最高cpm=%.4f vs %s cpm=%.4f×%.2f=%.4f → 展示【%s】",
                    ctx.traceId, ctx.topCpm,
                    isLocalFallback ? "入口avg" : "激励/全屏赢家", videoCpm, effectiveRatio, effectiveVideoCpm,
                    isLocalFallback ? "通跑sl" : "激励/全屏");
            return false;
        }

        BLogger.d(TAG, "【FeedList决策】trace=%s 信息流最高cpm=%.4f vs %s cpm=%.4f×%.2f=%.4f → 展示【信息流广告页 %d张/%s】",
                ctx.traceId, ctx.topCpm,
                isLocalFallback ? "入口avg" : "激励/全屏赢家", videoCpm, effectiveRatio, effectiveVideoCpm,
                countValidAds(ctx.ads), ctx.bidLevel);

        // 接管时每条广告的展示价为 avgCpm - videoCpm
        double smartShowPrice = Math.max(0, ctx.avgCpm - videoCpm);
        // Here avgCpm equals topCpm, as buildFeedListContext passes it twice. With topCpm 15 and
        // videoCpm 10, every ad is priced 5. The raw videoCpm is subtracted, not the multiplied
        // one, and a ratio below 1 that would give a negative price gives 0: 10 vs 12×0.8 takes
        // over at 0. These are the same ad objects the picker returned, changed in place.
        for (UnionFeedAd ad : ctx.ads) {
            // Null ads or ads without info are left untouched but stay in the list handed to
            // FeedRewardAd.
            if (ad == null || ad.getAdInfo() == null) {
                continue;
            }
            ad.getAdInfo().setClickable(true);
            ad.getAdInfo().setPrice(smartShowPrice);
            ad.getAdInfo().setExpireTime(ctx.adSlot.getSlotId());
        }

        // FeedRewardAd receives the raw videoCpm here, while its ecpm is set below to the
        // multiplied value.
        FeedRewardAd feedRewardAd = new FeedRewardAd(ctx.adSlot, ctx.ads, ctx.feedAds, ctx.fillCount,
                ctx.minFillCount, ctx.bidLevel, ctx.topCpm, videoCpm);
        // A group carries either the reward pair or the full-screen pair with its timestamp. The
        // setter for the missing pair receives nulls and a 0 timestamp.
        if (videoAdGroup != null) {
            feedRewardAd.setRewardAds(videoAdGroup.rewardAd, videoAdGroup.secondRewardAd);
            feedRewardAd.setFullScreenAds(
                    videoAdGroup.fullScreenAd,
                    videoAdGroup.secondFullScreenAd,
                    videoAdGroup.timestamp);
        }
        // ecpm 使用乘以乘子后的 cpm
        feedRewardAd.setEcpm(effectiveVideoCpm);
        // If onLoad throws, the ads above have already been repriced in place, and the method
        // still returns false.
        try {
            rewardListener.onLoad(feedRewardAd);
            return true;
        } catch (Throwable t) {
            BLogger.e(TAG, "FeedList[trace=%s] rewardListener.onLoad 抛异常: %s", ctx.traceId, t.getMessage());
            return false;
        }
    }

    /**
     * 广告品源 dedup key 清单。key 优先级 pkg > app > icon/img/vid > title > reqId > fallback identityHashCode。
     */
    public static List<String> buildDedupKeys(UnionFeedAd ad) {
        // Stops at the first tier that yields a key. The tiers are package name, then app name,
        // then any of icon, image and video URLs, then titles, then request id. For example, an ad
        // with no package or app name but with an icon and an image gives two keys, "icon::…" and
        // "img::…". Both the ad's title and its info title can be added, so the title tier may
        // hold two keys. The fallback key includes the object's identity hash, so such an ad
        // rarely shares a key with another ad.
        List<String> keys = new ArrayList<>();
        if (ad == null) {
            return keys;
        }
        UnionAdInfo info = ad.getAdInfo();
        if (info != null) {
            if (!TextUtils.isEmpty(info.getPackageName())) {
                keys.add("pkg::" + info.getPackageName().trim());
                return keys;
            }
            if (!TextUtils.isEmpty(info.getAppName())) {
                keys.add("app::" + info.getAppName().trim());
                return keys;
            }
            addKeyIfPresent(keys, "icon", info.getIconUrl());
            addKeyIfPresent(keys, "img", info.getImg());
            addKeyIfPresent(keys, "vid", info.getVideo());
            if (!keys.isEmpty()) {
                return keys;
            }
        }
        try {
            // getTitle may throw. Its failure is ignored so that the info title and the later
            // tiers are still tried.
            addKeyIfPresent(keys, "title", ad.getTitle());
        } catch (Throwable ignored) {
            // 忽略 getTitle 异常
        }
        if (info != null) {
            addKeyIfPresent(keys, "title", info.getTitle());
        }
        if (!keys.isEmpty()) {
            return keys;
        }
        if (info != null && !TextUtils.isEmpty(info.getRequestId())) {
            keys.add("req::" + info.getRequestId().trim());
            return keys;
        }
        keys.add("fallback::" + (ad.getSource() != null ? ad.getSource() : "") + "::" + System.identityHashCode(ad));
        return keys;
    }

    /**
     * Values are trimmed after the emptiness check, so a value of only spaces still adds a key
     * such as "icon::".
     */
    private static void addKeyIfPresent(List<String> keys, String channel, String value) {
        if (!TextUtils.isEmpty(value)) {
            keys.add(channel + "::" + value.trim());
        }
    }

    /**
     * 任一 key 命中 combinedKeys 即视为同品源。
     */
    public static boolean containsAnyKey(List<String> childKeys, Set<String> combinedKeys) {
        // Null or empty key lists on either side count as no match rather than an error.
        if (childKeys == null || childKeys.isEmpty() || combinedKeys == null || combinedKeys.isEmpty()) {
            return false;
        }
        for (String k : childKeys) {
            if (combinedKeys.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts at 0, so an empty list, or prices that are all unparseable or negative, give 0.
     */
    private static double maxCpm(List<UnionFeedAd> ads) {
        if (ads == null) {
            return 0;
        }
        double max = 0;
        for (UnionFeedAd ad : ads) {
            if (ad == null || ad.getAdInfo() == null) {
                continue;
            }
            double cpm = parseCpm(ad.getAdInfo().getBidPrice());
            if (cpm > max) {
                max = cpm;
            }
        }
        return max;
    }

    /**
     * Counts non-null entries only. An ad whose info is null still counts.
     */
    private static int countValidAds(List<UnionFeedAd> ads) {
        if (ads == null) {
            return 0;
        }
        int cnt = 0;
        for (UnionFeedAd ad : ads) {
            if (ad != null) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Returns 0 for null, empty or non-numeric strings. For example, "12.5" gives 12.5 and "abc"
     * gives 0.
     */
    private static double parseCpm(String bidPrice) {
        if (TextUtils.isEmpty(bidPrice)) {
            return 0;
        }
        try {
            return Double.parseDouble(bidPrice);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Video ads attached to a takeover. The factories return null when the primary ad is missing,
     * or, for full screen, when the timestamp is not positive. A caller then passes null and no
     * video ads are attached.
     */
    public static final class VideoAdGroup {
        final UnionRewardVideoAd rewardAd;
        final UnionRewardVideoAd secondRewardAd;
        final UnionFullScreenVideoAd fullScreenAd;
        final UnionFullScreenVideoAd secondFullScreenAd;
        final long timestamp;

        private VideoAdGroup(UnionRewardVideoAd rewardAd, UnionRewardVideoAd secondRewardAd,
                             UnionFullScreenVideoAd fullScreenAd, UnionFullScreenVideoAd secondFullScreenAd,
                             long timestamp) {
            this.rewardAd = rewardAd;
            this.secondRewardAd = secondRewardAd;
            this.fullScreenAd = fullScreenAd;
            this.secondFullScreenAd = secondFullScreenAd;
            this.timestamp = timestamp;
        }

        public static VideoAdGroup ofRewardVideo(UnionRewardVideoAd rewardAd, UnionRewardVideoAd secondRewardAd) {
            if (rewardAd == null) {
                return null;
            }
            return new VideoAdGroup(rewardAd, secondRewardAd, null, null, 0L);
        }

        public static VideoAdGroup ofFullScreenVideo(UnionFullScreenVideoAd fullScreenAd,
                                                     UnionFullScreenVideoAd secondFullScreenAd,
                                                     long timestamp) {
            if (fullScreenAd == null || timestamp <= 0) {
                return null;
            }
            return new VideoAdGroup(null, null, fullScreenAd, secondFullScreenAd, timestamp);
        }
    }

    /**
     * Snapshot of one picked feed page, passed from buildFeedListContext to dispatchToListener.
     * The ads list is the picker's own list, not a copy, so repricing changes the picker's ad
     * objects.
     */
    public static final class FeedListContext {
        final UnionAdSlot adSlot;
        final List<UnionFeedAd> ads;
        final List<UnionFeedAd> feedAds;
        final int fillCount;
        final int minFillCount;
        final String bidLevel;
        final double topCpm;
        final double avgCpm;
        final String traceId;

        FeedListContext(UnionAdSlot adSlot, List<UnionFeedAd> ads, List<UnionFeedAd> feedAds,
                        int fillCount, int minFillCount, String bidLevel,
                        double topCpm, double avgCpm, String traceId) {
            this.adSlot = adSlot;
            this.ads = ads;
            this.feedAds = feedAds;
            this.fillCount = fillCount;
            this.minFillCount = minFillCount;
            this.bidLevel = bidLevel;
            this.topCpm = topCpm;
            this.avgCpm = avgCpm;
            this.traceId = traceId;
        }

        /**
         * A context with no list or with a deduplicated fill count of 0 or below is never
         * dispatched.
         */
        public boolean isInvalid() {
            return ads == null || fillCount <= 0;
        }
    }

}
