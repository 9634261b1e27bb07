/*
 * Wraps one Baidu native feed ad as a reward task. The constructor reads an action code, a reward
 * time and a reward text from the NativeResponse, then maps the code to a task action, a display
 * name and an active flag. The text getters build task and display labels from those values,
 * falling back to the slot's settings and the ad's brand or description. The reward methods send
 * JSON results to the listener. rewardCompleted is the only mutable state; once
 * reportRewardSuccess or markRewarded sets it, no further success or not-completed callbacks are
 * sent.
 */
package com.lannevel.union.sdk.feed;

import android.text.TextUtils;

import com.baidu.mobads.sdk.api.NativeResponse;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.report.AdEventReporter;

import org.json.JSONObject;

class BdRewardTask {
    private final NativeResponse response;
    private final UnionAdSlot slot;
    private final UnionFeedAd.TaskRewardListener listener;
    private final UnionAdInfo taskInfo;
    private final String requestId;
    private final int actType;
    private final int rewardTime;
    private final String rewardText;
    private final String taskAction;
    private final String taskActionName;
    private final boolean active;
    /**
     * Set once and never cleared, so each task reports at most one reward outcome.
     */
    private boolean rewardCompleted;

    BdRewardTask(NativeResponse response, UnionAdSlot slot,
                 UnionFeedAd.TaskRewardListener listener, UnionAdInfo taskInfo) {
        this.response = response;
        this.slot = slot;
        this.listener = listener;
        this.taskInfo = taskInfo;
        // A null taskInfo gives an empty request id, which then appears in every log line and JSON
        // payload.
        this.requestId = taskInfo == null ? "" : taskInfo.getRequestId();
        // The readers run once here and leave final snapshot values; each turns a null response or
        // any thrown error into 0 or an empty string.
        this.actType = readActType(response);
        this.rewardTime = readRewardTime(response);
        this.rewardText = readRewardText(response);

        // Map the ad's action type to a task action and its display name
        switch (actType) {
            // Codes 6 and 7 share task action "3" and differ only in their display name.
            case 1:
                this.taskAction = "1";
                this.taskActionName = "下载安装";
                this.active = true;
                break;
            case 6:
                this.taskAction = "3";
                this.taskActionName = "打开";
                this.active = true;
                break;
            case 7:
                this.taskAction = "3";
                this.taskActionName = "浏览";
                this.active = true;
                break;
            // Any other code, including the 0 from a failed read, leaves the task inactive with an
            // empty name.
            default:
                this.taskAction = "0";
                this.taskActionName = "";
                this.active = false;
                break;
        }
        BLogger.d("UAD_TASK_LOG", "init BD task manager: requestId=%s act=%d task_action=%s "
                        + "active=%b rewardTime=%d rewardText=%s",
                requestId, actType, taskAction, active, rewardTime, rewardText);
    }

    boolean isActive() {
        return active;
    }

    String getTaskText() {
        // Only code 1 uses its display name as-is; every other case, inactive tasks included, gets
        // a timed label.
        if ("1".equals(taskAction)) {
            return taskActionName;
        }
        long minDurationSeconds = getMinDurationSeconds();
        // Example: actType 6 with rewardTime 15 gives the opening prefix, then "15", then the
        // seconds suffix.
        String mainText = actType == 6 ? "打开浏览" : "浏览";
        return mainText + minDurationSeconds + "秒";
    }

    String getRewardValue() {
        // A null slot and an empty slot value both give an empty string.
        String rewardValue = slot == null ? "" : slot.getTaskRewardValue();
        if (!TextUtils.isEmpty(rewardValue)) {
            return rewardValue;
        }
        return "";
    }

    String getDisplayText() {
        String brandOrDesc = getBrandOrDesc();
        // The brand or description is appended directly, with no separator.
        return taskActionName + (TextUtils.isEmpty(brandOrDesc) ? "" : brandOrDesc);
    }

    String getBrandOrDesc() {
        if (response == null) {
            return "";
        }
        // Each getter call is wrapped separately, so a failing brand lookup still lets the
        // description be tried.
        try {
            String brandName = response.getBrandName();
            if (!TextUtils.isEmpty(brandName)) {
                return brandName;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!TextUtils.isEmpty(response.getDesc())) {
                return response.getDesc();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    long getMinDurationSeconds() {
        if (rewardTime > 0) {
            return rewardTime;
        }
        // The slot value is returned without conversion. Example: with rewardTime 0 and a null
        // slot or a slot value of 0, the result is 10.
        long seconds = slot == null ? 0L : slot.getTaskMinRewardViewDurationMs();
        return seconds <= 0 ? 10L : seconds;
    }

    void reportRewardSuccess() {
        if (!active || rewardCompleted) {
            return;
        }
        // This is set before the listener check, so with a null listener the reward is consumed
        // without being reported or delivered.
        rewardCompleted = true;
        BLogger.d("UAD_TASK_LOG", "BD task reward success requestId=%s", requestId);
        if (listener == null) {
            BLogger.d("UAD_TASK_LOG", "BD task reward skipped, listener null requestId=%s", requestId);
            return;
        }
        // The reward event is reported before the listener callback runs.
        AdEventReporter.reportRewardOnly(taskInfo);
        String result;
        try {
            result = new JSONObject()
                    .put("requestId", requestId)
                    .put("cpm", taskInfo == null ? "" : taskInfo.getBidPrice())
                    .put("unitId", taskInfo == null ? "" : taskInfo.getUnitId())
                    .put("taskAction", taskAction)
                    .put("taskActionName", taskActionName)
                    .toString();
        } catch (Exception e) {
            // This fallback is built by concatenation and carries only the request id.
            result = "{\"requestId\":\"" + requestId + "\"}";
        }
        listener.onTaskRewardCompleted(result);
    }

    void reportRewardNotCompleted(int remainingSeconds) {
        // This is logged on every call, even when the guard below drops the callback.
        BLogger.d("UAD_TASK_LOG", "BD task reward not completed remainActTime=%d requestId=%s",
                remainingSeconds, requestId);
        if (!active || rewardCompleted || listener == null) {
            return;
        }
        // Negative remaining seconds are clamped to 0 before conversion, and 3 seconds becomes a
        // remainingMs of 3000.
        try {
            listener.onTaskRewardNotCompleted(new JSONObject()
                    .put("requestId", requestId)
                    .put("taskAction", taskAction)
                    .put("taskActionName", taskActionName)
                    .put("remainingMs", Math.max(0, remainingSeconds) * 1000L)
                    .put("reason", "ACT_REWARD_NOT_COMPLETED")
                    .toString());
        } catch (Exception e) {
            listener.onTaskRewardNotCompleted("{\"requestId\":\"" + requestId + "\"}");
        }
    }

    /**
     * Suppresses both later reward callbacks without reporting anything.
     */
    void markRewarded() {
        rewardCompleted = true;
    }

    private int readActType(NativeResponse response) {
        try {
            Object value = response == null ? null : response.getAdDataForKey("act_url");
            if (value != null) {
                // The stored value is trimmed and then parsed, so " 6 " yields 6. A missing key or
                // a non-numeric value falls through to 0.
                return Integer.parseInt(String.valueOf(value).trim());
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private int readRewardTime(NativeResponse response) {
        try {
            return response == null ? 0 : response.getRewardTime();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private String readRewardText(NativeResponse response) {
        try {
            return response == null ? "" : response.getRewardText();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
