/*
 * Sends bidding-loss notifications for one slot's cached reward-video bids, using the ad passed in
 * as `videoAd`. It walks the cached list from AdCacheManager for `slotId` and picks each entry's
 * network helper by its source code. Entries marked with AdCacheHelper.CACHE_FLAG_NEW_BIDDING are
 * skipped. Any exception is caught and logged rather than passed to the caller.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.VivoAdHelper;

public class BiddingLossNotifier {

    /**
     * 向各个三方sdk发送loss竞败通知
     *
     * @param slotId
     * @param videoAd
     */
    public static void sendLossNotifications(long slotId, UnionRewardVideoAd videoAd) {
        try {
            // The list is fetched again from the map on every access instead of being held in a
            // local. Any exception thrown during the walk ends it for all remaining entries and is
            // only logged by the catch below.
            for (int i = 0; i < AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size(); i++) {
                // Every entry that has ad info is set valid before the flag check, so flagged
                // entries are also set valid even though they get no report. Entries without ad
                // info are skipped with no log and no report.
                if (AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo() != null) {
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().setValid(true);
                } else {
                    continue;
                }

                // Logs the entry index and whether it will be reported, using the same page-index
                // test as the branch below.
                BLogger.e("UAD_BIDDING_NEW_LOG", AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i).getAdInfo().getPageIndex() != AdCacheHelper.CACHE_FLAG_NEW_BIDDING ? "第%d个cacheBiddingVideoAdNew缓存没有标记，正常竞价上报" : "第%d个cacheBiddingVideoAdNew缓存被标记，不做上报", i);

                // A page index equal to CACHE_FLAG_NEW_BIDDING marks an entry that must not be
                // reported. Any other value leads to a loss notification.
                if (AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i).getAdInfo().getPageIndex() != AdCacheHelper.CACHE_FLAG_NEW_BIDDING) {
                    // Sources are compared with equals on the literal, so a null or unknown source
                    // matches no branch and sends nothing. Only the first five helpers get the
                    // extra trailing argument 1.
                    if ("gdt".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        GdtAdHelper.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("tt".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        ToutiaoAdLoader.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("ks".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        KuaishouAdLoader.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("ssp".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        BaiduAdAdapter.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("op".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        OppoAdapter.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("noah".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        NoahAdManager.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i));
                    } else if ("smb".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        SigmobAdapter.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    } else if ("vv".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        VivoAdHelper.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    } else if ("tpo".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        AnythinkAdapter.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    } else if ("mep".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        MepAdHelper.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    }
                }
            }
            // This line is reached only when the whole list was walked without an exception.
            BLogger.e("UAD_BIDDING_NEW_LOG", "ThridNewBiddingManager sendLossNotification");
        } catch (Exception e) {
            BLogger.e("UAD_BIDDING_NEW_LOG", "ThridNewBiddingManager error:%s", e.getMessage());
        }
    }
}
