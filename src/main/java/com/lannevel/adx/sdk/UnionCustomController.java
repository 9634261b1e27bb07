package com.lannevel.adx.sdk;

/**
 * The host's controller: the device identifiers it chooses to give the ad networks (null when it
 * gives none; the SDK never collects them itself) and the end of each network's init.
 */
public abstract class UnionCustomController {

    /** A network's SDK ("tt", "gm") finished its init. */
    public void onInitEnd(String source) {
    }

    public String getImei() {
        return null;
    }

    public String getMac() {
        return null;
    }

    public String getAndroidId() {
        return null;
    }
}
