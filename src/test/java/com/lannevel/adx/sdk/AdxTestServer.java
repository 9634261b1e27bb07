/*
 * start puts the AES key and IV into system properties before AdxServer starts. init then builds
 * AdTool against the server's base URL and drives the main looper until one of the config
 * callbacks arrives or ten seconds pass.
 */
package com.lannevel.adx.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import standin.AdxServer;

/** Starts the ADX stand-in and the SDK against it, and waits for the config on the main looper. */
final class AdxTestServer {

    static final String KEY = "0123456789abcdef";
    static final String IV = "fedcba9876543210";

    private AdxTestServer() {
    }

    static AdxServer start(String config) throws Exception {
        System.setProperty("adx.aes.key", KEY);
        System.setProperty("adx.aes.iv", IV);
        return AdxServer.start(config);
    }

    /** Initialises AdTool against server; true when onConfigLoaded came. */
    static boolean init(AdxServer server) {
        // Element 0 records success; element 1 records that either callback has arrived.
        final boolean[] result = new boolean[2];
        AdTool.initialize(new AdTool.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setBaseUrl(server.baseUrl())
                .setChannel("test")
                .setDeviceId("device-1")
                .setOaid("oaid-1")
                .build(), new ConfigBackListener() {
            @Override
            public void onConfigLoaded() {
                result[0] = true;
                result[1] = true;
            }

            @Override
            public void onConfigFailed(int code, String message) {
                result[1] = true;
            }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (!result[1] && System.currentTimeMillis() < deadline) {
            // Idling runs the main-looper work that the config load posts, and the 10 ms sleep
            // paces the poll.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // A timeout returns false, just as a failed load does.
        return result[0];
    }
}
