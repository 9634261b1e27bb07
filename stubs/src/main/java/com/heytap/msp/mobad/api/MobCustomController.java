// Stand-in for the OPPO (heytap) ad SDK (only what the project calls); answers from standin.Switchboard ("op").
package com.heytap.msp.mobad.api;

public interface MobCustomController {

    /** A location the host hands to the SDK. */
    class LocationProvider {
    }

    boolean isCanUseLocation();

    LocationProvider getLocation();

    boolean isCanUsePhoneState();

    String getDevImei();

    boolean isCanUseAndroidId();

    String getAndroidId();

    boolean isCanUseWifiState();

    String getMacAddress();

    boolean isCanUseWriteExternal();

    boolean alist();
}
