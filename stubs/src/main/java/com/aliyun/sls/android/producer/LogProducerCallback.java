/*
 * Stand-in for the Aliyun SLS Android producer, not the vendor's code: only what the project uses.
 * Told the outcome of each send; resultCode is a LogProducerResult ordinal.
 */
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes);
}
