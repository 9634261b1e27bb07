// Stand-in for the TopOn (AnyThink) ad SDK (only what the project calls); answers from standin.Switchboard ("tpo").
package com.anythink.core.api;

import android.content.Context;

import java.util.Arrays;

import standin.Switchboard;

public class ATSDK {
    private static int personalizedAdStatus;
    private static ATUserDeviceInfo userDeviceInfo;
    private static String[] deniedDeviceInfo = new String[0];
    private static String appId;

    public static void setPersonalizedAdStatus(int status) {
        personalizedAdStatus = status;
    }

    public static void setATUserDeviceInfo(ATUserDeviceInfo info) {
        userDeviceInfo = info;
    }

    public static void deniedUploadDeviceInfo(String... keys) {
        deniedDeviceInfo = keys == null ? new String[0] : keys.clone();
    }

    /**
     * The context and app key are ignored here, unlike the SDK, which needs the key; only the id
     * and the denied keys are recorded.
     */
    public static void init(Context context, String id, String key) {
        appId = id;
        Switchboard.record("tpo", "init " + id + " denied=" + Arrays.toString(deniedDeviceInfo));
    }

    public static void start() {
        Switchboard.record("tpo", "start " + appId);
    }
}
