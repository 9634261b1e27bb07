/*
 * Probes the device and process for USB debugging, visible services, hook frameworks, emulator
 * build values, an unusual data path, an HTTP proxy, a VPN and su files. Each result goes into a
 * public static flag that other code reads. Most probes sit in their own try block, so one that
 * fails leaves its flag at the earlier value and does not stop the rest.
 */
package com.lannevel.adx.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;

/**
 * Read-only checks of the run environment, reported with ad shows. checkEnv fills the fields once
 * at SDK init; nothing here changes the device or the process.
 */
public final class DeviceEnvUtils {

    public static boolean isUserUsbDebug;
    /** Running services the app can see. */
    public static int serviceCounts;
    public static boolean isHook;
    public static boolean isEmulator;
    public static boolean isRunningInVirtualApk;
    public static boolean isWifiProxy;
    public static boolean isVpn;
    /** Whether the Xposed framework is present (only detected). */
    public static boolean isXposedExistAndDisableIt;
    public static boolean isRoot;

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    private DeviceEnvUtils() {
    }

    public static void checkEnv(Context context) {
        if (context == null) {
            return;
        }
        try {
            // ADB_ENABLED reads 1 while USB debugging is on; a missing setting counts as off
            // through the default 0.
            isUserUsbDebug = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (Exception ignored) {
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            serviceCounts = am == null ? 0 : am.getRunningServices(Integer.MAX_VALUE).size();
        } catch (Exception ignored) {
        }
        // Walks the current call stack; a frame from either listed package prefix means the call
        // passed through hook code. This loop only ever sets the flag to true and never clears it.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            if (name.startsWith("de.robv.android.xposed") || name.startsWith("com.saurik.substrate")) {
                isHook = true;
            }
        }
        try {
            // Looks the class up by name through the system class loader without initialising it;
            // any failure counts as absent.
            Class.forName("de.robv.android.xposed.XposedBridge", false, ClassLoader.getSystemClassLoader());
            isXposedExistAndDisableIt = true;
        } catch (Throwable ignored) {
            isXposedExistAndDisableIt = false;
        }
        // A match on any one of the build strings is enough to mark an emulator.
        isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
        try {
            // The files directory path normally holds the package name as its own path segment;
            // when it does not, the app is taken to run inside another container app.
            isRunningInVirtualApk = !context.getFilesDir().getPath().contains("/" + context.getPackageName() + "/");
        } catch (Exception ignored) {
        }
        checkWifiProxy(context);
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            // Only the active network is checked, and only for the VPN transport; no active
            // network gives false.
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            isVpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception ignored) {
        }
        boolean root = false;
        // Every path is checked rather than stopping at the first hit, and one existing path is
        // enough for true.
        for (String path : SU_PATHS) {
            root |= new File(path).exists();
        }
        isRoot = root;
    }

    /** Whether an HTTP proxy is set for the process. */
    public static boolean checkWifiProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // -1 marks an unset or unreadable port. For example, a host with port "8888" gives true,
        // while a host with port "abc" fails to parse, stays -1 and gives false.
        int portNumber = -1;
        try {
            portNumber = Integer.parseInt(port == null ? "-1" : port);
        } catch (NumberFormatException ignored) {
        }
        isWifiProxy = !TextUtils.isEmpty(host) && portNumber != -1;
        return isWifiProxy;
    }
}
