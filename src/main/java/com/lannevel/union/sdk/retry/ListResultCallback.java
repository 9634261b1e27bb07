/*
 * Receives either a list of retry task results or an error code and message.
 */
package com.lannevel.union.sdk.retry;

import com.lannevel.union.sdk.feed.RetryTaskResult;

import java.util.List;

public interface ListResultCallback {
    void onSuccess(List<RetryTaskResult> list);
    void onError(int code, String message);
}
