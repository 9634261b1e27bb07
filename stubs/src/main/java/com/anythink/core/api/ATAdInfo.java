// Stand-in for the TopOn (AnyThink) ad SDK (only what the project calls); answers from standin.Switchboard ("tpo").
package com.anythink.core.api;

import com.anythink.core.basead.adx.api.IATAdxHandler;

import java.util.Map;
import java.util.UUID;

import standin.Switchboard;

/** The loaded ad's details. */
public class ATAdInfo {
    private final String placementId;
    private final int ecpmFen;
    private final String requestId = UUID.randomUUID().toString();
    /**
     * Win and loss notices are only written to the switchboard under "tpo"; unlike the SDK's
     * handler, nothing is reported onward.
     */
    private final IATAdxHandler adxHandler = new IATAdxHandler() {
        @Override
        public void notifyWin(Map<String, Object> extra) {
            Switchboard.record("tpo", "win " + placementId + " " + extra);
        }

        @Override
        public void notifyLose(LOSS_REASON reason, double price, Map<String, Object> extra) {
            Switchboard.record("tpo", "loss " + placementId + " " + reason + " price=" + price + " " + extra);
        }

        @Override
        public void destroy() {
        }
    };

    public ATAdInfo(String placementId, int ecpmFen) {
        this.placementId = placementId;
        this.ecpmFen = ecpmFen;
    }

    /** eCPM in yuan. */
    public double getEcpm() {
        return ecpmFen / 100.0;
    }

    public String getRequestId() {
        return requestId;
    }

    public IATAdxHandler getAdxHandler() {
        return adxHandler;
    }
}
