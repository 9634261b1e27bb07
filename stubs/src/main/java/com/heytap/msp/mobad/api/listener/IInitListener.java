// Stand-in for the OPPO (heytap) ad SDK (only what the project calls); answers from standin.Switchboard ("op").
package com.heytap.msp.mobad.api.listener;

public interface IInitListener {
    void onSuccess();

    void onFailed(String reason);
}
