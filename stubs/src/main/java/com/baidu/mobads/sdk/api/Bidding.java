// Stand-in helper for the Baidu ad SDK stand-ins: records win/loss notices on the switchboard.
package com.baidu.mobads.sdk.api;

import java.util.HashMap;
import java.util.LinkedHashMap;

import standin.Switchboard;

final class Bidding {
    private Bidding() {
    }

    static void notice(String event, String unitId, LinkedHashMap<String, Object> info, final BiddingListener listener) {
        Switchboard.record("ssp", event + " " + unitId + " " + info);
        if (listener != null) {
            Switchboard.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBiddingResult(true, "", new HashMap<String, Object>());
                }
            });
        }
    }
}
