package com.lannevel.union.sdk.intercept;

import android.text.TextUtils;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.utils.PkgInstallUtils;

/**
 * Guard started when an ad comes on screen, for the package that ad advertises: it logs the
 * package and whether the app is already installed at that moment.
 */
public class IntentGuard {

    private IntentGuard() {
    }

    public static void startCheck(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        BLogger.d("UAD_LOG", "IntentGuard startCheck pkg=%s installed=%b",
                packageName, PkgInstallUtils.isAPKInstalled(packageName));
    }
}
