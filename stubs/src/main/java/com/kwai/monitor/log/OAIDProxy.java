// Stand-in for the Kuaishou monitor (Turbo) SDK (only what the project calls); records to standin.Switchboard.
package com.kwai.monitor.log;

public interface OAIDProxy {
    String getOAID();
}
