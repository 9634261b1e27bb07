// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config;

import com.baidu.mobads.sdk.api.BDAdConfig;

public class AdInitConfig {
    private final BDAdConfig.Builder baiduConfigBuilder;

    private AdInitConfig(Builder builder) {
        this.baiduConfigBuilder = builder.baiduConfigBuilder;
    }

    public static class Builder {
        private BDAdConfig.Builder baiduConfigBuilder;

        public Builder setBaiduConfigBuilder(BDAdConfig.Builder baiduConfigBuilder) {
            this.baiduConfigBuilder = baiduConfigBuilder;
            return this;
        }

        public AdInitConfig build() {
            return new AdInitConfig(this);
        }
    }
}
