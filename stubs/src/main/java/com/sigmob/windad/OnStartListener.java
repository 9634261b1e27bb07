// Stand-in for the Sigmob ad SDK (only what the project calls); answers from standin.Switchboard ("smb").
package com.sigmob.windad;

public interface OnStartListener {
    void onStartSuccess();

    void onStartFail(String message);
}
