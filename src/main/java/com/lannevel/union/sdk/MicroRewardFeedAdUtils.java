package com.lannevel.union.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.wbl.ad.yzz.config.AdInitConfig;
import com.wbl.ad.yzz.config.AdInitialize;
import com.wbl.ad.yzz.config.IYzzAdInfo;
import com.wbl.ad.yzz.config.IYzzAdInfoListener;
import com.wbl.ad.yzz.config.micro.AdSlot;
import com.wbl.ad.yzz.config.micro.MicroAdNative;
import com.wbl.ad.yzz.config.micro.MicroAdsdk;
import com.wbl.ad.yzz.config.micro.MicroRewardFeedAd;

import java.util.List;

/**
 * 微变量激励信息流广告对外接口
 */
public class MicroRewardFeedAdUtils {

    private static final String TAG = "uad_MicroRewardFeedAd";
    private static volatile boolean sIsInit = false;
    private static volatile MicroAdHolder sShowingHolder;

    /**
     * 初始化微变量 SDK
     *
     * @param context  应用 Context
     * @param adxAppId 为空时不初始化
     */
    public static void initSdk(Context context, String adxAppId) {
        // Skips both a repeat call and an empty app id. sIsInit is set only after MicroAdsdk.init
        // returns, so a failed init can be retried.
        if (sIsInit || TextUtils.isEmpty(adxAppId)) {
            BLogger.d(TAG, "微变量SDK已初始化，跳过重复初始化");
            return;
        }
        try {
            if (!TextUtils.isEmpty(adxAppId)) {
                BDAdConfig.Builder baiduConfigBuilder = new BDAdConfig.Builder();
                MicroAdsdk.init(context, new AdInitConfig.Builder()
                        .setBaiduConfigBuilder(baiduConfigBuilder)
                        .build());
                sIsInit = true;
                BLogger.d(TAG, "微变量SDK初始化完成");
                // Registered only once init has succeeded, because the listener comes from the
                // initialized SDK.
                setupAdInfoListener();

                AdEventReporter.reportAdInit("wbl", 1, "");
            }
        } catch (Throwable e) {
            BLogger.d(TAG, "微变量SDK初始化失败: %s", e.getMessage());
            AdEventReporter.reportAdInit("wbl", 0, (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * 注册素材回调 IYzzAdInfoListener，拿到素材（title/link/webInfo）。
     * <p>
     * 列表可能包含多条广告信息，
     * 我们始终使用拼接后的结果更新当前正在展示的 holder 的素材字段。
     */
    private static void setupAdInfoListener() {
        try {
            AdInitialize adInitialize = AdInitialize.getInstance();
            if (adInitialize == null) {
                BLogger.d(TAG, "素材回调注册失败：AdInitialize 为空");
                return;
            }
            adInitialize.setupYzzAdInfoListener(new IYzzAdInfoListener() {
                @Override
                public void onYzzAdInfo(List<IYzzAdInfo> yzzAdInfoList) {
                    // Material is credited to the holder most recently passed to show(), not to
                    // the ad that produced it. Callbacks before any show() are dropped.
                    final MicroAdHolder holder = sShowingHolder;
                    if (yzzAdInfoList == null || yzzAdInfoList.isEmpty() || holder == null || holder.adInfo == null) {
                        BLogger.d(TAG, "onYzzAdInfo: 丢弃，素材数=%d，有归属广告=%s",
                                yzzAdInfoList == null ? 0 : yzzAdInfoList.size(),
                                (holder != null && holder.adInfo != null));
                        return;
                    }
                    StringBuilder titleBuilder = new StringBuilder();
                    StringBuilder descriptionBuilder = new StringBuilder();
                    StringBuilder linkBuilder = new StringBuilder();

                    // Null entries are skipped. Null fields become empty, so title, description
                    // and link keep the same positions in their lists.
                    int count = 0;
                    for (IYzzAdInfo yzzAdInfo : yzzAdInfoList) {
                        if (yzzAdInfo == null) continue;
                        if (count++ > 0) {
                            titleBuilder.append(",");
                            descriptionBuilder.append(",");
                            linkBuilder.append(",");
                        }
                        appendCsv(titleBuilder, yzzAdInfo.getTitle());
                        appendCsv(descriptionBuilder, yzzAdInfo.getDescription());
                        appendCsv(linkBuilder, yzzAdInfo.getLinkUrl());
                    }
                    holder.adInfo.setTitle(titleBuilder.toString());
                    holder.adInfo.setLink(linkBuilder.toString());
                    // The joined descriptions go into webInfo, not into a description field.
                    holder.adInfo.setWebInfo(descriptionBuilder.toString());

                    BLogger.d(TAG, "onYzzAdInfo: %d 条，title=%s, link=%s, webInfo=%s",
                            yzzAdInfoList.size(), titleBuilder, linkBuilder, holder.adInfo.getWebInfo());
                }
            });
            BLogger.d(TAG, "素材回调注册完成，等待微变量回调 onYzzAdInfo");
        } catch (Throwable e) {
            BLogger.d(TAG, "素材回调注册失败: %s", e.getMessage());
        }
    }

    /**
     * Appends one value, null as empty. The caller adds the commas, so "a", null and "c" give "a,,c".
     */
    private static void appendCsv(StringBuilder builder, String value) {
        builder.append(value == null ? "" : value);
    }

    /**
     * 异步加载激励信息流广告
     *
     * @param slotId   广告位ID（用于上报）
     * @param codeId   广告位ID（传给微变量）
     * @param coin     激励奖励金币数量
     * @param callback 加载回调
     */
    public static void loadRewardFeedAd(long slotId, String codeId, int coin, int coinLimit, String costEcpm, LoadCallback callback) {
        // Reports 60006 only for the missing-init case. A missing Activity only reaches the
        // callback, with -2.
        if (!sIsInit) {
            BLogger.d(TAG, "loadRewardFeedAd 失败：SDK未初始化，请先调用 MicroRewardFeedAdUtils.initSdk()");
            if (callback != null) callback.onError(-1, "SDK未初始化，请先调用 MicroRewardFeedAdUtils.initSdk()");
            AdEventReporter.reportAdError(slotId, "wbl", 60006, "");
            return;
        }
        // Ad Activities are excluded, so the ad never opens on top of another ad screen.
        Activity activity = UnionActivityUtils.getInstance().getCurrentNotAdActivity();
        if (activity == null) {
            BLogger.d(TAG, "loadRewardFeedAd 失败：获取当前 Activity 为空");
            if (callback != null) callback.onError(-2, "获取当前 Activity 失败");
            return;
        }
        final UnionAdSlot unionAdSlot = new UnionAdSlot.Builder().setSlotId(slotId).build();
        BLogger.d(TAG, "loadRewardFeedAd 开始请求：slotId=%d, codeId=%s, coin=%d, coinLimit=%d, costEcpm=%s", slotId, codeId,
                coin, coinLimit, costEcpm);

        AdEventReporter.reportRealAdSlot(unionAdSlot, "wbl");

        MicroAdNative adNative = MicroAdsdk.getAdManager().createAdNative(activity);
        // 传 codeId 给微变量
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(codeId)
                .setCoin(coin);
        // Optional limits are passed only when set. A coinLimit of 0 or less, or an empty
        // costEcpm, leaves the SDK default.
        if (coinLimit > 0) {
            builder.setCoinLimit(coinLimit);
        }
        if (!TextUtils.isEmpty(costEcpm)) {
            builder.setCostEcpm(costEcpm);
        }
        AdSlot adSlot = builder.build();
        // The holder is created before loading so the async callbacks below can fill in the same
        // instance.
        MicroAdHolder holder = new MicroAdHolder(buildAdInfo(slotId, codeId));
        adNative.loadRewardFeedAd(adSlot, new MicroAdNative.RewardFeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                BLogger.d(TAG, "onError: code=%d, msg=%s", code, msg);
                AdEventReporter.reportSlotError(unionAdSlot, "wbl", 60007, code + ":" + msg);
                if (callback != null) callback.onError(code, msg);
            }

            @Override
            public void onRewardFeedAdLoad(MicroRewardFeedAd ad) {
                BLogger.d(TAG, "onRewardFeedAdLoad: 素材缓存中，等待 onRewardFeedCached");
            }

            @Override
            public void onRewardFeedCached(MicroRewardFeedAd ad) {
                // isReady() turns true only here. onRewardFeedAdLoad alone leaves the holder
                // unready.
                holder.ad = ad;
                BLogger.d(TAG, "onRewardFeedCached: isReady=%s", ad != null ? ad.isReady() : "null");
            }
        }, new MicroAdNative.BidPriceCallback() {
            @Override
            public void onBidPrice(String price) {
                BLogger.d(TAG, "onBidPrice: price=%s", price);
                if (!TextUtils.isEmpty(price)) {
                    try {
                        // price 为分单位（如 "2567" = 25.67元），转元级别供展示与上报。
                        float cpm = Float.parseFloat(price);
                        holder.adInfo.setRequestCount((int) cpm);
                        // Locales that format with a decimal comma would give "25,67". The replace
                        // keeps a dot.
                        holder.adInfo.setBidPrice(String.format("%.2f", cpm / 100).replace(",", "."));
                        BLogger.d(TAG, "onBidPrice: cpm=%s, ecpm=%d", holder.adInfo.getBidPrice(), (int) cpm);
                    } catch (NumberFormatException e) {
                        BLogger.d(TAG, "onBidPrice: 价格解析失败 price=%s", price);
                    }
                }
                // Fill is reported and onLoad fires here even when price is empty or unparseable.
                // That can happen before onRewardFeedCached, so callers check isReady() before
                // show().
                AdEventReporter.reportAdFill(holder.adInfo);
                if (callback != null) callback.onLoad(holder);
            }
        });
    }

    /**
     * 构建 UnionAdInfo
     *
     * @param slotId 广告位ID（用于上报）
     * @param codeId 广告位ID（传给微变量，同时作为 unitId）
     */
    private static UnionAdInfo buildAdInfo(long slotId, String codeId) {
        // A null codeId becomes "", so the adInfo fields are never null.
        if (TextUtils.isEmpty(codeId)) codeId = "";
        UnionAdInfo adInfo = new UnionAdInfo(slotId, codeId);
        adInfo.setSource("wbl");
        adInfo.setUnitId(codeId);
        return adInfo;
    }

    /**
     * 加载回调
     */
    public interface LoadCallback {
        /**
         * 加载成功
         *
         * @param holder 广告持有者
         */
        void onLoad(MicroAdHolder holder);

        /**
         * 加载失败
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onError(int code, String msg);
    }

    /**
     * 广告展示交互回调
     */
    public interface InteractionCallback {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onFeedComplete();

        void onFeedError();

        /**
         * 激励回调到达
         *
         * @param isRewardValid  激励是否有效
         * @param rewardType     激励类型
         * @param supplementEcpm 补充 ECPM，>0 时已更新到 adInfo
         * @param count          extraBundle 中的 count
         * @param taskId         任务ID
         * @param extraBundle    额外扩展信息，key:supplementEcpm 补充的 ECPM 值(单位：分） key:count
         *                       key:taskId:任务ID
         */
        void onRewardArrived(boolean isRewardValid, int rewardType,
                             long supplementEcpm, long count, String taskId, Bundle extraBundle);
    }

    /**
     * 广告持有者，持有底层 ad 和构建好的 UnionAdInfo
     */
    public static class MicroAdHolder {
        final UnionAdInfo adInfo;
        MicroRewardFeedAd ad;
        private InteractionCallback interactionCallback;
        private Integer showCoin;
        private long exposureTime;

        MicroAdHolder(UnionAdInfo adInfo) {
            this.adInfo = adInfo;
        }

        /**
         * 设置展示时传给微变量的金币数
         */
        public void setCoin(int coin) {
            this.showCoin = coin;
        }

        public Integer getCoin() {
            return showCoin;
        }

        /**
         * 广告是否已准备好可以展示
         */
        public boolean isReady() {
            // Ready needs both the cached ad and the SDK's own readiness flag.
            return ad != null && ad.isReady();
        }

        /**
         * 获取构建好的 UnionAdInfo，对外展示/上报使用
         */
        public UnionAdInfo getAdInfo() {
            return adInfo;
        }

        /**
         * 展示价格（CPM，元），从 adInfo.bidPrice 读取。
         */
        public String getCpm() {
            // adInfo is final and set by the constructor, so this normally returns bidPrice. That
            // is null until a price arrives.
            return adInfo != null ? adInfo.getBidPrice() : "0";
        }

        public void setInteractionListener(InteractionCallback listener) {
            this.interactionCallback = listener;
        }

        /**
         * 设置金币数并展示广告
         *
         * @param coin 激励奖励金币数量
         */
        public void show(int coin) {
            // Stores the coin first; it is applied inside show() before display.
            setCoin(coin);
            show();
        }

        /**
         * 展示广告
         */
        public void show() {
            // Touch is reported before the checks, so it is counted even when showing is aborted.
            AdEventReporter.reportTouch(this.adInfo);
            if (!sIsInit) {
                BLogger.d(TAG, "show 失败：SDK未初始化");
                return;
            }
            if (!isReady()) {
                BLogger.d(TAG, "show 失败：广告未就绪");
                return;
            }
            Activity activity = UnionActivityUtils.getInstance().getCurrentNotAdActivity();
            if (activity == null) {
                BLogger.d(TAG, "show 失败：获取当前 Activity 为空");
                return;
            }
            AdEventReporter.reportAdShow(adInfo);
            // Set before display so material delivered by onYzzAdInfo lands on this holder. It
            // stays set after close.
            sShowingHolder = this;
            BLogger.d(TAG, "show 开始展示: adInfo=%s", adInfo);
            // Coin must reach the ad before showRewardFeedAd.
            applyShowCoinIfNeeded();
            ad.setRewardAdInteractionListener(new MicroRewardFeedAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    AdEventReporter.reportAdImpress(adInfo);
                    // Start of exposure. onAdClose measures the duration from this value.
                    exposureTime = System.currentTimeMillis();
                    BLogger.d(TAG, "onAdShow: cpm=%s", adInfo.getBidPrice());
                    if (interactionCallback != null) interactionCallback.onAdShow();
                }

                @Override
                public void onAdClick() {
                    BLogger.d(TAG, "onAdClick");
                    AdEventReporter.reportAdClick(adInfo);
                    if (interactionCallback != null) interactionCallback.onAdClick();
                }

                @Override
                public void onAdClose() {
                    BLogger.d(TAG, "onAdClose: exposureDuration=%dms",
                            System.currentTimeMillis() - exposureTime);
                    // Exposure duration is reported before the close event.
                    AdEventReporter.reportAdExposure(adInfo, System.currentTimeMillis() - exposureTime);
                    AdEventReporter.reportAdClose(adInfo);
                    if (interactionCallback != null) interactionCallback.onAdClose();
                }

                @Override
                public void onFeedComplete() {
                    BLogger.d(TAG, "onFeedComplete");
                    AdEventReporter.reportAdComplete(adInfo);
                    if (interactionCallback != null) interactionCallback.onFeedComplete();
                }

                @Override
                public void openFeedError() {
                    BLogger.d(TAG, "openFeedError");
                    AdEventReporter.reportAdError(adInfo.getSlotIdLong(), "wbl", 60009, "openFeedError");
                    if (interactionCallback != null) interactionCallback.onFeedError();
                }

                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraBundle) {
                    long supplementEcpm = 0L;
                    long count = 0L;
                    String taskId = null;
                    if (extraBundle != null) {
                        supplementEcpm = extraBundle.getLong("supplementEcpm", 0);
                        count = extraBundle.getLong("count", 0);
                        taskId = extraBundle.getString("taskId");
                    }
                    // A positive supplementEcpm replaces the bid price in fen. For example, 1234
                    // sets ecpm 1234 and bidPrice "12.34". Zero keeps the earlier price.
                    if (supplementEcpm > 0) {
                        // supplementEcpm 单位为「分」，转元级别写进 UnionAdInfo.bidPrice
                        adInfo.setRequestCount((int) supplementEcpm);
                        adInfo.setBidPrice(String.format("%.2f", supplementEcpm / 100f).replace(",", "."));
                    }
                    BLogger.d(TAG, "onRewardArrived: isRewardValid=%s, rewardType=%d, supplementEcpm=%d, count=%d, taskId=%s, cpm=%s",
                            isRewardValid, rewardType, supplementEcpm, count, taskId, adInfo.getBidPrice());
                    AdEventReporter.reportRewardOnly(adInfo);
                    if (interactionCallback != null) {
                        // The whole bundle is forwarded as well as the extracted values.
                        interactionCallback.onRewardArrived(isRewardValid, rewardType, supplementEcpm, count, taskId, extraBundle);
                    }
                }
            });
            ad.showRewardFeedAd(activity);
        }

        private void applyShowCoinIfNeeded() {
            // No coin set means the ad keeps the coin given at load time.
            if (ad == null || showCoin == null) return;
            try {
                ad.setCoin(showCoin);
                BLogger.d(TAG, "show 前设置 coin=%d", showCoin);
            } catch (Throwable e) {
                BLogger.d(TAG, "show 前设置 coin 失败: %s", e.getMessage());
            }
        }
    }
}
