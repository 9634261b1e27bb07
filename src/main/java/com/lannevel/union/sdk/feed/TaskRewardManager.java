/*
 * Runs a task-style reward for one GDT native ad. The constructor reads task_action_name from the
 * ad's extra info and sorts the task into download (1), install (2) or view (3), and it sets the
 * minimum view time from the slot. The host calls onTaskStarted on click, onPaused when leaving,
 * and onForeground and onResumed on return. These calls drive a main-thread timer, accumulated
 * view time and pending flags. They end in a single completeTask call to the listener, or in
 * not-completed callbacks. The CTA TextView bound here is refreshed from the same state.
 */
package com.lannevel.union.sdk.feed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.Map;

import org.json.JSONObject;

class TaskRewardManager {

    private static final String TAG = "UAD_TASK_LOG";
    /**
     * Used when the slot configures no positive duration; the value is in milliseconds.
     */
    private static final long DEFAULT_MIN_VIEW_DURATION_MS = 10_000L;

    private final NativeUnifiedADData nativeData;
    private final UnionAdSlot slot;
    private final UnionFeedAd.TaskRewardListener listener;
    private final UnionAdInfo adInfo;
    private final String requestId;
    private final String taskAction;
    private final String taskActionName;
    private final boolean active;
    private final long minViewDurationMs;

    private TextView textView;
    private long taskStartTime;
    private long accumulatedViewMs;
    private boolean finished;
    private boolean appOpenPending;
    private boolean rewardPending = false;   // 定时器在后台触发时，回到前台需补发奖励
    private boolean installStarted = false;  // 是否已点击下载/安装
    private boolean foreground = true;       // 当前是否处于前台
    private final boolean needsDownload;     // 是否为下载+安装，从 task_action_name 的字面文本推导
    /**
     * Bound to the main looper, so timerTask runs on the UI thread alongside the lifecycle
     * callbacks, and the flags it touches are not shared across threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fires once after minViewDurationMs. It only completes view tasks, and only while in the
     * foreground; otherwise it leaves rewardPending for onForeground.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            if (!active || finished || !"3".equals(taskAction)) {
                return;
            }
            // 必须在前台时才发放奖励
            if (foreground) {
                completeTask();
            } else {
                rewardPending = true;
                BLogger.d(TAG, "VIEW task timer fired in background, pending reward. requestId=%s", requestId);
            }
        }
    };

    TaskRewardManager(NativeUnifiedADData nativeAdData, UnionAdSlot adSlot, UnionFeedAd.TaskRewardListener listener, UnionAdInfo adInfo) {
        this.nativeData = nativeAdData;
        this.slot = adSlot;
        this.listener = listener;
        this.adInfo = adInfo;
        this.requestId = adInfo == null ? "" : adInfo.getRequestId();
        // 任务类型由 task_action_name 推导：3 浏览(默认) / 1 下载 / 2 安装
        final Map<String, Object> extraInfo = nativeAdData == null ? null : nativeAdData.getExtraInfo();
        final String rawActionName = getExtraString(extraInfo, "task_action_name", "");
        BLogger.d(TAG, "GDT task parse raw: requestId=%s task_action_name=%s navigation_action=%s appStatus=%d",
                requestId, rawActionName, getExtraString(extraInfo, "navigation_action", ""),
                nativeAdData == null ? 0 : nativeAdData.getAppStatus());
        TaskAction parsed = parseTaskAction(rawActionName);
        this.taskAction = parsed.actionCode;
        this.taskActionName = parsed.actionName;
        this.needsDownload = parsed.hasDownload;
        // active 判定：非 "0" 即视为任务
        this.active = !"0".equals(taskAction);
        long configuredDuration = adSlot == null ? 0L : adSlot.getTaskMinRewardViewDurationMs();
        // The slot value is in seconds. For example, 15 becomes 15000 ms, while 0 or a negative
        // value falls back to 10000 ms.
        this.minViewDurationMs = configuredDuration > 0 ? configuredDuration * 1000L : DEFAULT_MIN_VIEW_DURATION_MS;
        BLogger.d(TAG, "init GDT task manager: requestId=%s task_action=%s task_action_name=%s active=%b minViewMs=%d",
                requestId, taskAction, taskActionName, active, minViewDurationMs);
    }

    boolean isActive() {
        return active;
    }

    boolean isFinished() {
        return finished;
    }

    String getTaskActionName() {
        return taskActionName;
    }

    /**
     * For view-like tasks this returns a verb plus seconds, such as "浏览10秒" by default, or "试玩10秒"
     * when the name contains 试玩小游戏. Download and install tasks return the raw action name instead.
     */
    String getRewardTipText() {
        if (!isPlainAction()) {
            return TextUtils.isEmpty(taskActionName) ? "" : taskActionName;
        }
        long seconds = getMinDurationSeconds();
        String action = taskActionName != null && taskActionName.contains("试玩小游戏")
                ? "试玩"
                : taskActionName != null && (taskActionName.contains("观看短剧") || taskActionName.contains("观看直播")) ? "观看" : "浏览";
        return action + seconds + "秒";
    }

    String getRewardValue() {
        String rewardValue = slot == null ? "" : slot.getTaskRewardValue();
        return TextUtils.isEmpty(rewardValue) ? "" : rewardValue;
    }

    String getTitleText() {
        String title = nativeData == null ? "" : nativeData.getTitle();
        // For view-like tasks the description replaces the title when it is present. Both branches
        // prefix the action name.
        if (isPlainAction()) {
            String desc = nativeData == null ? "" : nativeData.getDesc();
            if (!TextUtils.isEmpty(desc)) {
                title = desc;
            }
            return taskActionName + (TextUtils.isEmpty(title) ? "" : title);
        }
        return taskActionName + (TextUtils.isEmpty(title) ? "" : title);
    }

    // CTA 按钮保持任务样式：
    // - 浏览任务：「浏览X秒可获取最高 + 红包奖励」
    // - 下载/安装任务：「完成任务最高 + 红包奖励」
    void bindTextView(TextView view) {
        textView = view;
        refreshText();
    }

    CharSequence getButtonText() {
        String prefix = buildButtonText();
        String suffix = getRedPacketText();
        return prefix + suffix;
    }

    /**
     * Together with getRedPacketText, this produces a caption such as "浏览10秒可获取最高5红包奖励" when the
     * slot reward value is "5".
     */
    private String buildButtonText() {
        if (isPlainAction()) {
            long seconds = getMinDurationSeconds();
            String action = taskActionName != null && taskActionName.contains("试玩小游戏")
                    ? "试玩"
                    : taskActionName != null && (taskActionName.contains("观看短剧") || taskActionName.contains("观看直播")) ? "观看" : "浏览";
            return action + seconds + "秒可获取最高";
        }
        return "完成任务最高";
    }

    /**
     * An empty name, or one without 下载 or 安装, counts as a view task for the text, which matches
     * code 3 from parseTaskAction.
     */
    private boolean isPlainAction() {
        return TextUtils.isEmpty(taskActionName)
                || !(taskActionName.contains("下载") || taskActionName.contains("安装"));
    }

    private long getMinDurationSeconds() {
        // The duration is rounded up and kept at least 1. For example, 10000 ms gives 10, and 1500
        // ms gives 2.
        return Math.max(1L, (long) Math.ceil(minViewDurationMs / 1000D));
    }

    private String getRedPacketText() {
        String rewardValue = slot == null ? "" : slot.getTaskRewardValue();
        if (!TextUtils.isEmpty(rewardValue)) {
            return rewardValue + "红包奖励";
        }
        return "红包奖励";
    }

    void onTaskStarted() {
        if (!active || finished) {
            return;
        }
        // 下载/安装点击：仅标记已唤起
        if ("1".equals(taskAction)) {
            // Download and install clicks only mark that the user left to install. Completion is
            // then decided in onResumed, which reads appStatus.
            installStarted = true;
            return;
        }
        if ("2".equals(taskAction)) {
            installStarted = true;
            return;
        }
        if (!"3".equals(taskAction)) {
            return;
        }
        // An existing start time is kept, so a repeated click does not reset the current viewing
        // stretch.
        if (taskStartTime <= 0L) {
            taskStartTime = SystemClock.elapsedRealtime();
        }
        // The timer restarts with the full minimum duration on every start.
        startTimer();
    }

    void onResumed() {
        if (!active || finished) {
            return;
        }
        refreshText();
        final String navigationAction = getExtraString(nativeData.getExtraInfo(), "navigation_action", "");
        final int appStatus = nativeData.getAppStatus();
        // A view task only restarts timing on resume when the ad's navigation_action is NAVIGATE.
        if ("3".equals(taskAction)) {
            if ("NAVIGATE".equals(navigationAction)) {
                if (taskStartTime <= 0L) {
                    taskStartTime = SystemClock.elapsedRealtime();
                }
                startTimer();
            }
            return;
        }
        if ("1".equals(taskAction)) {   // 下载+安装：appStatus 为 1 时完成
            if (appStatus == 1) {
                // Clearing installStarted here stops a later onForeground from reporting
                // INSTALL_CANCELLED for a task that has already succeeded.
                installStarted = false;
                // onResumed reads foreground but never sets it. Whether onForeground ran before
                // this call therefore decides between completing now and deferring through
                // appOpenPending.
                if (foreground) {
                    completeTask();
                } else {
                    appOpenPending = true;
                }
            }
            return;
        }
        if ("2".equals(taskAction)) {   // 安装：appStatus 为 1 时完成
            if (appStatus == 1) {
                if (foreground) {
                    completeTask();
                } else {
                    appOpenPending = true;
                }
            }
        }
    }

    void onPaused() {
        foreground = false;
    }

    // 从后台回到前台时补发在后台时达成的奖励，或回调未完成
    void onForeground() {
        // The checks below run in order, and each returns after acting. A reward the timer left
        // pending wins over install handling, which in turn wins over view-time accounting.
        foreground = true;
        if (active && !finished && rewardPending) {
            rewardPending = false;
            completeTask();
            return;
        }
        // 下载/安装任务（1/2）从后台回到前台的处理
        final boolean downloadOrInstall = "1".equals(taskAction) || "2".equals(taskAction);
        // 1) 在后台时已达成完成条件：补发奖励
        if (active && !finished && downloadOrInstall && appOpenPending) {
            appOpenPending = false;
            completeTask();
            return;
        }
        // 2) 点击下载/安装后回到前台但未完成：仅回调未完成，不发奖励
        if (active && !finished && downloadOrInstall && installStarted) {
            // The flag is cleared so that one unfinished install attempt produces only one
            // not-completed callback.
            installStarted = false;
            notifyNotCompleted("INSTALL_CANCELLED");
            return;
        }
        // 3) 浏览任务（3）：累计已浏览时长；不足最短时长仅回调未完成，不发奖励
        if (active && !finished && "3".equals(taskAction)) {
            // A zero start time means no stretch is being timed, for example after a return that
            // was already counted.
            if (taskStartTime <= 0L) {
                return; // 尚未开始计时，无需累计
            }
            long currentTime = SystemClock.elapsedRealtime();
            // Elapsed-realtime is used so wall-clock changes can't distort the total. Clamping at
            // zero guards against a negative difference.
            accumulatedViewMs += Math.max(0L, currentTime - taskStartTime);
            // Resetting the start time closes this stretch, so the same interval is never added
            // twice. For example, a 6000 ms stretch against a 10000 ms minimum reports remainingMs
            // 4000.
            taskStartTime = 0L;
            cancelTimer();
            if (accumulatedViewMs >= minViewDurationMs) {
                // 浏览达标，直接发放奖励
                completeTask();
            } else {
                notifyNotCompleted("RETURN_BEFORE_MIN_DURATION");
                refreshText();
            }
        }
    }

    /**
     * Setting finished makes every entry point and completeTask return early afterwards. Any
     * posted timer is removed, so the handler holds no pending callback.
     */
    void release() {
        finished = true;
        cancelTimer();
        taskStartTime = 0L;
        accumulatedViewMs = 0L;
        appOpenPending = false;
        rewardPending = false;
        installStarted = false;
        foreground = true;
    }

    private void completeTask() {
        // The finished guard makes completion happen at most once, even if the timer, onResumed
        // and onForeground all reach it.
        if (finished) {
            return;
        }
        // The task is marked finished before the listener check, so a null listener still ends the
        // task, although no reward is reported.
        finished = true;
        cancelTimer();
        if (listener == null) {
            BLogger.d(TAG, "GDT task reward skipped, listener null requestId=%s", requestId);
            return;
        }
        // The reward event is reported before the listener callback, and it only happens when a
        // listener exists.
        AdEventReporter.reportRewardOnly(adInfo);
        String callbackJson;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestId", requestId);
            jsonObject.put("cpm", adInfo == null ? "" : adInfo.getBidPrice());
            jsonObject.put("unitId", adInfo == null ? "" : adInfo.getUnitId());
            jsonObject.put("taskAction", taskAction);
            jsonObject.put("taskActionName", taskActionName);
            callbackJson = jsonObject.toString();
        } catch (Exception e) {
            // If building the JSON fails, the listener still gets a minimal payload that contains
            // only the requestId.
            callbackJson = "{\"requestId\":\"" + requestId + "\"}";
        }
        listener.onTaskRewardCompleted(callbackJson);
    }

    private void startTimer() {
        cancelTimer();
        handler.postDelayed(timerTask, minViewDurationMs);
    }

    private void cancelTimer() {
        handler.removeCallbacks(timerTask);
    }

    private void notifyNotCompleted(String reason) {
        // No not-completed callback is sent after completion or release.
        if (listener == null || finished) {
            return;
        }
        try {
            // remainingMs only reflects accumulated view time. For download and install tasks it
            // is usually the full minimum.
            long remainingMs = Math.max(0L, minViewDurationMs - accumulatedViewMs);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestId", requestId);
            jsonObject.put("taskAction", taskAction);
            jsonObject.put("taskActionName", taskActionName);
            jsonObject.put("remainingMs", remainingMs);
            jsonObject.put("reason", TextUtils.isEmpty(reason) ? "NOT_COMPLETED" : reason);
            listener.onTaskRewardNotCompleted(jsonObject.toString());
        } catch (Exception e) {
            listener.onTaskRewardNotCompleted("{\"requestId\":\"" + requestId + "\"}");
        }
    }

    private void refreshText() {
        if (textView == null) {
            return;
        }
        CharSequence text = getButtonText();
        // An empty caption never overwrites the existing button text.
        if (text != null && text.length() > 0) {
            textView.setText(text);
        }
    }

    private String getExtraString(Map<String, Object> extraInfo, String key, String defaultValue) {
        if (extraInfo == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        Object value = extraInfo.get(key);
        // Non-string values are converted with String.valueOf, so a numeric extra comes back as
        // its text form.
        return value == null ? defaultValue : String.valueOf(value);
    }

    // 根据 task_action_name 的字面推导任务类型：
    //   含下载（无论是否含安装）→ action=1；仅含安装 → action=2；其它 → action=3（浏览）
    // task_action_name 作为 UI 展示文案直接用原文（为空时用「浏览」）。
    private TaskAction parseTaskAction(String taskActionName) {
        final boolean empty = TextUtils.isEmpty(taskActionName);
        String actionName = "浏览";
        String actionCode = "3";
        boolean hasDownload = false;
        if (!empty) {
            // A name containing 下载 gives code 1 whether or not it also contains 安装, but
            // hasDownload is true only when both words appear.
            if (taskActionName.contains("下载") && taskActionName.contains("安装")) {
                hasDownload = true;
                actionCode = "1";
            } else if (!taskActionName.contains("下载")) {
                if (taskActionName.contains("安装")) {
                    actionCode = "2";
                }
            } else {
                actionCode = "1";
            }
        } else {
            // An empty name is replaced with 浏览, so the name shown and returned is never empty.
            taskActionName = "浏览";
        }
        if (TextUtils.isEmpty(taskActionName)) {
            if ("1".equals(actionCode)) {
                actionName = "下载/浏览";
            } else if ("2".equals(actionCode)) {
                actionName = "安装";
            }
        } else {
            actionName = taskActionName;
        }
        return new TaskAction(actionCode, actionName, hasDownload);
    }

    private static class TaskAction {
        final String actionCode;
        final String actionName;
        final boolean hasDownload;

        TaskAction(String actionCode, String actionName, boolean hasDownload) {
            this.actionCode = actionCode;
            this.actionName = actionName;
            this.hasDownload = hasDownload;
        }
    }
}
