// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad;

import android.content.pm.PackageInfo;
import android.location.Location;

import java.util.List;

public interface WindCustomController {
    boolean isCanUseLocation();

    Location getLocation();

    boolean isCanUsePhoneState();

    String getDevImei();

    boolean isCanUseOaid();

    String getDevOaid();

    boolean isCanUseAndroidId();

    String getAndroidId();

    boolean isCanUseAppList();

    List<PackageInfo> getInstallPackageInfoList();

    boolean isCanUseSimOperator();

    boolean isCanUseSpaceSize();

    String getDevSimOperatorCode();

    String getDevSimOperatorName();
}
