// Stand-in for the GDT (Tencent YLH) ad SDK (only what the project calls); answers from standin.Switchboard.
package com.qq.e.ads.nativ;

/** App details of a download ad; the stand-in's ads are no download ads and carry none. */
public interface NativeUnifiedADAppMiitInfo {
    String getAppName();
}
