// Stand-in for the vivo ad SDK (only what the project calls); answers from standin.Switchboard ("vv").
package com.vivo.mobilead.model;

public class VAdConfig {
    private final String mediaId;
    private final boolean debug;
    /**
     * The controller is stored but never queried here, while the real SDK asks it what it may
     * collect.
     */
    private final VCustomController customController;

    private VAdConfig(Builder builder) {
        this.mediaId = builder.mediaId;
        this.debug = builder.debug;
        this.customController = builder.customController;
    }

    @Override
    public String toString() {
        return mediaId;
    }

    public static class Builder {
        private String mediaId;
        private boolean debug;
        private VCustomController customController;

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setCustomController(VCustomController customController) {
            this.customController = customController;
            return this;
        }

        public VAdConfig build() {
            return new VAdConfig(this);
        }
    }
}
