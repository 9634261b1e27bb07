package com.lannevel.adx.sdk.base;

import android.content.Context;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.UnionCustomController;

/**
 * The device identifiers the ad networks get: only what the host gave (AdTool.Builder and its
 * UnionCustomController), "" for anything it did not give. Nothing is read from the device.
 */
public final class GlobalConfig {

    private GlobalConfig() {
    }

    public static String getOAID() {
        AdTool tool = AdTool.getAdTool();
        return tool == null ? "" : tool.getOaid();
    }

    public static String getImei() {
        UnionCustomController controller = controller();
        return controller == null ? "" : nonNull(controller.getImei());
    }

    public static String getMac() {
        UnionCustomController controller = controller();
        return controller == null ? "" : nonNull(controller.getMac());
    }

    public static String getAndroidId() {
        UnionCustomController controller = controller();
        return controller == null ? "" : nonNull(controller.getAndroidId());
    }

    /** The stable user id: the host's device id, or the SDK's own kept id. */
    public static String getDeviceId(Context context) {
        AdTool tool = AdTool.getAdTool();
        return tool == null ? "" : tool.getDeviceId();
    }

    /** The app's label. */
    public static String getAppName(Context context) {
        try {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        } catch (Exception e) {
            return "";
        }
    }

    private static UnionCustomController controller() {
        AdTool tool = AdTool.getAdTool();
        return tool == null ? null : tool.getUnionCustomController();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
