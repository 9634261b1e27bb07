/*
 * Initializes the conversion-tracking SDK once per process when given a non-empty channel id, then
 * reports a "tt_sdk_init" core event with source "mea". A static flag stops repeat initialization.
 * Any exception during setup is logged and reported as an init error rather than thrown to the
 * caller.
 */
package com.lannevel.union.sdk.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.lannevel.adx.sdk.base.GlobalConfig;
import com.lannevel.adx.sdk.tracker.ReportHandler;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.report.AdEventReporter;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

import java.util.HashMap;

public class AppLogHelper {
    private static boolean appLogInited = false;

    public static void initAppLog(Context context, String channelId, boolean directDownloadNetworkType) {
	try {
            // An empty channel id, or an earlier successful run, makes the whole call a no-op.
            if (!TextUtils.isEmpty(channelId) && !appLogInited) {
                com.bytedance.ads.convert.ud2f.ud2f_2 config = new com.bytedance.ads.convert.ud2f.ud2f_2();
                config.യ(directDownloadNetworkType);
                config.ᮉ(true);
                config.ḗ(false);
                config.യ(new com.bytedance.ads.convert.u1b89.u1b89_2() {
		@Override
                public String യ() {
                    return GlobalConfig.getOAID();
                }
            });
            // If there is a current activity, the overload that takes it is used. Otherwise the
            // context is cast to Application, so callers without an activity must pass the
            // application context.
            Activity activity = UnionActivityUtils.getInstance().getCurrentActivity();
		if (activity != null) {
                	com.bytedance.ads.convert.ud2f_2.യ.യ(context, config, activity);
		} else {
		    com.bytedance.ads.convert.ud2f_2.യ.യ((Application) context, config);
		}
                // Set only after the init call returns, so an init that throws leaves the flag
                // false and a later call tries again.
                appLogInited = true;
                HashMap<String, String> map = new HashMap<>();
                map.put("source", "mea");
                ReportHandler.onCoreEvent("tt_sdk_init", map);
            }
        } catch (Exception e) {
            AdEventReporter.reportGyInit("mea", 0, e.getMessage() == null ? "" : e.getMessage());
            BLogger.e("UAD_LOG", "initAppLog error:%s", e.getMessage());
	    e.printStackTrace();
        }
    }

}
