/*
 * Each test starts AdxServer with one config, initialises AdTool against it and reads the
 * resulting values back from LiquidAdManager.
 */
package com.lannevel.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdxServer;

@RunWith(RobolectricTestRunner.class)
public class AdToolConfigLoadTest {

    private AdxServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void configFromServerReachesTheGetters() throws Exception {
        server = AdxTestServer.start(AdxServer.sampleConfig());

        assertTrue(AdxTestServer.init(server));

        LiquidAdManager manager = AdTool.getAdTool().getAdxManager();
        assertEquals(2000, manager.getBiddingSlotId());
        assertEquals(3500, manager.getSplashTimeout());
        assertFalse(manager.isForbidPerm());
        assertEquals("1", manager.getIs_tf());
        assertEquals("1200000001", manager.getAppId("gdt"));
        assertEquals(7, manager.getWfSoList(2000).size());
        assertTrue(AdTool.getLastLoadAdSlotConfigTime() > 0);
        // The first config request that the server recorded must carry the device id that
        // AdxTestServer.init gave AdTool.
        JSONObject request = new JSONObject(server.configRequests.get(0));
        assertEquals("device-1", request.getString("device_id"));
    }

    @Test
    public void failedLoadKeepsSafeDefaults() throws Exception {
        // A body that is not JSON makes the load fail, so init reports false.
        server = AdxTestServer.start("not json");

        assertFalse(AdxTestServer.init(server));

        LiquidAdManager manager = AdTool.getAdTool().getAdxManager();
        // After a failed load, the manager must report no bidding slot, forbid permissions and
        // give an empty list for slot 2000.
        assertEquals(-1, manager.getBiddingSlotId());
        assertTrue(manager.isForbidPerm());
        assertTrue(manager.getWfSoList(2000).isEmpty());
    }
}
