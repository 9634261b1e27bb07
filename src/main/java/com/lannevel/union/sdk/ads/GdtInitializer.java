/*
 * Starts the GDTAction tracking library from an account string of the form "id&key". It then logs
 * an app-start action and reports the init through ReportHandler. A static flag records success,
 * which stops later init calls and lets logStartAction forward further start actions.
 */
package com.lannevel.union.sdk.ads;

import android.content.Context;
import android.text.TextUtils;

import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.qq.gdt.action.GDTAction;

import java.util.HashMap;

public class GdtInitializer {
    /**
     * Set only after GDTAction.init, start and the first logAction all return without throwing. A
     * failed attempt leaves it false, so a later init call can try again.
     */
    private static boolean initialized = false;

    /**
     * Initialize GDT (广点通) SDK once.
     *
     * @param context      Context passed to GDTAction.
     * @param gdtAccount   Format: "gdtAccountId&gdtAccountKey".
     * @param debug        Not used.
     */
    public static void init(Context context, String gdtAccount, boolean debug) {
        try {
            if (TextUtils.isEmpty(gdtAccount) || initialized) {
                return;
            }

            // For example, "123&abc" splits into ["123", "abc"], and any fields after the second
            // are ignored. A string without '&', or one like "123&" whose trailing empty field
            // Java drops, gives one element and returns.
            String[] gdtArray = gdtAccount.split("&");
            if (gdtArray == null || gdtArray.length < 2) {
                return;
            }

            String accountId = gdtArray[0];
            String accountKey = gdtArray[1];

            if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(accountKey)) {
                return;
            }

            // The library is initialised before start, and start runs before logAction; the flag
            // is set only after all of them.
            GDTAction.setAnidEnable(false);
            GDTAction.init(context, accountId, accountKey);
            GDTAction.start();
            GDTAction.logAction("START_APP");
            initialized = true;

            HashMap<String, String> data = new HashMap<>();
            data.put("source", "txmea");
            data.put("android_id", GlobalConfig.getAndroidId());
            ReportHandler.onCoreEvent("tx_sdk_init", data);

            BLogger.d("UAD_LOG", "gdt_action GDTAction SDK initialized successfully");
        } catch (Exception e) {
            // The message, or an empty string when the exception has none, is reported through
            // AdEventReporter, and the flag stays false.
            AdEventReporter.reportGyInit("txmea", 0, e.getMessage() == null ? "" : e.getMessage());
            BLogger.e("UAD_LOG", "gdt_action initGDTAction error: %s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Log start action to GDT.
     */
    public static void logStartAction() {
        try {
            // Calls made before a successful init are dropped, not queued.
            if (initialized) {
                GDTAction.logAction("START_APP");
            }
        } catch (Exception e) {
            BLogger.e("UAD_LOG", "gdt_action logAction error: %s", e.getMessage());
        }
    }
}
