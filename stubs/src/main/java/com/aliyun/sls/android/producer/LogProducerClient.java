/*
 * Stand-in for the Aliyun SLS Android producer, not the vendor's code: only what the project uses.
 * Nothing leaves the process: each added log is recorded (with its project and logstore) for a test
 * to read through sent(), and the callback is told the outcome at once. A log sent while any of the
 * three credentials is empty fails as unauthorized, as the service would answer.
 */
package com.aliyun.sls.android.producer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogProducerClient {
    private static final List<Map<String, String>> SENT = new CopyOnWriteArrayList<>();

    private final LogProducerConfig config;
    private final LogProducerCallback callback;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config is null");
        }
        this.config = config;
        this.callback = callback;
    }

    public LogProducerResult addLog(Log log) {
        return addLog(log, 0);
    }

    public LogProducerResult addLog(Log log, int flush) {
        if (log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        LogProducerResult result;
        String message;
        if (TextUtils.isEmpty(config.accessKeyId) || TextUtils.isEmpty(config.accessKeySecret)
                || TextUtils.isEmpty(config.securityToken)) {
            result = LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED;
            message = "no valid security token";
        } else {
            Map<String, String> sent = new LinkedHashMap<>(log.getContent());
            sent.put("__project__", config.project);
            sent.put("__logstore__", config.logstore);
            sent.put("__time__", String.valueOf(log.getLogTime()));
            sent.put("__flush__", String.valueOf(flush));
            SENT.add(sent);
            result = LogProducerResult.LOG_PRODUCER_OK;
            message = "";
        }
        if (callback != null) {
            callback.onCall(result.ordinal(), UUID.randomUUID().toString(), message, 0, 0);
        }
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    /** Nothing is held here to release. */
    public void destroyLogProducer() {
    }

    /** Stand-in only: the logs sent so far, oldest first. */
    public static List<Map<String, String>> sent() {
        return new ArrayList<>(SENT);
    }

    /** Stand-in only: forgets the recorded logs. */
    public static void clearSent() {
        SENT.clear();
    }
}
