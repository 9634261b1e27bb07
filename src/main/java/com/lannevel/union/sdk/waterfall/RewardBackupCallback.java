/*
 * Contract for a reward-video fallback chain: it takes a list of SDK names, moves through it as
 * loads fail, reports when the list is exhausted, and forwards loaded ads or errors.
 */
package com.lannevel.union.sdk.waterfall;

import com.lannevel.union.sdk.UnionRewardVideoAd;

import java.util.List;

public interface RewardBackupCallback {

    void onSdkFailed(String sdk);

    void setBackupList(List<String> sdks, UnionRewardVideoAd rewardVideoAd); // 给定补余列表

    boolean isBackupExhausted(); // 是否已用完补余列表

    boolean onLoadError(int code, String msg);

    void onAdLoaded(Object unionAd); // 广告加载成功

    void onReset();

    void onConfigSdkFailed(String sdk);

    void onAdEvent(String sdk, String adSlotId);
}
