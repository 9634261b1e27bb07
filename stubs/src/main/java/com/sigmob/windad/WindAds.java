// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad;

import android.content.Context;

import standin.Switchboard;

public class WindAds {
    private static final WindAds INSTANCE = new WindAds();
    private boolean sensorStatus;
    private WindAdOptions options;

    public static WindAds sharedAds() {
        return INSTANCE;
    }

    public void setSensorStatus(boolean enabled) {
        this.sensorStatus = enabled;
    }

    /**
     * In this stub initialization never fails, and success is posted whenever a listener is given,
     * while the SDK can report onInitializationFail.
     */
    public void init(Context context, WindAdOptions options, final OnInitializationListener listener) {
        this.options = options;
        Switchboard.record("smb", "init " + (options == null ? null : options.appId));
        if (listener != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationSuccess();
                }
            });
        }
    }

    public void start(final OnStartListener listener) {
        if (listener != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartSuccess();
                }
            });
        }
    }
}
