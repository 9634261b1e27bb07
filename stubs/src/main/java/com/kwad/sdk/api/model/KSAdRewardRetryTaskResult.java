// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api.model;

public class KSAdRewardRetryTaskResult {
    /** 1 once the task's conversion was reported done, else 0. */
    public int conversionStatus;
    public KSAdInfoData ksAdInfoData;
}
