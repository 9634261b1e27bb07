/*
 * Immutable record of the details attached to a feed task reward: request and unit identifiers, a
 * price string, the task and navigation actions, an app status code, a viewing duration in
 * milliseconds and a free-form extra map. The constructor takes every value once, and the getters
 * hand them back unchanged. The nested holders supply the string codes used in the two action
 * fields.
 */
package com.lannevel.union.sdk;

import java.util.Map;

public class UnionFeedTaskRewardInfo {
    private final String requestId;
    private final String cpm;
    private final String unitId;
    private final String taskAction;
    private final String taskActionName;
    private final String navigationAction;
    private final int appStatus;
    private final long viewDurationMs;
    /**
     * Stored as the very reference passed in, with no copy, so any later change to that map also
     * changes what getExtraInfo returns.
     */
    private final Map<String, Object> extraInfo;

    public UnionFeedTaskRewardInfo(String requestId, String cpm, String unitId, String taskAction,
                                   String taskActionName, String navigationAction, int appStatus,
                                   long viewDurationMs, Map<String, Object> extraInfo) {
        this.requestId = requestId;
        this.cpm = cpm;
        this.unitId = unitId;
        this.taskAction = taskAction;
        this.taskActionName = taskActionName;
        this.navigationAction = navigationAction;
        this.appStatus = appStatus;
        this.viewDurationMs = viewDurationMs;
        this.extraInfo = extraInfo;
    }

    public String getRequestId() {
        return requestId;
    }
    public String getCpm() {
        return cpm;
    }
    public String getUnitId() {
        return unitId;
    }
    public String getTaskAction() {
        return taskAction;
    }
    public String getTaskActionName() {
        return taskActionName;
    }
    public String getNavigationAction() {
        return navigationAction;
    }
    public int getAppStatus() {
        return appStatus;
    }
    public long getViewDurationMs() {
        return viewDurationMs;
    }
    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }



    /**
     * Lists every field except extraInfo, so map contents never appear in a string built here;
     * string fields are quoted, the two numbers are not.
     */
    @Override
    public String toString() {
        return "UnionFeedTaskRewardInfo{" +
                "requestId='" + requestId + '\'' +
                ", cpm='" + cpm + '\'' +
                ", unitId='" + unitId + '\'' +
                ", taskAction='" + taskAction + '\'' +
                ", taskActionName='" + taskActionName + '\'' +
                ", navigationAction='" + navigationAction + '\'' +
                ", appStatus=" + appStatus +
                ", viewDurationMs=" + viewDurationMs + '}';
    }

    /**
     * String codes for the taskAction field, from "0" for no action up to "3"; the private
     * constructor keeps the holder from being instantiated.
     */
    public static final class TaskAction {
        public static final String NONE = "0";
        public static final String DOWNLOAD = "1";
        public static final String INSTALL = "2";
        public static final String VIEW = "3";
        private TaskAction() {}
    }

    /**
     * String codes for the navigationAction field; like TaskAction, it only holds constants.
     */
    public static final class NavigationAction {
        public static final String NAVIGATE = "NAVIGATE";
        public static final String RETURN = "RETURN";
        private NavigationAction() {}
    }
}
