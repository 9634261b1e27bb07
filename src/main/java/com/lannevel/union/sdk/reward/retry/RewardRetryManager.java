/*
 * Converts retry-task records between the union UnionRetryTaskInfo model and the Kuaishou
 * KSAdInfoData model, and wraps the RewardRetryTaskManager calls that query and update those
 * tasks. queryRetryStatus and updateRetryStatus each convert their input with toAdInfoData, hand
 * it to the SDK, report the outcome through AdEventReporter under the platform "kuaishou", and
 * then deliver the result to the caller's callback. Callbacks from the SDK listeners and from the
 * outer catch blocks are posted to one shared main-thread Handler. Early validation failures call
 * back directly on the calling thread. Reporting errors and exceptions thrown by caller callbacks
 * are logged and swallowed.
 */
package com.lannevel.union.sdk.reward.retry;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kwad.sdk.api.manager.RewardRetryTaskManager;
import com.kwad.sdk.api.model.KSAdInfoData;
import com.kwad.sdk.api.model.KSAdRewardRetryTaskResult;
import com.lannevel.union.sdk.UnionRetryTaskInfo;
import com.lannevel.union.sdk.feed.RetryTaskResult;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.retry.ListResultCallback;
import com.lannevel.union.sdk.retry.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 快手激励视频二次激励管理类
 * 用于快手激励视频专用的二次激励管理功能
 */
public class RewardRetryManager {
    
    /**
     * Created from the main looper when the class loads and shared by every posted callback below,
     * so caller code in those paths runs on the main thread whatever thread the SDK answers on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * 将补偿任务的基本信息构造为KSAdInfoData对象
     * @param info 补偿任务基本信息
     * @return KSAdInfoData对象
     */
    public static KSAdInfoData toAdInfoData(UnionRetryTaskInfo info) {
        // Returns null for null input or when obtain or any setter throws. Both callers check for
        // null: queryRetryStatus skips the entry and updateRetryStatus reports it as an error.
        if (info == null) {
            return null;
        }
        
        // The five core fields are copied even when they are null. The optional fields below are
        // set only when present, so absent values leave the obtained instance's defaults in place.
        try {
            // 创建一个新的KSAdInfoData实例
            KSAdInfoData ksAdInfoData = KSAdInfoData.obtain();
            
            // 设置基本信息，使用链式调用
            ksAdInfoData.setLlisd(info.getLlsid())
                    .setConvertType(info.getConvertType())
                    .setProductName(info.getProductName())
                    .setAdDescription(info.getAdDescription())
                    .setAppIconUrl(info.getAppIconUrl());
            
            // 只有当值不为null时才设置
            if (info.getAdSource() != null) {
                ksAdInfoData.setAdSource(info.getAdSource());
            }

            // The union model exposes the images as getImageUrlArray, and the SDK object takes
            // them through setImageList.
            if (info.getImageUrlArray() != null) {
                ksAdInfoData.setImageList(info.getImageUrlArray());
            }
                    
            if (info.getVideoUrl() != null) {
                ksAdInfoData.setVideoUrl(info.getVideoUrl());
            }
                    
            if (info.getVideoCoverImageUrl() != null) {
                ksAdInfoData.setVideoCoverImageUrl(info.getVideoCoverImageUrl());
            }
                    
            if (info.getAppName() != null) {
                ksAdInfoData.setAppName(info.getAppName());
            }
            
            // 设置其他属性
            ksAdInfoData.setMaterialType(info.getMaterialType())
                    .setInteractionType(info.getInteractionType())
                    .setCreativeId(info.getCreativeId());
            
            Log.d("uad_task", "从基本信息成功构造了KSAdInfoData对象: " + info.getLlsid());
            return ksAdInfoData;
        } catch (Exception e) {
            // The exception message is logged and the method returns null, so a single bad record
            // does not abort a batch query.
            Log.e("uad_task", "从基本信息构造KSAdInfoData失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从KSAdInfoData创建补偿任务的基本信息
     * @param ksAdInfoData KS广告信息
     * @return 新的补偿任务基本信息对象
     */
    public static UnionRetryTaskInfo toRetryTaskInfo(KSAdInfoData ksAdInfoData) {
        // A null ad info yields null, which RewardRetryBinder uses to drop a notification.
        if (ksAdInfoData == null) {
            return null;
        }
        
        // Unlike toAdInfoData, this copies every field without null checks, so values missing on
        // the SDK side stay null in the union model.
        UnionRetryTaskInfo taskInfo = new UnionRetryTaskInfo();
        taskInfo.setLlsid(ksAdInfoData.getLlsid());
        taskInfo.setConvertType(ksAdInfoData.getConvertType());
        taskInfo.setProductName(ksAdInfoData.getProductName());
        taskInfo.setAdDescription(ksAdInfoData.getAdDescription());
        taskInfo.setAppIconUrl(ksAdInfoData.getAppIconUrl());
        taskInfo.setAdSource(ksAdInfoData.getAdSource());
        taskInfo.setImageUrlArray(ksAdInfoData.getImageUrlArray());
        taskInfo.setVideoUrl(ksAdInfoData.getVideoUrl());
        taskInfo.setVideoCoverImageUrl(ksAdInfoData.getVideoCoverImageUrl());
        taskInfo.setMaterialType(ksAdInfoData.getMaterialType());
        taskInfo.setAppName(ksAdInfoData.getAppName());
        taskInfo.setInteractionType(ksAdInfoData.getInteractionType());
        taskInfo.setCreativeId(ksAdInfoData.getCreativeId());
        // The platform is fixed here and is not sent back by toAdInfoData. A round trip through
        // both converters keeps the ad fields, and this line alone restores the platform.
        taskInfo.setPlatform("kuaishou");
        
        return taskInfo;
    }

    /**
     * 查询补偿任务状态
     * @param retryTaskInfoList 补偿任务基本信息列表
     * @param listCallback 回调接口，用于接收查询结果，包含补偿任务基本信息和转化状态
     */
    public static void queryRetryStatus(final List<UnionRetryTaskInfo> retryTaskInfoList, 
                                       final ListResultCallback listCallback) {
        // A null list throws in the loop below. Like any exception raised before or while
        // registering with the SDK, it reaches the outer catch, which posts onError(-1, ...) to
        // the main thread.
        try {
            // 构造KS任务信息列表
            final ArrayList<KSAdInfoData> ksList = new ArrayList<>();
            
            // 提取KSAdInfoData并构建列表
            for (UnionRetryTaskInfo taskInfo : retryTaskInfoList) {
                // Entries that fail to convert are skipped instead of failing the batch. For
                // example, if one of three tasks converts to null, only the other two are queried.
                KSAdInfoData ksAdInfoData = toAdInfoData(taskInfo);
                if (ksAdInfoData != null) {
                    ksList.add(ksAdInfoData);
                }
            }
            
            // Reached when the list is empty or no entry converted. This onError runs directly on
            // the calling thread and is not posted, and the SDK is never called.
            if (ksList.isEmpty()) {
                if (listCallback != null) {
                    listCallback.onError(-1, "没有有效的任务信息");
                }
                return;
            }
            Log.d("uad_task_info","setRetryRewardResultListener ksList ="+ksList.size());

            // These logs are diagnostic only. The SDK call that follows registers ksList with a
            // listener that answers through exactly one of onSuccess or onError below.
            for(KSAdInfoData info:ksList){
                Log.d("uad_task", "任务信息: llsid=" + info.getLlsid() + 
                      ", productName=" + info.getProductName() + 
                      ", convertType=" + info.getConvertType());
            }
            // 调用SDK查询任务状态
            RewardRetryTaskManager.Builder.build()
                    .setRetryRewardResultListener(ksList, new RewardRetryTaskManager.RetryRewardResultListener() {
                        @Override
                        public void onSuccess(final List<KSAdRewardRetryTaskResult> ksResults) {
                            // The report is built first, and a failure in it is caught, so the
                            // caller still receives the results.
                            try {
                                Map<String, Object> map = new HashMap<>();
                                // task_count is the number of results the SDK returned, which may
                                // differ from the number of entries sent.
                                map.put("task_count", ksResults.size());

                                List<Map<String, Object>> tasks = new ArrayList<>();
                                for (KSAdRewardRetryTaskResult result : ksResults) {
                                    Map<String, Object> task = new HashMap<>();
                                    task.put("llsid", result.ksAdInfoData.getLlsid());
                                    task.put("status", result.conversionStatus);
                                    tasks.add(task);
                                }
                                map.put("tasks", tasks);

                                // JSONObject turns the nested list of maps into a JSON array,
                                // giving a payload of the form
                                // {"task_count":2,"tasks":[{"llsid":...,"status":...},{...}]}.
                                JSONObject jsonObject = new JSONObject(map);
                                AdEventReporter.reportPlatformData("kuaishou", "query_success", jsonObject.toString());
                            } catch (Exception e2) {
                                Log.e("uad_task", "埋点统计失败: " + e2.getMessage());
                            }

                             //确保回调在主线程中执行
                            if (listCallback != null) {
                                // ksResults is captured and converted only inside the posted
                                // Runnable, so both the conversion and the caller's onSuccess run
                                // on the main thread.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // 将查询结果转换为RetryTaskResult列表返回给调用方
                                            List<RetryTaskResult> resultList = new ArrayList<>();
                                            // Each SDK result becomes one RetryTaskResult carrying
                                            // a fresh UnionRetryTaskInfo with platform "kuaishou"
                                            // and the SDK's conversion status. The results keep
                                            // the SDK's order, so the returned list has one entry
                                            // per SDK result.
                                            for (KSAdRewardRetryTaskResult ksResult : ksResults) {
                                                RetryTaskResult retryResult = new RetryTaskResult();
                                                // 从KSAdInfoData提取补偿任务基本信息
                                                UnionRetryTaskInfo taskInfo = toRetryTaskInfo(ksResult.ksAdInfoData);
                                                retryResult.setTaskInfo(taskInfo);
                                                retryResult.setConversionStatus(ksResult.conversionStatus);
                                                resultList.add(retryResult);
                                                Log.d("uad_task", "ksResult.ksAdInfoData.getAdDescription() =: " + ksResult.ksAdInfoData.getAdDescription() + ", "+ "ksResult.conversionStatus=" + ksResult.conversionStatus);
                                            }
                                            // An exception thrown by the caller's onSuccess is
                                            // caught below and only logged, so it never reaches
                                            // the main looper.
                                            listCallback.onSuccess(resultList);
                                        }catch (Exception e) {
                                            // 捕获主线程执行中的异常
                                            Log.e("uad_task", "主线程回调执行失败: " + e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMsg) {
                            try {
                                // 埋点统计：查询任务状态失败
                                Log.e("uad_task", "getTaskStatus onError: errorCode" + errorCode + " errorMsg=" + errorMsg);
                                Map<String, Object> map = new HashMap<>();
                                map.put("errorCode", errorCode);
                                map.put("errorMsg", errorMsg);
                                // task_count here is ksList.size(), the number of converted
                                // entries sent. It can be smaller than the caller's list when some
                                // entries failed to convert.
                                map.put("task_count", ksList.size());

                                JSONObject jsonObject = new JSONObject(map);
                                AdEventReporter.reportPlatformData("kuaishou","query_error", jsonObject.toString());
                            } catch (Exception e2) {
                                Log.e("uad_task", "埋点统计失败: " + e2.getMessage());
                            }
                            // 确保回调在主线程中执行
                            if (listCallback != null) {
                                // The SDK's error code and message reach the caller unchanged,
                                // unlike the locally generated errors, which always use -1.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            Log.d("uad_task", "getTaskStatus onError thread=" + Thread.currentThread());
                                            listCallback.onError(errorCode, errorMsg);
                                        }catch (Exception e) {
                                        // 捕获主线程执行中的异常
                                            Log.e("uad_task", "主线程错误回调执行失败: " + e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    
        } catch (Exception e) {
            // A failure here means the SDK listener may never have been registered, so this posted
            // onError is the caller's only answer.
            Log.e("uad_task", "查询任务状态失败: " + e.getMessage());

            if (listCallback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("uad_task", "查询任务异常回调 thread=" + Thread.currentThread());
                            // This error uses -1, the same code as the empty-list case, so callers
                            // can tell the two apart only by the message text.
                            listCallback.onError(-1, "查询任务状态失败: " + e.getMessage());
                        } catch (Exception ex2) {
                            // 捕获主线程执行中的异常
                            Log.e("uad_task", "主线程异常回调执行失败: " + ex2.getMessage(), ex2);
                        }
                    }
                });
            }
        }
    }

    /**
     * 更新补偿任务基本信息
     * @param retryTaskInfo 补偿任务基本信息
     * @param statusCallback 状态回调
     */
    public static void updateRetryStatus(UnionRetryTaskInfo retryTaskInfo, 
                                    final ResultCallback statusCallback) {
        // This is the single-task counterpart of queryRetryStatus: convert, call
        // rewardAdRetryTaskUpdate, report convert_success or convert_error, then post the outcome.
        try {
            // 从UnionRetryTaskInfo构造KSAdInfoData对象
            final KSAdInfoData adInfo = toAdInfoData(retryTaskInfo);
            
            // Null input or a failed conversion calls onError(-1, "无效的任务信息") directly on the
            // calling thread, and the SDK is never contacted.
            if (adInfo == null) {
                if (statusCallback != null) {
                    statusCallback.onError(-1, "无效的任务信息");
                }
                return;
            }

            // 调用SDK更新任务状态
            RewardRetryTaskManager.Builder.build()
                    .rewardAdRetryTaskUpdate(adInfo, new RewardRetryTaskManager.RetryRewardConvertResultListener() {
                        @Override
                        public void onSuccess() {
                            // adInfo is captured by the listener, so the success report records
                            // the llsid and convertType of the object actually sent to the SDK.
                            try {
                                Log.e("uad_task", "点击处理 onSuccess");
                                Map<String, Object> map = new HashMap<>();
                                map.put("llsid", adInfo.getLlsid());
                                map.put("convertType", adInfo.getConvertType());

                                JSONObject jsonObject = new JSONObject(map);
                                AdEventReporter.reportPlatformData("kuaishou","convert_success", jsonObject.toString());
                            } catch (Exception e2) {
                                Log.e("uad_task", "埋点统计失败: " + e2.getMessage());
                            }
                            // 确保回调在主线程中执行
                            if (statusCallback != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("uad_task", "updateTaskStatus onSuccess thread=" + Thread.currentThread());
                                            // onSuccess carries no data; the caller learns only
                                            // that the SDK accepted the update.
                                            statusCallback.onSuccess();
                                        }catch (Exception e) {
                                            // 捕获主线程执行中的异常
                                            Log.e("uad_task", "主线程成功回调执行失败: " + e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMsg) {
                            try {
                                Log.e("uad_task", "点击处理 onError errorCode: " + errorCode+ " errorMsg=" + errorMsg);
                                Map<String, Object> map = new HashMap<>();
                                // The error report records llsid together with the SDK code and
                                // message, but not convertType.
                                map.put("llsid", adInfo.getLlsid());
                                map.put("errorCode", errorCode);
                                map.put("errorMsg", errorMsg);

                                JSONObject jsonObject = new JSONObject(map);
                                AdEventReporter.reportPlatformData("kuaishou","convert_error", jsonObject.toString());
                            } catch (Exception e2) {
                                Log.e("uad_task", "埋点统计失败: " + e2.getMessage());
                            }
                            // 确保回调在主线程中执行
                            if (statusCallback != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The SDK's code and message are forwarded as they
                                            // are, so callers see SDK error codes here and -1 only
                                            // from the local failure paths.
                                            statusCallback.onError(errorCode, errorMsg);
                                        } catch (Exception e) {
                                            // 捕获主线程执行中的异常
                                            Log.e("uad_task", "主线程错误回调执行失败: " + e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    
        } catch (Exception e) {
            // Any exception while converting or calling the SDK ends here. It is posted as
            // onError(-1, ...) with the exception message appended, which reads "null" when the
            // exception has no message.
            Log.e("uad_task", "更新任务状态失败: " + e.getMessage());

            if (statusCallback != null) {
                // 确保回调在主线程中执行
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.d("uad_task", "更新任务异常回调 thread=" + Thread.currentThread());
                            statusCallback.onError(-1, "更新任务状态失败: " + e.getMessage());
                        }catch (Exception ex2) {
                            // 捕获主线程执行中的异常
                            Log.e("uad_task", "主线程异常回调执行失败: " + ex2.getMessage(), ex2);
                        }
                    }
                });
            }
        }
    }


}
