// Stand-in for the OPPO (heytap) ad SDK (only what the project calls); answers from standin.Switchboard ("op").
package com.heytap.msp.mobad.api;

import android.app.Activity;
import android.content.Context;

import com.heytap.msp.mobad.api.listener.IInitListener;

import standin.Switchboard;

public class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();
    private InitParams initParams;

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    /**
     * This always posts onSuccess and never onFailed; beyond recording the app id, the context and
     * params are ignored.
     */
    public void init(Context context, String appId, InitParams initParams, final IInitListener listener) {
        this.initParams = initParams;
        Switchboard.record("op", "init " + appId);
        if (listener != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    public void exit(Activity activity) {
        Switchboard.record("op", "exit");
    }
}
