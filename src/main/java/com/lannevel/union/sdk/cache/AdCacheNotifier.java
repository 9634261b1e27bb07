/*
 * Sends bidding win and loss notices for a slot's cached ads of one format to the network adapter
 * that matches each ad's source. Each win method merges the slot's lists from several
 * AdCacheManager or BannerPreloader maps into one candidate list without duplicates. It hands that
 * list and the price reference to winnerAbove and passes the chosen ad to sendWin. Each loss
 * method looks up the losing ad by index in one bidding map through at, then passes it to
 * sendLoss. The static cache maps are only read here, never changed.
 */
package com.lannevel.union.sdk.cache;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionBannerAd;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionInteractionAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.ads.AnythinkAdapter;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.MepAdHelper;
import com.lannevel.union.sdk.ads.NoahAdManager;
import com.lannevel.union.sdk.ads.OppoAdapter;
import com.lannevel.union.sdk.ads.SigmobAdapter;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.ads.VivoAdHelper;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.preload.BannerPreloader;
import com.lannevel.union.sdk.utils.ComparatorSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sends the bidding win and loss notices of a slot to the networks, per ad format.
 * <p>
 * A win notice names the price reference (the runner-up, or the winner itself when it had no
 * rival). The winner is the ad of the slot's caches that ranks right above that reference, or the
 * top one when there is no reference. A loss notice names the index of the losing ad in the slot's
 * bidding cache and the ad it lost to. Each notice goes to the network the notified ad came from,
 * as BiddingAdPicker does for splash ads.
 */
public class AdCacheNotifier {

    /**
     * Shared by the win and loss debug and error lines, so one filter shows the whole bidding
     * trail of a slot.
     */
    private static final String TAG = "UAD_BIDDING_LOG";

    /**
     * The four maps are merged only to gather candidates; their order does not matter, because
     * winnerAbove re-sorts the merged list. For example, with a price reference at cpm 5 and
     * cached ads at 9, 7 and 5, the notice goes to the 7 ad.
     */
    public static void sendRewardVideoWinNotification(long slotId, UnionRewardVideoAd priceRef) {
        List<UnionRewardVideoAd> candidates = new ArrayList<>();
        addAll(candidates, AdCacheManager.biddingRewardVideoCache, slotId);
        addAll(candidates, AdCacheManager.biddingRewardVideoAdsBySlot, slotId);
        addAll(candidates, AdCacheManager.rewardVideoAdCache, slotId);
        addAll(candidates, AdCacheManager.highRewardVideoCache, slotId);
        // With no priceRef, the top candidate is notified. With no candidates, priceRef itself is
        // notified. With neither, infoOf(null) makes sendWin return without sending.
        sendWin(slotId, winnerAbove(candidates, priceRef), priceRef);
    }

    /**
     * index is a position in the slot's list in biddingRewardVideoCache alone, not in the merged
     * win candidates. A negative or too-large index gives null, and no notice goes out.
     */
    public static void sendRewardVideoLossNotification(long slotId, int index, UnionRewardVideoAd win) {
        sendLoss(slotId, win, at(AdCacheManager.biddingRewardVideoCache, slotId, index));
    }

    /**
     * Same flow as the reward video win, over the three full-screen video maps.
     */
    public static void sendFullScreenVideoWinNotification(long slotId, UnionFullScreenVideoAd priceRef) {
        List<UnionFullScreenVideoAd> candidates = new ArrayList<>();
        addAll(candidates, AdCacheManager.biddingFullScreenAdsBySlot, slotId);
        addAll(candidates, AdCacheManager.fullScreenVideoAdCache, slotId);
        addAll(candidates, AdCacheManager.fullScreenVideoSlotCache, slotId);
        sendWin(slotId, winnerAbove(candidates, priceRef), priceRef);
    }

    /**
     * index is a position in biddingFullScreenAdsBySlot, the first of the maps merged for the win
     * notice.
     */
    public static void sendFullScreenVideoLossNotification(long slotId, int index, UnionFullScreenVideoAd win) {
        sendLoss(slotId, win, at(AdCacheManager.biddingFullScreenAdsBySlot, slotId, index));
    }

    /**
     * Interaction ads merge only their bidding map and their regular cache.
     */
    public static void sendInteractionWinNotification(long slotId, UnionInteractionAd priceRef) {
        List<UnionInteractionAd> candidates = new ArrayList<>();
        addAll(candidates, AdCacheManager.biddingInteractionAdCache, slotId);
        addAll(candidates, AdCacheManager.interactionAdCache, slotId);
        sendWin(slotId, winnerAbove(candidates, priceRef), priceRef);
    }

    /**
     * index is a position in the slot's biddingInteractionAdCache list.
     */
    public static void sendInteractionLossNotification(long slotId, int index, UnionInteractionAd win) {
        sendLoss(slotId, win, at(AdCacheManager.biddingInteractionAdCache, slotId, index));
    }

    /**
     * Feed ads treat feedAdBuffer as their bidding list; the loss lookup uses that same map.
     */
    public static void sendFeedWinNotification(long slotId, UnionFeedAd priceRef) {
        List<UnionFeedAd> candidates = new ArrayList<>();
        addAll(candidates, AdCacheManager.feedAdBuffer, slotId);
        addAll(candidates, AdCacheManager.feedAdCache, slotId);
        sendWin(slotId, winnerAbove(candidates, priceRef), priceRef);
    }

    /**
     * index is a position in the slot's feedAdBuffer list.
     */
    public static void sendFeedLossNotification(long slotId, int index, UnionFeedAd win) {
        sendLoss(slotId, win, at(AdCacheManager.feedAdBuffer, slotId, index));
    }

    /**
     * Banner candidates come from BannerPreloader rather than AdCacheManager; the flow is
     * otherwise the same.
     */
    public static void sendBannerWinNotification(long slotId, UnionBannerAd priceRef) {
        List<UnionBannerAd> candidates = new ArrayList<>();
        addAll(candidates, BannerPreloader.biddingAds, slotId);
        addAll(candidates, BannerPreloader.waterfallAds, slotId);
        sendWin(slotId, winnerAbove(candidates, priceRef), priceRef);
    }

    /**
     * index is a position in BannerPreloader.biddingAds for the slot.
     */
    public static void sendBannerLossNotification(long slotId, int index, UnionBannerAd win) {
        sendLoss(slotId, win, at(BannerPreloader.biddingAds, slotId, index));
    }

    /**
     * A null map or a slot with no entry adds nothing. An ad already gathered from an earlier map
     * is skipped because contains uses equals. Null entries are dropped, so winnerAbove never sees
     * a null candidate.
     */
    private static <T> void addAll(List<T> into, Map<Long, List<T>> cache, long slotId) {
        List<T> list = cache == null ? null : cache.get(slotId);
        if (list == null) {
            return;
        }
        // Walks a snapshot of the cached list, so the loop never iterates the live cache list
        // itself.
        for (T ad : new ArrayList<>(list)) {
            if (ad != null && !into.contains(ad)) {
                into.add(ad);
            }
        }
    }

    /**
     * Returns null, instead of throwing, for a missing map, a missing slot or an index outside
     * 0..size-1; the loss methods rely on this to send nothing.
     */
    private static <T> T at(Map<Long, List<T>> cache, long slotId, int index) {
        List<T> list = cache == null ? null : cache.get(slotId);
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /**
     * The candidate with the lowest cpm above priceRef's, other than priceRef; failing that, one at
     * priceRef's cpm; priceRef itself when there is neither; the top candidate when there is no
     * priceRef.
     */
    static <T> T winnerAbove(List<T> candidates, T priceRef) {
        // Sorts a copy with ComparatorSort, whose first element is the top candidate returned when
        // priceRef is null.
        List<T> sorted = new ArrayList<>(candidates);
        Collections.sort(sorted, new ComparatorSort());
        if (priceRef == null) {
            return sorted.isEmpty() ? null : sorted.get(0);
        }
        double refCpm = ComparatorSort.cpmOf(priceRef);
        T winner = priceRef;
        // The first qualifying ad replaces priceRef even at an equal cpm, and after that only a
        // strictly higher one can replace it. With a top-first order of 9, 7, 5b and a priceRef at
        // 5, the winner goes 9, then 7, and 5b is skipped, so 7 wins.
        for (T ad : sorted) {
            // This is an identity check, so an equal but separate copy of priceRef can still be
            // chosen as the winner.
            if (ad != priceRef && ComparatorSort.cpmOf(ad) >= refCpm
                    && (winner == priceRef || ComparatorSort.cpmOf(ad) > refCpm)) {
                winner = ad;
            }
        }
        return winner;
    }

    /**
     * Returns null for null and for any type not listed; sendWin and sendLoss then return without
     * logging or notifying.
     */
    private static UnionAdInfo infoOf(Object ad) {
        if (ad instanceof UnionRewardVideoAd) {
            return ((UnionRewardVideoAd) ad).getAdInfo();
        } else if (ad instanceof UnionFullScreenVideoAd) {
            return ((UnionFullScreenVideoAd) ad).getAdInfo();
        } else if (ad instanceof UnionInteractionAd) {
            return ((UnionInteractionAd) ad).getAdInfo();
        } else if (ad instanceof UnionFeedAd) {
            return ((UnionFeedAd) ad).getAdInfo();
        } else if (ad instanceof UnionBannerAd) {
            return ((UnionBannerAd) ad).getAdInfo();
        }
        return null;
    }

    /**
     * win decides both the log line and which adapter gets the notice; priceRef is passed through
     * unchanged.
     */
    private static void sendWin(long slotId, Object win, Object priceRef) {
        UnionAdInfo info = infoOf(win);
        if (info == null) {
            return;
        }
        String source = info.getSource();
        // Logged before dispatch, so a source with no matching branch still appears in the log,
        // though no notice is sent.
        BLogger.d(TAG, "%d 竞胜通知 source=%s cpm=%s", slotId, source, ComparatorSort.cpmOf(win));
        try {
            if ("gdt".equals(source)) {
                GdtAdHelper.sendWinNotification(slotId, win, priceRef);
            } else if ("tt".equals(source)) {
                ToutiaoAdLoader.sendWinNotification(slotId, win, priceRef);
            } else if ("ks".equals(source)) {
                KuaishouAdLoader.sendWinNotification(slotId, win, priceRef);
            } else if ("ssp".equals(source)) {
                BaiduAdAdapter.sendWinNotification(slotId, win, priceRef);
            } else if ("op".equals(source)) {
                OppoAdapter.sendWinNotification(slotId, win, priceRef);
            } else if ("noah".equals(source)) {
                NoahAdManager.sendWinNotification(slotId, win, priceRef);
            } else if ("smb".equals(source)) {
                SigmobAdapter.sendWinNotification(slotId, win, priceRef);
            } else if ("vv".equals(source)) {
                VivoAdHelper.sendWinNotification(slotId, win, priceRef);
            } else if ("tpo".equals(source)) {
                AnythinkAdapter.sendWinNotification(slotId, win, priceRef);
            } else if ("mep".equals(source)) {
                MepAdHelper.sendWinNotification(slotId, win, priceRef);
            }
        } catch (Exception e) {
            BLogger.e(TAG, "%d sendWin error:%s", slotId, e.getMessage());
        }
    }

    /** Loss reason 1 (outbid) for the networks whose notice takes one. */
    private static void sendLoss(long slotId, Object win, Object loss) {
        // The losing ad's own source picks the adapter; the winner is passed through only as an
        // argument.
        UnionAdInfo info = infoOf(loss);
        if (info == null) {
            return;
        }
        String source = info.getSource();
        // Logged before dispatch, like the win line, using the cpm of the losing ad.
        BLogger.d(TAG, "%d 竞败通知 source=%s cpm=%s", slotId, source, ComparatorSort.cpmOf(loss));
        try {
            if ("gdt".equals(source)) {
                GdtAdHelper.sendLossNotification(slotId, win, loss, 1);
            } else if ("tt".equals(source)) {
                ToutiaoAdLoader.sendLossNotification(slotId, win, loss, 1);
            } else if ("ks".equals(source)) {
                KuaishouAdLoader.sendLossNotification(slotId, win, loss, 1);
            } else if ("ssp".equals(source)) {
                BaiduAdAdapter.sendLossNotification(slotId, win, loss, 1);
            } else if ("op".equals(source)) {
                OppoAdapter.sendLossNotification(slotId, win, loss, 1);
            } else if ("noah".equals(source)) {
                NoahAdManager.sendLossNotification(slotId, win, loss);
            } else if ("smb".equals(source)) {
                SigmobAdapter.sendLossNotification(slotId, win, loss);
            } else if ("vv".equals(source)) {
                VivoAdHelper.sendLossNotification(slotId, win, loss);
            } else if ("tpo".equals(source)) {
                AnythinkAdapter.sendLossNotification(slotId, win, loss);
            } else if ("mep".equals(source)) {
                MepAdHelper.sendLossNotification(slotId, win, loss);
            }
        } catch (Exception e) {
            BLogger.e(TAG, "%d sendLoss error:%s", slotId, e.getMessage());
        }
    }
}
