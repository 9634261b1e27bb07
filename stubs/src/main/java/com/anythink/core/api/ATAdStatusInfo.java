// Stand-in for the TopOn (AnyThink) ad SDK (only what the project calls); answers from standin.Switchboard ("tpo").
package com.anythink.core.api;

/** What checkAdStatus() reports; the top ad is null until one has loaded. */
public class ATAdStatusInfo {
    private final ATAdInfo topAdInfo;

    public ATAdStatusInfo(ATAdInfo topAdInfo) {
        this.topAdInfo = topAdInfo;
    }

    public ATAdInfo getATTopAdInfo() {
        return topAdInfo;
    }
}
