// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

public class GlobalConfig {

    private GlobalConfig() {
    }

    public static class Builder {
        public GlobalConfig build() {
            return new GlobalConfig();
        }
    }
}
