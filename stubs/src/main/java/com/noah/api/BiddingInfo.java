// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

public class BiddingInfo {
    private final String adnName;
    private final int price;
    private final String bidType;
    private final String result;

    private BiddingInfo(Builder builder) {
        this.adnName = builder.adnName;
        this.price = builder.price;
        this.bidType = builder.bidType;
        this.result = builder.result;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return adnName + "/" + price + "/" + bidType + "/" + result;
    }

    public static class Builder {
        private String adnName;
        private int price;
        private String bidType;
        private String result;

        public Builder setAdnName(String adnName) {
            this.adnName = adnName;
            return this;
        }

        public Builder setPrice(int price) {
            this.price = price;
            return this;
        }

        public Builder setBidType(String bidType) {
            this.bidType = bidType;
            return this;
        }

        public Builder setResult(String result) {
            this.result = result;
            return this;
        }

        public BiddingInfo build() {
            return new BiddingInfo(this);
        }
    }
}
