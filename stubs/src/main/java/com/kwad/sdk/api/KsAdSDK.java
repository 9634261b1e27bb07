// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import android.content.Context;

import standin.Switchboard;

public final class KsAdSDK {
    /** The context given to init; views are made with it when no activity was given. */
    static Context context;
    private static SdkConfig config;
    private static KsLoadManager loadManager;

    private KsAdSDK() {
    }

    public static void init(Context context, SdkConfig config) {
        Context app = context.getApplicationContext();
        KsAdSDK.context = app != null ? app : context;
        KsAdSDK.config = config;
        loadManager = new KsLoadManager();
        Switchboard.record("ks", "init " + config.appId);
    }

    public static void start() {
        final KsInitCallback callback = config != null ? config.startCallback : null;
        if (callback != null) {
            Switchboard.post(callback::onSuccess);
        }
    }

    /** Null before init. */
    public static KsLoadManager getLoadManager() {
        return loadManager;
    }
}
