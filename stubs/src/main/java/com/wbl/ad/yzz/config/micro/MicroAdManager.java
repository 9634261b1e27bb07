// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config.micro;

import android.app.Activity;

/** What MicroAdsdk.getAdManager() hands out. */
public class MicroAdManager {
    MicroAdManager() {
    }

    public MicroAdNative createAdNative(Activity activity) {
        return new MicroAdNative();
    }
}
