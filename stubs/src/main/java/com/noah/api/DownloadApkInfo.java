// Stand-in for the Noah ad SDK (only what the project calls); answers from standin.Switchboard ("noah").
package com.noah.api;

/** App details of a download ad. */
public class DownloadApkInfo {
    public String appName;
    public String authorName;
    public String iconUrl;
    public String versionName;
}
