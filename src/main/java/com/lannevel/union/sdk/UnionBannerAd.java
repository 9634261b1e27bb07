package com.lannevel.union.sdk;

import android.view.ViewGroup;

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

    /** Puts the banner into the host's container; show and click come through the interaction listener. */
    void render(ViewGroup container);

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
