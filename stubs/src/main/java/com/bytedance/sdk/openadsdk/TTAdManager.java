// Stand-in for the CSJ/GroMore ad SDK (only what the project calls); answers from standin.Switchboard.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import standin.Switchboard;

public class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Activity activity) {
        return new TTAdNative(activity != null ? activity : TTAdSdk.context);
    }

    /** The project hands back a download event to have the app installed. */
    public void handleEvent(Bundle event) {
        Switchboard.record("tt", "install " + event.getString("package_name"));
    }

    /** The stand-in downloads nothing, so no event reaches the listener. */
    public void register(TTAdInteractionListener listener) {
    }
}
