package com.lannevel.adx.sdk;

import java.util.HashMap;

/**
 * The host's callback for download and install events of ads (type 101: installed).
 */
public interface InstallCallbackListener {

    void onAdEvent(int type, String source, HashMap<String, String> info);
}
