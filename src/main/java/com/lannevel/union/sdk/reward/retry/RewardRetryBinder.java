/*
 * Hooks a Kuaishou reward video ad so that each retry-task notification it raises is converted by
 * RewardRetryManager.toRetryTaskInfo, saved through RetryTaskStorage and then passed to the
 * caller's RetryTaskListener. One call registers one callback on the ad.
 */
package com.lannevel.union.sdk.reward.retry;

import android.content.Context;
import android.util.Log;

import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.model.KSAdInfoData;
import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.retry.RetryTaskListener;
import com.lannevel.union.sdk.utils.RetryTaskStorage;

/**
 * 快手激励视频二次激励绑定器
 * 用于快手激励视频二次激励功能的绑定逻辑
 */
public class RewardRetryBinder {
    
    /**
     * 设置二次激励任务监听器
     * 用于监听二次激励任务通知
     */
    public static void bindRetryListener(KsRewardVideoAd ksRewardVideoAd, RetryTaskListener listener,  Context context) {
        // If any argument is null, the method returns without registering, so this ad never
        // reports retry tasks to the listener.
        if (ksRewardVideoAd == null || listener == null || context == null) {
            return;
        }
        
        try {
            ksRewardVideoAd.setRewardAdRetryTaskCallback(new KsRewardVideoAd.KSAdRewardRetryTaskListener() {
                @Override
                public void onAdRewardRetryTaskNotify(KSAdInfoData ksAdInfoData) {
                    // Conversion returns null only when the ad info is null, and then the
                    // notification is dropped. Saving comes before the listener call, so the task
                    // is already stored when the app hears of it.
                    UnionRetryTaskInfo unionTaskInfo = RewardRetryManager.toRetryTaskInfo(ksAdInfoData);
                    if (unionTaskInfo != null) {
                        // 存储二次激励任务信息
                        RetryTaskStorage.saveTaskInfo(context,unionTaskInfo);
                        // 回调通知应用层
                        listener.onRetryTask(unionTaskInfo);

                    }
                }
            });
        } catch (Exception e) {
            // An exception from registration is only logged, which leaves the ad with no retry
            // callback.
            Log.e("KsRewardVideoExt", "设置二次激励任务监听器失败: " + e.getMessage());
        }
    }
    

}
