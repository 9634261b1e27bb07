package com.lannevel.union.sdk.feed;

import com.lannevel.union.sdk.UnionRetryTaskInfo;

/**
 * A retry task as the network reports it, with how far the user got converting it
 * (UnionRetryTask.STATUS_*).
 */
public class RetryTaskResult {

    private UnionRetryTaskInfo taskInfo;

    private int conversionStatus;

    public UnionRetryTaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(UnionRetryTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public int getConversionStatus() {
        return conversionStatus;
    }

    public void setConversionStatus(int conversionStatus) {
        this.conversionStatus = conversionStatus;
    }
}
