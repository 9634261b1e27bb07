/*
 * Static entry points for retry tasks. They carry the platform, convert-type and conversion-status
 * constants, and every call is forwarded to the RetryTaskManager instance obtained from the given
 * Context. RetryTaskStorage.cleanupTasks compares result statuses against
 * STATUS_CLICK_WITH_OUT_TIME, so the status numbers are part of that shared contract.
 */
package com.lannevel.union.sdk.utils;

import android.content.Context;

import com.lannevel.union.sdk.cache.RetryTaskManager;
import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.retry.ListResultCallback;
import com.lannevel.union.sdk.retry.ResultCallback;

import java.util.List;

/**
 * 重试任务管理器
 */
public class UnionRetryTask {
    
    /**
     * Platform value stored in each task's platform field and matched by getTaskInfoByPlatform.
     */
    public static final String PLATFORM_KUAISHOU = "kuaishou"; // 快手平台
    public static final int CONVERT_TYPE_ACTIVE = 180;         // 转化类型：激活
    
    // 转化状态
    public static final int STATUS_UNKNOWN = 0;             // 未知状态
    public static final int STATUS_CLICK_WITHOUT_CONVERT = 1; // 点击未转化
    public static final int STATUS_CLICK_WITH_CONVERT = 2;    // 点击已转化
    /**
     * The only status on which RetryTaskStorage.cleanupTasks drops a stored task; changing its
     * value changes what gets cleaned.
     */
    public static final int STATUS_CLICK_WITH_OUT_TIME = 3;    // 点击已超时

    /**
     * 获取任务状态
     * @param context 上下文
     * @param needRetryTaskList 需要重试的任务列表
     * @param listCallback 回调
     */
    public static void getTaskStatus(Context context, List<UnionRetryTaskInfo> needRetryTaskList, ListResultCallback listCallback) {
        // Fetches the manager on every call rather than caching it, so the Context passed here is
        // what the manager receives.
        RetryTaskManager manager = RetryTaskManager.getInstance(context);
        manager.retryTasks(needRetryTaskList, listCallback);
    }


    /**
     * 更新任务状态
     * @param context 上下文
     * @param removeTask 任务信息
     * @param callback 回调
     */
    public static void updateTaskStatus(Context context, UnionRetryTaskInfo removeTask, ResultCallback callback) {
        RetryTaskManager manager = RetryTaskManager.getInstance(context);
        manager.retryTask(removeTask, callback);
    }

    /**
     * 获取所有任务信息
     */
    public static List<UnionRetryTaskInfo> getAllTaskInfo(Context context) {
        return RetryTaskManager.getInstance(context).getAllTasks();
    }

    /**
     * 根据平台获取任务信息
     */
    public static List<UnionRetryTaskInfo> getTaskInfoByPlatform(Context context, String platform) {
        return RetryTaskManager.getInstance(context).getTasksByPlatform(platform);
    }

    /**
     * 根据llsid删除任务信息
     */
    public static void deleteTaskInfo(Context context, String llsid) {
        RetryTaskManager.getInstance(context).deleteTask(llsid);
    }

    /**
     * 直接移除任务
     */
    public static void removeTaskInfo(Context context, UnionRetryTaskInfo task) {
        RetryTaskManager.getInstance(context).removeTask(task);
    }

    /**
     * 手动触发清理任务
     */
    public static void cleanupTasks(Context context) {
        // Unlike RetryTaskStorage.cleanupTasks, this takes no result list; the manager decides
        // what to clean.
        RetryTaskManager.getInstance(context).cleanupTasks();
    }
}
