// Stand-in for the Kuaishou monitor (Turbo) SDK (only what the project calls); records to standin.Switchboard.
package com.kwai.monitor.log;

import android.content.Context;

public class TurboConfig {
    final String appId;

    private TurboConfig(String appId) {
        this.appId = appId;
    }

    public static class TurboConfigBuilder {
        private String appId;

        private TurboConfigBuilder() {
        }

        public static TurboConfigBuilder create(Context context) {
            return new TurboConfigBuilder();
        }

        public TurboConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * The app name, channel, debug flag and OAID proxy are dropped in this stub, where the
         * real builder carries them into the config.
         */
        public TurboConfigBuilder setAppName(String appName) {
            return this;
        }

        public TurboConfigBuilder setAppChannel(String appChannel) {
            return this;
        }

        public TurboConfigBuilder setEnableDebug(boolean enableDebug) {
            return this;
        }

        public TurboConfigBuilder setOAIDProxy(OAIDProxy proxy) {
            return this;
        }

        public TurboConfig build() {
            return new TurboConfig(appId);
        }
    }
}
