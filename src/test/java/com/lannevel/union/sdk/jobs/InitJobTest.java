/*
 * Checks initialisation from the cloud config served by AdxServer. Each network that the config
 * gives an app id leaves an init event on Switchboard, and ks, whose app id the test removes,
 * leaves none and reports an empty app id. The second test draws slot 4000 to the unstarted ks
 * layer and expects the load to go on to tt.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Job 1: init loads the cloud config and starts each network the config gives an app id. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {

    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initStartsEachNetworkWithAnAppIdAndNoOther() throws Exception {
        JSONObject config = new JSONObject(AdxServer.sampleConfig());
        // Dropping ks's app id is the only change from the sample config, so every other network
        // is still expected to start.
        config.getJSONObject("data").getJSONObject("as").getJSONObject("app_ids").remove("ks");
        server = SdkTestSupport.startSdk(config.toString());

        List<String> events = Switchboard.events();
        // Each entry is "network:init appId"; tpo's entry uses "start" instead of "init".
        for (String init : new String[]{"tt:init 5100001", "gm:init 5100002", "gdt:init 1200000001",
                "ssp:init b7c1e2d3", "smb:init 31001", "vv:init vv0000001", "op:init op0000001",
                "noah:init noah0001", "tpo:start a5f0000000001", "mep:init mep0001"}) {
            assertTrue(init + " in " + events, events.contains(init));
        }
        // Checks every event, since no event for ks may begin with "ks:init".
        for (String event : events) {
            assertFalse(event, event.startsWith("ks:init"));
        }
        assertEquals("1200000001", AdUnionTool.getAdTool().getAppId("gdt"));
        assertEquals("", AdUnionTool.getAdTool().getAppId("ks"));
    }

    @Test
    public void anInterstitialDrawnToANetworkThatWasNotStartedMovesOn() throws Exception {
        JSONObject config = new JSONObject(SdkTestSupport.drawOnly(AdxServer.sampleConfig(), 4000, "ks-in-4000-1"));
        config.getJSONObject("data").getJSONObject("as").getJSONObject("app_ids").remove("ks");
        server = SdkTestSupport.startSdk(config.toString());
        Switchboard.set("tt").fill(1800);

        // InteractionJobTest.load waits up to 40 rounds for the first callback, and tt filling at
        // 1800 is the result expected once the unstarted ks layer is passed over.
        assertEquals("[load tt tt-in-4000-1]", InteractionJobTest.load(4000).calls.toString());
    }
}
