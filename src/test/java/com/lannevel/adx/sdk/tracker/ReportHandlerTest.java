package com.lannevel.adx.sdk.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.aliyun.sls.android.producer.LogProducerClient;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.AdxServer;

/**
 * Job 14: the SDK's own events and the host's reach the host's engine at once and the SLS logstore
 * once the credentials the first event asked for have come, each with the common fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportHandlerTest {

    private AdxServer server;
    private final Map<String, Map<String, String>> heard = new ConcurrentHashMap<>();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsReachTheEngineAndSlsWithTheCommonFields() throws Exception {
        server = SdkTestSupport.startSdk(AdxServer.sampleConfig(), new ReportEngine() {
            @Override
            public void onEvent(String eventName, Map<String, String> params) {
                if ("host_fault".equals(eventName)) {
                    throw new IllegalStateException("the host's engine fails");
                }
                heard.put(eventName, params);
            }
        }, null);

        // A network's start is a core event: heard at once, flushed to SLS when the keys come.
        Map<String, String> init = heard.get("tx_sdk_init");
        assertEquals("1", init.get("is_core"));
        assertEquals("device-1", init.get("device_id"));
        assertEquals("oaid-1", init.get("oaid"));
        assertEquals("test", init.get("channel"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), init.get("pkg"));
        SdkTestSupport.idleUntil(() -> sent("tx_sdk_init") != null);
        assertEquals("1", sent("tx_sdk_init").get("__flush__"));
        assertEquals("standin-project", sent("tx_sdk_init").get("__project__"));
        assertEquals("standin-logstore", sent("tx_sdk_init").get("__logstore__"));

        // The host's own event, with the token valid, goes out at once.
        HashMap<String, String> params = new HashMap<>();
        params.put("slot_id", "2000");
        AdUnionTool.getAdTool().getAdManager().reportEventBySDK("host_event", params);
        assertEquals("2000", heard.get("host_event").get("slot_id"));
        assertEquals("0", sent("host_event").get("__flush__"));
        assertEquals("device-1", sent("host_event").get("device_id"));

        // A fault of the host's engine stays there; the event without params still goes out.
        ReportHandler.onEvent("host_fault", null);
        assertNotNull(sent("host_fault"));
        assertEquals(1, server.slsConfigRequests.size());
    }

    private static Map<String, String> sent(String event) {
        for (Map<String, String> log : LogProducerClient.sent()) {
            if (event.equals(log.get("event"))) {
                return log;
            }
        }
        return null;
    }
}
