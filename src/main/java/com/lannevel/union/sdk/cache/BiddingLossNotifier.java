package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.bidding.GdtBidding;
import com.lannevel.union.sdk.bidding.KsBidding;
import com.lannevel.union.sdk.bidding.MepBidding;
import com.lannevel.union.sdk.bidding.NoahBidding;
import com.lannevel.union.sdk.bidding.OpBidding;
import com.lannevel.union.sdk.bidding.SmbBidding;
import com.lannevel.union.sdk.bidding.SspBidding;
import com.lannevel.union.sdk.bidding.TpoBidding;
import com.lannevel.union.sdk.bidding.TtBidding;
import com.lannevel.union.sdk.bidding.VvBidding;

public class BiddingLossNotifier {

    /**
     * 向各个三方sdk发送loss竞败通知
     *
     * @param slotId
     * @param videoAd
     */
    public static void sendLossNotifications(long slotId, UnionRewardVideoAd videoAd) {
        try {
            // The list is looked up again on every access. A slot with no entry throws inside the
            // try and ends at the error log with no notifications sent.
            for (int i = 0; i < AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).size(); i++) {
                if (AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo() != null) {
                    // Every cached ad is marked valid, even the flagged ones that get no report
                    // below.
                    AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().setValid(true);
                }

                BLogger.e("UAD_BIDDING_NEW_LOG", AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i).getAdInfo().getPageIndex() != AdCacheHelper.CACHE_FLAG_NEW_BIDDING ? "第%d个cacheBiddingVideoAdNew缓存没有标记，正常竞价上报" : "第%d个cacheBiddingVideoAdNew缓存被标记，不做上报", i);

                // Entries whose page index holds CACHE_FLAG_NEW_BIDDING are skipped. Only
                // unflagged ads get a loss report.
                if (AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i).getAdInfo().getPageIndex() != AdCacheHelper.CACHE_FLAG_NEW_BIDDING) {
                    // Routing is by exact source string. A source not listed here gets no
                    // notification. The first five senders take an extra argument of 1, the rest
                    // do not.
                    if ("gdt".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        GdtBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("tt".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        TtBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("ks".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        KsBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("ssp".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        SspBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("op".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        OpBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i), 1);
                    } else if ("noah".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        NoahBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i));
                    } else if ("smb".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        SmbBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    } else if ("vv".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        VvBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    } else if ("tpo".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        TpoBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    } else if ("mep".equals(AdCacheManager.biddingRewardVideoAdsBySlot.get(slotId).get(i).getAdInfo().getSource())) {
                        MepBidding.sendLossNotification(slotId, videoAd, AdCacheManager.biddingRewardVideoAdsBySlot.get(Long.valueOf(slotId)).get(i));
                    }
                }
            }
            BLogger.e("UAD_BIDDING_NEW_LOG", "ThridNewBiddingManager sendLossNotification");
        } catch (Exception e) {
            // Any exception stops the loop, so the entries after it get no notification.
            BLogger.e("UAD_BIDDING_NEW_LOG", "ThridNewBiddingManager error:%s", e.getMessage());
        }
    }
}
