/*
 * A process-wide singleton turns each ConfmeInterface method into an unstarted OkHttp POST. The
 * method's path constant is appended to the stored base URL and sent through one shared client
 * with 10-second connect and read timeouts. setBaseUrl has to run before any call is built,
 * because post reads baseUrl at the moment the request is created.
 */
package com.lannevel.adx.sdk.base;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Holds the ADX server's base URL (from AdTool) and the service clients looked up by name.
 */
public final class HttpHelper {

    private static final HttpHelper INSTANCE = new HttpHelper();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Volatile, so a URL set on one thread is seen by threads that build requests. While it is
     * still empty, post gets a bare path such as "/confme/ad", which OkHttp's Request.Builder
     * rejects as an invalid URL.
     */
    private volatile String baseUrl = "";

    private final ConfmeInterface confme = new ConfmeInterface() {
        @Override
        public Call getAdSetting(RequestBody body) {
            return post(PATH_AD_SETTING, body);
        }

        @Override
        public Call getSlsConfme(RequestBody body) {
            return post(PATH_SLS_CONFIG, body);
        }

        @Override
        public Call getSlsErrorReport(RequestBody body) {
            return post(PATH_SLS_ERROR, body);
        }

        @Override
        public Call getAdxAd(RequestBody body) {
            return post(PATH_ADX_AD, body);
        }
    };

    private HttpHelper() {
    }

    public static HttpHelper getInstance() {
        return INSTANCE;
    }

    public void setBaseUrl(String baseUrl) {
        String url = baseUrl == null ? "" : baseUrl;
        // Only one trailing slash is removed, so the paths, which all start with '/', join with a
        // single slash: "host/api/" becomes "host/api", giving "host/api/confme/ad".
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The service client of that name ("confme"), or null for an unknown name. */
    public Object getHttpInterface(String name) {
        if ("confme".equals(name)) {
            return confme;
        }
        return null;
    }

    private Call post(String path, RequestBody body) {
        return client.newCall(new Request.Builder().url(baseUrl + path).post(body).build());
    }
}
