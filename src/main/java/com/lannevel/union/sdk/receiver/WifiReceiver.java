package com.lannevel.union.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lannevel.union.sdk.cache.AdCacheCleaner;

/**
 * Wi-Fi changes (NETWORK_STATE_CHANGED_ACTION, registered at runtime by the SDK start): when the
 * device joins a Wi-Fi network, the cached reward and full-screen ads are dropped and the config is
 * loaded again. The state handed over on registering is no change.
 */
public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (!isInitialStickyBroadcast() && info != null && info.isConnected()) {
            AdCacheCleaner.clearAllCacheAd();
        }
    }
}
