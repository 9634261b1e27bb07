// Stand-in for the WBL yzz (micro reward feed) SDK (only what the project calls); answers from standin.Switchboard ("wbl").
package com.wbl.ad.yzz.config;

/** Material of an ad shown inside the reward feed. */
public interface IYzzAdInfo {
    String getTitle();

    String getDescription();

    String getLinkUrl();
}
