package com.lannevel.union.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Install tracking for clicked ads. A click queues the ad's package; when the package is installed
 * (this receiver on PACKAGE_ADDED, or the lifecycle check of InstallDetectionHelper) each network
 * reports its own queued ad, and a queued ad no network claims is reported as a market install.
 * Whichever path comes first marks the package processed, so the other one skips it. Registered at
 * runtime by the SDK start (manifest receivers no longer get PACKAGE_ADDED from API 26 on).
 */
public class InstalledReceiver extends BroadcastReceiver {

    /** Install code the networks get for an install seen by this receiver. */
    private static final int INSTALL_TYPE_BROADCAST = 1;

    /** Ads clicked and waiting for their package to be installed, by package name. */
    public static WeakHashMap<String, UnionAdInfo> pendingAdInfos = new WeakHashMap<>();

    /** Packages whose install was already handled, with the ad queued for them (null if none). */
    private static final Map<String, UnionAdInfo> processed = Collections.synchronizedMap(new HashMap<>());

    public static synchronized void addToInstallQueue(String packageName, UnionAdInfo adInfo) {
        if (TextUtils.isEmpty(packageName) || adInfo == null) {
            return;
        }
        // A new click on the package starts a new install to track.
        processed.remove(packageName);
        pendingAdInfos.put(packageName, adInfo);
        BLogger.d("UAD_INSTALL_LOG", "加入安装监听队列 %s", packageName);
    }

    public static boolean isProcessedByBroadcast(String packageName) {
        return !TextUtils.isEmpty(packageName) && processed.containsKey(packageName);
    }

    public static synchronized void markProcessed(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        processed.put(packageName, pendingAdInfos.get(packageName));
    }

    public static synchronized void removeRecord(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        pendingAdInfos.remove(packageName);
    }

    /**
     * Reports an install found by the lifecycle check; the flags say which networks claimed it.
     */
    public static void reportLifecycleInstall(String packageName, boolean tt, boolean gdt, boolean ks, boolean baidu) {
        BLogger.d("UAD_INSTALL_LOG", "lifecycle install %s tt=%b gdt=%b ks=%b ssp=%b", packageName, tt, gdt, ks, baidu);
        reportUnclaimed(packageName, tt || gdt || ks || baidu);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            return;
        }
        Uri data = intent.getData();
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        AdEventReporter.reportInstalledCallback(packageName);
        if (isProcessedByBroadcast(packageName)) {
            BLogger.d("UAD_INSTALL_LOG", "install already processed %s", packageName);
            return;
        }
        markProcessed(packageName);
        boolean tt = ToutiaoAdLoader.onInstallFinished(packageName, INSTALL_TYPE_BROADCAST);
        boolean gdt = GdtAdHelper.reportInstallEvent(packageName, INSTALL_TYPE_BROADCAST);
        boolean baidu = BaiduAdAdapter.reportInstallEvent(packageName, INSTALL_TYPE_BROADCAST);
        boolean ks = KuaishouAdLoader.reportInstallEvent(packageName, INSTALL_TYPE_BROADCAST);
        removeRecord(packageName);
        BLogger.d("UAD_INSTALL_LOG", "broadcast install %s tt=%b gdt=%b ks=%b ssp=%b", packageName, tt, gdt, ks, baidu);
        reportUnclaimed(packageName, tt || gdt || ks || baidu);
    }

    /** A queued ad that no network reported is reported as installed from the market. */
    private static void reportUnclaimed(String packageName, boolean claimed) {
        UnionAdInfo adInfo = TextUtils.isEmpty(packageName) ? null : processed.get(packageName);
        if (!claimed && adInfo != null) {
            AdEventReporter.reportInstalledByMarket(adInfo);
        }
    }
}
