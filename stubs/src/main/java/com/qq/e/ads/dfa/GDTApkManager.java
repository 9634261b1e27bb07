// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.dfa;

import android.app.Activity;

import standin.Switchboard;

public class GDTApkManager {
    private final IGDTApkListener listener;

    public GDTApkManager(Activity activity, IGDTApkListener listener) {
        this.listener = listener;
    }

    /** Hands the listener, on the main looper, each app the switchboard says was downloaded and not installed. */
    public void loadGDTApk() {
        for (final String packageName : Switchboard.get("gdt").downloaded) {
            Switchboard.post(() -> listener.onApkLoad(new GDTApk() {
                @Override
                public String getAppName() {
                    return "app " + packageName;
                }

                @Override
                public String getDesc() {
                    return "gdt download " + packageName;
                }

                @Override
                public String getLogoUrl() {
                    return "https://gdt.invalid/" + packageName + "/logo";
                }

                @Override
                public String getPackageName() {
                    return packageName;
                }

                @Override
                public String getTitle() {
                    return "gdt " + packageName;
                }
            }));
        }
    }

    public void startInstall(GDTApk apk) {
        Switchboard.record("gdt", "install " + apk.getPackageName());
    }
}
