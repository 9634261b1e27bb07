// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.api;

import standin.Switchboard;

/** The project loads full-screen video through the interstitial API, so the stand-in never makes one. */
public class KsFullScreenVideoAd extends StandInAd {
    KsFullScreenVideoAd(KsScene scene, Switchboard.Net net) {
        super(scene, net);
    }
}
