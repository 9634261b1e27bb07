package com.lannevel.union.sdk;

import com.lannevel.union.sdk.feed.UnionAdInfo;

import java.util.List;

/**
 * A loaded banner ad of any network.
 */
public interface UnionBannerAd {

    UnionAdInfo getAdInfo();

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String getCpm();

    String getSource();

    String getWfSort();

    boolean isValid();

    void setInteractionListener(InteractionListener listener);

    InteractionListener getInteractionListener();

    interface InteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    interface UnionBannerAdListener {
        void onError(int code, String message);

        void onLoad(List<UnionBannerAd> ads);
    }
}
