/*
 * Puts a retry-reward task flow behind a remote switch and wraps the UnionRetryTask store with
 * event reporting. Loading first purges stale tasks and reads what is stored. It then asks for
 * each task's status asynchronously and keeps only the tasks whose conversion status fits their
 * convert type. Converting a task updates its status and, on success, removes it from the store.
 * Each step sends a platform event through AdEventReporter inside its own try block, so a
 * reporting failure never keeps the caller's listener from firing.
 */
package com.lannevel.union.sdk;

import android.content.Context;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.union.sdk.feed.RetryTaskResult;
import com.lannevel.union.sdk.retry.ListResultCallback;
import com.lannevel.union.sdk.retry.ResultCallback;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.UnionRetryTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UnionRetryReward {
    public interface OnRetryTaskLoadListener {
        void onTasksLoaded(List<UnionRetryTaskInfo> validTasks);
        void onError(int errorCode, String errorMsg);
    }
    public interface OnRetryTaskConvertListener {
        void onConvertSuccess();
        void onConvertFailed(int errorCode, String errorMsg);
    }
    /**
     * Returns without invoking the callback at all when the switch is off, so callers get no reply
     * in that case. Cleanup runs before the read, so purged entries are never queried.
     */
    public static void loadAllTasks(Context context, OnRetryTaskLoadListener callback) {
        if(!is_kw_rty_rwd()){
            return;
        }
        UnionRetryTask.cleanupTasks(context);
        List<UnionRetryTaskInfo> all_week_tasks = UnionRetryTask.getAllTaskInfo(context);
        // An empty store answers at once with an empty list and skips the status query.
        if (all_week_tasks.isEmpty()) {
            try {
                AdEventReporter.reportPlatformData("kuaishou", "load_all_tasks_empty", "{}");
            } catch (Exception e) {}
            callback.onTasksLoaded(new ArrayList<>());
            return;
        }
        UnionRetryTask.getTaskStatus(context, all_week_tasks, new ListResultCallback() {
            @Override
            public void onSuccess(List<RetryTaskResult> results) {
                List<UnionRetryTaskInfo> validTasks = new ArrayList<>();
                for (RetryTaskResult result : results) {
                    if (result != null && result.getTaskInfo() != null) {
                        // Active-convert tasks qualify only once they are clicked and converted;
                        // every other convert type qualifies only while clicked but not yet
                        // converted. Null results, and results without task info, are dropped.
                        if (result.getTaskInfo().getConvertType() == UnionRetryTask.CONVERT_TYPE_ACTIVE) {
                            if (result.getConversionStatus() == UnionRetryTask.STATUS_CLICK_WITH_CONVERT) {
                                validTasks.add(result.getTaskInfo());
                            }
                        } else {
                            if (result.getConversionStatus() == UnionRetryTask.STATUS_CLICK_WITHOUT_CONVERT) {
                                validTasks.add(result.getTaskInfo());
                            }
                        }
                    }
                }

                try {
                    Map<String, Object> data = new HashMap<>();
                    // all_week_tasks is captured from the enclosing method, so total_tasks is the
                    // count sent for status before filtering, next to the filtered count.
                    data.put("total_tasks", all_week_tasks.size());
                    data.put("valid_tasks", validTasks.size());
                    AdEventReporter.reportPlatformData("kuaishou", "load_all_tasks_success", new JSONObject(data).toString());
                } catch (Exception e) {}

                callback.onTasksLoaded(validTasks);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("errorCode", errorCode);
                    data.put("errorMsg", errorMsg);
                    data.put("total_tasks", all_week_tasks.size());
                    AdEventReporter.reportPlatformData("kuaishou", "load_all_tasks_error", new JSONObject(data).toString());
                } catch (Exception e) {}

                callback.onError(errorCode, errorMsg);
            }
        });
    }


    /**
     * Reads the switch from the shared AdTool; a missing tool or ADX manager counts as off.
     */
    public static boolean is_kw_rty_rwd() {
        if (AdTool.getAdTool() != null && AdTool.getAdTool().getAdxManager() != null) {
            return  AdTool.getAdTool().getAdxManager().isIs_kw_rty_rwd();
        }
        return false;
    }

    /**
     * Unlike loading, this does not check the switch. A null taskInfo still sends every event,
     * with only the fields that do not depend on it, and is passed on to updateTaskStatus as it
     * is.
     */
    public static void convertTask(Context context, UnionRetryTaskInfo taskInfo, OnRetryTaskConvertListener callback) {

        try {
            Map<String, Object> data = new HashMap<>();
            if (taskInfo != null) {
                data.put("platform", taskInfo.getPlatform());
                data.put("llsid", taskInfo.getLlsid());
                data.put("productName", taskInfo.getProductName());
            }
            AdEventReporter.reportPlatformData("kuaishou", "convert_task", new JSONObject(data).toString());
        } catch (Exception e) {}

        UnionRetryTask.updateTaskStatus(context, taskInfo, new ResultCallback() {
            @Override
            public void onSuccess() {
                // The task is removed only after its status update succeeds, so a failed update
                // leaves it stored for a later load.
                UnionRetryTask.removeTaskInfo(context, taskInfo);

                try {
                    Map<String, Object> data = new HashMap<>();
                    if (taskInfo != null) {
                        data.put("platform", taskInfo.getPlatform());
                        data.put("llsid", taskInfo.getLlsid());
                    }
                    AdEventReporter.reportPlatformData("kuaishou", "convert_task_success", new JSONObject(data).toString());
                } catch (Exception e) {}

                callback.onConvertSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("errorCode", errorCode);
                    data.put("errorMsg", errorMsg);
                    if (taskInfo != null) {
                        data.put("platform", taskInfo.getPlatform());
                        data.put("llsid", taskInfo.getLlsid());
                    }
                    AdEventReporter.reportPlatformData("kuaishou", "convert_task_error", new JSONObject(data).toString());
                } catch (Exception e) {}

                callback.onConvertFailed(errorCode, errorMsg);
            }
        });
    }


    /**
     * Reports the stored task count before and after UnionRetryTask.cleanupTasks, reading the
     * store once for each count; nothing at all happens while the switch is off.
     */
    public static void cleanupTasks(Context context) {
        if(!is_kw_rty_rwd()){
            return;
        }

        try {
            int count = UnionRetryTask.getAllTaskInfo(context).size();
            Map<String, Object> data = new HashMap<>();
            data.put("before_count", count);
            AdEventReporter.reportPlatformData("kuaishou", "cleanup_tasks_start", new JSONObject(data).toString());
        } catch (Exception e) {}

        UnionRetryTask.cleanupTasks(context);

        try {
            int count = UnionRetryTask.getAllTaskInfo(context).size();
            Map<String, Object> data = new HashMap<>();
            data.put("after_count", count);
            AdEventReporter.reportPlatformData("kuaishou", "cleanup_tasks_complete", new JSONObject(data).toString());
        } catch (Exception e) {}
    }
}
