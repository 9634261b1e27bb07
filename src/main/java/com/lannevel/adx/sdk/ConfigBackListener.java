package com.lannevel.adx.sdk;

/**
 * Told, on the main thread, how a load of the cloud config ended.
 */
public interface ConfigBackListener {

    /** The config arrived; LiquidAdManager now answers from it. */
    void onConfigLoaded();

    /** The load failed: HTTP status or -1 for a network error, 0 for a bad answer. */
    void onConfigFailed(int code, String message);
}
