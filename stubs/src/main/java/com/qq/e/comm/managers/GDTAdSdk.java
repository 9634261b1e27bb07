// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.comm.managers;

import android.content.Context;

import standin.Switchboard;

public final class GDTAdSdk {
    private GDTAdSdk() {
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
        Switchboard.record("gdt", "init " + appId);
    }

    public static void start(final OnStartListener listener) {
        Switchboard.post(listener::onStartSuccess);
    }
}
