// Stand-in for the vivo ad SDK (only what the project calls); answers from standin.Switchboard ("vv").
package com.vivo.mobilead.manager;

import android.app.Application;

import com.vivo.mobilead.model.VAdConfig;

import standin.Switchboard;

public class VivoAdManager {
    private static final VivoAdManager INSTANCE = new VivoAdManager();
    private VAdConfig config;

    public static VivoAdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Always posts success and never failed, unlike the real SDK.
     */
    public void init(Application application, VAdConfig config, final VInitCallback callback) {
        this.config = config;
        Switchboard.record("vv", "init " + config);
        if (callback != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    callback.suceess();
                }
            });
        }
    }
}
