// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

/** App details of a download ad; the stand-in's ads are no download ads and carry none. */
public interface ComplianceInfo {
    String getAppName();

    String getAppVersion();

    String getDeveloperName();
}
