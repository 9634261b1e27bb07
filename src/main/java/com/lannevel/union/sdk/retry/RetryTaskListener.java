/*
 * Is handed each retry task to run when a retry is triggered.
 */
package com.lannevel.union.sdk.retry;

import com.lannevel.union.sdk.UnionRetryTaskInfo;

public interface RetryTaskListener {
    //重试回调
    void onRetryTask(UnionRetryTaskInfo task);
}
