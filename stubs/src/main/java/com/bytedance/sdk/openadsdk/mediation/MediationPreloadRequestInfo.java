// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk.mediation;

import com.bytedance.sdk.openadsdk.AdSlot;

import java.util.List;

public class MediationPreloadRequestInfo implements IMediationPreloadRequestInfo {
    private final int adType;
    private final AdSlot adSlot;
    private final List<String> primeRits;

    public MediationPreloadRequestInfo(int adType, AdSlot adSlot, List<String> primeRits) {
        this.adType = adType;
        this.adSlot = adSlot;
        this.primeRits = primeRits;
    }

    @Override
    public String toString() {
        return adType + ":" + adSlot.getCodeId() + primeRits;
    }
}
