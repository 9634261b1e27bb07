// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

import java.util.ArrayList;
import java.util.List;

public class BiddingInfoList {
    private final List<BiddingInfo> infos;

    private BiddingInfoList(List<BiddingInfo> infos) {
        this.infos = infos;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return infos.toString();
    }

    public static class Builder {
        private final List<BiddingInfo> infos = new ArrayList<>();

        public Builder add(BiddingInfo info) {
            infos.add(info);
            return this;
        }

        public BiddingInfoList build() {
            return new BiddingInfoList(new ArrayList<>(infos));
        }
    }
}
