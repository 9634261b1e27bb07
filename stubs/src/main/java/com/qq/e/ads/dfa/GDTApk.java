// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.dfa;

/** An app the SDK downloaded and has not installed yet. */
public interface GDTApk {
    String getAppName();

    String getDesc();

    String getLogoUrl();

    String getPackageName();

    String getTitle();
}
