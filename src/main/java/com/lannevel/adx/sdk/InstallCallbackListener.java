package com.lannevel.adx.sdk;

import java.util.HashMap;

/**
 * The host's callback for download and install events of ads (type 101: an ad's app was downloaded
 * and is not installed yet; info holds its package_name and download_source).
 */
public interface InstallCallbackListener {

    void onAdEvent(int type, String source, HashMap<String, String> info);
}
