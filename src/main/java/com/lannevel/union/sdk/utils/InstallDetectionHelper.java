/*
 * Polls for installs of ad-promoted apps as a backup to the install broadcast, driven by
 * checkPendingInstalls. It reads the static pendingAdInfos map on InstalledReceiver, asks the
 * PackageManager whether each package now exists, and for each one found reports the install to
 * the Toutiao, GDT, Baidu and Kuaishou helpers and to InstalledReceiver, then drops it from the
 * map. InstalledReceiver's processed marks stop a package from being reported by both this path
 * and the broadcast. A static timestamp throttles runs to at most one per second across all
 * instances.
 */
package com.lannevel.union.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.receiver.InstalledReceiver;
import com.lannevel.union.sdk.feed.UnionAdInfo;
import com.lannevel.union.sdk.ads.BaiduAdAdapter;
import com.lannevel.union.sdk.ads.GdtAdHelper;
import com.lannevel.union.sdk.ads.KuaishouAdLoader;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;

import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * 安装检测辅助工具类
 * 通过生命周期检测应用安装状态作为广播的补充
 */
public class InstallDetectionHelper {

    /**
     * Captured at construction and used only by isAppInstalled.
     */
    private PackageManager packageManager;

    // 检测间隔控制，避免过于频繁的检测
    private static long lastDetectionTime = 0;
    /**
     * Minimum gap in milliseconds between runs; lastDetectionTime is static, so the limit spans
     * all instances.
     */
    private static final long MIN_DETECTION_INTERVAL = 1000; // 1秒

    public InstallDetectionHelper(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * 检查所有待安装的应用是否已经安装
     * 通过生命周期回调触发，作为广播的补充检测机制
     */
    public void checkPendingInstalls() {
        try {
            if (!shouldPerformDetection()) {
                BLogger.d("UAD_LOG", "Skip detection due to interval limit");
                return;
            }

            BLogger.d("UAD_LOG", "Starting lifecycle install detection");

            checkHelperInstalls();

            BLogger.d("UAD_LOG", "Lifecycle install detection completed");
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "checkPendingInstalls error: " + e.getMessage());
        }
    }

    /**
     * 检查Helper类中的应用安装状态
     */
    private void checkHelperInstalls() {
        if (InstalledReceiver.pendingAdInfos == null || InstalledReceiver.pendingAdInfos.isEmpty()) {
            return; // 没有待检测的应用
        }

        try {
            // Iterates a snapshot of the keys because entries are removed from the map inside the
            // loop, which would otherwise make the map's iterator throw
            // ConcurrentModificationException.
            HashSet<String> pendingPackages = new HashSet<>(InstalledReceiver.pendingAdInfos.keySet());
            int checkedCount = 0;
            int installedCount = 0;

            for (String packageName : pendingPackages) {
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }

                UnionAdInfo adInfo = InstalledReceiver.pendingAdInfos.get(packageName);
                // Packages with null info or not yet installed stay in the map for a later run,
                // and checkedCount still counts them.
                if (adInfo != null && isAppInstalled(packageName)) {
                    onAppInstalled(packageName, adInfo);
                    InstalledReceiver.pendingAdInfos.remove(packageName);
                    installedCount++;
                }
                checkedCount++;
            }

            if (checkedCount > 0) {
                BLogger.d("UAD_LOG", " detection result: " + installedCount + "/" + checkedCount + " installed");
            }

        } catch (Exception e) {
            BLogger.e("UAD_LOG", "checkHelperInstalls error  : " + e.getMessage());
        }
    }

    /**
     * 检查指定包名的应用是否已安装
     */
    private boolean isAppInstalled(String packageName) {
        try {
            // 使用PackageManager检查
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "isAppInstalled error for " + packageName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * 应用安装成功回调
     */
    private void onAppInstalled(String packageName, UnionAdInfo adInfo) {
        try {

            // If the broadcast already handled the package nothing is reported, but the caller
            // still removes it from pendingAdInfos and counts it as installed.
            if (InstalledReceiver.isProcessedByBroadcast(packageName)) {
                BLogger.d("UAD_LOG", "Package already processed by broadcast, skipping lifecycle detection: " + packageName);
                return;
            }

            InstalledReceiver.markProcessed(packageName);

            BLogger.d("UAD_LOG", "Lifecycle detected installation: " + packageName);

            // Each channel helper is called with the same value 2 and returns a boolean, and all
            // four results are forwarded to reportLifecycleInstall.
            boolean isToutiaoInstalled = ToutiaoAdLoader.onInstallFinished(packageName, 2);
            boolean isGDTInstalled = GdtAdHelper.reportInstallEvent(packageName, 2);
            boolean isBaiduInstalled = BaiduAdAdapter.reportInstallEvent(packageName, 2);
            boolean isKuaishouInstalled = KuaishouAdLoader.reportInstallEvent(packageName, 2);

            InstalledReceiver.removeRecord(packageName);

            InstalledReceiver.reportLifecycleInstall(packageName,
                    isToutiaoInstalled,
                    isGDTInstalled,
                    isKuaishouInstalled,
                    isBaiduInstalled);

            BLogger.d("UAD_LOG",
                    "App installed via lifecycle detection - Package: " + packageName +
                            ", AdInfo: " + (adInfo != null ? adInfo.toString() : "null"));

        } catch (Exception e) {
            BLogger.e("UAD_LOG", "onAppInstalled callback error: " + e.getMessage());
        }
    }

    /**
     * 检查是否应该执行检测（避免过于频繁的检测）
     */
    private boolean shouldPerformDetection() {
        long currentTime = System.currentTimeMillis();
        // The first run passes because lastDetectionTime starts at 0; after a run at 5000, a call
        // at 5800 is refused and one at 6000 is allowed and stamped.
        if (currentTime - lastDetectionTime >= MIN_DETECTION_INTERVAL) {
            lastDetectionTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * 获取当前待检测的应用数量
     */
    public int getPendingAppCount() {
        try {
            return getMapSize(InstalledReceiver.pendingAdInfos);
        } catch (Exception e) {
            BLogger.e("UAD_INSTALL_LOG", "getPendingAppCount error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * 安全获取Map大小
     */
    private int getMapSize(WeakHashMap<String, UnionAdInfo> map) {
        // A null map counts as zero pending apps.
        if (map == null) {
            return 0;
        }
        return map.size();
    }

}
