package com.lannevel.adx.sdk.base;

import okhttp3.Call;
import okhttp3.RequestBody;

/**
 * The ADX server's config service ("confme"). Each method makes a POST of an enveloped JSON body
 * ({"data": AesParser.encrypt(json)}) to its path under the host-given base URL; the call is
 * started with enqueue(HttpCallback).
 */
public interface ConfmeInterface {

    String PATH_AD_SETTING = "/confme/setting";
    String PATH_SLS_CONFIG = "/confme/sls";
    String PATH_SLS_ERROR = "/confme/sls_error";
    String PATH_ADX_AD = "/confme/ad";

    /** The cloud config (AdSetting). */
    Call getAdSetting(RequestBody body);

    /** The SLS log credentials. */
    Call getSlsConfme(RequestBody body);

    /** An SLS error report. */
    Call getSlsErrorReport(RequestBody body);

    /** Own-ADX ads for one slot request (LiquidAdManager). */
    Call getAdxAd(RequestBody body);
}
