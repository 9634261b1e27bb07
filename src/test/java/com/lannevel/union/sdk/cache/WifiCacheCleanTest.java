/*
 * Checks that a Wi-Fi connect broadcast empties the reward-video cache. setUp starts the SDK
 * through VideoJobs.start, and tearDown stops the server it returns. The test caches a reward ad
 * for slot 2001 with CacheRulesTest.cacheReward and sends a disconnect broadcast, which must leave
 * the ad in place. It then sends a connect broadcast, after which the cache must be empty.
 */
package com.lannevel.union.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.jobs.VideoJobs;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AdxServer;

/**
 * Joining a Wi-Fi network drops the cached videos. A class of its own: the SDK registers its
 * receivers on the first start of the process only, and each test has a new application.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCacheCleanTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Broadcasts NETWORK_STATE_CHANGED_ACTION with a Wi-Fi NetworkInfo whose detailed state has
     * the same name as the given state. It then idles, so the SDK's receiver has run before the
     * caller asserts.
     */
    private static void wifi(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        SdkTestSupport.idle();
    }

    @Test
    public void joiningAWifiNetworkDropsTheCachedVideos() {
        UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
        CacheRulesTest.cacheReward(2001, "100", 0);

        wifi(NetworkInfo.State.DISCONNECTED);
        // The cached ad's cpm of 100 is still reported after a disconnect. The -1 below goes with
        // an empty cache, as the isEmpty check beside it shows.
        assertEquals(100.0, manager.getHCpmFromCacheReward(2001), 0);

        wifi(NetworkInfo.State.CONNECTED);
        assertTrue(AdCacheManager.rewardVideoAdCache.isEmpty());
        assertEquals(-1.0, manager.getHCpmFromCacheReward(2001), 0);
    }
}
