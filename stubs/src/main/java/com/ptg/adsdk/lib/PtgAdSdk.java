// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib;

import android.content.Context;

import com.ptg.adsdk.lib.provider.PtgAdNative;

import standin.Switchboard;

public class PtgAdSdk {

    /** Init result; both methods are optional for the host. */
    public interface Callback {
        default void success() {
        }

        default void fail(int code, String message) {
        }
    }

    private static final PtgAdNative AD_NATIVE = new PtgAdNative();
    private static PtgSDKConfig config;

    public static void init(Context context, PtgSDKConfig sdkConfig, final Callback callback) {
        config = sdkConfig;
        Switchboard.record("mep", "init " + (sdkConfig == null ? null : sdkConfig.mediaId));
        if (callback != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    callback.success();
                }
            });
        }
    }

    public static PtgAdNative get() {
        return AD_NATIVE;
    }
}
