package com.lannevel.union.sdk.feed;

import com.qq.e.ads.rewardvideo.RewardVideoADListener;

/**
 * GDT reward video listener that carries the ad it loads: the loader attaches the GDT ad to
 * {@link #getRewardAd()} before loading, and the callbacks fill and report that ad.
 */
public abstract class RewardLoadListener implements RewardVideoADListener {

    protected final RewardVideoAdImpl rewardAd = new RewardVideoAdImpl(null, "gdt");

    /** Set on the first click, so a download is counted once per ad. */
    protected boolean clicked;

    public RewardVideoAdImpl getRewardAd() {
        return rewardAd;
    }
}
