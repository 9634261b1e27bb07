package com.lannevel.union.sdk.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lannevel.adx.sdk.ConfigBackListener;
import com.lannevel.union.sdk.AdUnionTool;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** Starts the SDK against the ADX stand-in server and loads stand-in GDT native ads. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Starts the SDK (no automatic preloading) and waits for its config. Frames are drawn only as
     * the clock moves (the pages run endless pulse animations).
     */
    public static AdxServer startSdk() throws Exception {
        ShadowChoreographer.setPaused(true);
        Switchboard.reset();
        System.setProperty("adx.aes.key", "0123456789abcdef");
        System.setProperty("adx.aes.iv", "fedcba9876543210");
        AdxServer server = AdxServer.start(AdxServer.sampleConfig());
        final boolean[] loaded = new boolean[1];
        AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(), server.baseUrl(), null, "oaid-1",
                "device-1", false, "test", null, false, null, true, new ConfigBackListener() {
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

    /** Runs what is due on the main looper, and a few frames. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
