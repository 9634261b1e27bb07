// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api.model;

public class AdExposureFailedReason {
    /** The winner's price, in fen. */
    public int winEcpm;
}
