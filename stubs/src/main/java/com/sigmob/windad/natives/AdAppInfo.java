// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad.natives;

/** App details of a download ad. */
public class AdAppInfo {
    private String appName;
    private String authorName;
    private String versionName;

    public String getAppName() {
        return appName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getVersionName() {
        return versionName;
    }
}
