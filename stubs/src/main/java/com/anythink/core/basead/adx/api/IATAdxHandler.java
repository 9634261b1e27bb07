// Stand-in for the TopOn (AnyThink) ad SDK (only what the project calls); answers from standin.Switchboard ("tpo").
package com.anythink.core.basead.adx.api;

import java.util.Map;

public interface IATAdxHandler {

    enum LOSS_REASON {
        LOSS_TO_HIGHER_BID
    }

    void notifyWin(Map<String, Object> extra);

    void notifyLose(LOSS_REASON reason, double price, Map<String, Object> extra);

    void destroy();
}
