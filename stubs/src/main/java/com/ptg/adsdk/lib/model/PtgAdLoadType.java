// Stand-in for the PTG ad SDK (only what the project calls); answers from standin.Switchboard ("mep").
package com.ptg.adsdk.lib.model;

public enum PtgAdLoadType {
    LOAD,
    PRELOAD
}
