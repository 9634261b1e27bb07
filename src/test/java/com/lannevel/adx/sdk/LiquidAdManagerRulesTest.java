/*
 * Loads a config through AdxTestServer and checks LiquidAdManager's rules for backup lists,
 * weighted choice of source and moving layers.
 */
package com.lannevel.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.AdxServer;

@RunWith(RobolectricTestRunner.class)
public class LiquidAdManagerRulesTest {

    private AdxServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Fails the test at once if the config does not load.
     */
    private LiquidAdManager load(String config) throws Exception {
        server = AdxTestServer.start(config);
        assertTrue(AdxTestServer.init(server));
        return AdTool.getAdTool().getAdxManager();
    }

    @Test
    public void backupListIsAFreshCopyWithDefaultFallback() throws Exception {
        LiquidAdManager manager = load(AdxServer.sampleConfig());

        List<String> first = manager.getBackupSdkList("tt");
        // Changing the returned list must not change what the next call returns.
        first.remove(0);

        assertEquals("__sdk__gdt", manager.getBackupSdkList("tt").get(0));
        // A source with no list of its own is expected to get the default list, which begins with
        // __sdk__tt.
        assertEquals("__sdk__tt", manager.getBackupSdkList("smb").get(0));
    }

    @Test
    public void chooseAdSourceFollowsWeights() throws Exception {
        // Only ks has a positive weight, 3 against 0 and 0, so every draw must pick it, and its
        // unit id is c.
        LiquidAdManager manager = load("{\"data\":{\"as\":{\"wf\":[{\"sid\":1,\"so\":["
                + "{\"id\":\"tt\",\"si\":\"a\",\"wt\":0},{\"id\":\"gdt\",\"si\":\"b\",\"wt\":0},"
                + "{\"id\":\"ks\",\"si\":\"c\",\"wt\":3}]}]}}}");

        for (int i = 0; i < 20; i++) {
            assertEquals("ks", manager.chooseAdSource(1));
        }
        assertEquals("c", manager.chooseAdTypeInfo(1).getUnitId());
    }

    @Test
    public void movingLayersAreGroupedBySourceAndSlot() throws Exception {
        LiquidAdManager manager = load(AdxServer.sampleConfig());

        // Layers are keyed first by source and then by slot id as a Long; slot 2001 has none.
        assertEquals(3, manager.getMovingWfSoList(2000).get("gdt").get(2000L).size());
        assertTrue(manager.getMovingWfSoList(2001).isEmpty());
    }
}
