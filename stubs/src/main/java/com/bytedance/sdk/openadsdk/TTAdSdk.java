// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo;

import java.util.List;

import standin.Switchboard;

public final class TTAdSdk {
    /** The context given to init; views are made with it when no activity was given. */
    static Context context;
    private static boolean ready;
    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static final MediationManager MEDIATION_MANAGER = new MediationManager();

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static final class MediationManager {
        private MediationManager() {
        }

        public void preload(Activity activity, List<IMediationPreloadRequestInfo> requests, int parallelNum, int requestIntervalS) {
            // Only records the request; no ads are preloaded.
            Switchboard.record("gm", "preload " + requests);
        }
    }

    public static void init(Context context, TTAdConfig config) {
        Context app = context.getApplicationContext();
        TTAdSdk.context = app != null ? app : context;
        Switchboard.record(config.useMediation ? "gm" : "tt", "init " + config.appId);
    }

    public static void start(final Callback callback) {
        // Start always succeeds here and never calls fail, unlike the SDK.
        Switchboard.post(() -> {
            ready = true;
            callback.success();
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    public static MediationManager getMediationManager() {
        return MEDIATION_MANAGER;
    }
}
