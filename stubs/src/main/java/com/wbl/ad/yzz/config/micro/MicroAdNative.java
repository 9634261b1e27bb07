// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config.micro;

import standin.Switchboard;

public class MicroAdNative {

    public interface RewardFeedAdListener {
        void onError(int code, String message);

        void onRewardFeedAdLoad(MicroRewardFeedAd ad);

        void onRewardFeedCached(MicroRewardFeedAd ad);
    }

    public interface BidPriceCallback {
        /** Price in fen, as a string. */
        void onBidPrice(String price);
    }

    MicroAdNative() {
    }

    /**
     * With no network fetch, a fill gives load, then cached, then the bid price (the "wbl" eCPM)
     * in one posted task.
     */
    public void loadRewardFeedAd(final AdSlot slot, final RewardFeedAdListener listener, final BidPriceCallback bidPriceCallback) {
        final Switchboard.Net net = Switchboard.get("wbl");
        Switchboard.post(new Runnable() {
            @Override
            public void run() {
                if (!net.fill) {
                    if (listener != null) {
                        listener.onError(net.errorCode, net.errorMessage);
                    }
                    return;
                }
                MicroRewardFeedAd ad = new MicroRewardFeedAd(slot.codeId, slot.coin);
                if (listener != null) {
                    listener.onRewardFeedAdLoad(ad);
                }
                ad.cached = true;
                if (listener != null) {
                    listener.onRewardFeedCached(ad);
                }
                if (bidPriceCallback != null) {
                    bidPriceCallback.onBidPrice(String.valueOf(net.ecpm));
                }
            }
        });
    }
}
