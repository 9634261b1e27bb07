// Stand-in for the OPPO (heytap) ad SDK (only what the project calls); answers from standin.Switchboard ("op").
package com.heytap.msp.mobad.api;

/**
 * This stub only stores these values and nothing reads them, so debug, advance model and the
 * controller change no behaviour.
 */
public class InitParams {
    private final boolean debug;
    private final int advanceModel;
    private final MobCustomController controller;

    private InitParams(Builder builder) {
        this.debug = builder.debug;
        this.advanceModel = builder.advanceModel;
        this.controller = builder.controller;
    }

    public static class Builder {
        private boolean debug;
        private int advanceModel;
        private MobCustomController controller;

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public void setAdvanceModel(int advanceModel) {
            this.advanceModel = advanceModel;
        }

        public void setMobCustomController(MobCustomController controller) {
            this.controller = controller;
        }

        public InitParams build() {
            return new InitParams(this);
        }
    }
}
