package com.lannevel.adx.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed packages' names, handed to networks that ask for the app list. Empty while the
 * cloud config forbids reading device data (isForbidPerm) or before the SDK is initialised.
 */
public final class InstalledAppsUtil {

    private static final InstalledAppsUtil INSTANCE = new InstalledAppsUtil();

    private InstalledAppsUtil() {
    }

    public static InstalledAppsUtil getInstance() {
        return INSTANCE;
    }

    public List<String> getInstalledPackages(Context context) {
        List<String> names = new ArrayList<>();
        AdTool tool = AdTool.getAdTool();
        if (tool == null || tool.getAdxManager().isForbidPerm() || context == null) {
            return names;
        }
        try {
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                names.add(info.packageName);
            }
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "getInstalledPackages error:%s", e.getMessage());
        }
        return names;
    }

    public List<String> getInstalledPackageNames(Context context) {
        return getInstalledPackages(context);
    }
}
