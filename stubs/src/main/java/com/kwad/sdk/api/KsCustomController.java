// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import java.util.List;

public interface KsCustomController {
    boolean canReadLocation();

    boolean canUsePhoneState();

    boolean canUseOaid();

    boolean canUseMacAddress();

    boolean canReadInstalledPackages();

    boolean canUseNetworkState();

    String getImei();

    String getOaid();

    String getAndroidId();

    String getMacAddress();

    List<String> getInstalledPackages();
}
