// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** One stand-in load has one ad: it is the best, the whole cache and, once shown, the shown one. */
public class MediationBaseManager {
    private final MediationAdEcpmInfo info;
    private final BooleanSupplier ready;

    public MediationBaseManager(MediationAdEcpmInfo info, BooleanSupplier ready) {
        this.info = info;
        this.ready = ready;
    }

    public MediationAdEcpmInfo getBestEcpm() {
        return info;
    }

    public List<MediationAdEcpmInfo> getCacheList() {
        return Collections.singletonList(info);
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return ready.getAsBoolean() ? null : info;
    }

    /** Ready until shown. */
    public boolean isReady() {
        return ready.getAsBoolean();
    }
}
