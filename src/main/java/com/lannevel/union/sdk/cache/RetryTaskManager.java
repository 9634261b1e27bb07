/*
 * Holds one shared entry point for reward retry tasks. It binds a retry listener to a loaded
 * reward ad, asks RewardRetryManager to query or update task status, and reads or deletes stored
 * tasks through RetryTaskStorage using the application context it holds. Only the "kuaishou"
 * platform is handled; any other platform is logged and, where a callback exists, answered with
 * onError(-1, ...). cleanupTasks chains these steps: it loads all stored tasks, queries their
 * status, and hands the results to storage for cleanup.
 */
package com.lannevel.union.sdk.cache;

import android.content.Context;
import android.util.Log;

import com.kwad.sdk.api.KsRewardVideoAd;
import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.retry.ListResultCallback;
import com.lannevel.union.sdk.retry.ResultCallback;
import com.lannevel.union.sdk.retry.RetryTaskListener;
import com.lannevel.union.sdk.feed.RetryTaskResult;
import com.lannevel.union.sdk.reward.retry.RewardRetryBinder;
import com.lannevel.union.sdk.reward.retry.RewardRetryManager;
import com.lannevel.union.sdk.utils.RetryTaskStorage;

import java.util.List;

public class RetryTaskManager {
    /**
     * Taken from getApplicationContext, so an Activity passed in is not kept; it is set once, by
     * the first getInstance call.
     */
    private Context appContext;
    private static volatile RetryTaskManager instance;

    private RetryTaskManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates a single instance; the context passed
     * on any later call is ignored.
     */
    public static RetryTaskManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RetryTaskManager.class) {
                if (instance == null) {
                    instance = new RetryTaskManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 为激励广告对象绑定重试监听，目前仅支持快手平台
     *
     * @param rewardAdObject 激励广告对象
     * @param platform 平台
     * @param retryTaskListener 重试监听
     */
    public void dispatchRewardAd(Object rewardAdObject, String platform, RetryTaskListener retryTaskListener) {
        if(rewardAdObject==null||retryTaskListener==null){
            Log.e("uad_task_info", "参数无效");
            return;
        }

        // The platform match is exact and case sensitive, unlike the source matching in
        // AdSlotDispatcher; a null platform is logged as unsupported.
        if("kuaishou".equals(platform)){
            if (rewardAdObject instanceof KsRewardVideoAd) {
                KsRewardVideoAd mKsRewardVideoAd = (KsRewardVideoAd) rewardAdObject;
                RewardRetryBinder.bindRetryListener(mKsRewardVideoAd, retryTaskListener,appContext);
            } else {
                Log.e("uad_task_info", "无效的广告对象类型");
            }
        }else {
            Log.e("uad_task_info", "不支持的平台: " + platform);
        }
    }

    /**
     * 查询任务列表的状态，按第一个任务的平台处理，目前仅支持快手平台
     *
     * @param tasks 任务列表
     * @param listener 结果回调
     */
    public void retryTasks(List<UnionRetryTaskInfo> tasks, ListResultCallback listener) {
        if(tasks==null||tasks.isEmpty()||listener==null){
            Log.e("uad_task_info", "参数无效");
            // A null listener cannot be told of the failure, so the only trace is the log line.
            if(listener!=null){
                listener.onError(-1,"参数无效");
            }
            return;
        }

        // Only the first task's platform is checked, and the whole list, including tasks of other
        // platforms, goes on to RewardRetryManager.
        String platform = tasks.get(0).getPlatform();

        if("kuaishou".equals(platform)){
            RewardRetryManager.queryRetryStatus(tasks,listener);
        }else {
            Log.e("uad_task_info", "不支持的平台: " + platform);
            listener.onError(-1,"不支持的平台: " + platform);
        }
    }


    /**
     * 处理单个重试任务，目前仅支持快手平台
     * @param task 任务
     * @param listener 结果回调
     */
    public void retryTask(UnionRetryTaskInfo task, ResultCallback listener){
        if(task==null||listener==null){
            Log.e("uad_task_info", "参数无效");
            if(listener!=null){
                listener.onError(-1,"参数无效");
            }
            return;
        }

        String platform = task.getPlatform();

        if("kuaishou".equals(platform)){
            RewardRetryManager.updateRetryStatus(task,listener);
        }else {
            Log.e("uad_task_info", "不支持的平台: " + platform);
            listener.onError(-1,"不支持的平台: " + platform);
        }
    }


    /**
     * 获取所有重试任务
     *
     * @return 所有重试任务
     */
    public List<UnionRetryTaskInfo> getAllTasks() {
        return RetryTaskStorage.getAllTaskInfo(appContext);
    }

    /**
     * 获取指定平台的重试任务
     * @param platform 平台
     * @return 该平台的重试任务
     */
    public List<UnionRetryTaskInfo> getTasksByPlatform(String platform) {
        return RetryTaskStorage.getTaskInfoByPlatform(appContext, platform);
    }

    /**
     * 根据任务 key 删除
     * @param deleteKey 任务 key
     */
    public void deleteTask(String deleteKey) {
        RetryTaskStorage.deleteTaskInfo(appContext, deleteKey);
    }

    public void removeTask(UnionRetryTaskInfo info) {
        // A task with a null llsid is skipped with no log.
        if (info == null || info.getLlsid() == null) return;

        RetryTaskStorage.removeTaskInfo(appContext,info);
    }

    /**
     * 查询所有任务的状态并清理任务
     */
    public void cleanupTasks() {
        List<UnionRetryTaskInfo> taskList = getAllTasks();
        if (taskList.isEmpty()) return;

        // On error nothing is removed, so the stored tasks remain for a later cleanup. On success
        // the query results, not the loaded list, are passed to storage.
        retryTasks(taskList, new ListResultCallback() {
            @Override
            public void onSuccess(List<RetryTaskResult> retryTaskResult) {
                RetryTaskStorage.cleanupTasks(appContext,retryTaskResult);
            }

            @Override
            public void onError(int code, String msg) {
                Log.e("uad_task_info", "查询任务状态失败，无法清理任务: " + msg);
            }
        });
    }
}
