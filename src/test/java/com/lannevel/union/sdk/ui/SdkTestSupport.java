package com.lannevel.union.sdk.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lannevel.adx.sdk.ConfigBackListener;
import com.lannevel.adx.sdk.InstallCallbackListener;
import com.lannevel.adx.sdk.ReportEngine;
import com.lannevel.union.sdk.AdUnionTool;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdxServer;
import standin.Switchboard;

/** Starts the SDK against the ADX stand-in server and loads stand-in GDT native ads. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Starts the SDK (no automatic preloading) and waits for its config. Frames are drawn only as
     * the clock moves: the pages run endless animations, and with Robolectric's default (unpaused)
     * Choreographer each vsync runs at once, so the next frame is due at once and the idle() of an
     * activity's setup() never ends. Robolectric unpauses it after every test, so each test calls
     * this before it shows a page.
     */
    public static AdxServer startSdk() throws Exception {
        return startSdk(AdxServer.sampleConfig());
    }

    /** As {@link #startSdk()}, with the given cloud config. */
    public static AdxServer startSdk(String config) throws Exception {
        return startSdk(config, null, null);
    }

    /** As {@link #startSdk(String)}, with the host's report engine and install listener (may be null). */
    public static AdxServer startSdk(String config, ReportEngine engine, InstallCallbackListener installListener)
            throws Exception {
        ShadowChoreographer.setPaused(true);
        Switchboard.reset();
        System.setProperty("adx.aes.key", "0123456789abcdef");
        System.setProperty("adx.aes.iv", "fedcba9876543210");
        AdxServer server = AdxServer.start(config);
        final boolean[] loaded = new boolean[1];
        AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(), server.baseUrl(), null, "oaid-1",
                "device-1", false, "test", engine, false, installListener, true, new ConfigBackListener() {
                    @Override
                    public void onConfigLoaded() {
                        loaded[0] = true;
                    }

                    @Override
                    public void onConfigFailed(int code, String message) {
                    }
                });
        long deadline = System.currentTimeMillis() + 10_000;
        while (!loaded[0] && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("config loaded", loaded[0]);
        return server;
    }

    /**
     * config with the layers of slotId weighted so that a load draws unitId's layer (the sample
     * config weighs all layers alike, so the draw is random).
     */
    public static String drawOnly(String config, long slotId, String unitId) throws JSONException {
        JSONObject json = new JSONObject(config);
        JSONArray wf = json.getJSONObject("data").getJSONObject("as").getJSONArray("wf");
        for (int i = 0; i < wf.length(); i++) {
            if (wf.getJSONObject(i).getLong("sid") == slotId) {
                JSONArray so = wf.getJSONObject(i).getJSONArray("so");
                for (int j = 0; j < so.length(); j++) {
                    so.getJSONObject(j).put("wt", unitId.equals(so.getJSONObject(j).getString("si")) ? 1 : 0);
                }
            }
        }
        return json.toString();
    }

    /** Runs what is due on the main looper, and a few frames. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until done says so (loads may answer from the SDK's threads), at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("in time", done.getAsBoolean());
    }

    /** count GDT self-render (video) ads from the stand-in, which fills at the given eCPM. */
    public static List<NativeUnifiedADData> loadGdtNativeAds(Activity activity, String unitId, int count, int ecpm) {
        Switchboard.set("gdt").fill(ecpm);
        final List<NativeUnifiedADData> ads = new ArrayList<>();
        new NativeUnifiedAD(activity, unitId, new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                ads.addAll(list);
            }

            @Override
            public void onNoAD(AdError adError) {
            }
        }).loadData(count);
        idle();
        return ads;
    }
}
