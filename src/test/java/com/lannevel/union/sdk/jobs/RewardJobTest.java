package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdxServer;
import standin.Switchboard;

/** Job 3: a reward video whose network fails comes from the backup chain, is shown and rewards. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobTest {

    private AdxServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void failedNetworkFallsBackAndTheRewardReachesTheHost() throws Exception {
        // Slot 2001 draws tt live; tt's backup list starts with gdt.
        Switchboard.set("tt").fail(40001, "tt down");
        Switchboard.set("gdt").fill(5000);

        VideoJobs.Recorder recorder = new VideoJobs.Recorder();
        AdUnionTool.getAdTool().getAdManager().loadRewardVideoAd(
                new UnionAdSlot.Builder().setSlotId(2001).setAdCount(1).build(), recorder, null);
        VideoJobs.idleUntil(recorder.calls, 1);
        assertEquals("[load gdt gdt-rw-2001-1]", recorder.calls.toString());

        recorder.ad.setUnionRewardAdInteractionListener(recorder);
        recorder.ad.showRewardVideoAd(host);
        VideoJobs.idleUntil(recorder.calls, 5);
        // No watch-again offer for this ad, so the again-dialog step ends in the close.
        assertEquals("[load gdt gdt-rw-2001-1, show, complete, reward true, close]", recorder.calls.toString());
    }
}
