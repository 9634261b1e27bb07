/*
 * Receives completion without data, or an error code and message.
 */
package com.lannevel.union.sdk.retry;

public interface ResultCallback {
    void onSuccess();
    void onError(int code, String message);
}
