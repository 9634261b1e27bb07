package com.lannevel.union.sdk.cache;

/**
 * Per-slot state of the bidding request chain.
 */
public class BiddingSlotState {

    /**
     * Clears the slot's bidding retry state before its bidding ads are requested again: no request
     * in flight and the retry counter back at its start value, as a new preload round leaves it.
     */
    public static void reset(long sid) {
        AdCacheManager.retryCounts.put(sid, -1);
        AdCacheManager.retryInProgress.put(sid, false);
    }
}
