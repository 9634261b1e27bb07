/*
 * Routes one waterfall entry (an AdTypeInfo) to the loader of the network named by its source
 * code. Before routing, it copies the entry's cpm, sort, valid time and a start time onto the
 * UnionAdSlot. The full screen, reward, express, native feed and splash methods each keep their
 * own source table, and each falls back to a ToutiaoAdLoader method for any source it does not
 * list. The slot is filled before the loader call, so the loader already sees the unit id, and for
 * some sources an app id from AdUnionTool. preloadVideoAds works apart from these: it builds slot
 * id and offset lists from the adx manager settings, stores the offsets through WaterfallOffsets,
 * then starts preloads in AdCacheManager.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.GromoreAdManager;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.UnionAdLoader;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告槽位分发器，负责根据平台和广告类型分发到不同的广告加载器进行处理。
 */
public class AdSlotDispatcher {

    /**
     * 加载全屏视频广告
     *
     * @param adSlot              广告槽位
     * @param rewardAdParams      全屏视频广告参数
     * @param currentWfAdItemInfo 当前瀑布流广告配置信息
     */
    public static void fetchFullScreenVideoAd(final UnionAdSlot adSlot,
                                              final RewardAdParams rewardAdParams,
                                              final AdTypeInfo currentWfAdItemInfo) {
        // source alone picks the branch below; a null source fails every equalsIgnoreCase test and
        // so reaches the Toutiao fallback.
        final String source = currentWfAdItemInfo.getSource();
        final String blockId = currentWfAdItemInfo.getUnitId();
        // All slot fields are set before any loader runs; wf_sort is stored as text, so sort 3
        // becomes "3".
        adSlot.setCpm(currentWfAdItemInfo.getCpm());
        adSlot.setWf_sort(currentWfAdItemInfo.getWf_sort() + "");
        adSlot.setValid_time(currentWfAdItemInfo.getValid_time());
        // is_fs is set to "1" here and in the express, native feed and splash methods, but
        // fetchRewardVideoAd never sets it.
        adSlot.setIs_fs("1");
        // Stamped just before the loader is called, after the waterfall entry has been read.
        adSlot.setStartFetchTime(System.currentTimeMillis());

        if ("gdt".equalsIgnoreCase(source)) {
            // In this method only gdt and vv also get an app id, read from AdUnionTool under the
            // same key; every other branch sets the unit id alone.
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adSlot.setUnitId(blockId);
            GdtAdHelper.loadInterstitialAd(adSlot, rewardAdParams);
        } else if ("tt".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadFullScreenVideoAd(adSlot, rewardAdParams);
        } else if ("ssp".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            BaiduAdAdapter.loadFullScreenVideoAd(adSlot, rewardAdParams);
        } else if ("ks".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            KuaishouAdLoader.loadFullScreenVideoRequest(adSlot, rewardAdParams);
        } else if ("smb".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            SigmobAdapter.loadFullScreenVideo(adSlot, rewardAdParams);
        } else if ("vv".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("vv"));
            adSlot.setUnitId(blockId);
            VivoAdHelper.loadFullScreenVideo(adSlot, rewardAdParams);
        } else if ("tpo".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            AnythinkAdapter.loadFullScreenVideo(adSlot, rewardAdParams);
        } else if ("mep".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            MepAdHelper.loadFullScreenVideo(adSlot, rewardAdParams);
        } else {
            // Any source not matched above is loaded as a Toutiao full screen video. This includes
            // op, noah and gm, which only fetchRewardVideoAd routes to their own loaders.
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadFullScreenVideoAd(adSlot, rewardAdParams);
        }
    }

    /**
     * 加载激励视频广告
     *
     * @param adSlot              广告槽位
     * @param rewardAdParams      激励视频广告参数
     * @param currentWfAdItemInfo 当前瀑布流广告配置信息
     */
    public static void fetchRewardVideoAd(final UnionAdSlot adSlot,
                                          final RewardAdParams rewardAdParams,
                                          final AdTypeInfo currentWfAdItemInfo) {
        final String source = currentWfAdItemInfo.getSource();
        // A unit that keeps dropping is swapped for its configured replacement (drop_replace_ids).
        final String blockId = AdDropManager.resolveUnitId(currentWfAdItemInfo.getUnitId());
        // Only the reward path copies the placement id onto the slot.
        adSlot.setPlacementId(currentWfAdItemInfo.getPlacementId());
        adSlot.setCpm(currentWfAdItemInfo.getCpm());
        adSlot.setWf_sort(currentWfAdItemInfo.getWf_sort() + "");
        adSlot.setValid_time(currentWfAdItemInfo.getValid_time());
        adSlot.setStartFetchTime(System.currentTimeMillis());

        // adx and ctest never set a unit id or app id and leave blockId unused. The slot gets the
        // rpm instead, and the raw source plus the listener, ad info, slot id and isBuff flag are
        // passed on from rewardAdParams.
        if ("adx".equalsIgnoreCase(source) || "ctest".equalsIgnoreCase(source)) {
            // rpm is copied only for these two sources; every other branch relies on cpm.
            adSlot.setRpm(currentWfAdItemInfo.getRpm());
            UnionAdLoader.loadLiquidRewardVideoAd(adSlot, source, rewardAdParams.rewardListener, rewardAdParams.adInfo, rewardAdParams.slotId, rewardAdParams.isBuff);
        } else if ("gdt".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adSlot.setUnitId(blockId);
            GdtAdHelper.loadRewardVideoAd(adSlot, rewardAdParams);
        } else if ("ssp".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            BaiduAdAdapter.loadRewardVideoAd(adSlot, rewardAdParams);
        } else if ("tt".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadRewardVideoAd(adSlot, rewardAdParams);
        } else if ("ks".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            KuaishouAdLoader.loadRewardVideoRequest(adSlot, rewardAdParams);
        } else if ("op".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            OppoAdapter.loadRewardVideo(adSlot, rewardAdParams);
        } else if ("noah".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            NoahAdManager.loadRewardVideoAd(adSlot, rewardAdParams);
        } else if ("smb".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            SigmobAdapter.loadRewardVideo(adSlot, rewardAdParams);
        } else if ("vv".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("vv"));
            adSlot.setUnitId(blockId);
            VivoAdHelper.loadRewardVideo(adSlot, rewardAdParams);
        } else if ("tpo".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            AnythinkAdapter.loadRewardVideo(adSlot, rewardAdParams);
        } else if ("gm".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            GromoreAdManager.loadRewardVideo(adSlot, rewardAdParams);
        } else if ("mep".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            MepAdHelper.loadRewardVideo(adSlot, rewardAdParams);
        } else {
            // Unmatched sources go to the Toutiao reward loader with the unit id as resolved
            // above.
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadRewardVideoAd(adSlot, rewardAdParams);
        }
    }

    /**
     * 预加载视频广告
     *
     * @param adInfo 请求的广告位信息
     */
    public static void preloadVideoAds(UnionAdInfo adInfo) {
        try {
            // slotIds drives the video preload and wfOffsets is handed to WaterfallOffsets. Both
            // start with the same first entry but take different configured ids after it.
            List<Long> slotIds = new ArrayList<>();
            List<Long> wfOffsets = new ArrayList<>();

            // A configured id of 0 or less counts as not set in the checks below.
            long biddingSlotId = AdTool.getAdTool().getAdxManager().getBiddingSlotId();
            long highestSlotId = AdTool.getAdTool().getAdxManager().getHighestSlotId();
            long otherAdSlotId = AdTool.getAdTool().getAdxManager().getOtherAdSlotId();
            long fullBiddingSlotId = AdTool.getAdTool().getAdxManager().getFullBiddingSlotId();
            long feedBiddingSlotId = AdTool.getAdTool().getAdxManager().getFeedBiddingSlotId();
            long splashBiddingSlotId = AdTool.getAdTool().getAdxManager().getSplashBiddingSlotId();
            long currentSlotId = adInfo.getSlotIdLong();

            //命中任一链路且 getExpireTime() 有效时，用它作为首个广告位
            if ((biddingSlotId == currentSlotId //竞价路
                    || highestSlotId == adInfo.getSlotIdLong()
                    || otherAdSlotId == adInfo.getSlotIdLong()
                    || feedBiddingSlotId == adInfo.getSlotIdLong() //信息流视频竞价路
                    || fullBiddingSlotId == adInfo.getSlotIdLong() //插全屏视频竞价路
                    || splashBiddingSlotId == adInfo.getSlotIdLong()) //开屏全屏视频竞价路
                    && adInfo.getExpireTime() > 0) {
                // When the current slot id equals any of the six configured ids and
                // getExpireTime() is positive, that value leads both lists instead of the slot id.
                // Unset ids are 0, so a current slot id of 0 also matches whenever any of them is
                // unset.
                slotIds.add(adInfo.getExpireTime());
                wfOffsets.add(adInfo.getExpireTime());
            }else{
                slotIds.add(adInfo.getSlotIdLong());
                wfOffsets.add(adInfo.getSlotIdLong());
            }
            //插全屏视频竞价路
            if (fullBiddingSlotId > 0) {
                slotIds.add(fullBiddingSlotId);
                wfOffsets.add(fullBiddingSlotId);
            }
            //信息流视频竞价路
            if (feedBiddingSlotId > 0) {
                slotIds.add(feedBiddingSlotId);
                wfOffsets.add(feedBiddingSlotId);
            }
            //竞价路
            if (biddingSlotId > 0) {
                // The bidding, highest and other ids reach only wfOffsets, never slotIds.
                wfOffsets.add(biddingSlotId);
            }
            if (highestSlotId > 0) {
                wfOffsets.add(highestSlotId);
            }
            if (otherAdSlotId > 0) {
                wfOffsets.add(otherAdSlotId);
            }
            //开屏全屏视频竞价路
            if (splashBiddingSlotId > 0) {
                // The splash id reaches only slotIds, never wfOffsets.
                slotIds.add(splashBiddingSlotId);
            }

            // Offsets are stored before either preload starts. Example: current slot 100 equals
            // the bidding id 100, expire time is 500, full is 200, splash is 300, and all others
            // are 0. This gives slotIds [500, 200, 300] and wfOffsets [500, 200, 100].
            WaterfallOffsets.updateFinalWfOffsets(wfOffsets);

            AdCacheManager.getInstance().preLoadWfVideoAd(0L, slotIds, true);
            AdCacheManager.getInstance().preloadFeedListWf(0L);

        } catch (Exception e) {
            // Any exception from reading settings, updating offsets or starting the preloads is
            // caught here. The steps after the failing one are skipped and only the message is
            // logged, so the caller never sees the failure.
            BLogger.e("UAD_SPLASH_LOG", "preloadUnionVideoAd error:%s", e.getMessage());
        }
    }

    /**
     * 加载模板渲染广告
     *
     * @param adSlot              广告槽位
     * @param rewardAdParams      广告参数
     * @param currentWfAdItemInfo 当前瀑布流广告配置信息
     */
    public static void fetchExpressAd(final UnionAdSlot adSlot,
                                      final RewardAdParams rewardAdParams,
                                      final AdTypeInfo currentWfAdItemInfo) {
        final String source = currentWfAdItemInfo.getSource();
        final String blockId = currentWfAdItemInfo.getUnitId();
        adSlot.setCpm(currentWfAdItemInfo.getCpm());
        adSlot.setWf_sort(currentWfAdItemInfo.getWf_sort() + "");
        adSlot.setValid_time(currentWfAdItemInfo.getValid_time());
        adSlot.setIs_fs("1");
        adSlot.setStartFetchTime(System.currentTimeMillis());
        // The width is the screen width in dp less 20, so 360 dp gives 340. Only the express and
        // native feed methods set it.
        adSlot.setExpressViewWidth(UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext()) - 20);

        // Express routes only gdt, tt, ssp and ks; smb, vv and every other source use the Toutiao
        // express feed loader.
        if ("gdt".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adSlot.setUnitId(blockId);
            GdtAdHelper.loadFullScreenFeedAd(adSlot, rewardAdParams);
        } else if ("tt".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadExpressFeedAdForRequest(adSlot, rewardAdParams);
        } else if ("ssp".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            BaiduAdAdapter.loadTemplateFeedAd(adSlot, rewardAdParams);
        } else if ("ks".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            KuaishouAdLoader.loadFeedRequest(adSlot, rewardAdParams);
        } else {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadExpressFeedAdForRequest(adSlot, rewardAdParams);
        }
    }

    /**
     * 加载自渲染广告
     *
     * @param adSlot              广告槽位
     * @param rewardAdParams      广告参数
     * @param currentWfAdItemInfo 当前瀑布流广告配置信息
     */
    public static void fetchNativeFeedVideoAd(final UnionAdSlot adSlot,
                                              final RewardAdParams rewardAdParams,
                                              final AdTypeInfo currentWfAdItemInfo) {
        final String source = currentWfAdItemInfo.getSource();
        final String blockId = currentWfAdItemInfo.getUnitId();
        adSlot.setCpm(currentWfAdItemInfo.getCpm());
        adSlot.setWf_sort(currentWfAdItemInfo.getWf_sort() + "");
        adSlot.setValid_time(currentWfAdItemInfo.getValid_time());
        adSlot.setIs_fs("1");
        adSlot.setStartFetchTime(System.currentTimeMillis());
        adSlot.setExpressViewWidth(UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext()) - 20);
        // Logs the raw configured unit id before it is set on the slot.
        BLogger.d("UAD_FEED_NATIVE_LOG", "%d fetchNativeFeedVideoAd:%s unitId:%s", adSlot.getSlotId(), source, blockId);

        // Only tt, ssp, gdt, ks and smb are routed here; vv, tpo and mep, which the video methods
        // route, fall to the Toutiao self render loader.
        if ("tt".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadSelfRenderFeedAdForRequest(adSlot, rewardAdParams);
        } else if ("ssp".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            BaiduAdAdapter.loadNativeFeedAd(adSlot, rewardAdParams);
        } else if ("gdt".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adSlot.setUnitId(blockId);
            GdtAdHelper.renderFullScreenSelfAd(adSlot, rewardAdParams);
        } else if ("ks".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            KuaishouAdLoader.loadSelfRenderFullScreenRequest(adSlot, rewardAdParams);
        } else if ("smb".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            SigmobAdapter.loadSelfRenderFeed(adSlot, rewardAdParams);
        } else {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadSelfRenderFeedAdForRequest(adSlot, rewardAdParams);
        }
    }

    /**
     * 加载全屏视频开屏
     *
     * @param adSlot              广告槽位
     * @param rewardAdParams      广告参数
     * @param currentWfAdItemInfo 当前瀑布流广告配置信息
     */
    public static void fetchFullSplashVideoAd(final UnionAdSlot adSlot,
                                              final RewardAdParams rewardAdParams,
                                              final AdTypeInfo currentWfAdItemInfo) {
        final String source = currentWfAdItemInfo.getSource();
        final String blockId = currentWfAdItemInfo.getUnitId();
        adSlot.setCpm(currentWfAdItemInfo.getCpm());
        adSlot.setWf_sort(currentWfAdItemInfo.getWf_sort() + "");
        adSlot.setValid_time(currentWfAdItemInfo.getValid_time());
        adSlot.setIs_fs("1");
        adSlot.setStartFetchTime(System.currentTimeMillis());
        BLogger.d("UAD_SPLASH_LOG", "%d fetchFullSplashVideoAd:%s unitId:%s", adSlot.getSlotId(), source, blockId);
        // Splash routes gdt, tt, ssp, ks and smb; every other source uses
        // ToutiaoAdLoader.loadExpressSplashAd.
        if ("gdt".equalsIgnoreCase(source)) {
            adSlot.setAppId(AdUnionTool.getAdTool().getAppId("gdt"));
            adSlot.setUnitId(blockId);
            GdtAdHelper.loadSplashAd(adSlot, rewardAdParams);
        } else if ("tt".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadExpressSplashAd(adSlot, rewardAdParams);
        } else if ("ssp".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            BaiduAdAdapter.loadSplashAd(adSlot, rewardAdParams);
        } else if ("ks".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            KuaishouAdLoader.loadSplashAdRequest(adSlot, rewardAdParams);
        } else if ("smb".equalsIgnoreCase(source)) {
            adSlot.setUnitId(blockId);
            SigmobAdapter.loadFullScreenSplash(adSlot, rewardAdParams);
        } else {
            adSlot.setUnitId(blockId);
            ToutiaoAdLoader.loadExpressSplashAd(adSlot, rewardAdParams);
        }
    }

    /**
     * 不处理
     *
     * @param adSlot              广告槽位
     * @param rewardAdParams      广告参数
     * @param currentWfAdItemInfo 当前瀑布流广告配置信息
     */
    public static void fetchNoop(final UnionAdSlot adSlot, final RewardAdParams rewardAdParams, final AdTypeInfo currentWfAdItemInfo) {

    }

}
