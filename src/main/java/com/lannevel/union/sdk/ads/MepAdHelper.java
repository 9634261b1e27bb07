/*
 * Adapts the PTG ad SDK to the union ad layer under the source name "mep". initSdk parses an
 * "appId&secret" config and keeps the app id as the media id. Each load method checks the slot and
 * the sdkInited flag, reports the request, builds a PTG AdSlot and starts a load on the current
 * non-ad activity. Each show method displays a ready ad or reports a no-show. sendWinNotification
 * and sendLossNotification tell the PTG ad it won or lost a bid, with a price taken from the
 * competing ad, or from the slot's average CPM when there is no competitor.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.BiddingReportData;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.UnionSplashAd;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;
import com.lannevel.union.sdk.feed.MultiSourceSplashAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.feed.RewardVideoAdImpl;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.feed.UnionAdWrapper;
import com.lannevel.union.sdk.cache.AdCacheHelper;
import com.lannevel.union.sdk.cache.BiddingReportUtil;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.report.BuffAdEventReporter;
import com.lannevel.union.sdk.utils.ExtraParamsUtils;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.ptg.adsdk.lib.PtgAdSdk;
import com.ptg.adsdk.lib.PtgSDKConfig;
import com.ptg.adsdk.lib.interf.PtgCustomController;
import com.ptg.adsdk.lib.interf.PtgInteractionAd;
import com.ptg.adsdk.lib.interf.PtgRewardVideoAd;
import com.ptg.adsdk.lib.interf.PtgSplashAd;
import com.ptg.adsdk.lib.model.AdBidLossReason;
import com.ptg.adsdk.lib.model.AdSlot;
import com.ptg.adsdk.lib.model.PtgAdLoadType;
import com.ptg.adsdk.lib.provider.PtgAdNative;

public class MepAdHelper {
    /**
     * Read by every load method: while it is false, loads fail at once with error reports, or hand
     * off to a backup in the splash case.
     */
    private static boolean sdkInited = false;
    /**
     * Holds the app id part of the init config and is passed to ExtraParamsUtils to build the
     * media extra for reward and full-screen requests.
     */
    private static String mediaId;

    public static void initSdk(Context context, String config, boolean debug) {
        try {
            if (!TextUtils.isEmpty(config) && !sdkInited) {
                // The config must split into exactly two non-empty parts. For example, "123&abc"
                // gives app id "123" and secret "abc". Input such as "123&" splits to one part and
                // is skipped without any report.
                String[] ids = config.split("&");
                if (ids != null && ids.length == 2) {
                    String appId = ids[0];
                    String channelId = ids[1];
                    if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channelId)) {
                        mediaId = appId;
                        final boolean permissionAllowed = !AdTool.getAdTool().getAdxManager().isForbidPerm();
                        // The second config part is passed as the media secret; debug turns on SDK
                        // debug mode.
                        PtgAdSdk.init(context, new PtgSDKConfig.Builder().setMediaId(appId).setMediaSecret(channelId).setDebug(debug).setPtgCustomController(new PtgCustomController() {

                        }).build(), new PtgAdSdk.Callback() {

			});
                    }
                }
            }
        } catch (Exception e) {
            BLogger.e("UAD_LOG",
                    "FWMP SDK初始化异常 %s", e.getMessage());
            // A null exception message is reported as an empty string so the report always carries
            // a string.
            AdEventReporter.reportAdInit("mep", 0, e.getMessage() == null ? "" : e.getMessage());
            e.printStackTrace();
        }
    }

    public static void loadRewardVideo(final UnionAdSlot unionAdSlot, final RewardAdParams params) {
        // Without params there is no listener to notify, so the call returns silently.
        if (params == null) {
            return;
        }
        // The listener always receives 60006. The report code differs: 60001 when the SDK is
        // initialized but the slot is null, and 60006 when the SDK is not initialized. The slot id
        // falls back to 0 when the slot is null.
        if (unionAdSlot == null || !sdkInited) {
            if (params.rewardListener != null) {
                params.rewardListener.onError(60006, "请求MEP激励视频广告错误");
            }
	    // Buff requests are reported through the buff reporter, and all other requests through the
	    // normal ad reporter.
	    if (params.isBuff) {
               BuffAdEventReporter.reportSlotEvent(unionAdSlot == null ? 0 : unionAdSlot.getSlotId(), "mep", sdkInited ? 60001 : 60006, "");
	    } else {
               AdEventReporter.reportAdError(unionAdSlot == null ? 0 : unionAdSlot.getSlotId(), "mep", sdkInited ? 60001 : 60006, "");
	    }
            BLogger.e("UAD_LOG",
                    "FWMP请求激励视频广告错误 %d", 60006);
            return;
        }
        // For buff requests, a cached ad already present for the unit stops a new load. If
        // adInfo.onLoadError returns false, the request falls back through
        // onConfigSdkFailed("mep").
        if (params.isBuff && AdCacheHelper.hasCachedUnitBuff(unionAdSlot.getUnitId())) {
            if (params.adInfo != null && !params.adInfo.onLoadError(60007,
		unionAdSlot.getUnitId() + "广告位已经存在缓存")) {
		params.adInfo.onConfigSdkFailed("mep");
            }
            return;
        }

         // Requests a single ad and caches the slot for reporting before the load starts.
         unionAdSlot.setAdCount(1);
	 AdEventReporter.cacheSlot(unionAdSlot, "mep", params.isBuff);
         BLogger.d("UAD_LOG", "FWMP请求激励视频广告 unitId=%s", unionAdSlot.getUnitId());
         // Unlike the splash request, the reward request carries media extra built from mediaId
         // and the slot.
         AdSlot slot = new AdSlot.Builder()
                .setPtgSlotId(unionAdSlot.getUnitId())
                .setMediaExtra(ExtraParamsUtils.getExtraParams(mediaId, unionAdSlot))
                .build();
         
	 PtgAdSdk.get().loadRewardVideoAd(
		UnionActivityUtils.getInstance().getCurrentNotAdActivity(), 
		slot,
               	new PtgAdNative.RewardVideoAdListener() {

	    });
    }

    public static void showRewardVideo(PtgRewardVideoAd ptgRewardVideoAd, UnionAdInfo adInfo) {
        // Shows only an ad that exists and reports ready, on the current activity; any other case
        // is reported as a no-show for adInfo.
        if (ptgRewardVideoAd != null && ptgRewardVideoAd.isReady()) {
            ptgRewardVideoAd.showRewardVideoAd(UnionActivityUtils.getInstance().getCurrentActivity());
        } else {
            AdEventReporter.reportAdNoShow(adInfo, "mep");
        }
    }

    public static void loadSplash(final UnionAdSlot adSlot, final UnionSplashAd.UnionSplashAdListener splashAdListener,
                                  final RewardBackupCallback backupCallback, String sourceUnit, long timeoutMs, final boolean bidding) {
        // Works on a clone so the caller's slot is left unchanged. If cloning fails, the null slot
        // falls into the error path below.
        UnionAdSlot unionAdSlot = null;
        try {
            unionAdSlot = adSlot.clone();
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "FWMP开屏广告clone adSlot失败");

	}

        if (unionAdSlot == null || !sdkInited) {
            if (splashAdListener != null) {
                // When the SDK is not initialized and the backup still has sources left, the
                // request goes to the backup and the listener gets no error. With no listener at
                // all, the method returns without reporting.
                if (!sdkInited && backupCallback != null && !backupCallback.isBackupExhausted()) {
                    backupCallback.onConfigSdkFailed("mep");
                    BLogger.e("UAD_LOG", "请求MEP开屏广告未初始化,进行补余");
                    return;
		}
                splashAdListener.onError(60006, "请求MEP开屏广告错误");

		AdEventReporter.reportAdError(unionAdSlot == null ? 0 : unionAdSlot.getSlotId(), "mep", sdkInited ? 60001 : 60006, "");
		BLogger.e("UAD_LOG", "请求TT开屏广告错误%d", 60006);
            }
            return;
        }
	AdEventReporter.reportRealAdSlot(unionAdSlot, "mep");
        BLogger.d("UAD_LOG", "FWMP请求MP开屏广告 unitId=%s timeout=%d", unionAdSlot.getUnitId(), timeoutMs);

        MultiSourceSplashAd splashWrapperAd = new MultiSourceSplashAd(null, "mep");

        // Width is the screen width in dp. Height defaults to the full screen height converted
        // from px to dp, and a positive express height on the slot replaces it: for example, a
        // slot height of 600 gives 600.
        float expressViewWidth = UIUtils.getScreenWidthDp(AdUnionTool.getAdTool().getContext());
        float expressViewHeight = UIUtils.px2dip(AdUnionTool.getAdTool().getContext(),
                UIUtils.getScreenHeightInPx(AdUnionTool.getAdTool().getContext()));
        if (unionAdSlot.getExpressViewHeight() > 0) {
            expressViewHeight = unionAdSlot.getExpressViewHeight();
	}

	AdSlot slot = new AdSlot.Builder()
                .setPtgSlotId(unionAdSlot.getUnitId())
                .setAdLoadType(bidding ? PtgAdLoadType.PRELOAD : PtgAdLoadType.LOAD)
		.setExpressViewAcceptedDpSize(expressViewWidth, expressViewHeight)
                .build();

        // unionAdSlot is assigned twice, so it is not effectively final and cannot be captured by
        // the anonymous listener; this final copy can be.
        final UnionAdSlot requestSlot = unionAdSlot;
        PtgAdSdk.get().loadSplashAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(), slot,
                new PtgAdNative.SplashAdListener() {

                });
    }

    public static void showSplash(PtgSplashAd ptgSplashAd, ViewGroup container, UnionAdInfo adInfo) {
        // Same ready check as reward; the ad is shown inside the given container.
        if (ptgSplashAd != null && ptgSplashAd.isReady()) {
            ptgSplashAd.showAd(container);
        } else {
            AdEventReporter.reportAdNoShow(adInfo, "mep");
        }
    }

    public static void loadFullScreenVideo(final UnionAdSlot slot, final RewardAdParams params) {
        if (params == null) {
            return;
        }
	// Unlike the reward path, the listener receives the same 60001 or 60006 code that is reported.
	// Full-screen requests also skip the buff cache check.
	if (slot == null || !sdkInited) {
            if (params.fullScreenListener != null) {
                params.fullScreenListener.onError(sdkInited ? 60001 : 60006, "请求MEP全屏插屏广告错误");
            }
	    if (params.isBuff) {
               BuffAdEventReporter.reportSlotEvent(slot == null ? 0 : slot.getSlotId(), "mep", sdkInited ? 60001 : 60006, "");
	    } else {
               AdEventReporter.reportAdError(slot == null ? 0 : slot.getSlotId(), "mep", sdkInited ? 60001 : 60006, "");
	    }
          BLogger.e("UAD_LOG", "FWMP请求MP全屏插屏广告错误 isBuff:%b", params.isBuff);
            return;
	}
         
	AdEventReporter.cacheSlot(slot, "mep", params.isBuff);
         BLogger.d("UAD_LOG",
                "FWMP请求MP全屏插屏广告 unitId=%s isBuff=%b", slot.getUnitId(), params.isBuff);

	 UnionAdWrapper unionAdWrapper = new UnionAdWrapper(null, "mep");

        AdSlot ptgAdSlot = new AdSlot.Builder()
                .setPtgSlotId(slot.getUnitId())
                .setMediaExtra(ExtraParamsUtils.getExtraParams(mediaId, slot))
                .build();

        // Full-screen requests are loaded through PTG's interaction express ad API.
        PtgAdSdk.get().loadInteractionExpressAd(UnionActivityUtils.getInstance().getCurrentNotAdActivity(),
                ptgAdSlot, new PtgAdNative.InteractionExpressAdListener() {

                });

    }

    public static void showFullScreenVideo(PtgInteractionAd ptgInteractionAd, UnionAdInfo adInfo, Activity activity) {
        // Shows on the activity the caller passes, not on the tracked current activity.
        if (ptgInteractionAd != null && ptgInteractionAd.isReady()) {
            ptgInteractionAd.showInteractionAd(activity);
        } else {
            AdEventReporter.reportAdNoShow(adInfo, "mep");
        }
    }

    /**
     * Branches on the winner's interface type, then casts to a concrete class. A winner of another
     * class throws ClassCastException, and the catch below reports that as a third_bidding_win
     * error. A winner without ad info or without a PTG ad returns without notifying.
     */
    public static void sendWinNotification(long slotId, Object winAd, Object failAd) {
        try {
            if (winAd instanceof UnionRewardVideoAd) {
                RewardVideoAdImpl ad = (RewardVideoAdImpl) winAd;
                if (ad.getAdInfo() == null) {
                    return;
                }
		PtgRewardVideoAd ptgAd = ad.getPtgRewardVideoAd();
		if (ptgAd == null) {
                    return;
                }
		
		BLogger.d("UAD_BIDDING_LOG", "FWMP sendWinNotification ecpm=%d", ad.getAdInfo().getEcpm());
				
		// The price comes from the losing ad's bid price times 100. A bid price of "1" is replaced
		// by the slot's lowest CPM: for example, a lowest CPM of 500 gives "500" and then a price
		// of 50000.
		double price = 0;
                if (failAd instanceof UnionRewardVideoAd && ((UnionRewardVideoAd) failAd).getAdInfo() != null) {
                    int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) failAd).getAdInfo().getSlotIdLong());
                    String bid_price = ((UnionRewardVideoAd) failAd).getAdInfo().getBidPrice();
                    if ("1".equals(bid_price)) {
                        bid_price = lowestCpm + "";
                    }
				
			price = Double.parseDouble(bid_price) * 100;
				
			// When the win report data has a source, its report CPM replaces the price and is
			// written back to the loser's ad info. For example, a report CPM of 12.5 gives price
			// 1250, image urls "12.5" and the source as the ecpm level.
			BiddingReportData reportData = BiddingReportUtil.getWinReportData("mep", (UnionRewardVideoAd) winAd, (UnionRewardVideoAd) failAd);
                    	if (!TextUtils.isEmpty(reportData.getSource())) {
				price = reportData.getReportCpm() * 100;
				((UnionRewardVideoAd) failAd).getAdInfo().setImageUrls(price / 100 + "");
				((UnionRewardVideoAd) failAd).getAdInfo().setEcpmLevel(reportData.getSource());
			}
			
			BLogger.d("UAD_BIDDING_LOG", "FWMP sendWinNotification win price=%.2f", price);
                } else {
                    // With no comparable loser, the slot's average CPM times 100 is used.
                    price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }

                // Passes the winner's own ecpm together with the derived price.
                ptgAd.notifyBidWin(ad.getAdInfo().getEcpm(), price);
                AdEventReporter.reportBiddingCompare("mep", slotId, ad.getAdInfo(), failAd, "third_bidding_win");
            } else if (winAd instanceof UnionSplashAd) {
                MultiSourceSplashAd ad = (MultiSourceSplashAd) winAd;
                if (ad.getAdInfo() == null) {
                    return;
                }
		PtgSplashAd ptgAd = ad.getPtgSplashAd();
		if (ptgAd == null) {
                    return;
		}
		
		BLogger.d("UAD_BIDDING_LOG", "FWMP开屏 sendWinNotification ecpm=%d", ad.getAdInfo().getEcpm());
				
		double price = 0;
		if (failAd instanceof UnionSplashAd && ((UnionSplashAd) failAd).getAdInfo() != null) {
                    // Splash and full-screen skip the "1" substitution and the report-data
                    // override. A bid price that is not numeric throws, and that failure is caught
                    // and reported below.
                    price = Double.parseDouble(((UnionSplashAd) failAd).getAdInfo().getBidPrice()) * 100;
                } else {
                    price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }

                ptgAd.notifyBidWin(ad.getAdInfo().getEcpm(), price);
                AdEventReporter.reportBiddingCompare("mep", slotId, ad.getAdInfo(), failAd, "third_bidding_win");
            } else if (winAd instanceof UnionFullScreenVideoAd) {
                UnionAdWrapper ad = (UnionAdWrapper) winAd;
                if (ad.getAdInfo() == null) {
                    return;
                }
		PtgInteractionAd ptgAd = ad.getPtgInteractionAd();
                if (ptgAd == null) {
                    return;
		}
		BLogger.d("UAD_BIDDING_LOG", "FWMP全屏插屏 sendWinNotification ecpm=%d", ad.getAdInfo().getEcpm());
				
		double price = 0;
		if (failAd instanceof UnionFullScreenVideoAd && ((UnionFullScreenVideoAd) failAd).getAdInfo() != null) {
                    price = Double.parseDouble(((UnionFullScreenVideoAd) failAd).getAdInfo().getBidPrice()) * 100;
                } else {
                    price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
                }
				
		ptgAd.notifyBidWin(ad.getAdInfo().getEcpm(), price);
                AdEventReporter.reportBiddingCompare("mep", slotId, ad.getAdInfo(), failAd, "third_bidding_win");
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "FWMP sendWinNotification error:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("mep", slotId, "third_bidding_win", e.getLocalizedMessage());
        }
    }

    public static void sendLossNotification(long slotId, Object winAd, Object failAd) {
        try {
            // The reward branch runs when either ad is a reward ad. It notifies only when the
            // loser is a RewardVideoAdImpl with a PTG ad, and then follows one of two paths,
            // depending on whether there is a winner.
            if ((failAd instanceof UnionRewardVideoAd || winAd instanceof UnionRewardVideoAd)) {
                UnionAdInfo adInfo = null;
		double price = 0;
		String winNamel = "";
		if (winAd != null && ((UnionRewardVideoAd) winAd).getAdInfo() != null && failAd instanceof RewardVideoAdImpl) {
			RewardVideoAdImpl ad = (RewardVideoAdImpl) failAd;
			PtgRewardVideoAd ptgAd = ad.getPtgRewardVideoAd();
			if (ptgAd == null) {
                   		return;
			}

			// Same price derivation as the win path, applied to the winner's bid price: "1"
			// becomes the lowest CPM, the value is multiplied by 100, and report data can override
			// it.
			int lowestCpm = AdTool.getAdTool().getAdxManager().getLowestCpm(((UnionRewardVideoAd) winAd).getAdInfo().getSlotIdLong());
                    	String bid_price = ((UnionRewardVideoAd) winAd).getAdInfo().getBidPrice();
                    	if ("1".equals(bid_price)) {
                       		bid_price = lowestCpm + "";
                    	}
                        price = Double.parseDouble(bid_price) * 100;
				
			BiddingReportData reportData = BiddingReportUtil.getLossReportData("mep", (UnionRewardVideoAd) winAd, ad);
                        if (!TextUtils.isEmpty(reportData.getSource())) {
                            price = reportData.getReportCpm() * 100;
                            if (ad.getAdInfo() != null) {
                                ad.getAdInfo().setImageUrls(price / 100 + "");
                                ad.getAdInfo().setEcpmLevel(reportData.getSource());
			}
			}

			BLogger.d("UAD_BIDDING_LOG", "FWMP sendLossNotification winPrice=%.2f", price);
				
			adInfo = ((UnionRewardVideoAd) winAd).getAdInfo();		
			// The winner's source is mapped to the adn id sent with the loss, for example "gdt" to
			// "102".
			winNamel = getWinNameId(((UnionRewardVideoAd) winAd).getAdInfo().getSource());
			AdBidLossReason reason = new AdBidLossReason();
                    	// Every loss notification in this method uses loss code "1002".
                    	reason.setLossCode("1002");
                    	reason.setWinPrice(price);
                    	reason.setWinAdnId(winNamel);
			ptgAd.notifyBidLoss(reason);
			AdEventReporter.reportBiddingCompare("mep", slotId, adInfo, failAd, "third_bidding_loss");
		}
			
		// With no winner, the loss carries the slot's average CPM times 100 and adn id "904", and
		// the comparison report gets null ad info.
		if (winAd == null && failAd instanceof RewardVideoAdImpl) {
			RewardVideoAdImpl ad = (RewardVideoAdImpl) failAd;
			PtgRewardVideoAd ptgAd = ad.getPtgRewardVideoAd();
			if (ptgAd == null) {
                   		return;
			}
			double avgCpm = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId);

			BLogger.d("UAD_BIDDING_LOG", "FWMP sendLossNotification avgCpm=%.2f", avgCpm);
				
			AdBidLossReason reason = new AdBidLossReason();
                    	reason.setLossCode("1002");
                    	reason.setWinPrice(avgCpm * 100);
                    	reason.setWinAdnId("904");
			ptgAd.notifyBidLoss(reason);
			AdEventReporter.reportBiddingCompare("mep", slotId, adInfo, failAd, "third_bidding_loss");
		}
            } else if (failAd instanceof UnionSplashAd) {
                MultiSourceSplashAd ad = (MultiSourceSplashAd) failAd;
		PtgSplashAd ptgAd = ad.getPtgSplashAd();
		if (ptgAd == null) {
                    return;
		}

		UnionAdInfo adInfo = null;
                double price = 0;
		// Defaults used when the winner is not a splash ad with ad info: adn id "904" and the
		// average CPM price.
		String winNamel = "904";
		if (winAd instanceof UnionSplashAd && ((UnionSplashAd) winAd).getAdInfo() != null) {
                	price = Double.parseDouble(((UnionSplashAd) winAd).getAdInfo().getBidPrice()) * 100;
                    	adInfo = ((UnionSplashAd) winAd).getAdInfo();
			winNamel = getWinNameId(((UnionSplashAd) winAd).getAdInfo().getSource());
		} else {
			price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
		}

		BLogger.d("UAD_BIDDING_LOG", "FWMP开屏 sendLossNotification winPrice=%.2f", price);

                AdBidLossReason reason = new AdBidLossReason();
                reason.setLossCode("1002");
                reason.setWinPrice(price);
		reason.setWinAdnId(winNamel);
		ptgAd.notifyBidLoss(reason);
		AdEventReporter.reportBiddingCompare("mep", slotId, adInfo, failAd, "third_bidding_loss");
            } else if (failAd instanceof UnionFullScreenVideoAd) {
                UnionAdWrapper ad = (UnionAdWrapper) failAd;
		PtgInteractionAd ptgAd = ad.getPtgInteractionAd();
                if (ptgAd == null) {
                    return;
		}

		UnionAdInfo adInfo = null;
                double price = 0;
		// Same defaults as the splash branch, applied to full-screen and interaction ads.
		String winNamel = "904";
		if (winAd instanceof UnionFullScreenVideoAd && ((UnionFullScreenVideoAd) winAd).getAdInfo() != null) {
                	price = Double.parseDouble(((UnionFullScreenVideoAd) winAd).getAdInfo().getBidPrice()) * 100;
                    	adInfo = ((UnionFullScreenVideoAd) winAd).getAdInfo();
			winNamel = getWinNameId(((UnionFullScreenVideoAd) winAd).getAdInfo().getSource());
		} else {
			price = AdTool.getAdTool().getAdxManager().getAvgCpm(slotId) * 100;
		}

			BLogger.d("UAD_BIDDING_LOG", "FWMP插屏 sendLossNotification winPrice=%.2f", price);

                AdBidLossReason reason = new AdBidLossReason();
                reason.setLossCode("1002");
                reason.setWinPrice(price);
		reason.setWinAdnId(winNamel);
				
		ptgAd.notifyBidLoss(reason);
		AdEventReporter.reportBiddingCompare("mep", slotId, adInfo, failAd, "third_bidding_loss");
            }
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_LOG", "FWMP sendLossNotification error:%s", e.getMessage());
            AdEventReporter.reportThirdBiddingError("mep", slotId, "third_bidding_loss", e.getLocalizedMessage());
        }
    }

    // Maps an ad source name to the adn id reported with a bid loss; unknown sources get "904"
    private static String getWinNameId(String source){
	// equals is called on the literal, so a null source also falls through to "904".
	String adnId = "904";
  	if ("tt".equals(source)) {
		adnId = "101";
        } else if ("ks".equals(source)) {
		adnId = "104";
	} else if ("gdt".equals(source)) {
           	adnId = "102";
	} else if ("hw".equals(source)) {
           	adnId = "105";
	} else if ("smb".equals(source)) {
           	adnId = "110";
	} else if ("mep".equals(source)) {
           	adnId = "903";
	} else if ("ssp".equals(source)) {
           	adnId = "103";
	}
		
	return adnId;
    }
}
