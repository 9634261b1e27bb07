// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config.micro;

import android.content.Context;

import com.wbl.ad.yzz.config.AdInitConfig;

import standin.Switchboard;

public class MicroAdsdk {
    private static final MicroAdManager AD_MANAGER = new MicroAdManager();
    private static AdInitConfig config;

    public static void init(Context context, AdInitConfig initConfig) {
        config = initConfig;
        Switchboard.record("wbl", "init");
    }

    public static MicroAdManager getAdManager() {
        return AD_MANAGER;
    }
}
