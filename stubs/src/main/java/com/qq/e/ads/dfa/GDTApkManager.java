// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.dfa;

import android.app.Activity;

import standin.Switchboard;

public class GDTApkManager {
    public GDTApkManager(Activity activity, IGDTApkListener listener) {
    }

    /** The stand-in downloads nothing, so there is no apk to hand to the listener. */
    public void loadGDTApk() {
    }

    public void startInstall(GDTApk apk) {
        Switchboard.record("gdt", "install " + apk.getPackageName());
    }
}
