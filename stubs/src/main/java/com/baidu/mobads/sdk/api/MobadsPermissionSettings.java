// Stand-in for the Baidu ad SDK (only what the project calls).
package com.baidu.mobads.sdk.api;

public class MobadsPermissionSettings {
    private static boolean storage;
    private static boolean location;
    private static boolean deviceInfo;

    public static void setPermissionStorage(boolean allowed) {
        storage = allowed;
    }

    public static void setPermissionLocation(boolean allowed) {
        location = allowed;
    }

    public static void setPermissionDeviceInfo(boolean allowed) {
        deviceInfo = allowed;
    }
}
