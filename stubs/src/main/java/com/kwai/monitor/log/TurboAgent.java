// Stand-in for the Kuaishou monitor (Turbo) SDK (only what the project calls); records to standin.Switchboard.
package com.kwai.monitor.log;

import standin.Switchboard;

public final class TurboAgent {
    private TurboAgent() {
    }

    public static void init(TurboConfig config) {
        Switchboard.record("ks", "turbo init " + config.appId);
    }
}
