// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api.manager;

import com.kwad.sdk.api.model.KSAdInfoData;
import com.kwad.sdk.api.model.KSAdRewardRetryTaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Switchboard;

/**
 * Second-chance reward tasks: a task is clicked and not converted (1) until its conversion is
 * reported here, then clicked and converted (2).
 */
public class RewardRetryTaskManager {
    private static final RewardRetryTaskManager INSTANCE = new RewardRetryTaskManager();
    private final Set<String> converted = ConcurrentHashMap.newKeySet();

    private RewardRetryTaskManager() {
    }

    public static class Builder {
        public static RewardRetryTaskManager build() {
            return INSTANCE;
        }
    }

    public interface RetryRewardResultListener {
        void onSuccess(List<KSAdRewardRetryTaskResult> results);

        void onError(int code, String msg);
    }

    public interface RetryRewardConvertResultListener {
        void onSuccess();

        void onError(int code, String msg);
    }

    public void setRetryRewardResultListener(List<KSAdInfoData> tasks, final RetryRewardResultListener listener) {
        final List<KSAdRewardRetryTaskResult> results = new ArrayList<>();
        for (KSAdInfoData task : tasks) {
            KSAdRewardRetryTaskResult result = new KSAdRewardRetryTaskResult();
            result.ksAdInfoData = task;
            result.conversionStatus = task.getLlsid() != null && converted.contains(task.getLlsid()) ? 2 : 1;
            results.add(result);
        }
        Switchboard.post(() -> listener.onSuccess(results));
    }

    public void rewardAdRetryTaskUpdate(KSAdInfoData task, final RetryRewardConvertResultListener listener) {
        Switchboard.record("ks", "retry convert " + task.getLlsid());
        if (task.getLlsid() != null) {
            converted.add(task.getLlsid());
        }
        Switchboard.post(listener::onSuccess);
    }
}
