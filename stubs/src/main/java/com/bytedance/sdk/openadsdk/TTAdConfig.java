// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    final String appId;
    final boolean useMediation;
    TTCustomController customController;

    private TTAdConfig(Builder builder) {
        this.appId = builder.appId;
        this.useMediation = builder.useMediation;
    }

    public void setCustomController(TTCustomController customController) {
        this.customController = customController;
    }

    public static class Builder {
        private String appId;
        private boolean useMediation;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            this.useMediation = useMediation;
            return this;
        }

        /**
         * This and the setters below are ignored here, while the SDK applies each one at init.
         */
        public Builder appName(String appName) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
