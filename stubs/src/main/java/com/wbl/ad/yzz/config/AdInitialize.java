// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config;

import java.util.List;

public class AdInitialize {
    private static final AdInitialize INSTANCE = new AdInitialize();
    private IYzzAdInfoListener yzzAdInfoListener;

    public static AdInitialize getInstance() {
        return INSTANCE;
    }

    public void setupYzzAdInfoListener(IYzzAdInfoListener listener) {
        this.yzzAdInfoListener = listener;
    }

    /** Stand-in only: the reward feed hands the material of the ads it shows to the listener. */
    public void tellAdInfo(List<IYzzAdInfo> infos) {
        if (yzzAdInfoListener != null) {
            yzzAdInfoListener.onYzzAdInfo(infos);
        }
    }
}
