/*
 * Checks a live tt reward load that fails and walks tt's backup list through a RewardBackupLoader.
 * setUp starts through VideoJobs and makes tt and gdt fail; the test also makes ks and ssp fail.
 * loadOnTt calls ToutiaoAdLoader directly with the backup loader in params.adInfo and returns the
 * Recorder that collects what the host hears.
 */
package com.lannevel.union.sdk.waterfall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.ads.ToutiaoAdLoader;
import com.lannevel.union.sdk.feed.RewardAdParams;
import com.lannevel.union.sdk.jobs.VideoJobs;
import com.lannevel.union.sdk.ui.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdxServer;
import standin.Switchboard;

/** A live reward load on tt walks tt's backup list (gdt, ks, ssp) in order, as the live load does. */
@RunWith(RobolectricTestRunner.class)
public class RewardBackupLoaderTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        Robolectric.buildActivity(Activity.class).setup();
        // tt is the live load's network, so its failure is what starts the backup walk.
        Switchboard.set("tt").fail(40001, "tt down");
        Switchboard.set("gdt").fail(5004, "gdt no ad");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static VideoJobs.Recorder loadOnTt() throws InterruptedException {
        VideoJobs.Recorder recorder = new VideoJobs.Recorder();
        UnionAdSlot slot = new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build();
        // A tt unit, so ToutiaoAdLoader loads it directly.
        slot.setUnitId("tt-rw-2000-1");
        RewardAdParams params = RewardAdParams.create(false, recorder, null, null, "");
        // Named for tt, so the loader walks tt's backup list in order: gdt, ks, then ssp.
        params.adInfo = new RewardBackupLoader(slot, params, "tt");
        ToutiaoAdLoader.loadRewardVideoAd(slot, params);
        // Waits for the first host call; the idle after it lets a second one show up if the loader
        // sent one.
        VideoJobs.idleUntil(recorder.calls, 1);
        SdkTestSupport.idle();
        return recorder;
    }

    @Test
    public void whenEveryBackupFailsTheHostHearsTheLastErrorOnce() throws Exception {
        // Together with setUp, every network on the list now fails.
        Switchboard.set("ks").fail(40003, "ks no ad");
        Switchboard.set("ssp").fail(30001, "ssp no ad");

        // ssp, the list's last, reports its failures as 60007 (the others pass their own codes).
        assertEquals("[error 60007]", loadOnTt().calls.toString());
    }
}
