// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config.micro;

/**
 * Only codeId and coin reach the loaded ad; coinLimit and costEcpm are kept but never read.
 */
public class AdSlot {
    final String codeId;
    final int coin;
    private final int coinLimit;
    private final String costEcpm;

    private AdSlot(Builder builder) {
        this.codeId = builder.codeId;
        this.coin = builder.coin;
        this.coinLimit = builder.coinLimit;
        this.costEcpm = builder.costEcpm;
    }

    public static class Builder {
        private String codeId;
        private int coin;
        private int coinLimit;
        private String costEcpm;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setCoin(int coin) {
            this.coin = coin;
            return this;
        }

        public void setCoinLimit(int coinLimit) {
            this.coinLimit = coinLimit;
        }

        public void setCostEcpm(String costEcpm) {
            this.costEcpm = costEcpm;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
