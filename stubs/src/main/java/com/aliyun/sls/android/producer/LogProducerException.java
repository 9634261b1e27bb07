/*
 * Stand-in for the Aliyun SLS Android producer, not the vendor's code: only what the project uses.
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
