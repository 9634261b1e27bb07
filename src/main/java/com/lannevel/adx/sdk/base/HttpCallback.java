package com.lannevel.adx.sdk.base;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Answer of an ADX server request, on OkHttp's worker thread. A 2xx answer gives its body text to
 * OnSucceed; any other answer gives its status code, and a failed call -1, to OnFailed.
 */
public abstract class HttpCallback implements Callback {

    public abstract void OnSucceed(String body);

    public abstract void OnFailed(int responseCode, String errorInfo);

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (response.isSuccessful()) {
                OnSucceed(body == null ? "" : body.string());
            } else {
                OnFailed(response.code(), response.message());
            }
        } catch (IOException e) {
            OnFailed(-1, e.getMessage());
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        OnFailed(-1, e.getMessage());
    }
}
