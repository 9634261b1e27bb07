package com.lannevel.union.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.feed.UnionAdInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Package checks for download ads, and the records that tie an installed package back to the ad
 * that led to it.
 */
public class PkgInstallUtils {

    private static final String PREFS_NAME = "union_pkg_download";

    /** Two or more dot-separated Java identifiers, e.g. "com.example.app". */
    private static final Pattern PKG_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    /** Ads shown per package, most recent last. */
    private static final Map<String, List<UnionAdInfo>> adInfoByPkg = new ConcurrentHashMap<>();

    private static Context context() {
        return AdUnionTool.getAdTool().getContext();
    }

    public static boolean isAPKInstalled(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "isAPKInstalled %s error:%s", pkg, e.getMessage());
            return false;
        }
    }

    /**
     * Whether pkg, as the network of source reported it, is a real package name of another app:
     * well formed, not the text "null" that a missing field turns into, and not this app's own.
     */
    public static boolean isMatchPkgName(String pkg, String source) {
        if (TextUtils.isEmpty(pkg) || !PKG_PATTERN.matcher(pkg).matches()) {
            BLogger.d("UAD_INSTALL_LOG", "%s 包名无效:%s", source, pkg);
            return false;
        }
        try {
            return !pkg.equals(context().getPackageName());
        } catch (Exception e) {
            return true;
        }
    }

    /** Opens the installed app; false when it has no launcher activity. */
    public static boolean startApp(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            Intent intent = context().getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
            return true;
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "startApp %s error:%s", pkg, e.getMessage());
            return false;
        }
    }

    /** Keeps the shown ad under its package name, for install attribution. */
    public static void cacheAdInfoList(String pkg, UnionAdInfo adInfo) {
        if (TextUtils.isEmpty(pkg) || adInfo == null) {
            return;
        }
        List<UnionAdInfo> list;
        synchronized (adInfoByPkg) {
            list = adInfoByPkg.get(pkg);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                adInfoByPkg.put(pkg, list);
            }
        }
        list.remove(adInfo);
        list.add(adInfo);
    }

    /** Records on disk that the ad's apk for pkg was downloaded (or clears the mark). */
    public static void cacheDownloadInfo(String pkg, boolean downloaded) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        try {
            context().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(pkg, downloaded).apply();
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "cacheDownloadInfo %s error:%s", pkg, e.getMessage());
        }
    }
}
