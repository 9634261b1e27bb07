package com.lannevel.adx.sdk.sls;

import android.content.Context;

import com.aliyun.sls.android.producer.LogProducerResult;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.base.AesParser;
import com.lannevel.adx.sdk.base.ConfmeInterface;
import com.lannevel.adx.sdk.base.HttpCallback;
import com.lannevel.adx.sdk.base.HttpHelper;
import com.lannevel.adx.sdk.tracker.report.util.SharedPreferencesHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sls 鉴权相关类管理
 */
public final class SlsConfigManager {

    public static String logTag = "sls_tag";
    /**
     * 上次刷新鉴权时间
     */
    private static long lastRefreshTime = 0L;
    /**
     * 系统时间是否正常（token 过期或为非法时间为异常）
     */
    public static boolean systemTimeOk = true;

    /**
     * 鉴权 token 是否正在刷新中
     */
    public static boolean tokenRefreshing;

    /**
     * 错误次数累计
     */
    private static int errorCount = 0;
    /**
     * 是否已经上报错误日志
     */
    private static volatile boolean errorReported;

    /**
     * 是否正在请求 sls 配置
     */
    public static boolean configRequesting = false;
    /**
     * sls 配置请求次数
     */
    private static int configRetryCount = 0;

    /**
     * 鉴权 token 后台返回的当前时间
     */
    public static long currentTime;
    /**
     * 鉴权 token 后台返回的剩余过期时间
     */
    public static long tokenExpireTime;

    /**
     * token 过期时刷新鉴权
     */
    public static void refreshSlsTokenIfExpired() {
        // Both values come from the token response in epoch seconds. For example, current_time
        // 1000 plus token_expire_time 3600 expires once the device clock passes 4600.
        long expireAt = currentTime + tokenExpireTime;
        boolean bool = isExpired(expireAt);
        if (bool) {
            // Only one refresh starts while the token is expired. The flag is cleared only by a
            // later check that finds the token valid.
            if (tokenRefreshing) {
                return;
            }
            tokenRefreshing = true;
            AdTool.getAdTool().refreshSLSToken(AdTool.getAdTool().getContext());
        } else {
            tokenRefreshing = false;
        }
    }

    /**
     * 判断是否过期
     */
    public static boolean isExpired(long time) {
        // Compares in epoch seconds. A time equal to the current second still counts as valid.
        return time < (System.currentTimeMillis() / 1000);
    }

    /**
     * 请求 sls 配置
     */
    public static void requestSlsConfig(final Context context, final SlsConfigCallback callback) {
        try {
            // The count exceeds 5 only after six attempts, so at most six requests run until a
            // success resets it. A request in flight blocks new ones.
            if (configRetryCount > 5 || configRequesting) {
                return;
            }
            configRequesting = true;
            configRetryCount = configRetryCount + 1;
            JSONObject jsonObject = new JSONObject();
            JSONObject dataObject = new JSONObject();
            dataObject.put("sls_type", "own");
            jsonObject.put("data", AesParser.encrypt(dataObject.toString()));
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());

            ConfmeInterface confmeInterface = (ConfmeInterface) HttpHelper.getInstance().getHttpInterface("confme");
            confmeInterface.getSlsConfme(body).enqueue(new HttpCallback() {
                @Override
                public void OnSucceed(String bean) {
                    try {
                        // Cleared before any retry below, or the recursive call would stop at the
                        // in-flight check.
                        configRequesting = false;
                        JSONObject jsonObject = new JSONObject(bean);
                        int code = jsonObject.optInt("code");
                        // Any code other than 1 retries at once and uses up one attempt.
                        if (code != 1) {
                            requestSlsConfig(context, callback);
                            return;
                        }
                        String data = jsonObject.optString("data");
                        String decrypt = AesParser.decrypt(data);
                        JSONObject jsonData = new JSONObject(decrypt);
                        String key_id = jsonData.optString("access_key_id");
                        String key_secret = jsonData.optString("access_key_secret");
                        String token = jsonData.optString("token");
                        currentTime = jsonData.optLong("current_time");
                        tokenExpireTime = jsonData.optLong("token_expire_time");

                        // The expiry comes from the server, so expired here means the device clock
                        // runs ahead of it. Error reports carry this flag.
                        boolean expired = isExpired(currentTime + tokenExpireTime);
                        if (expired) {
                            systemTimeOk = false;
                        } else {
                            systemTimeOk = true;
                        }
                        // Attempts reset only when a callback gets the keys. With a null callback
                        // the count keeps growing.
                        if (null != callback) {
                            // 成功后重置配置请求次数
                            configRetryCount = 0;
                            callback.slsConfigCallback(key_id, key_secret, token);
                        }
                        // Saved after the callback, so an exception from the callback skips the
                        // save and triggers a retry.
                        SharedPreferencesHelper.getInstance(context).putString("report_sdk_sls_config", decrypt);
                    } catch (Exception e) {
                        // Bad JSON or a decryption failure retries, within the same six-attempt
                        // limit.
                        requestSlsConfig(context, callback);
                    }
                }

                @Override
                public void OnFailed(int responseCode, String errorInfo) {
                    // As on success, the in-flight flag is cleared before retrying.
                    configRequesting = false;
                    requestSlsConfig(context, callback);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 与 sdk 服务端交互，主动上报错误
     */
    public static void reportSlsError(LogProducerResult result, String requestID, String errorMessage) {
        try {
            long nowTime = System.currentTimeMillis();
            // 每5分钟刷新一次鉴权
            long intervalTime = nowTime - lastRefreshTime;
            // At most one token refresh per 300 * 1000 ms, five minutes. lastRefreshTime starts at
            // 0, so the first error refreshes at once.
            if (intervalTime >= 300 * 1000) {
                lastRefreshTime = nowTime;
                AdTool.getAdTool().refreshSLSToken(AdTool.getAdTool().getContext());
            }

            // One report per process: the tenth error sends it, and later errors only drive the
            // refresh above.
            if (errorReported) {
                return;
            }
            errorCount = errorCount + 1;
            if (errorCount < 10) {
                return;
            }

            errorReported = true;
            JSONObject jsonObject = new JSONObject();
            JSONObject dataJSON = new JSONObject();
            dataJSON.put("sls_type", "own");
            dataJSON.put("errorMessage", errorMessage);
            dataJSON.put("resultCode", result);
            dataJSON.put("reqId", requestID);
            dataJSON.put("error_time", System.currentTimeMillis());
            dataJSON.put("isSystemTimeOk", systemTimeOk);
            jsonObject.put("data", AesParser.encrypt(dataJSON.toString()));
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
            ConfmeInterface confmeInterface = (ConfmeInterface) HttpHelper.getInstance().getHttpInterface("confme");
            // The outcome is ignored. errorReported stays true even if this request fails.
            confmeInterface.getSlsErrorReport(body).enqueue(new HttpCallback() {
                @Override
                public void OnSucceed(String response) {
                }

                @Override
                public void OnFailed(int responseCode, String errorInfo) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public interface SlsConfigCallback {

        /**
         * 返回 sls 鉴权配置
         */
        void slsConfigCallback(String accessKeyId, String accessKeySecret, String accessToken);

    }

}
