// Stand-in for the Kuaishou ad SDK (only what the project calls); answers from standin.Switchboard.
package com.kwad.sdk.core.response.model;

import java.util.ArrayList;
import java.util.List;

/** The ad data a Kuaishou ad object holds; the stand-in's ad objects hold none. */
public class AdTemplate {
    public List<AdInfo> adInfoList = new ArrayList<>();
}
