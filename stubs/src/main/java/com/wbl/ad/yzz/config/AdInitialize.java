// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config;

public class AdInitialize {
    private static final AdInitialize INSTANCE = new AdInitialize();
    private IYzzAdInfoListener yzzAdInfoListener;

    public static AdInitialize getInstance() {
        return INSTANCE;
    }

    public void setupYzzAdInfoListener(IYzzAdInfoListener listener) {
        this.yzzAdInfoListener = listener;
    }
}
