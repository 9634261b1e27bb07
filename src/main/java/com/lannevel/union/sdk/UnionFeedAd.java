package com.lannevel.union.sdk;

import android.view.View;

import com.baidu.mobads.sdk.api.ExpressResponse;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsNativeAd;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.List;

/**
 * A loaded feed (native or express) ad of any network. The host adds {@link #getFeedAdView()} to
 * its list and calls {@link #render()}. The network getters return null for other networks.
 */
public interface UnionFeedAd {

    UnionAdInfo getAdInfo();

    String getCpm();

    String getTitle();

    String getSource();

    /** Whole seconds since the ad was loaded. */
    String getCacheTime();

    String getWfSort();

    boolean isValid();

    String source();

    View getFeedAdView();

    void render();

    void release();

    /** Clicks the ad as if the user had tapped it; false when the ad cannot be clicked so. */
    boolean performAdClick();

    void setInteractionListener(InteractionListener listener);

    /** Hears whether the ad's task (browse, download or install), if it carries one, was done. */
    void setTaskRewardListener(TaskRewardListener listener);

    NativeExpressADView getGdtExpressFeedAd();

    NativeUnifiedADData getGdtFeedAd();

    TTFeedAd getTTFeedAd();

    TTNativeExpressAd getTtNativeExpressAd();

    KsFeedAd getKsFeedAd();

    KsNativeAd getKsNativeAd();

    NativeResponse getSspFeedAd();

    ExpressResponse getSspExpressFeedAd();

    com.noah.api.NativeAd getNoahFeedAd();

    interface UnionFeedAdListener {
        void onError(int code, String message);

        void onLoad(List<UnionFeedAd> ads);
    }

    interface InteractionListener {
        void onAdShow(View view);

        void onAdClick(View view);

        void onWatchVideoClick(View view);
    }

    /** Told whether the task of a task-reward feed ad (e.g. install and open) was done. */
    interface TaskRewardListener {
        void onTaskRewardCompleted(String resultJson);

        void onTaskRewardNotCompleted(String resultJson);
    }
}
