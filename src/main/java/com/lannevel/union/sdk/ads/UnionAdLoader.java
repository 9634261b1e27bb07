/*
 * Bridges union-layer ad slots and listeners to the AdTool ADX manager. initialize hands one built
 * AdTool configuration to AdTool.initialize, and the load methods reach the manager through
 * AdTool.getAdTool(). Each load method copies UnionAdSlot fields into a LiquidAdSlot and issues
 * the request. The asynchronous result then goes one of three ways: wrapped ads to the caller's
 * listener, failures and placeholder payloads to a RewardBackupCallback when one is supplied, or
 * an error to the listener otherwise. Feed and draw requests repeat once per ad count and deliver
 * lists, while reward is requested once and can hand off an ADX backup list.
 */
package com.lannevel.union.sdk.ads;

import android.content.Context;
import android.text.TextUtils;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.ConfigBackListener;
import com.lannevel.adx.sdk.LiquidAdSlot;
import com.lannevel.adx.sdk.LiquidDrawVideoAd;
import com.lannevel.adx.sdk.LiquidFeedAd;
import com.lannevel.adx.sdk.LiquidRewardVideoAd;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.adx.sdk.UnionCustomController;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.DrawVideoAdImpl;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionFeedAdImpl;
import com.lannevel.union.sdk.utils.UnionRewardAdCountUtils;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.ArrayList;
import java.util.List;

public class UnionAdLoader {
    /**
     * Puts every setting into a single AdTool.Builder and passes the result, together with
     * configBackListener, to AdTool.initialize; this class keeps no state of its own.
     */
    public static void initialize(Context mContext,
                                  String baseUrl,
                                  UnionCustomController unionCustomController,
                                  String oaid,
                                  String deviceId,
                                  boolean debug,
                                  String channel,
                                  ReportEngine reportEngine,
                                  boolean supportMultiProcess,
                                  ConfigBackListener configBackListener) {
        AdTool.initialize(new AdTool
                        .Builder()
                        .setDebug(debug)
                        .setChannel(channel)
                        .setContext(mContext)
                        .setBaseUrl(baseUrl)
                        .setReportEngine(reportEngine)
                        .supportMultiProcess(supportMultiProcess)
                        .setDeviceId(deviceId)
                        .setOaid(oaid)
                        .setUnionCustomController(unionCustomController)
                        .build(),
                configBackListener);
    }

    /**
     * Sends getAdCount() separate feed requests, each with its own listener. The caller's listener
     * can therefore receive up to that many onLoad or onError calls, and a count of zero or less
     * sends nothing and calls back nothing.
     */
    public static void loadLiquidFeedAd(final UnionAdSlot unionAdSlot, final UnionFeedAd.UnionFeedAdListener unionFeedAdListener, final RewardBackupCallback backupListener) {
        // A null slot goes straight to the listener with code -1 and never reaches the backup
        // callback.
        if (unionAdSlot == null) {
            if (null != unionFeedAdListener) {
                unionFeedAdListener.onError(-1, "请求Liquid信息流广告 unionAdSlot = null");
            }
            BLogger.e("UAD_LOG", "请求Liquid信息流广告 unionAdSlot = null");
            return;
        }

        BLogger.d("UAD_LOG", "请求Liquid信息流广告 adCount = %d", unionAdSlot.getAdCount());

        // Only slot id, app info, web info and the plugin flag go to the ADX slot; size, template
        // and rty_cn are kept for the wrapped ad's model instead.
        LiquidAdSlot liquidAdSlot = new LiquidAdSlot.Builder()
                .setSlotId(unionAdSlot.getSlotId())
                .setAppInfo(unionAdSlot.getAppInfo())
                .setWebInfo(unionAdSlot.getWebInfo())
                .setPlugin(unionAdSlot.isPlugin())
                .build();
        // The same LiquidAdSlot instance is reused for every request in the loop.
        for (int i = 0; i < unionAdSlot.getAdCount(); i++) {
            AdTool
                    .getAdTool()
                    .getAdxManager()
                    .loadFeedAd(liquidAdSlot, new LiquidFeedAd.FeedAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // With a backup callback, a failed request becomes an onAdEvent call
                            // with fixed values. The caller's listener then hears nothing, and the
                            // code and message only reach the log.
                            if (backupListener != null) {
                                backupListener.onAdEvent("__sdk__tt", "adx");
                            } else {
                                if (null != unionFeedAdListener) {
                                    unionFeedAdListener.onError(code, message);
                                }
                            }

                            BLogger.e("UAD_LOG", "请求Liquid广告失败 %d : %s", code, message);
                        }

                        @Override
                        public void onLoad(List<LiquidFeedAd> ads) {
                            // Entries are handled in order, and null entries are skipped. The
                            // first entry with a non-empty payload ends the whole batch and drops
                            // the ads already wrapped, so for example [real, placeholder, real]
                            // delivers nothing to onLoad.
                            if (null != ads && ads.size() != 0) {
                                List<UnionFeedAd> unionAdImpls = new ArrayList<>();
                                for (int i = 0; i < ads.size(); i++) {
                                    LiquidFeedAd ad = ads.get(i);
                                    if (null != ad) {
                                        String payload = ad.getPayload();
                                        ad.getUuid();
                                        if (!TextUtils.isEmpty(payload)) {
                                            if (backupListener != null) {
                                                // The placeholder's payload and extra info go to the
                                                // backup callback unchanged, instead of any error to
                                                // the listener.
                                                backupListener.onAdEvent(payload, ad.getExtraInfo());
                                            } else {
                                                if (null != unionFeedAdListener) {
                                                    unionFeedAdListener.onError(-1, "请求Liquid信息流广告返回占位符");
                                                }
                                            }

                                            BLogger.d("UAD_LOG", "请求Liquid信息流广告返回占位符");
                                            return;
                                        }
                                        // The model carries slot values under other names: express
                                        // width in adLevel, height in drawMode, template in
                                        // playUrl, rty_cn in sortOrder.
                                        UnionAdInfo adInfoModel = new UnionAdInfo(unionAdSlot.getSlotId(), "");
                                        // The int cast truncates toward zero, so for example an
                                        // express width of 359.9 is stored as 359.
                                        adInfoModel.setAdLevel((int) unionAdSlot.getExpressViewWidth());
                                        adInfoModel.setDrawMode((int) unionAdSlot.getExpressViewHeight());
                                        adInfoModel.setPlayUrl(unionAdSlot.getTemplate());
                                        adInfoModel.setSortOrder(unionAdSlot.getRty_cn());
                                        UnionFeedAdImpl unionAdImpl = new UnionFeedAdImpl(ads.get(i), adInfoModel);
                                        // Wrapped ads are collected only when a listener exists;
                                        // without one, the loop only builds and logs them.
                                        if (null != unionFeedAdListener) {
                                            unionAdImpls.add(unionAdImpl);
                                        }

                                        BLogger.d("UAD_LOG", "请求Liquid信息流广告成功 %s", unionAdImpl.toString());
                                    }
                                }
                                // A non-empty batch made only of null entries still calls onLoad,
                                // with an empty list.
                                if (null != unionFeedAdListener) {
                                    unionFeedAdListener.onLoad(unionAdImpls);
                                }
                                return;
                            }

                            // A null or empty list is routed the same way as a request failure.
                            if (backupListener != null) {
                                backupListener.onAdEvent("__sdk__tt", "adx");
                            } else {
                                if (null != unionFeedAdListener) {
                                    unionFeedAdListener.onError(-1, "请求Liquid信息流广告无返回数据");
                                }
                            }

                            BLogger.e("UAD_LOG", "请求Liquid信息流广告无返回数据");
                        }
                    });
        }
    }

    /**
     * Sends one reward request; getAdCount is only logged here. The result is resolved in this
     * order: no ad, then a non-empty ADX backup list, then an empty or "ownflow" payload treated
     * as a real ad, then any other payload treated as a placeholder. Unlike the feed path, each
     * hand-off to the backup callback also needs isBackupExhausted() to be false. Once backups are
     * exhausted, or no callback is given, the caller's listener gets the error instead.
     */
    public static void loadLiquidRewardVideoAd(final UnionAdSlot unionAdSlot, String source, final UnionRewardVideoAd.UnionRewardVideoAdListener unionRewardVideoAdListener, final RewardBackupCallback backupListener, String placementInfo, final boolean preload) {
        if (unionAdSlot == null) {
            if (null != unionRewardVideoAdListener) {
                unionRewardVideoAdListener.onError(-1, "请求Liquid激励视频广告 unionAdSlot = null");
            }
            BLogger.e("UAD_LOG", "请求Liquid激励视频广告 unionAdSlot = null");
            return;
        }

        BLogger.d("UAD_LOG", "请求Liquid激励视频广告 adCount =%d ", unionAdSlot.getAdCount());

        // Adds orientation, which the feed and draw slots leave out.
        LiquidAdSlot liquidAdSlot = new LiquidAdSlot.Builder()
                .setSlotId(unionAdSlot.getSlotId())
                .setOrientation(unionAdSlot.getOrientation())
                .setAppInfo(unionAdSlot.getAppInfo())
                .setWebInfo(unionAdSlot.getWebInfo())
                .setPlugin(unionAdSlot.isPlugin())
                .build();
        // The waterfall and timing values are set on the built slot rather than through the
        // builder. wf_sort is turned into a String by concatenation, so for example 3 becomes "3".
        liquidAdSlot.setCache_time(unionAdSlot.getCache_time());
        liquidAdSlot.setCpm(unionAdSlot.getCpm());
        liquidAdSlot.setRpm(unionAdSlot.getRpm());
        liquidAdSlot.setWf_sort(unionAdSlot.getWf_sort() + "");
        liquidAdSlot.setValid_time(unionAdSlot.getValid_time());
        liquidAdSlot.setWf_switch(unionAdSlot.getWf_switch());
        liquidAdSlot.setSource(source);
        liquidAdSlot.setIs_fs(unionAdSlot.getIs_fs());
        liquidAdSlot.setIs_force(unionAdSlot.isIs_force());
        liquidAdSlot.setUnitId(unionAdSlot.getUnitId());
        liquidAdSlot.setRty_cn(unionAdSlot.getRty_cn());
        liquidAdSlot.setStartFetchTime(unionAdSlot.getStartFetchTime());
        liquidAdSlot.setReq_count(unionAdSlot.getReq_count());

        // preload goes to the manager call and is also captured by the listener, where it decides
        // whether a delivered ad is counted.
        AdTool
                .getAdTool()
                .getAdxManager()
                .loadRewardVideoAd(liquidAdSlot, new LiquidRewardVideoAd.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // While backups remain, failure goes to onConfigSdkFailed with the source.
                        // This differs from the fixed onAdEvent values the feed path uses.
                        if (backupListener != null && !backupListener.isBackupExhausted()) {
                            backupListener.onConfigSdkFailed(source);
                        } else {
                            if (null != unionRewardVideoAdListener) {
                                unionRewardVideoAdListener.onError(code, message);
                            }
                        }

                        BLogger.e("UAD_LOG", "请求Liquid激励视频广告失败 %d : %s", code, message);
                    }

                    @Override
                    public void onLoad(LiquidRewardVideoAd liquidRewardVideoAd) {
                        // A null ad is routed like a request failure.
                        if (liquidRewardVideoAd == null) {
                            if (backupListener != null && !backupListener.isBackupExhausted()) {
                                backupListener.onConfigSdkFailed(source);
                            } else {
                                if (null != unionRewardVideoAdListener) {
                                    unionRewardVideoAdListener.onError(-1, "请求Liquid激励视频广告无返回数据");
                                }
                            }

                            BLogger.e("UAD_LOG", "请求Liquid激励视频广告无返回数据");
                            return;
                        }
                        // The backup list is checked before the payload, so a response carrying
                        // both a backup list and a real payload always takes the backup path.
                        List<String> backupList = liquidRewardVideoAd.getAdxBackupList();
                        String payload = liquidRewardVideoAd.getPayload();
                        liquidRewardVideoAd.getUuid();
                        BLogger.d("UAD_LOG", "choose payload=%d", backupList == null ? 0 : backupList.size());
                        // A non-empty backup list hands the request over to the backup callback
                        if (null != backupList && backupList.size() != 0) {
                            if (backupListener != null && !backupListener.isBackupExhausted()) {
                                // The ad is still wrapped, with only its size set, and stored in
                                // the callback together with the list before onSdkFailed runs with
                                // its extra info. That way both are already in place when the
                                // failure arrives.
                                UnionAdInfo adInfoModel = new UnionAdInfo(unionAdSlot.getSlotId(), "");
                                adInfoModel.setAdLevel((int) unionAdSlot.getExpressViewWidth());
                                adInfoModel.setDrawMode((int) unionAdSlot.getExpressViewHeight());

                                RewardVideoAdImpl unionRewardVideoAdImpl = new RewardVideoAdImpl(liquidRewardVideoAd, adInfoModel);
                                backupListener.setBackupList(backupList, unionRewardVideoAdImpl);
                                backupListener.onSdkFailed(liquidRewardVideoAd.getExtraInfo());
                                BLogger.d("UAD_LOG", "backupListener1:%s", backupListener.getClass().getName());
                            } else {
                                if (null != unionRewardVideoAdListener) {
                                    unionRewardVideoAdListener.onError(-1, "请求Liquid激励视频广告返回占位符3");
                                }
                            }

                            BLogger.d("UAD_LOG", "请求Liquid激励视频广告返回占位符4");
                            return;
                        }

                        // An empty payload and the literal "ownflow" both count as a deliverable
                        // ad. Any other non-empty payload falls through to the placeholder branch
                        // below.
                        if (TextUtils.isEmpty(payload) || "ownflow".equals(payload)) {
                            // As in the feed path, slot values go under other names: cpm as
                            // bidPrice, rpm as playUrlAlt, wf_switch as playUrl, req_count as
                            // slotType, rty_cn as sortOrder, is_force as app.
                            UnionAdInfo adInfoModel = new UnionAdInfo(unionAdSlot.getSlotId(), "");
                            adInfoModel.setAdLevel((int) unionAdSlot.getExpressViewWidth());
                            adInfoModel.setDrawMode((int) unionAdSlot.getExpressViewHeight());
                            adInfoModel.setBidPrice(unionAdSlot.getCpm());
                            adInfoModel.setPlayUrlAlt(unionAdSlot.getRpm());
                            adInfoModel.setPlayUrl(unionAdSlot.getWf_switch());
                            adInfoModel.setWfSort(unionAdSlot.getWf_sort());
                            adInfoModel.setValidTime(unionAdSlot.getValid_time());
                            adInfoModel.setSource(source);
                            // Stores elapsed time, not a clock value: a fetch started at 1000 ms
                            // and finished at 1450 ms stores 450.
                            adInfoModel.setTimestamp(System.currentTimeMillis() - unionAdSlot.getStartFetchTime());
                            adInfoModel.setSlotType(unionAdSlot.getReq_count());
                            adInfoModel.setSortOrder(unionAdSlot.getRty_cn());
                            adInfoModel.setApp(unionAdSlot.isIs_force());
                            // The app-install flag comes from the loaded ad, while every other
                            // field here comes from the slot or the source argument.
                            adInfoModel.setAppInstall(liquidRewardVideoAd.isApp());

                            RewardVideoAdImpl unionAdImpl = new RewardVideoAdImpl(liquidRewardVideoAd, adInfoModel);
                            // The reward counter rises only when a listener receives the ad and
                            // the load is not a preload.
                            if (null != unionRewardVideoAdListener) {
                                unionRewardVideoAdListener.onLoad(unionAdImpl);
                                if (!preload) {
                                    UnionRewardAdCountUtils.addRewardAdCount();
                                }
                            }

                            BLogger.d("UAD_LOG", "请求Liquid激励视频广告成功 %s", unionAdImpl.toString());

                            // onReset runs after every delivered ad, even when there is no
                            // listener and even for a preload.
                            if (backupListener != null) {
                                backupListener.onReset();
                            }
                            return;
                        }

                        // Any other payload is a placeholder, forwarded with its extra info while
                        // backups remain.
                        if (backupListener != null && !backupListener.isBackupExhausted()) {
                            backupListener.onAdEvent(payload, liquidRewardVideoAd.getExtraInfo());
                        } else {
                            if (null != unionRewardVideoAdListener) {
                                unionRewardVideoAdListener.onError(-1, "请求Liquid激励视频广告返回占位符1");
                            }
                        }

                        BLogger.d("UAD_LOG", "请求Liquid激励视频广告返回占位符2");
                    }
                }, preload);
    }

    /**
     * Same flow as loadLiquidFeedAd, with one request per getAdCount(), except that an "ownflow"
     * payload here counts as a real ad rather than a placeholder.
     */
    public static void loadLiquidDrawVideoAd(final UnionAdSlot unionAdSlot, final UnionDrawVideoAd.UnionDrawVideoAdListener unionDrawVideoAdListener, final RewardBackupCallback backupListener) {
        // As in the feed path, a null slot gets code -1 from the listener and skips the backup
        // callback.
        if (unionAdSlot == null) {
            if (null != unionDrawVideoAdListener) {
                unionDrawVideoAdListener.onError(-1, "请求Liquid视频流广告 unionAdSlot = null");
            }
            BLogger.e("UAD_LOG", "请求Liquid视频流广告 unionAdSlot = null");
            return;
        }

        BLogger.d("UAD_LOG", "请求Liquid视频流广告 adCount = %d", unionAdSlot.getAdCount());

        // As for feed, only id, app info, web info and the plugin flag are copied into the ADX
        // slot.
        LiquidAdSlot liquidAdSlot = new LiquidAdSlot.Builder()
                .setSlotId(unionAdSlot.getSlotId())
                .setAppInfo(unionAdSlot.getAppInfo())
                .setWebInfo(unionAdSlot.getWebInfo())
                .setPlugin(unionAdSlot.isPlugin())
                .build();
        // Each iteration is an independent request, so a count of 3 can give three separate onLoad
        // or onError calls.
        for (int i = 0; i < unionAdSlot.getAdCount(); i++) {
            AdTool
                    .getAdTool()
                    .getAdxManager()
                    .loadDrawVideoAd(liquidAdSlot, new LiquidDrawVideoAd.DrawVideoAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // With a backup callback, failures follow the feed path: fixed
                            // onAdEvent values are sent and the caller's listener is not told.
                            if (backupListener != null) {
                                backupListener.onAdEvent("__sdk__tt", "adx");
                            } else {
                                if (null != unionDrawVideoAdListener) {
                                    unionDrawVideoAdListener.onError(code, message);
                                }
                            }

                            BLogger.e("UAD_LOG", "请求Liquid视频流广告失败 %d : %s", code, message);
                        }

                        @Override
                        public void onLoad(List<LiquidDrawVideoAd> ads) {
                            if (null != ads && ads.size() != 0) {
                                List<UnionDrawVideoAd> unionAdImpls = new ArrayList<>();
                                for (int i = 0; i < ads.size(); i++) {
                                    LiquidDrawVideoAd ad = ads.get(i);
                                    if (null != ad) {
                                        String payload = ad.getPayload();
                                        ad.getUuid();
                                        // A non-empty payload other than "ownflow" ends the batch
                                        // as a placeholder and discards ads already wrapped. For
                                        // example, payloads ["", "ownflow", "x"] deliver nothing,
                                        // while ["", "ownflow"] deliver two ads.
                                        if (!TextUtils.isEmpty(payload) && !"ownflow".equals(payload)) {
                                            if (backupListener != null) {
                                                backupListener.onAdEvent(payload, ad.getExtraInfo());
                                            } else {
                                                if (null != unionDrawVideoAdListener) {
                                                    unionDrawVideoAdListener.onError(-1, "请求Liquid视频流广告返回占位符");
                                                }
                                            }

                                            BLogger.d("UAD_LOG", "请求Liquid视频流广告返回占位符");
                                            return;
                                        }

                                        UnionAdInfo adInfoModel = new UnionAdInfo(unionAdSlot.getSlotId(), "");
                                        adInfoModel.setAdLevel((int) unionAdSlot.getExpressViewWidth());
                                        adInfoModel.setDrawMode((int) unionAdSlot.getExpressViewHeight());
                                        // Unlike the feed wrapper, this one also receives the
                                        // whole UnionAdSlot, and only the express size goes into
                                        // the model.
                                        DrawVideoAdImpl unionAdImpl = new DrawVideoAdImpl(ads.get(i), adInfoModel, unionAdSlot);
                                        if (null != unionDrawVideoAdListener) {
                                            unionAdImpls.add(unionAdImpl);
                                        }

                                        BLogger.d("UAD_LOG", "请求Liquid视频流流广告成功 %s", unionAdImpl.toString());
                                    }
                                }
                                // The list can be empty when every entry was null, and onLoad is
                                // still called.
                                if (null != unionDrawVideoAdListener) {
                                    unionDrawVideoAdListener.onLoad(unionAdImpls);
                                }
                                return;
                            }

                            // A null or empty result is routed like a request failure: to the
                            // backup callback when present, otherwise as an error with code -1.
                            if (backupListener != null) {
                                backupListener.onAdEvent("__sdk__tt", "adx");
                            } else {
                                if (null != unionDrawVideoAdListener) {
                                    unionDrawVideoAdListener.onError(-1, "请求Liquid视频流广告无返回数据");
                                }
                            }

                            BLogger.e("UAD_LOG", "请求Liquid视频流广告无返回数据");
                        }
                    });
        }
    }
}
