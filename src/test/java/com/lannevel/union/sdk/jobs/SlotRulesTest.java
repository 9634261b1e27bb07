/*
 * Checks that a load ends in the listener's error 60001, and in nothing more, when the slot is
 * unknown or when its layers have empty unit ids. The test edits the sample config so that slot
 * 4000's layers have no unit id, starts the SDK on it and lets tt, gdt, ks and ssp all fill. It
 * then issues a splash, two interstitial, a banner, a reward and a feed load, settles, and expects
 * each listener to hold exactly one error.
 */
package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionFeedAd;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/** A load for a slot the config has no unit id for ends in the listener's error, and in nothing else. */
@RunWith(RobolectricTestRunner.class)
public class SlotRulesTest {

    /**
     * Set by the test and stopped by tearDown.
     */
    private AdxServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Ad count 1 for every load, so only the slot id differs between the loads.
     */
    private static UnionAdSlot slot(long slotId) {
        return new UnionAdSlot.Builder().setSlotId(slotId).setAdCount(1).build();
    }

    /**
     * Always runs all 10 rounds, about 200 ms of sleep, so a late second callback would still show
     * up in the lists.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            SdkTestSupport.idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aSlotWithoutUnitIdEndsInTheListenersError() throws Exception {
        // Slot 4000's layers lose their unit ids; slot 9999 is not configured at all.
        JSONObject config = new JSONObject(AdxServer.sampleConfig());
        // "wf" holds one entry per slot, "sid" is its slot id and "so" its layers, each layer with
        // a unit id under "si".
        JSONArray wf = config.getJSONObject("data").getJSONObject("as").getJSONArray("wf");
        for (int i = 0; i < wf.length(); i++) {
            JSONArray so = wf.getJSONObject(i).getJSONArray("so");
            // The sid check sits in the inner loop's condition, so for every slot but 4000 the
            // inner loop ends at once and those layers keep their unit ids.
            for (int j = 0; j < so.length() && wf.getJSONObject(i).getLong("sid") == 4000; j++) {
                so.getJSONObject(j).put("si", "");
            }
        }
        server = SdkTestSupport.startSdk(config.toString());
        Robolectric.buildActivity(Activity.class).setup();
        // With every network filling, any error here comes from the slot rules and not from a
        // network failure.
        for (String network : new String[]{"tt", "gdt", "ks", "ssp"}) {
            Switchboard.set(network).fill(1000);
        }
        UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();

        SplashJobTest.Recorder splash = new SplashJobTest.Recorder();
        // 3000 is the splash load's timeout argument.
        manager.loadSplashAd(slot(9999), splash, 3000);
        InteractionJobTest.Recorder unknownInterstitial = new InteractionJobTest.Recorder();
        manager.loadInteractionAd(slot(9999), unknownInterstitial);
        InteractionJobTest.Recorder emptyUnitInterstitial = new InteractionJobTest.Recorder();
        manager.loadInteractionAd(slot(4000), emptyUnitInterstitial);
        BannerJobTest.Recorder banner = new BannerJobTest.Recorder();
        manager.fetchBannerAd(slot(9999), banner);
        VideoJobs.Recorder reward = new VideoJobs.Recorder();
        // The full-screen recorder is passed but never checked; the reward listener is the one
        // that must get the error.
        manager.loadRewardVideoAd(slot(9999), reward, new FullScreenJobTest.Recorder());
        final List<String> feed = new ArrayList<>();
        manager.loadFeedAd(slot(9999), new UnionFeedAd.UnionFeedAdListener() {
            @Override
            public void onError(int code, String message) {
                feed.add("error " + code);
            }

            @Override
            public void onLoad(List<UnionFeedAd> ads) {
                feed.add("load");
            }
        });
        // All the loads are issued before one settle, so they run side by side.
        settle();

        // Each list holds exactly one entry, so an error followed by a late load would fail the
        // assertion.
        assertEquals("[error 60001]", splash.calls.toString());
        assertEquals("[error 60001]", unknownInterstitial.calls.toString());
        assertEquals("[error 60001]", emptyUnitInterstitial.calls.toString());
        assertEquals("[error 60001]", banner.calls.toString());
        assertEquals("[error 60001]", reward.calls.toString());
        assertEquals("[error 60001]", feed.toString());
    }
}
