// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config;

import java.util.List;

public interface IYzzAdInfoListener {
    void onYzzAdInfo(List<IYzzAdInfo> infos);
}
