// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api.model;

public class KSAdRewardRetryTaskResult {
    /** 1 clicked and not converted, 2 once the task's conversion was reported done. */
    public int conversionStatus;
    public KSAdInfoData ksAdInfoData;
}
