package com.lannevel.union.sdk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdManager;
import com.lannevel.union.sdk.UnionAdSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AdxServer;
import standin.Switchboard;

/**
 * Job 10: the highest bid of the preloaded bidding cache is shown; the loser gets a loss notice and
 * the winner a win notice, with the prices the config's bdr coefficients make.
 */
@RunWith(RobolectricTestRunner.class)
public class BiddingJobTest {

    private AdxServer server;

    @Before
    public void setUp() throws Exception {
        server = VideoJobs.start();
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static List<String> notices() {
        List<String> notices = new ArrayList<>();
        for (String event : Switchboard.events()) {
            if (event.contains(":win") || event.contains(":loss")) {
                notices.add(event);
            }
        }
        return notices;
    }

    @Test
    public void highestBidWinsAndBothSidesAreToldThePrices() throws Exception {
        // Slot 2000 bids gdt, tt, smb and vv; its waterfall also asks gdt (layer cpm 50).
        Switchboard.set("smb").fill(9000);
        Switchboard.set("gdt").fill(7000);
        UnionAdManager manager = AdUnionTool.getAdTool().getAdManager();
        manager.preLoadWfVideoAd(0, Collections.singletonList(2000L), false);
        VideoJobs.idleAWhile();
        assertEquals("nothing was shown, so nothing was noticed", "[]", notices().toString());

        VideoJobs.Recorder recorder = new VideoJobs.Recorder();
        manager.loadRewardVideoAd(new UnionAdSlot.Builder().setSlotId(2000).setAdCount(1).build(), recorder, null);
        VideoJobs.idleUntil(recorder.calls, 1);

        assertEquals("[load smb smb-rw-2000-b]", recorder.calls.toString());
        // gdt lost to 90.00: 90 x (1 + gdt's fxs 0.04) = 93.60. smb won over 70.00:
        // 90 x smb's xs 0.05 + 70 x 0.95 = 71.00.
        List<String> notices = notices();
        assertEquals(notices.toString(), 2, notices.size());
        assertTrue(notices.toString(), notices.get(0).startsWith("gdt:loss {")
                && notices.get(0).contains("winPrice=9360") && notices.get(0).contains("adnId=2"));
        assertTrue(notices.toString(), notices.get(1).startsWith("smb:win smb-rw-2000-b {")
                && notices.get(1).contains("HIGHEST_LOSS_PRICE=7100.0") && notices.get(1).contains("AUCTION_PRICE=9000"));
    }
}
