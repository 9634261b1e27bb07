// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib;

import com.ptg.adsdk.lib.interf.PtgCustomController;

public class PtgSDKConfig {
    final String mediaId;
    private final String mediaSecret;
    private final boolean debug;
    private final PtgCustomController customController;

    private PtgSDKConfig(Builder builder) {
        this.mediaId = builder.mediaId;
        this.mediaSecret = builder.mediaSecret;
        this.debug = builder.debug;
        this.customController = builder.customController;
    }

    public static class Builder {
        private String mediaId;
        private String mediaSecret;
        private boolean debug;
        private PtgCustomController customController;

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setMediaSecret(String mediaSecret) {
            this.mediaSecret = mediaSecret;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setPtgCustomController(PtgCustomController customController) {
            this.customController = customController;
            return this;
        }

        public PtgSDKConfig build() {
            return new PtgSDKConfig(this);
        }
    }
}
