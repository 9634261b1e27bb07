package com.lannevel.adx.sdk.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.adx.sdk.sls.SlsConfigManager;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The SDK's analytics sink. Each event gets the common fields (event name and time, device,
 * channel, app and system), goes to the host's ReportEngine and to the SDK's SLS logstore. The SLS
 * credentials and target (endpoint, project, logstore) are the answer of the ADX server's SLS
 * config, which SlsConfigManager keeps in the preferences; an expired token is refreshed through
 * AdTool.refreshSLSToken and failed sends are reported with SlsConfigManager.reportSlsError.
 * Events wait in memory (the newest MAX_PENDING) until the SLS client can be made. Nothing here
 * throws to the caller.
 */
public final class ReportHandler {

    private static final String KEY_SLS_CONFIG = "report_sdk_sls_config";
    private static final int MAX_PENDING = 500;

    private static final Object LOCK = new Object();
    private static final LinkedList<Log> pending = new LinkedList<>();
    /** The AdTool the SLS state below belongs to; a new AdTool starts it afresh. */
    private static AdTool slsOwner;
    private static LogProducerConfig slsConfig;
    private static LogProducerClient slsClient;
    private static String accessKeyId;
    private static String accessKeySecret;
    private static String securityToken;
    private static String appVersion;

    private static final SlsConfigManager.SlsConfigCallback SLS_CONFIG_CALLBACK = new SlsConfigManager.SlsConfigCallback() {
        @Override
        public void slsConfigCallback(String keyId, String keySecret, String token) {
            synchronized (LOCK) {
                accessKeyId = keyId;
                accessKeySecret = keySecret;
                securityToken = token;
                if (slsConfig != null) {
                    slsConfig.resetSecurityToken(keyId, keySecret, token);
                }
            }
            // The target comes in the same answer, which SlsConfigManager stores once this
            // returns; the waiting events go out when it is stored (SLS_CONFIG_STORED).
        }
    };

    /** Told on the main looper when SlsConfigManager stores a new SLS config. */
    private static final SharedPreferences.OnSharedPreferenceChangeListener SLS_CONFIG_STORED =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (KEY_SLS_CONFIG.equals(key)) {
                        synchronized (LOCK) {
                            flush();
                        }
                    }
                }
            };

    private static final LogProducerCallback SEND_CALLBACK = new LogProducerCallback() {
        @Override
        public void onCall(int resultCode, String reqId, String errorMessage, int logBytes, int compressedBytes) {
            LogProducerResult result = LogProducerResult.fromInt(resultCode);
            if (!result.isLogProducerResultOk()) {
                reportSlsError(result, reqId, errorMessage);
            }
        }
    };

    private ReportHandler() {
    }

    /** Reports an event; params may be null. */
    public static void onEvent(String event, Map<String, String> params) {
        report(event, params, false);
    }

    /** Reports a core event (an SDK's start); it is sent at once instead of in the next batch. */
    public static void onCoreEvent(String event, Map<String, String> params) {
        report(event, params, true);
    }

    private static void report(String event, Map<String, String> params, boolean core) {
        try {
            Map<String, String> data = commonFields(core);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey() != null) {
                        data.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
            }
            data.put("event", event == null ? "" : event);
            toEngine(event, data);
            Log log = new Log();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                log.putContent(entry.getKey(), entry.getValue());
            }
            synchronized (LOCK) {
                pending.addLast(log);
                while (pending.size() > MAX_PENDING) {
                    pending.removeFirst();
                }
                flush();
            }
        } catch (Exception e) {
            BLogger.e(SlsConfigManager.logTag, "report %s error:%s", event, e.getMessage());
        }
    }

    private static Map<String, String> commonFields(boolean core) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("event_time", String.valueOf(System.currentTimeMillis()));
        data.put("is_core", core ? "1" : "0");
        AdTool tool = AdTool.getAdTool();
        Context context = tool == null ? null : tool.getContext();
        if (context != null) {
            data.put("device_id", tool.getDeviceId());
            data.put("oaid", tool.getOaid());
            data.put("channel", tool.getChannel());
            data.put("pkg", context.getPackageName());
            data.put("app_version", appVersion(context));
        }
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("model", Build.MODEL);
        data.put("brand", Build.BRAND);
        return data;
    }

    private static String appVersion(Context context) {
        if (appVersion == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName == null ? "" : info.versionName;
            } catch (Exception e) {
                appVersion = "";
            }
        }
        return appVersion;
    }

    /** The host's sink gets its own copy; its faults stay there. */
    private static void toEngine(String event, Map<String, String> data) {
        AdTool tool = AdTool.getAdTool();
        ReportEngine engine = tool == null ? null : tool.getReportEngine();
        if (engine == null) {
            return;
        }
        try {
            engine.onEvent(event, new HashMap<>(data));
        } catch (Exception e) {
            BLogger.e(SlsConfigManager.logTag, "ReportEngine %s error:%s", event, e.getMessage());
        }
    }

    /** Sends the waiting events once there is a client; called holding LOCK. */
    private static void flush() {
        AdTool tool = AdTool.getAdTool();
        if (tool == null || tool.getContext() == null) {
            return;
        }
        if (tool != slsOwner) {
            slsOwner = tool;
            slsConfig = null;
            if (slsClient != null) {
                slsClient.destroyLogProducer();
            }
            slsClient = null;
            accessKeyId = null;
            accessKeySecret = null;
            securityToken = null;
            tool.setSlsConfigCallback(SLS_CONFIG_CALLBACK);
            SharedPreferencesHelper.getInstance(tool.getContext()).registerListener(SLS_CONFIG_STORED);
        }
        LogProducerClient client = client(tool.getContext());
        // Without credentials the expiry is 0, so this also makes the first request for them.
        SlsConfigManager.refreshSlsTokenIfExpired();
        if (client == null) {
            return;
        }
        while (!pending.isEmpty()) {
            Log log = pending.removeFirst();
            LogProducerResult result = client.addLog(log, "1".equals(log.getContent().get("is_core")) ? 1 : 0);
            if (!result.isLogProducerResultOk()) {
                reportSlsError(result, "", "addLog " + result);
            }
        }
    }

    /**
     * The SLS client, made from the stored SLS config and the newest credentials; null while no
     * config has arrived. A config kept from an earlier run also gives the token's expiry, so a
     * still valid token is used without a new request.
     */
    private static LogProducerClient client(Context context) {
        if (slsClient != null) {
            return slsClient;
        }
        String stored = SharedPreferencesHelper.getInstance(context).getString(KEY_SLS_CONFIG, "");
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            if (accessKeyId == null) {
                accessKeyId = json.optString("access_key_id");
                accessKeySecret = json.optString("access_key_secret");
                securityToken = json.optString("token");
                if (SlsConfigManager.currentTime == 0) {
                    SlsConfigManager.currentTime = json.optLong("current_time");
                    SlsConfigManager.tokenExpireTime = json.optLong("token_expire_time");
                }
            }
            slsConfig = new LogProducerConfig(context, json.optString("endpoint"), json.optString("project"),
                    json.optString("logstore"), accessKeyId, accessKeySecret, securityToken);
            slsClient = new LogProducerClient(slsConfig, SEND_CALLBACK);
        } catch (Exception e) {
            // LogProducerException for an incomplete target, JSONException for a bad one.
            BLogger.e(SlsConfigManager.logTag, "sls client not made:%s", e.getMessage());
            slsConfig = null;
        }
        return slsClient;
    }

    private static void reportSlsError(LogProducerResult result, String reqId, String message) {
        try {
            SlsConfigManager.reportSlsError(result, reqId, message);
        } catch (Exception e) {
            BLogger.e(SlsConfigManager.logTag, "reportSlsError error:%s", e.getMessage());
        }
    }
}
