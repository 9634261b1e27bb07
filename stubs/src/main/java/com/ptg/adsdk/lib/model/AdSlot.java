// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.model;

public class AdSlot {
    private final String ptgSlotId;
    private final String mediaExtra;
    private final PtgAdLoadType adLoadType;
    private final float expressWidthDp;
    private final float expressHeightDp;

    private AdSlot(Builder builder) {
        this.ptgSlotId = builder.ptgSlotId;
        this.mediaExtra = builder.mediaExtra;
        this.adLoadType = builder.adLoadType;
        this.expressWidthDp = builder.expressWidthDp;
        this.expressHeightDp = builder.expressHeightDp;
    }

    public String getPtgSlotId() {
        return ptgSlotId;
    }

    public static class Builder {
        private String ptgSlotId;
        private String mediaExtra;
        private PtgAdLoadType adLoadType = PtgAdLoadType.LOAD;
        private float expressWidthDp;
        private float expressHeightDp;

        public Builder setPtgSlotId(String ptgSlotId) {
            this.ptgSlotId = ptgSlotId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public Builder setAdLoadType(PtgAdLoadType adLoadType) {
            this.adLoadType = adLoadType;
            return this;
        }

        public Builder setExpressViewAcceptedDpSize(float widthDp, float heightDp) {
            this.expressWidthDp = widthDp;
            this.expressHeightDp = heightDp;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
