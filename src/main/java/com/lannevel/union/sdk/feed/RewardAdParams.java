package com.lannevel.union.sdk.feed;

import com.lannevel.union.sdk.UnionFullScreenVideoAd;
import com.lannevel.union.sdk.UnionRewardVideoAd;
import com.lannevel.union.sdk.waterfall.RewardBackupCallback;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds mutable per-slot state. The fields are public, so callers can change them after build.
 */
public class RewardAdParams {
    public AtomicInteger rewardCount;
    public AtomicInteger showCount;
    public int mode;

    public UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener;
    public UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener;
    public boolean isBuff;
    public RewardBackupCallback adInfo;
    public String slotId;

    public static RewardAdParams create(boolean isBuff,
                                      UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener,
                                      UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener,
                                      RewardBackupCallback backupInfo,
                                      String slotId) {
        // Each store gets its own new zeroed counters, so counts are never shared between stores
        // made here.
        return new RewardAdParams.Builder().setLoadCount(new AtomicInteger(0))
                .setShowCount(new AtomicInteger(0))
                .setRewardListener(rewardListener)
                .setFullScreenListener(fullScreenListener)
                .setBuff(isBuff)
                .setAdInfo(backupInfo)
                .setSlotId(slotId).build();
    }

    public static class Builder {
        public AtomicInteger loadCount;
        public AtomicInteger showCount;
        /**
         * There is no setter for this, so every store built through the Builder has mode 1.
         */
        public int mode = 1;

        public UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener;
        public UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener;
        public boolean isBuff;
        public RewardBackupCallback adInfo;
        public String slotId;

        public Builder setFullScreenListener(UnionFullScreenVideoAd.UnionFullScreenVideoAdListener fullScreenListener) {
            this.fullScreenListener = fullScreenListener;
            return this;
        }

        public Builder setAdInfo(RewardBackupCallback info) {
            this.adInfo = info;
            return this;
        }

        public Builder setSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder setRewardListener(UnionRewardVideoAd.UnionRewardVideoAdListener rewardListener) {
            this.rewardListener = rewardListener;
            return this;
        }

        public Builder setBuff(boolean isBuff) {
            this.isBuff = isBuff;
            return this;
        }

        /**
         * The value set here ends up as the store's rewardCount field, not a field named
         * loadCount.
         */
        public Builder setLoadCount(AtomicInteger loadCount) {
            this.loadCount = loadCount;
            return this;
        }

        public Builder setShowCount(AtomicInteger showCount) {
            this.showCount = showCount;
            return this;
        }


        /**
         * Build copies references, not values. Two stores built from one Builder share the same
         * counter objects.
         */
        public RewardAdParams build() {
            RewardAdParams params = new RewardAdParams();
            params.rewardCount = this.loadCount;
            params.showCount = this.showCount;
            params.mode = this.mode;
            params.rewardListener = this.rewardListener;
            params.adInfo = this.adInfo;
            params.slotId = this.slotId;
            params.isBuff = this.isBuff;
            params.fullScreenListener = this.fullScreenListener;
            return params;
        }
    }
}
