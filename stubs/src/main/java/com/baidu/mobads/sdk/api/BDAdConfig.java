// Stand-in for the Baidu ad SDK (only what the project calls); answers from standin.Switchboard.
package com.baidu.mobads.sdk.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import standin.Switchboard;

public class BDAdConfig {

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    public static class Builder {
        private String appName;
        private String appsid;
        private boolean debug;
        private BDDialogParams dialogParams;
        private BDAdInitListener initListener;
        private final Map<String, String> extras = new HashMap<>();

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setAppsid(String appsid) {
            this.appsid = appsid;
            return this;
        }

        public Builder putExtraParam(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public Builder setDialogParams(BDDialogParams dialogParams) {
            this.dialogParams = dialogParams;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener initListener) {
            this.initListener = initListener;
            return this;
        }

        /**
         * The context is not read, and app name, debug, dialog and extra settings are kept but
         * never used, unlike the SDK, which applies them.
         */
        public BDAdConfig build(Context context) {
            return new BDAdConfig(this);
        }
    }

    private final Builder builder;

    private BDAdConfig(Builder builder) {
        this.builder = builder;
    }

    public void init() {
        Switchboard.record("ssp", "init " + builder.appsid);
        final BDAdInitListener listener = builder.initListener;
        // Success is always reported and fail never, unlike the SDK, which calls fail when setup
        // does not succeed.
        if (listener != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    listener.success();
                }
            });
        }
    }
}
