/*
 * Starts the SDK against a local AdxServer and exercises SlsConfigManager in two ways. The first
 * test checks that a credentials request reaches the server with sls_type "own" and that the
 * callback returns the key id and token. The second checks that twelve network-error reports
 * produce exactly one error report, carrying the tenth call's request id. Both tests wait by
 * polling a one-element flag while idling Robolectric's main looper, so callbacks posted there can
 * run. startSdk stores the server in a field so that tearDown can stop it.
 */
package com.lannevel.adx.sdk.sls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aliyun.sls.android.producer.LogProducerResult;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.ConfigBackListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdxServer;

@RunWith(RobolectricTestRunner.class)
public class SlsConfigManagerTest {

    private AdxServer server;

    @After
    public void tearDown() {
        // The server stays null when a test fails before AdxServer.start returns, and this guard
        // keeps tearDown from adding a NullPointerException to that failure.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Polls done[0] for up to ten seconds, draining the main looper every 10 ms. On timeout it
     * returns without an error, so the asserts that follow are what report the failure.
     */
    private static void waitFor(boolean[] done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void startSdk() throws Exception {
        // The AES key and IV are set as system properties before the server starts and
        // AdTool.initialize runs.
        System.setProperty("adx.aes.key", "0123456789abcdef");
        System.setProperty("adx.aes.iv", "fedcba9876543210");
        server = AdxServer.start(AdxServer.sampleConfig());
        // A one-element array lets the anonymous listener set a flag that this method reads
        // afterwards.
        final boolean[] loaded = new boolean[1];
        AdTool.initialize(new AdTool.Builder().setContext(RuntimeEnvironment.getApplication())
                .setBaseUrl(server.baseUrl()).build(), new ConfigBackListener() {
            @Override
            public void onConfigLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onConfigFailed(int code, String message) {
            }
        });
        // Blocks until onConfigLoaded fires. onConfigFailed is empty and leaves the flag unset, so
        // a failed load only runs out the ten seconds.
        waitFor(loaded);
        // A token refresh of an earlier test may still be in flight; a new request waits for it.
        long deadline = System.currentTimeMillis() + 10_000;
        // Unlike waitFor, this loop only sleeps and does not idle the looper while
        // configRequesting stays true.
        while (SlsConfigManager.configRequesting && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @Test
    public void slsConfigRequestDeliversTheKeys() throws Exception {
        startSdk();
        final String[] keys = new String[3];
        final boolean[] done = new boolean[1];

        SlsConfigManager.requestSlsConfig(RuntimeEnvironment.getApplication(), new SlsConfigManager.SlsConfigCallback() {
            @Override
            public void slsConfigCallback(String accessKeyId, String accessKeySecret, String accessToken) {
                keys[0] = accessKeyId;
                keys[1] = accessKeySecret;
                keys[2] = accessToken;
                done[0] = true;
            }
        });
        waitFor(done);

        assertEquals("standin-key-id", keys[0]);
        assertEquals("standin-token", keys[2]);
        // get(0) is the first request body the server recorded, parsed as JSON to read its
        // sls_type.
        assertEquals("own", new JSONObject(server.slsConfigRequests.get(0)).getString("sls_type"));
    }

    @Test
    public void tenthErrorSendsOneReport() throws Exception {
        startSdk();

        // The ids run from req-0 to req-11. The expected report names req-9, so the report comes
        // from the tenth call and the two calls after it add none.
        for (int i = 0; i < 12; i++) {
            SlsConfigManager.reportSlsError(LogProducerResult.LOG_PRODUCER_SEND_NETWORK_ERROR, "req-" + i, "send failed");
        }
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits until the first report arrives, or ten seconds pass.
        while (server.errorReports.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The extra 200 ms gives a second report time to arrive before the count of exactly one is
        // checked.
        Thread.sleep(200);

        assertEquals(1, server.errorReports.size());
        JSONObject report = new JSONObject(server.errorReports.get(0));
        assertEquals("send failed", report.getString("errorMessage"));
        assertEquals("req-9", report.getString("reqId"));
        assertTrue(report.getBoolean("isSystemTimeOk"));
    }
}
