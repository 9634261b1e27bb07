// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

import android.app.Application;

import standin.Switchboard;

public class NoahSdk {
    private static NoahSdkConfig sdkConfig;
    private static GlobalConfig globalConfig;

    public static void init(Application application, NoahSdkConfig config, GlobalConfig global) {
        sdkConfig = config;
        globalConfig = global;
        Switchboard.record("noah", "init " + (config == null ? null : config.appKey));
    }
}
