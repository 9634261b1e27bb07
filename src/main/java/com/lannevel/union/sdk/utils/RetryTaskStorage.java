/*
 * Keeps retry task records as one JSON array string under a single key in private
 * SharedPreferences, with llsid as the identity of each record. Every writer reads the whole
 * array, builds a changed copy and writes the full string back with apply(). The changes are
 * replace or append, drop one llsid, or drop timed-out tasks. Readers parse the same string and
 * turn each object back into a UnionRetryTaskInfo. The two private converters set the field names
 * for both paths, so a field added to one must be added to the other. A missing key reads as "[]",
 * so first use starts from an empty list.
 */
package com.lannevel.union.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.feed.RetryTaskResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务信息存储管理器
 */
public class RetryTaskStorage {
    /**
     * Preference file name; renaming it would orphan every task already saved under the old file.
     */
    private static final String PREF_NAME = "union_retry_task";
    /**
     * Single key holding the whole task list as a serialized JSONArray of objects.
     */
    private static final String KEY_TASK_LIST = "task_list";
    private static final String TAG = "uad_task";


    /**
     * 将任务信息存储到SP，如果已存在同一llsid则覆盖，否则添加
     * @param context 上下文
     * @param taskInfo 任务信息
     */
    public static void saveTaskInfo(Context context, UnionRetryTaskInfo taskInfo) {
        // An empty llsid is rejected because it is the match key for replace and delete.
        if (context == null || taskInfo == null || TextUtils.isEmpty(taskInfo.getLlsid())) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_TASK_LIST, "[]");

        try {
            JSONArray taskArray = new JSONArray(jsonStr);
            JSONObject newTaskJson = convertTaskInfoToJson(taskInfo);
            boolean found = false;

            // 查找是否已存在相同llsid的任务
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject existingTask = taskArray.optJSONObject(i);
                // Non-object entries are skipped here but kept in the rewritten array, unlike the
                // delete paths, which drop them.
                if (existingTask == null) continue;
                
                // Only the first object with this llsid is replaced; with two stored duplicates,
                // the second stays unchanged.
                if (taskInfo.getLlsid().equals(existingTask.optString("llsid"))) {
                    // 找到相同llsid，覆盖旧值
                    taskArray.put(i, newTaskJson);
                    found = true;
                    break;
                }
            }

            // 如果没找到相同llsid，添加到数组中
            if (!found) {
                // New llsids go to the end, so list order is first-save order; a replaced task
                // keeps its old position.
                taskArray.put(newTaskJson);
            }

            // 保存更新后的任务列表
            sp.edit().putString(KEY_TASK_LIST, taskArray.toString()).apply();
            // Logs the full serialized list on every save.
            BLogger.e("UAD_TASK_LOG","保存任务信息 task_list" + taskArray.toString());

        } catch (JSONException e) {
            Log.e(TAG, "保存任务信息失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有存储的任务信息列表
     * @param context 上下文
     * @return 任务信息列表
     */
    public static List<UnionRetryTaskInfo> getAllTaskInfo(Context context) {
        // Never returns null; a null context or an unparseable stored string gives an empty list.
        List<UnionRetryTaskInfo> taskList = new ArrayList<>();
        if (context == null) {
            return taskList;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_TASK_LIST, "[]");
        
        try {
            // A JSONException can only come from this parse, so on failure the list is still empty
            // rather than partly filled.
            JSONArray taskArray = new JSONArray(jsonStr);
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject taskJson = taskArray.optJSONObject(i);
                if (taskJson != null) {
                    UnionRetryTaskInfo taskInfo = convertJsonToTaskInfo(taskJson);
                    if (taskInfo != null) {
                        taskList.add(taskInfo);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "获取任务信息失败: " + e.getMessage());
        }

        return taskList;
    }

    /**
     * 从存储中移除指定的任务信息
     * @param context 上下文
     * @param taskInfo 要移除的普通任务信息
     */
    public static void removeTaskInfo(Context context, UnionRetryTaskInfo taskInfo) {
        // Removes every stored object with this llsid, not just the first, and drops any
        // non-object entries while rebuilding.
        if (context == null || taskInfo == null || TextUtils.isEmpty(taskInfo.getLlsid())) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_TASK_LIST, "[]");

        try {
            JSONArray taskArray = new JSONArray(jsonStr);
            JSONArray newArray = new JSONArray();

            // 过滤掉要删除的任务
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject task = taskArray.optJSONObject(i);
                if (task != null && !taskInfo.getLlsid().equals(task.optString("llsid"))) {
                    newArray.put(task);
                }
            }

            // 保存更新后的任务列表
            sp.edit().putString(KEY_TASK_LIST, newArray.toString()).apply();
            Log.d(TAG, "已移除任务: " + taskInfo.getLlsid());

        } catch (JSONException e) {
            Log.e(TAG, "移除任务信息失败: " + e.getMessage());
        }
    }

    /**
     * 清理已完成或过期的任务
     * @param context 上下文
     * @param results 任务执行结果列表
     */
    public static void cleanupTasks(Context context, List<RetryTaskResult> results) {
        // An empty or null result list returns before touching storage, so nothing is rewritten.
        if (context == null || results == null || results.isEmpty()) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_TASK_LIST, "[]");

        try {
            JSONArray taskArray = new JSONArray(jsonStr);
            JSONArray newTaskArray = new JSONArray();

            // 遍历所有任务
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject task = taskArray.optJSONObject(i);
                if (task != null) {
                    // A missing llsid reads as "", and that never matches a result whose llsid is
                    // non-empty.
                    String llsid = task.optString("llsid");
                    boolean shouldKeep = true;
                    
                    // 检查是否需要删除该任务
                    for (RetryTaskResult result : results) {
                        // A task is dropped only if some result for the same llsid has status
                        // STATUS_CLICK_WITH_OUT_TIME. Example: results {A: 2, A: 3} drop A,
                        // because the loop keeps scanning past the first match. Results {A: 2}
                        // keep it.
                        if (result.getTaskInfo() != null && 
                            llsid.equals(result.getTaskInfo().getLlsid())) {
                            // 如果任务已完成或过期，不保留
                            if (result.getConversionStatus() == UnionRetryTask.STATUS_CLICK_WITH_OUT_TIME) {
                                shouldKeep = false;
                                break;
                            }
                        }
                    }

                    // Tasks with no matching result, or with matching results of any other status,
                    // are kept unchanged.
                    if (shouldKeep) {
                        newTaskArray.put(task);
                    }
                }
            }

            Log.d(TAG, "清理后最终任务：newTaskArray=" + newTaskArray.toString());


            // 保存更新后的任务列表
            sp.edit().putString(KEY_TASK_LIST, newTaskArray.toString()).apply();
            Log.d(TAG, "已清理完成或过期的任务");

        } catch (JSONException e) {
            Log.e(TAG, "清理任务失败: " + e.getMessage());
        }
    }

    /**
     * 将UnionRetryTaskInfo转换为JSONObject
     */
    private static JSONObject convertTaskInfoToJson(UnionRetryTaskInfo taskInfo) throws JSONException {
        JSONObject json = new JSONObject();
        // Android's JSONObject.put drops the key when the value is null. A null string getter
        // therefore reads back as "" through optString.
        json.put("llsid", taskInfo.getLlsid());
        json.put("convertType", taskInfo.getConvertType());
        json.put("productName", taskInfo.getProductName());
        json.put("adDescription", taskInfo.getAdDescription());
        json.put("adSource", taskInfo.getAdSource());
        json.put("platform", taskInfo.getPlatform());
        json.put("appIconUrl", taskInfo.getAppIconUrl());
        json.put("videoUrl", taskInfo.getVideoUrl());
        json.put("videoCoverImageUrl", taskInfo.getVideoCoverImageUrl());
        json.put("materialType", taskInfo.getMaterialType());
        json.put("appName", taskInfo.getAppName());
        json.put("interactionType", taskInfo.getInteractionType());
        json.put("creativeId", taskInfo.getCreativeId());
        // 对于String类型的图片URL数组，转换为JSONArray
        if (taskInfo.getImageUrlArray() != null && !taskInfo.getImageUrlArray().isEmpty()) {
            // The key is written only for a non-empty list; an empty or null list is not stored at
            // all.
            JSONArray imageArray = new JSONArray();
            for (String imageUrl : taskInfo.getImageUrlArray()) {
                imageArray.put(imageUrl);
            }
            json.put("imageUrlArray", imageArray);
        }
        return json;
    }

    /**
     * 将JSONObject转换为UnionRetryTaskInfo
     */
    private static UnionRetryTaskInfo convertJsonToTaskInfo(JSONObject json) {
        if (json == null) {
            return null;
        }

        UnionRetryTaskInfo taskInfo = new UnionRetryTaskInfo();
        // Missing keys fall back to optString's "", optInt's 0 and optLong's 0. An entry lacking
        // fields still becomes a task object.
        taskInfo.setLlsid(json.optString("llsid"));
        taskInfo.setConvertType(json.optInt("convertType"));
        taskInfo.setProductName(json.optString("productName"));
        taskInfo.setAdDescription(json.optString("adDescription"));
        taskInfo.setAdSource(json.optString("adSource"));
        taskInfo.setPlatform(json.optString("platform"));
        taskInfo.setAppIconUrl(json.optString("appIconUrl"));
        taskInfo.setVideoUrl(json.optString("videoUrl"));
        taskInfo.setVideoCoverImageUrl(json.optString("videoCoverImageUrl"));
        taskInfo.setMaterialType(json.optInt("materialType"));
        taskInfo.setAppName(json.optString("appName"));
        taskInfo.setInteractionType(json.optInt("interactionType"));
        taskInfo.setCreativeId(json.optLong("creativeId"));
        // 处理图片URL数组
        try {
            // With no imageUrlArray key, setImageUrlArray is never called, so the object keeps
            // whatever default the constructor gives it.
            if (json.has("imageUrlArray")) {
                JSONArray imageArray = json.optJSONArray("imageUrlArray");
                if (imageArray != null) {
                    List<String> urls = new ArrayList<>();
                    for (int i = 0; i < imageArray.length(); i++) {
                        urls.add(imageArray.optString(i));
                    }
                    taskInfo.setImageUrlArray(urls);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "处理imageUrlArray失败: " + e.getMessage());
        }
        return taskInfo;
    }

    /**
     * 根据平台查询任务信息
     */
    public static List<UnionRetryTaskInfo> getTaskInfoByPlatform(Context context, String platform) {
        List<UnionRetryTaskInfo> normalList = new ArrayList<>();
        // Matches platform by exact string equality, e.g. "kuaishou", with no case folding.
        if (context == null || TextUtils.isEmpty(platform)) {
            return normalList;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_TASK_LIST, "[]");
        
        try {
            JSONArray normalArray = new JSONArray(jsonStr);
            for (int i = 0; i < normalArray.length(); i++) {
                JSONObject taskJson = normalArray.optJSONObject(i);
                // Filters on the raw JSON before converting, so only matching entries pay the
                // conversion cost.
                if (taskJson != null && platform.equals(taskJson.optString("platform"))) {
                    UnionRetryTaskInfo taskInfo = convertJsonToTaskInfo(taskJson);
                    if (taskInfo != null) {
                        normalList.add(taskInfo);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "根据平台获取任务信息失败: " + e.getMessage());
        }

        return normalList;
    }

    /**
     * 根据llsid删除任务信息
     */
    public static void deleteTaskInfo(Context context, String llsid) {
        // Same rebuild-and-filter as removeTaskInfo, but keyed by a bare llsid string instead of a
        // task object.
        if (context == null || TextUtils.isEmpty(llsid)) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonStr = sp.getString(KEY_TASK_LIST, "[]");

        try {
            // 删除任务
            JSONArray normalArray = new JSONArray(jsonStr);
            JSONArray newNormalArray = new JSONArray();
            for (int i = 0; i < normalArray.length(); i++) {
                JSONObject taskJson = normalArray.optJSONObject(i);
                if (taskJson != null && !llsid.equals(taskJson.optString("llsid"))) {
                    newNormalArray.put(taskJson);
                }
            }
            sp.edit().putString(KEY_TASK_LIST, newNormalArray.toString()).apply();

            Log.d(TAG, "已删除任务: " + llsid);
        } catch (JSONException e) {
            Log.e(TAG, "删除任务信息失败: " + e.getMessage());
        }
    }
}
