package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.AdxServer;
import standin.Switchboard;

/**
 * Job 3: a reward video whose network fails comes from the backup chain, is shown, rewards and
 * offers the again-dialog the slot asked for.
 */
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
                new UnionAdSlot.Builder().setSlotId(2001).setAdCount(1).setAdWatchAgain(true).build(), recorder, null);
        VideoJobs.idleUntil(recorder.calls, 1);
        assertEquals("[load gdt gdt-rw-2001-1]", recorder.calls.toString());

        recorder.ad.setUnionRewardAdInteractionListener(recorder);
        recorder.ad.showRewardVideoAd(host);
        VideoJobs.idleUntil(recorder.calls, 4);
        // The live-loaded ad carries the slot's watch-again offer: its close shows the again-dialog.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VideoJobs.idleUntil(recorder.calls, 5);
        assertEquals("[load gdt gdt-rw-2001-1, show, complete, reward true, again]", recorder.calls.toString());
    }
}
