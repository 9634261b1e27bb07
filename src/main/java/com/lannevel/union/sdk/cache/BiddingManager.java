/*
 * Runs a rewarded-video bidding cycle from a single shared instance. A random countdown calls a
 * listener when it ends, and finishCount caps how many countdowns can finish until resetCount or
 * pauseCountdown sets it back to zero. A loss report gathers the ads cached for the configured sid
 * from four caches into pendingAds, sorts them, and sends loss notifications against the first one
 * before cleanup. loadBiddingAd sets up one bidding slot and picks a fetch method from its vat
 * value.
 */
package com.lannevel.union.sdk.cache;

import android.os.CountDownTimer;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.entity.AdSetting;
import com.lannevel.adx.sdk.entity.AdTypeInfo;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.utils.ComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BiddingManager {
    /**
     * Shared, public buffer that is filled and emptied within one reportBiddingFailures call, so
     * it should be empty between calls.
     */
    public List<UnionRewardVideoAd> pendingAds = new ArrayList<>();

    public interface OnCountdownFinishListener {
        void onCountdownFinish();
    }

    private static final BiddingManager instance = new BiddingManager();

    private BiddingManager() {

    }

    public static BiddingManager getInstance() {
        return instance;
    }

    private CountDownTimer countDownTimer;
    /**
     * Number of countdowns that have run to onFinish since the last reset. It is compared against
     * bmc to stop further countdowns.
     */
    private int finishCount;

    public void resetCount() {
        finishCount = 0;
    }

    /**
     * Any running timer is cancelled first, even when this call then returns early. So a null
     * control object or a used-up bmc budget leaves no countdown running.
     */
    public void startRandomCountdown(final OnCountdownFinishListener listener) {
        if (countDownTimer != null) {
            countDownTimer.cancel();

        }
        AdSetting.Data.As.Brc brc = AdTool.getAdTool().getAdxManager().getBiddingRequestControl();
        if (brc == null) return;
        int bbt = brc.getBbt();
        int bst = brc.getBst();
        int brt = brc.getBrt();
        int bmc = brc.getBmc();
        if (finishCount >=bmc) {
            return;
        }

        // bbt must be greater than bst, or nextInt throws. For example, with bst=10, bbt=30 and
        // brt=5, nextInt(20) gives 0..19, which becomes 10..29 and then 5..24 seconds.
        int randomCountdownSeconds = new Random().nextInt(bbt - bst) + bst;
        randomCountdownSeconds -= brt;
        BLogger.e("UAD_BIDDING_NEW_LOG", "随机倒计时 时间:%d", randomCountdownSeconds);
        // The seconds are turned into milliseconds for CountDownTimer. The one-second tick
        // interval has no effect because onTick is empty.
        countDownTimer = new CountDownTimer(randomCountdownSeconds * 1000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Not used for random countdown
            }

            @Override
            public void onFinish() {
                // The count goes up before the listener runs. If the listener starts another
                // countdown, that call already sees this finish, so a chain of countdowns ends
                // after bmc finishes.
                finishCount++;
                if (listener != null) {
                    listener.onCountdownFinish();
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Uses the sid from the bidding control settings as the key into every cache. Ads are
     * collected from the new bidding requests first and then from the reward, high-reward and
     * bidding caches, in that order.
     */
    public void reportBiddingFailures() {
        try {
            AdSetting.Data.As.Brc brc = AdTool.getAdTool().getAdxManager().getBiddingRequestControl();
            if (brc == null) return;
            long sid = brc.getSid();
            BLogger.d("UAD_BIDDING_NEW_LOG", "开始竞败上报 sid=%d", sid);

            if (AdCacheManager.biddingRewardVideoAdsBySlot != null) {
                // 先添加新bidding的请求广告
                if (AdCacheManager.biddingRewardVideoAdsBySlot.containsKey(sid)
                        && AdCacheManager.biddingRewardVideoAdsBySlot.get(sid) != null
                        && AdCacheManager.biddingRewardVideoAdsBySlot.get(sid).size() > 0) {
                    pendingAds.addAll(AdCacheManager.biddingRewardVideoAdsBySlot.get(sid));
                }
            }

            if (AdCacheManager.rewardVideoAdCache != null) {
                if (AdCacheManager.rewardVideoAdCache.containsKey(sid)
                        && AdCacheManager.rewardVideoAdCache.get(sid) != null
                        && AdCacheManager.rewardVideoAdCache.get(sid).size() > 0) {
                    pendingAds.addAll(AdCacheManager.rewardVideoAdCache.get(sid));
                }
            }

            if (AdCacheManager.highRewardVideoCache != null) {
                if (AdCacheManager.highRewardVideoCache.containsKey(sid)
                        && AdCacheManager.highRewardVideoCache.get(sid) != null
                        && AdCacheManager.highRewardVideoCache.get(sid).size() > 0) {
                    pendingAds.addAll(AdCacheManager.highRewardVideoCache.get(sid));
                }
            }

            if (AdCacheManager.biddingRewardVideoCache != null) {
                if (AdCacheManager.biddingRewardVideoCache.containsKey(sid)
                        && AdCacheManager.biddingRewardVideoCache.get(sid) != null
                        && AdCacheManager.biddingRewardVideoCache.get(sid).size() > 0) {
                    pendingAds.addAll(AdCacheManager.biddingRewardVideoCache.get(sid));
                }
            }

            // The order is set entirely by ComparatorSort. After sorting, element 0 is the ad
            // handed to the loss notifier.
            Collections.sort(pendingAds, new ComparatorSort());

            // If no cache holds ads for this sid, no loss notification is sent, but the cleanup
            // still runs.
            for (int i = 0; i < pendingAds.size(); i++) {
                BLogger.d("UAD_BIDDING_NEW_LOG", "遍历新bidding队列比价 source=%s cpm=%s unitId=%s", pendingAds.get(i).getAdInfo().getSource(), pendingAds.get(i).getAdInfo().getBidPrice(), pendingAds.get(i).getAdInfo().getUnitId());
            }

            // 调用发送竞败事件的方法
            if (!pendingAds.isEmpty()) {
                // Sends only one call per report, with the sid and the first sorted ad.
                BiddingLossNotifier.sendLossNotifications(sid, pendingAds.get(0));
            }

            // 清除没有比价的缓存，根据bidding id
            AdCacheCleaner.removeUnmarkedNewBiddingRewardAds(sid);
        } catch (Exception e) {
            // Exceptions are logged and not rethrown. If one occurs before the cleanup call, the
            // unmarked ads for this sid are not removed in this round.
            BLogger.e("UAD_BIDDING_NEW_LOG", "竞败上报异常 %s", String.valueOf(e));
        } finally {
            // pendingAds is shared state on the singleton, so it is emptied to keep one report's
            // ads out of the next, also after an exception.
            pendingAds.clear();
        }

    }

    /**
     * Called when an ad is shown. Setting finishCount to zero gives the next startRandomCountdown
     * its full bmc budget again.
     */
    public void pauseCountdown() {
        BLogger.e("UAD_BIDDING_NEW_LOG", "展示广告，暂停倒计时");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        finishCount = 0;
    }

    /**
     * Changes the passed adSlot in place, setting waterfall switch, valid time, unit id and is_fs,
     * before handing it to a dispatcher.
     */
    public void loadBiddingAd(UnionAdSlot adSlot,
                               AdSetting.Data.As.Wf.Bso bso,
                               UnionRewardVideoAd.UnionRewardVideoAdListener unionRewardVideoAdListener,
                               UnionFullScreenVideoAd.UnionFullScreenVideoAdListener unionFullScreenVideoAdListener,
                               boolean isLoadingStatus) {
        String slotIdId = bso.getId();
        String slotId = bso.getSi();
        adSlot.setWf_switch("2");
        adSlot.setValid_time(bso.getVt());
        adSlot.setUnitId(slotId);
        // Carries the slot type, the bso unit id as unitId, the valid time, and the bso id as
        // source into the fetch call.
        AdTypeInfo adTypeInfo = new AdTypeInfo();
        adTypeInfo.setSt(adSlot.getSlotType());
        adTypeInfo.setUnitId(slotId);
        adTypeInfo.setValid_time(bso.getVt());
        adTypeInfo.setSource(bso.getId());
        // These five vat values mark a full-screen slot. Any other value, including null, sets
        // is_fs to "0" and is loaded through fetchRewardVideoAd.
        if ("fs".equalsIgnoreCase(bso.getVat())
                || "drw".equalsIgnoreCase(bso.getVat())
                || "frw".equalsIgnoreCase(bso.getVat())
                || "nfrw".equalsIgnoreCase(bso.getVat())
                || "srw".equalsIgnoreCase(bso.getVat())) {
            adSlot.setIs_fs("1");
        } else {
            adSlot.setIs_fs("0");
        }
        // Both listeners go into one params object, so the same object reaches whichever fetch
        // method is chosen below.
        RewardAdParams params = RewardAdParams.create(isLoadingStatus, unionRewardVideoAdListener, unionFullScreenVideoAdListener, null, null);

        // Matching ignores case, so for example "FRW" goes to fetchExpressAd. These five branches
        // match the five values that set is_fs to "1" above.
        if ("fs".equalsIgnoreCase(bso.getVat())) {
            BLogger.e("UAD_FULL_LOG", "请求bidding全屏视频 ");
            AdSlotDispatcher.fetchFullScreenVideoAd(adSlot, params, adTypeInfo);
        } else if ("drw".equalsIgnoreCase(bso.getVat())) {
            BLogger.e("UAD_FULL_LOG", "请求bidding全屏draw视频 ");
            AdSlotDispatcher.fetchNoop(adSlot, params, adTypeInfo);
        } else if ("frw".equalsIgnoreCase(bso.getVat())) {
            BLogger.e("UAD_FULL_LOG", "请求bidding全屏feed视频 ");
            AdSlotDispatcher.fetchExpressAd(adSlot, params, adTypeInfo);
        } else if ("nfrw".equalsIgnoreCase(bso.getVat())) {
            BLogger.e("UAD_FEED_NATIVE_LOG", "请求bidding全屏自渲染feed视频 ");
            AdSlotDispatcher.fetchNativeFeedVideoAd(adSlot, params, adTypeInfo);
        } else if ("srw".equalsIgnoreCase(bso.getVat())) {
            BLogger.e("UAD_SPLASH_LOG", "%d 请求bidding全屏开屏视频 ", adSlot.getSlotId());
            AdSlotDispatcher.fetchFullSplashVideoAd(adSlot, params, adTypeInfo);
        } else {
            // The fallback for any other vat value, including null, since equalsIgnoreCase on a
            // literal returns false for null.
            BLogger.e("UAD_LOG", "请求bidding激励视频 ");
            AdSlotDispatcher.fetchRewardVideoAd(adSlot, params, adTypeInfo);
        }
    }
}
