// Stand-in for the TopOn (AnyThink) ad SDK (only what the project calls); answers from standin.Switchboard ("tpo").
package com.anythink.core.api;

public class ATUserDeviceInfo {
    private String devImei;
    private String devOaid;

    public void setDevImei(String devImei) {
        this.devImei = devImei;
    }

    public void setDevOaid(String devOaid) {
        this.devOaid = devOaid;
    }
}
