/*
 * Starts the Kwai Turbo agent at most once per process, passing the app id, name, channel, debug
 * flag and an OAID supplier. Empty id or name, or an earlier success, make init return at once. An
 * exception from any step is caught: it reports a failed init under "ksmea" and logs it, and if
 * TurboAgent.init threw, the flag stays false so a later call tries again.
 */
package com.lannevel.union.sdk.ads;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.report.AdEventReporter;

import java.util.HashMap;

public class KsTurboInitializer {

    /**
     * Set only after TurboAgent.init returns without throwing. That is what lets a failed attempt
     * be retried.
     */
    private static boolean initialized;


    public static void init(Context context, String appId, String appName, boolean debug, String appChannel) {
        try {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appName)) {
                return;
            }
            if (initialized) {
                return;
            }

            TurboAgent.init(TurboConfig.TurboConfigBuilder.create(context)
                .setAppId(appId)
                .setAppName(appName)
                .setAppChannel(appChannel)
                .setEnableDebug(debug)
                .setOAIDProxy(new OAIDProxy() {
                    @Override
                    public String getOAID() {
                        // Read from GlobalConfig on every call rather than captured at init, so an
                        // OAID that becomes known after init is still handed out.
                        return GlobalConfig.getOAID();
                    }
                })
                .build()
            );

            // The flag is set before the core event is reported, so a failure in reporting or
            // logging no longer allows a second SDK init.
            initialized = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("source", "ksmea");
            ReportHandler.onCoreEvent("ks_sdk_init", params);
            BLogger.d("UAD_LOG", "initKsTurbo SDK initialized successfully");
        } catch (Exception e) {
            AdEventReporter.reportGyInit("ksmea", 0, e.getMessage()==null?"":e.getMessage());
            BLogger.e("UAD_LOG", "initKsTurbo error: %s", e.getMessage());
            e.printStackTrace();
        }
    }

}
